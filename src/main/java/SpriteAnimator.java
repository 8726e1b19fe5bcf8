import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {
	public SpriteData frameSet;
	public int aniId = -1, anIndex;
	public int numRepeat;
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

	private void computeBounds() {
		play(0);
		int p = 0, g = 0;
		frameBounds = new short[frameSet.partCounts.length * 3];
		int l = 0, k = 0, d = 0;
		for (int i = 0; i < frameSet.partCounts.length; i++) {
			for (int j = 0; j < frameSet.partCounts[i]; j++) {
				p = frameSet.getPartIndex(i, j);
				int b[] = frameSet.getExtent(p);
				if (j == 0) {
					l = b[0];
					k = b[1];
				} else {
					if (l > b[0]) {
						l = b[0];
					}
					if (k < b[1]) {
						k = b[1];
					}
				}
			}
			frameBounds[0 + g] = (short) l;
			frameBounds[1 + g] = (short) (k - l);
			frameBounds[2 + g] = (short)(frameBounds[1 + g] >> 1);
			g += 3;
		}
	}

	public SpriteAnimator(String framePath, Image i) {
		try {
			this.frameSet = loadFrameSet(framePath);
			this.frameSet.image = i;
			this.frameSet.image.getWidth();
			this.frameSet.image.getHeight();
			computeBounds();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setSequence(final int newSequence, final int continuousLoop) {
		if (newSequence == aniId) {
			return;
		}
		remainingLoops = continuousLoop;
		numRepeat = 0;
		finished = false;
		aniId = newSequence;
		anIndex = 0;
		frameTick = 0;
		len = frameSet.getPartIndex(aniId, anIndex);
	}
	public int len;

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
		if (anIndex == 0 && frameTick == 0 && !frozen) {
			if (remainingLoops > 0) {
				remainingLoops--;
			}
		}
		frameSet.paint(g, x, y, false, false, len);
		if (!frozen)
		{
			frameTick++;
			if (frameTick < frameSet.partIndices[aniId][(anIndex << 1) + 1]) {
				return false;
			}
			anIndex ++;
			if (anIndex > frameSet.partCounts[aniId] - 1) {
				lastFrame = true;
				if (remainingLoops == 0) {
					finished = true;
					anIndex --;
				} else {
					anIndex = 0;
					numRepeat++;
				}
			}
			len = frameSet.getPartIndex(aniId, anIndex);
			frameTick = 0;
		}
		return lastFrame;
	}

}
