/*
 * Plays one animation sequence of a sprite resource, loaded through a static 50-slot cache keyed
 * by resource path. The constructor loads or reuses the resource, attaches the image, starts
 * sequence 0 looping and records each sequence's horizontal extent. Callers pick a sequence with
 * play or playForever, then call drawAndAdvance once per tick; it paints the current frame and
 * steps the frame and loop counters. The static paused flag freezes every player at once, and
 * clearCache empties the shared cache.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 精灵动画播放器
public final class AnimationPlayer {

    /**
     * Shared by all players: while true, drawAndAdvance still paints but neither counts a loop nor
     * moves to the next frame.
     */
    public static boolean paused = false;

    public SpriteFrameSet sprite;
    /**
     * Starts at -1 so that the first play call, including play(0) from computeExtents, is never
     * skipped by play's same-sequence check.
     */
    public int sequence = -1;
    public int loopsDone;
    public boolean finished;
    public int frameId;
    public int frameIndex;
    public byte frameTicks;
    /**
     * Three shorts per sequence: leftmost x, width, and half the width, taken over every frame of
     * that sequence.
     */
    public short[] extents;
    /**
     * Negative means loop forever; only positive counts are decremented, and a sequence finishes
     * when it reaches its end with this at 0.
     */
    public int loopsRemaining = -1;

    // 精灵资源缓存
    public static SpriteFrameSet[] spriteCache = new SpriteFrameSet[50];
    /**
     * Parallel to spriteCache: slot i holds the path whose resource sits in spriteCache[i], and
     * slots fill from index 0 upward.
     */
    public static String[] spriteNames = new String[50];

    // 构造函数：加载资源并关联图像
    public AnimationPlayer(String path, Image image) {
        try {
            this.sprite = loadSprite(path);
            this.sprite.image = image;
            this.sprite.image.getWidth();
            this.sprite.image.getHeight();
            computeExtents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 从缓存加载或新建 SpriteFrameSet
    private static SpriteFrameSet loadSprite(String path) {
        DataInputStream dis = null;
        try {
            // Stops at the first free slot, which works because slots fill in order and clearCache
            // empties them all together; when all 50 slots hold other paths the method returns
            // null.
            for (int i = 0; i < spriteNames.length; i++) {
                if (spriteNames[i] != null && spriteNames[i].equals(path)) {
                    return spriteCache[i];
                }
                if (spriteNames[i] == null) {
                    spriteCache[i] = new SpriteFrameSet();
                    dis = new DataInputStream("".getClass().getResourceAsStream(path));
                    spriteCache[i].load(dis);
                    dis.close();
                    // The path is recorded only after a successful load, so a slot whose load
                    // threw stays free and is reused by the next call.
                    spriteNames[i] = path;
                    return spriteCache[i];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                dis.close();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    // 计算每个序列的包围盒
    private void computeExtents() {
        playForever(0);
        int extentIdx = 0;
        extents = new short[sprite.sequenceLengths.length * 3];
        int minX, maxX = minX = 0;
        int[] bounds;
        for (int i = 0; i < sprite.sequenceLengths.length; i++) {
            for (int j = 0; j < sprite.sequenceLengths[i]; j++) {
                int frameId = sprite.getFrameId(i, j);
                bounds = sprite.getFrameBounds(frameId);
                if (j == 0) {
                    minX = bounds[0];
                    maxX = bounds[1];
                } else {
                    minX = minX > bounds[0] ? bounds[0] : minX;
                    maxX = maxX < bounds[1] ? bounds[1] : maxX;
                }
            }
            // Example: frames bounded by {-10, 12} and {-14, 8} store -14, 26 and 13. A sequence
            // with no frames reuses the previous sequence's values.
            extents[extentIdx++] = (short) minX;
            extents[extentIdx++] = (short) (maxX - minX);
            extents[extentIdx] = (short) (extents[extentIdx - 1] >> 1);
            extentIdx++;
        }
    }

    // 释放图像
    public final void releaseImage() {
        sprite.image = null;
    }

    // 设置播放序列和循环次数
    public final void play(int seq, int loops) {
        // Re-selecting the sequence already playing changes nothing, not even the loop count;
        // setLoops changes the count without restarting.
        if (seq == sequence) return;
        loopsRemaining = loops;
        loopsDone = 0;
        finished = false;
        sequence = seq;
        frameIndex = 0;
        frameTicks = 0;
        frameId = sprite.getFrameId(sequence, frameIndex);
    }

    // 永久播放
    public final void playForever(int seq) {
        play(seq, -1);
    }

    // 设置剩余循环次数
    public final void setLoops(int loops) {
        loopsRemaining = loops;
        finished = false;
    }

    // 绘制并推进一帧
    public final boolean drawAndAdvance(Graphics g, int x, int y) {
        // A finished animation is not painted at all; the call just reports true.
        if (finished) return true;
        boolean looped = false;
        // A pass is counted when its first frame is first drawn. Example: play(s, 2) drops to 1 on
        // pass one, restarts at the end, drops to 0 on pass two, then finishes, so two passes
        // play; 0 and 1 both give one pass.
        if (frameIndex == 0 && frameTicks == 0 && loopsRemaining > 0 && !paused) {
            loopsRemaining--;
        }
        sprite.paint(g, x, y, false, false, frameId);
        if (paused) {
            return looped;
        }
        frameTicks++;
        // Odd entries of the sequence's frame data give how many ticks each frame stays on screen.
        if (frameTicks >= sprite.sequenceFrames[sequence][(frameIndex << 1) + 1]) {
            frameIndex++;
            if (frameIndex > sprite.sequenceLengths[sequence] - 1) {
                looped = true;
                if (loopsRemaining == 0) {
                    finished = true;
                    // Holds on the last frame; this call returns true and finished makes every
                    // later call return true.
                    frameIndex--;
                } else {
                    frameIndex = 0;
                    loopsDone++;
                }
            }
            frameId = sprite.getFrameId(sequence, frameIndex);
            frameTicks = 0;
        }
        return looped;
    }

    // 清空缓存
    public static void clearCache() {
        // Image references go with the entries, so every later player reloads its resource from
        // the stream.
        for (int i = 0; i < spriteCache.length; i++) {
            if (spriteCache[i] != null) {
                spriteCache[i].image = null;
                spriteCache[i] = null;
                spriteNames[i] = null;
            }
        }
    }
}
