/*
 * Plays one animation sequence of a frame set loaded from a resource, painting the current frame
 * on each drawFrame call and advancing it by tick counts. Loaded frame sets are shared through a
 * 50-slot static cache keyed by resource path. frameBounds holds per-sequence horizontal measures
 * computed once at construction. play selects a sequence, setLoops sets how many passes remain,
 * and the static frozen flag pauses every animator at once.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {
	public SpriteData frameSet;
	public int animationId = -1, frameIndex;
	public int loopsDone;
	public byte frameTick;
	public int remainingLoops = -1;
	public static boolean frozen = false;
	public boolean finished;
	public static SpriteData[] frameSetCache = new SpriteData[50];
	public static String[] cacheKeys = new String[50];

	public static void clearCache() {
		for (int i = 0; i < frameSetCache.length; i++) {
			if (frameSetCache[i] != null) {
				frameSetCache[i].image = null;
				frameSetCache[i] = null;
				cacheKeys[i] = null;
			}
		}
	}

	/**
	 * Linear scan: a matching key returns the shared entry, and the first empty slot is filled and
	 * loaded. With all 50 keys taken and none matching, null is returned. If loading throws, the
	 * key stays null, so the next load reuses that slot.
	 */
	private static SpriteData loadFrameSet(String path) {
		DataInputStream dis = null;
		try {
			int i = 0;
			for (; i < cacheKeys.length; i++) {
				if (cacheKeys[i] != null) {
					if (cacheKeys[i].equals(path)) {
						return frameSetCache[i];
					}
				} else {
					frameSetCache[i] = new SpriteData();
					dis = new DataInputStream("".getClass().getResourceAsStream(path));
					frameSetCache[i].load(dis);
					dis.close();
					cacheKeys[i] = path;
					return frameSetCache[i];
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
	public short[] frameBounds;

	/**
	 * Stores three shorts per sequence: the smallest first getExtent entry, the span up to the
	 * largest second entry, and half that span. play(0) runs first so that frameId is set.
	 */
	private void computeBounds() {
		play(0);
		int frame = 0, boundsIdx = 0;
		frameBounds = new short[frameSet.animationLengths.length * 3];
		int minX = 0, maxX = 0;
		for (int i = 0; i < frameSet.animationLengths.length; i++) {
			for (int j = 0; j < frameSet.animationLengths[i]; j++) {
				frame = frameSet.getFrameId(i, j);
				int[] bounds = frameSet.getExtent(frame);
				if (j == 0) {
					minX = bounds[0];
					maxX = bounds[1];
				} else {
					if (minX > bounds[0]) {
						minX = bounds[0];
					}
					if (maxX < bounds[1]) {
						maxX = bounds[1];
					}
				}
			}
			frameBounds[0 + boundsIdx] = (short) minX;
			frameBounds[1 + boundsIdx] = (short) (maxX - minX);
			frameBounds[2 + boundsIdx] = (short)(frameBounds[1 + boundsIdx] >> 1);
			boundsIdx += 3;
		}
	}

	public SpriteAnimator(String framePath, Image image) {
		try {
			this.frameSet = loadFrameSet(framePath);
			this.frameSet.image = image;
			this.frameSet.image.getWidth();
			this.frameSet.image.getHeight();
			computeBounds();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setSequence(final int newSequence, final int continuousLoop) {
		// Selecting the current sequence again is a no-op, so calling play every frame does not
		// restart it.
		if (newSequence == animationId) {
			return;
		}
		remainingLoops = continuousLoop;
		loopsDone = 0;
		finished = false;
		animationId = newSequence;
		frameIndex = 0;
		frameTick = 0;
		frameId = frameSet.getFrameId(animationId, frameIndex);
	}
	public int frameId;

	public final void play(int animationId) {
		setSequence(animationId, -1);
	}

	public final void setLoops(int loop)
	{
		this.remainingLoops = loop;
		finished = false;
	}

	/** @return TRUE IF END OF LOOP OCCURRED */
	public final boolean drawFrame(final Graphics g, int x, int y) {
		if (finished) {
			return true;
		}
		boolean lastFrame = false;
		// The loop counter drops once at the start of each pass, and -1 never counts down, so it
		// loops forever. Example: remainingLoops 2 plays two passes, while 1 or 0 plays one before
		// finished is set.
		if (frameIndex == 0 && frameTick == 0 && !frozen) {
			if (remainingLoops > 0) {
				remainingLoops--;
			}
		}
		frameSet.paint(g, x, y, false, false, frameId);
		if (!frozen)
		{
			frameTick++;
			// Odd entries of a sequence hold each frame's tick count, and the frame advances once
			// frameTick reaches it.
			if (frameTick < frameSet.animations[animationId][(frameIndex << 1) + 1]) {
				return false;
			}
			frameIndex ++;
			if (frameIndex > frameSet.animationLengths[animationId] - 1) {
				lastFrame = true;
				if (remainingLoops == 0) {
					finished = true;
					// Stepping back keeps frameId on the last frame rather than past the end of
					// the sequence.
					frameIndex --;
				} else {
					frameIndex = 0;
					loopsDone++;
				}
			}
			frameId = frameSet.getFrameId(animationId, frameIndex);
			frameTick = 0;
		}
		return lastFrame;
	}

}
