/*
 * Holds two helpers. readStringTable reads a resource laid out as a flag byte, a short count and,
 * when the flag is positive, that many UTF strings. drawWave copies an image region one pixel row
 * at a time, clipping each row to a one-row band and shifting it vertically by a sine offset whose
 * phase advances on every call. The result is a rippling copy or, with mirrored set, a rippling
 * upside-down reflection.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 特效工具类（字符串表读取与水波纹效果）
public final class EffectUtil {

    // 累加变量，用于 Math.sin 相位
    private static long phase;

    // 读取字符串表
    public static String[] readStringTable(String resName) {
        // 读取失败时返回 null
        String[] result = null;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream("a".getClass().getResourceAsStream(resName));
            boolean useStrings = dis.readByte() > 0;
            short count = dis.readShort();
            // With a flag of zero or less the array holds count nulls; a failure partway through
            // the strings still returns the partly filled array, and the result stays null only
            // when the failure comes before the array exists.
            result = new String[count];
            if (useStrings) {
                for (int i = 0; i < count; i++) {
                    result[i] = dis.readUTF();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (IOException ignore) {
            }
        }
        return result;
    }

    // 绘制水波纹效果
    public static void drawWave(Graphics g, Image image, boolean mirrored, double waveStrength, int sx, int sy, int sw, int sh, int dx, int dy, int anchor) throws IllegalArgumentException {
        // Only the nine TOP/VCENTER/BOTTOM with LEFT/HCENTER/RIGHT pairs pass; BASELINE and every
        // other value throw.
        switch (anchor) {
            case Graphics.HCENTER | Graphics.VCENTER:
            case Graphics.VCENTER | Graphics.LEFT:
            case Graphics.VCENTER | Graphics.RIGHT:
            case Graphics.TOP | Graphics.HCENTER:
            case Graphics.TOP | Graphics.LEFT:
            case Graphics.TOP | Graphics.RIGHT:
            case Graphics.BOTTOM | Graphics.HCENTER:
            case Graphics.BOTTOM | Graphics.LEFT:
            case Graphics.BOTTOM | Graphics.RIGHT:
                if (waveStrength < 0.0 || waveStrength > 1.0)
                    throw new IllegalArgumentException();

                int timer = sh >> 3;
                int anchorOffX = 0, anchorOffY = 0;

                if ((anchor & Graphics.RIGHT) != 0)
                    anchorOffX -= sw;
                else if ((anchor & Graphics.HCENTER) != 0)
                    anchorOffX -= (sw >> 1);

                if ((anchor & Graphics.BOTTOM) != 0)
                    anchorOffY -= sh;
                else if ((anchor & Graphics.VCENTER) != 0)
                    anchorOffY -= (sh >> 1);

                if (sx < 0 || sy < 0 || sw < 0 || sh < 0 || sx + sw > image.getWidth() || sy + sh > image.getHeight()) {
                    throw new IllegalArgumentException();
                }

                // Advanced only after validation, so rejected calls leave the ripple where it was;
                // the phase is shared by all callers.
                phase = phase + 1;

                for (int i = 0; i < sh; i++) {
                    // The offset grows with depth: with sh 32, timer is 4, so row 0 moves at most
                    // 4*20/32 = 2.5 pixels times strength and row 31 at most 4*51/32, about 6.4.
                    int k1 = (int) (timer * (i + 20) * Math.sin((double) timer * (sh - i) / (i + 1) + phase) / sh * waveStrength);
                    // Clamps so the source row i + k1 stays inside the region, keeping pixels from
                    // outside it out of view.
                    if (i + k1 < 0) {
                        k1 = -i;
                    } else if (i + k1 >= sh) {
                        k1 = sh - i - 1;
                    }
                    // The clip is left on the last row after the loop, so callers must restore it
                    // themselves.
                    g.setClip(dx + anchorOffX, dy + anchorOffY + i, sw, 1);
                    if (mirrored) {
                        // Destination row i shows source row sy + sh - 1 - i - k1, reversing the
                        // row order.
                        g.drawImage(image, dx + anchorOffX - sx, dy + anchorOffY - sy - sh + 1 + (i << 1) + k1, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Destination row i shows source row sy + i + k1, with columns sx onward.
                        g.drawImage(image, dx + anchorOffX - sx, dy + anchorOffY - sy - k1, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
    }
}
