/*
 * Loads and draws one sprite resource. load reads the stream into part rectangles within one
 * image, frames built from placed parts, and animations listing frame numbers; image must be
 * assigned before paint. paint places each part of a frame relative to x, y, applies the frame's
 * and the part's own flips, and clips every part to the rectangle set by setClip. Unflipped parts
 * go through drawImage and flipped ones through a RegionDrawer. getFrameId, getExtent and
 * getBounds answer layout questions from the same tables.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 精灵动画资源类

public final class SpriteData {

    // 资源类型标签
    public int type;

    // 合并数据块：[左x, 上y, 宽, 高] × N 个部件
    public byte[] partBounds;

    // 帧：每帧包含若干部件，每个部件 4 字节（部件号, 翻转, dx, dy）
    public byte[][] frames;

    // 每个动画的数据，每项 2 字节，首字节为帧号
    public byte[][] animations;
    public short[] animationLengths;     // 每个动画的帧数

    // 文件末尾读取的数据表
    public byte[] frameTable;

    public Image image;

    // 绘制裁剪区域
    public short clipX = 0;
    public short clipY = 0;
    /**
     * 4000 by 4000 from the origin leaves drawing in effect unclipped until setClip is called.
     */
    public short clipWidth = 4000;
    public short clipHeight = 4000;

    // 当前绘制使用的裁剪起点
    public short drawX = clipX;
    /**
     * paint and getBounds copy the clip origin into these; the initializers only see the default
     * 0.
     */
    public short drawY = clipY;

    // 设置裁剪区域
    public final void setClip(int x, int y, int w, int h) {
        // Values are cast to short, so they must fit in -32768 to 32767.
        clipX = (short) x;
        clipY = (short) y;
        clipWidth = (short) w;
        clipHeight = (short) h;
    }

    // 从流加载精灵资源
    public final void load(DataInputStream in) throws Exception {
        // 读取头部信息
        in.readByte();
        // Only the type byte is kept from the header; the other byte, the int and the string are
        // read just to move past them.
        type = in.readByte();
        in.readInt();
        in.readUTF();

        // 读取合并数据
        partBounds = new byte[(in.readByte() & 0xFF) * 4];
        // Counts are read as unsigned bytes, so a resource holds at most 255 parts, frames or
        // animations; the arrays made first only supply lengths for readBytes.
        partBounds = readBytes(in, partBounds.length);

        // 读取帧
        int frameCount = in.readByte() & 0xFF;
        frames = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            int partCount = in.readByte() & 0xFF;
            frames[i] = new byte[partCount * 4];
            frames[i] = readBytes(in, frames[i].length);
        }

        // 跳过两段未使用的数据
        readBytes(in, frameCount * 4);
        readBytes(in, frameCount * 4);

        // 读取动画
        int animationCount = in.readByte() & 0xFF;
        animationLengths = new short[animationCount];
        animations = new byte[animationCount][];
        // Sized here so the trailing table can be read as four bytes per animation once the
        // animations are in.
        frameTable = new byte[animationCount * 4];
        for (int i = 0; i < animationCount; i++) {
            int length = in.readByte() & 0xFF;
            animationLengths[i] = (short) length;
            // Each entry takes two bytes, so the block is twice the animation's frame count.
            animations[i] = new byte[length * 2];
            animations[i] = readBytes(in, animations[i].length);
        }

        // 跳过未使用的数据
        readBytes(in, animationCount);

        // 读取数据表
        frameTable = readBytes(in, frameTable.length);
    }

    public final int getFrameId(int animation, int index) {
        // Returns -1 for a bad animation or index; callers must check before passing the result to
        // paint or the bounds methods, which index frames directly.
        if (animation < 0 || animation >= animationLengths.length) return -1;
        if (index < 0 || index >= animationLengths[animation]) return -1;
        // The even byte of each entry is the frame number, read unsigned.
        return animations[animation][index << 1] & 0xFF;
    }

    // 获取指定帧的水平范围 {最小x, 最大x}
    public final int[] getExtent(int frame) {
        // A frame with no parts gives {0, 0}; otherwise the first part seeds the range and later
        // parts only widen it.
        byte[] parts = frames[frame];
        int minX = 0, maxX = 0;
        for (int j = 0; j < parts.length; j += 4) {
            int partIdx = (parts[j] & 0xFF) << 2;
            int frameBufW = partBounds[partIdx + 2] & 0xFF;
            int absX = Math.abs(parts[j + 2]);
            if (j == 0) {
                minX = absX;
                maxX = absX + frameBufW;
            } else {
                if (minX > absX) minX = absX;
                if (maxX < absX + frameBufW) maxX = absX + frameBufW;
            }
        }
        return new int[]{minX, maxX};
    }

    // 绘制指定帧
    public final void paint(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame) {
        byte[] parts = frames[frame];
        int dx = 0, dy = 0;
        drawX = clipX;
        drawY = clipY;

        for (int j = 0; j < parts.length; j += 4) {
            int partIdx = (parts[j] & 0xFF) << 2;
            // The byte is sign-extended then masked, and the cast below restores the original flag
            // byte: bit 0 flips horizontally, bit 1 vertically, each toggled by the frame-wide
            // flip.
            int objIdx = parts[j + 1] & 0xFFFF;
            int srcX = partBounds[partIdx] & 0xFF;
            int srcY = partBounds[partIdx + 1] & 0xFF;
            int w = partBounds[partIdx + 2] & 0xFF;
            int h = partBounds[partIdx + 3] & 0xFF;
            byte partFlip = (byte) objIdx;
            boolean partFlipH = flipH ^ (partFlip & 1) != 0;
            boolean partFlipV = flipV ^ (partFlip & 2) != 0;
            // Offsets are signed bytes, mirrored when the whole frame is flipped. Example: with
            // flipH, a part at dx 5 and width 10 without its own flip gets destX x - 5 - 10,
            // covering x-15 to x-5, the mirror of x+5 to x+15.
            int destX = x + (flipH ? (dx - parts[j + 2]) : (dx + parts[j + 2]));
            int destY = y + (flipV ? (dy - parts[j + 3]) : (dy + parts[j + 3]));
            destX -= partFlipH ? w : 0;
            destY -= partFlipV ? h : 0;

            int mode = flipMode(partFlipH, partFlipV);
            drawPart(g, srcX, srcY, w, h, mode, destX, destY);
        }
    }

    // 翻转组合对应的绘制模式：0 不翻转，1 垂直翻转，2 水平翻转，3 两者
    private static int flipMode(boolean flipH, boolean flipV) {
        // Both flips together equal a 180-degree rotation, which is how drawPart draws mode 3.
        if (!flipH && !flipV) {
            return 0;
        }
        if (flipH && !flipV) {
            return 2;
        }
        if (!flipH && flipV) {
            return 1;
        }
        return 3;
    }

    // 渲染单个图像部件（处理镜像）
    private void drawPart(Graphics g, int srcX, int srcY, int w, int h, int mirror, int destX, int destY) {
        // The caller's clip is saved here and restored at the end, so each part's clipping stays
        // local.
        if (g == null) return;
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int cx, cy, cw, ch;
        if (mirror == 0) {
            // The whole image is drawn offset so the part's source corner lands at destX, destY,
            // so the clip must shrink to the part's box inside the clip rectangle.
            cx = Math.max(destX, drawX);
            cy = Math.max(destY, drawY);
            cw = Math.min(destX + w, drawX + clipWidth) - cx;
            ch = Math.min(destY + h, drawY + clipHeight) - cy;
        } else {
            // drawRegion copies only the part, so the clip rectangle alone is enough.
            cx = drawX;
            cy = drawY;
            cw = clipWidth;
            ch = clipHeight;
        }
        RegionDrawer ctx = GraphicsContext.attach(g);
        g.setClip(cx, cy, cw, ch);
        switch (mirror) {
            case 0:
                g.drawImage(image, destX - srcX, destY - srcY, 0);
                break;
            case 1: // 垂直翻转
                ctx.setRegion(srcX, srcY, w, h);
                ctx.draw(image, destX, destY, 16384);
                break;
            case 2: // 水平翻转
                ctx.setRegion(srcX, srcY, w, h);
                ctx.draw(image, destX, destY, 8192);
                break;
            case 3: // 旋转 180 度
                ctx.setRegion(srcX, srcY, w, h);
                ctx.draw(image, destX, destY, 180);
                break;
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    // 从输入流读取指定长度字节
    private static byte[] readBytes(DataInputStream in, int len) throws Exception {
        byte[] buf = new byte[len];
        // readFully throws if the stream ends before len bytes, so a truncated resource makes load
        // fail.
        in.readFully(buf, 0, len);
        return buf;
    }

    // 返回指定帧的宽和高
    public final int[] getBounds(int frame) {
        byte[] parts = frames[frame];
        drawX = clipX;
        drawY = clipY;
        // The ±1000 seeds lie far beyond what signed byte offsets and byte sizes reach. Each part
        // is mirrored to -dx-w to -dx, which keeps its extent: parts at dx 0 and 5 with width 10
        // give minLeft -15 and maxRight 0, width 15. A frame with no parts returns {-2000, -2000}.
        int minLeft = 1000, minTop = 1000, maxRight = -1000, maxBottom = -1000;
        for (int j = 0; j < parts.length; j += 4) {
            int partIdx = (parts[j] & 0xFF) << 2;
            int w = partBounds[partIdx + 2] & 0xFF;
            int h = partBounds[partIdx + 3] & 0xFF;
            int left = 0 - parts[j + 2];
            int top = 0 - parts[j + 3];
            int right = left - w;
            int bottom = top - h;
            if (minLeft > right) minLeft = right;
            if (minTop > bottom) minTop = bottom;
            if (maxRight < right + w) maxRight = right + w;
            if (maxBottom < bottom + h) maxBottom = bottom + h;
        }
        return new int[]{maxRight - minLeft, maxBottom - minTop};
    }
}
