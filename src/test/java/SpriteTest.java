/*
 * Tests that write sprite sheets byte by byte, load them through SpriteData and SpriteFrameSet,
 * and check the frame ids, extents and bounds that come back. spriteData builds each SpriteData
 * sheet from widths, frames and animations. The bounds test puts both sheet types into the
 * animators' static caches under "/two.dat" before constructing the animators and expects the same
 * bounds from each. The last test checks empty text in TextRenderer.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite sheets read from their binary formats, their bounds, and text wrapping; the phone gives the images. */
public class SpriteTest {

    @BeforeClass
    public static void phone() throws Exception {
        // Runs once before any test, so the Image and Graphics calls below have a phone behind
        // them.
        Phone.start();
    }

    static DataInputStream in(ByteArrayOutputStream bytes) {
        // toByteArray copies what has been written so far, so call this only after the last write.
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** A SpriteData sheet: parts of the given widths, frames of [part, dx] pairs, animations of frame numbers. */
    static SpriteData spriteData(int[] widths, int[][] frames, int[][] animations) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header fields, written as zeros and an empty string.
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(0);
        out.writeUTF("");
        // writeByte keeps only the low eight bits, so a count of 130 goes out as 0x82, which reads
        // back as -126 unless the loader takes it unsigned.
        out.writeByte(widths.length);
        for (int i = 0; i < widths.length; i++) {
            // Each part is four bytes: two zeros, then the width, then 10.
            out.write(new byte[]{0, 0, (byte) widths[i], 10});
        }
        out.writeByte(frames.length);
        for (int i = 0; i < frames.length; i++) {
            // Each pair in frames[i] is one part placement, so a frame of length 4 writes a count
            // of 2.
            out.writeByte(frames[i].length / 2);
            for (int j = 0; j < frames[i].length; j += 2) {
                // The part index and dx are each followed by a zero byte.
                out.write(new byte[]{(byte) frames[i][j], 0, (byte) frames[i][j + 1], 0});
            }
        }
        // Eight zero bytes per frame follow the frame list.
        out.write(new byte[frames.length * 8]);
        out.writeByte(animations.length);
        for (int i = 0; i < animations.length; i++) {
            out.writeByte(animations[i].length);
            for (int j = 0; j < animations[i].length; j++) {
                // Each frame number is followed by a 1.
                out.write(new byte[]{(byte) animations[i][j], 1});
            }
        }
        // Five zero bytes per animation end the sheet.
        out.write(new byte[animations.length * 5]);
        SpriteData data = new SpriteData();
        data.load(in(bytes));
        return data;
    }

    @Test
    public void spriteDataTakesCountsAndIndexesAbove127() throws Exception {
        // 130 entries push every count and index past 127, the largest signed byte.
        int[] widths = new int[130];
        int[][] frames = new int[130][];
        int[] animation = new int[130];
        int[] allParts = new int[260];
        for (int i = 0; i < 130; i++) {
            widths[i] = 1;
            frames[i] = new int[]{i, 0};
            animation[i] = i;
            allParts[2 * i] = i;
        }
        // The last frame draws all 130 one-wide parts at dx 0.
        frames[129] = allParts;
        SpriteData data = spriteData(widths, frames, new int[][]{animation});
        assertEquals(129, data.getFrameId(0, 129));
        // All 130 parts lie at 0 and are one wide, so frame 129 spans 0 to 1.
        assertArrayEquals(new int[]{0, 1}, data.getExtent(129));
        // Passes a null Graphics; the test only needs the call to return without throwing.
        data.paint(null, 0, 0, false, false, 129);
    }

    @Test
    public void boundsCoverEverySequenceAndEveryFrame() throws Exception {
        // frames: part 0 (10 wide) at 5, part 1 (20 wide) at 2, part 0 at 30
        SpriteAnimator.cacheKeys[0] = "/two.dat";
        SpriteAnimator.frameSetCache[0] = spriteData(new int[]{10, 20}, new int[][]{{0, 5}, {1, 2}, {0, 30}},
                new int[][]{{0, 1}, {2}});
        SpriteAnimator animator = new SpriteAnimator("/two.dat", Image.createImage(1, 1));
        // The three frames span 5..15, 2..22 and 30..40, so sequence 0 covers x 2, width 20, and
        // sequence 1 covers x 30, width 10.
        assertArrayEquals(new short[]{2, 20, 10, 30, 10, 5}, animator.frameBounds);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(0);
        out.writeUTF("");
        // the same sheet as a SpriteFrameSet: rectangles, frames of [rect, flip, dx, dy], sequences of [frame, ticks]
        short[] sheet = {2, 0, 0, 10, 10, 0, 0, 20, 10,
                3, 1, 0, 0, 5, 0, 1, 1, 0, 2, 0, 1, 0, 0, 30, 0,
                2, 2, 0, 1, 1, 1, 1, 2, 1};
        // Each value goes out as a big-endian short.
        for (int i = 0; i < sheet.length; i++) {
            out.writeShort(sheet[i]);
        }
        // Eighteen zero bytes follow the sequences.
        out.write(new byte[2 + 16]);
        SpriteFrameSet frames = new SpriteFrameSet();
        frames.load(in(bytes));
        AnimationPlayer.spriteNames[0] = "/two.dat";
        AnimationPlayer.spriteCache[0] = frames;
        AnimationPlayer player = new AnimationPlayer("/two.dat", Image.createImage(1, 1));
        // Built from the same parts and placements, this sheet must give the same six bounds as
        // the SpriteData one.
        assertArrayEquals(new short[]{2, 20, 10, 30, 10, 5}, player.extents);
    }

    @Test
    public void emptyTextHasNoLinesAndDrawsNothing() throws Exception {
        Graphics g = Image.createImage(240, 320).getGraphics();
        TextRenderer.setGraphics(g);
        new TextRenderer().setText("", 210, 54, 0);
        assertEquals(0, TextRenderer.lines.length);
        // With no lines, drawing a page must leave nothing still to show.
        TextRenderer.drawPage(g, 8, 200, 20, 0xFFFFFF);
        assertFalse(TextRenderer.hasMoreLines());
        assertEquals(0, TextRenderer.wrapLines("", 190).length);
    }
}
