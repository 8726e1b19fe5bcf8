/*
 * Reads a binary sprite description and paints a frame part by part, with optional flips. The
 * description holds source rectangles in one shared image, frames made of placed parts, and
 * sequences of frame/duration pairs. Each frame part is four shorts: source-rectangle index, flag
 * bits, x offset and y offset. paint resolves every part to a source rectangle and a Sprite
 * transform and hands it to drawPart, which sets a clip for the part and restores the caller's
 * clip afterwards. getFrameBounds and getExtent read the same part tables to measure a frame
 * without drawing it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFrameSet {

	public int version;
	public short[][] sequenceFrames; // per sequence: frame id, duration pairs
	public short[] sequenceLengths; // Length of each sequence
	public short[] frameRects;
	public short[][] frameParts;
	public short[] sourceRects;
	public Image image;
	public short clipLeft = 0, clipTop = 0;
	public short clipWidth = 4000, clipHeight = 4000;
	public short curClipLeft = clipLeft;
	public short curClipTop = clipTop;

	public SpriteFrameSet() {
		
	}
	
	/**
	 * Fields must be read in exactly this stream order; the leading short, the int and the UTF
	 * string are consumed only to reach the data. Rectangle counts are multiplied by 4 and frame
	 * counts by 2 before arrays are sized.
	 */
	public final void load(final DataInputStream dis) throws Exception {
		dis.readShort();
		version = dis.readShort();

		dis.readInt();
		dis.readUTF();
		sourceRects = new short[dis.readShort() << 2];
		readShorts(dis, sourceRects, 0, sourceRects.length);
		int numParts = dis.readShort();
		frameParts = new short[numParts][];
		for (int i = 0; i < numParts; i++) {
			frameParts[i] = new short[(dis.readUnsignedShort() << 2)];
			readShorts(dis, frameParts[i], 0, frameParts[i].length);
		}
		numParts = dis.readUnsignedShort();
		sequenceLengths = new short[numParts];
		sequenceFrames = new short[numParts][];
		frameRects = new short[numParts << 2];
		for (int i = 0; i < numParts; i++) {
			int numFrames = dis.readUnsignedShort();
			sequenceLengths[i] = (short) numFrames;
			sequenceFrames[i] = new short[numFrames << 1];
			readShorts(dis, sequenceFrames[i], 0, sequenceFrames[i].length);
		}
		// One byte per sequence sits between the sequences and frameRects and is skipped.
		readBytes(dis, numParts); // not used
		readShorts(dis, frameRects, 0, frameRects.length);
	}

	public final int getFrameId(int sequenceIndex, int frameIndex) {
		if (sequenceIndex >= 0 && sequenceIndex < sequenceLengths.length) {
			if (frameIndex < 0 || frameIndex >= sequenceLengths[sequenceIndex]) {
				return -1;
			} else {
				// Even entries hold frame ids, and masking reads them unsigned, up to 65535.
				// Out-of-range sequence or frame indices give -1.
				return sequenceFrames[sequenceIndex][frameIndex << 1] & 0xFFFF;
			}
		}
		return -1;
	}

	public final int[] getFrameBounds(int frameIndex) {
		int[] bounds = new int[2];
		int minX = 0, maxX = 0;
		int index = 0;
		final short[] frame = frameParts[frameIndex];
		for (int j = 0; j < frame.length; j += 4) {
			index = (frame[j] & 0xFFFF) << 2;
			int width = sourceRects[index + 2];
			// Only the absolute x offset counts, so a part at -10 is measured as if at 10; a frame
			// with no parts yields [0, 0].
			int x = Math.abs(frame[j + 2]);
			if (j == 0) {
				minX = x;
				maxX = x + width;
			} else {
				if (minX > x) {
					minX = x;
				}
				if (maxX < x + width) {
					maxX = x + width;
				}
			}
		}
		bounds[0] = minX;
		bounds[1] = maxX;
		return bounds;
	}

	public final void paint(final Graphics g, int x, int y, final boolean flipX, final boolean flipY, int frame) {
		int index = 0, p, q, w, h, transform;
		final short[] drawSet = frameParts[frame];
		int j;
		curClipLeft = clipLeft;
		curClipTop = clipTop;
		for (j = 0; j < drawSet.length; j += 4) {
			index = (drawSet[j] & 0xFFFF) << 2;
			int flags = drawSet[j + 1] & 0xFFFF;
			p = sourceRects[index];
			q = sourceRects[index + 1];
			w = sourceRects[index + 2];
			h = sourceRects[index + 3];
			// A part's own flag bits (bit 0 horizontal, bit 1 vertical) are XORed with the
			// frame-wide flips. A part already mirrored in the data is therefore drawn unmirrored
			// when the whole frame is flipped.
			boolean partFlipX = flipX ^ ((flags & 1) != 0);
			transform = flipY ^ ((flags & 2) != 0) ? 1 : 0;
			int offsetX = x, offsetY = y;
			// A frame-wide flip mirrors the offset around the anchor, and a part drawn flipped
			// then has its width subtracted. Example: x 100, offset 10, width 20 and flipX on an
			// unflagged part give a part spanning 70 to 90, mirroring 110 to 130.
			if (flipX) {
				offsetX = offsetX - drawSet[j + 2];
			} else {
				offsetX = offsetX + drawSet[j + 2];
			}
			if (flipY) {
				offsetY = offsetY - drawSet[j + 3];
			} else {
				offsetY = offsetY + drawSet[j + 3];
			}
			offsetX = offsetX - (partFlipX ? w : 0);
			offsetY = offsetY - (transform != 0 ? h : 0);
			drawPart(g,p,q,w,h, getTransform(partFlipX, transform != 0), offsetX, offsetY);
		}
	}

	private static int getTransform(boolean flip, boolean transform) {
		// Horizontal alone maps to TRANS_MIRROR, vertical alone to TRANS_MIRROR_ROT180 (a vertical
		// mirror), and both together to TRANS_ROT180.
		if (!flip && !transform) {
			return Sprite.TRANS_NONE;
		} else if (flip && !transform) {
			return Sprite.TRANS_MIRROR;
		} else if (!flip && transform) {
			return Sprite.TRANS_MIRROR_ROT180;
		} else {
			return Sprite.TRANS_ROT180;
		}
	}

	private void drawPart(Graphics g, final int p, final int q, final int w, final int h, int transform, int offsetX, int offsetY) {
		if (g == null) {
			return;
		}
		int clipX1 = g.getClipX();
		int clipY1 = g.getClipY();
		int clipW1 = g.getClipWidth();
		int clipH1 = g.getClipHeight();
		int clipX2, clipY2, clipW2, clipH2;
		// Only the untransformed case narrows the clip to the part's rectangle inside the clip
		// window; transformed parts get the whole window and a region set on the drawer.
		switch (transform) {
			case 0:
				clipX2 = Math.max(offsetX, curClipLeft);
				clipY2 = Math.max(offsetY, curClipTop);
				clipW2 = Math.min(offsetX + w, curClipLeft + clipWidth) - clipX2;
				clipH2 = Math.min(offsetY + h, curClipTop + clipHeight)	- clipY2;
				break;
			default: {
				clipX2 = curClipLeft;
				clipY2 = curClipTop;
				clipW2 = clipWidth;
				clipH2 = clipHeight;
			}
			break;
		}
		RegionDrawer driver = GraphicsContext.attach(g);
		g.setClip(clipX2, clipY2, clipW2, clipH2);
		switch (transform)
		{
			case Sprite.TRANS_NONE:
				// The whole image is drawn shifted by the part's source origin, so the clip set
				// above is what limits it to the part.
				g.drawImage(image, offsetX - p, offsetY - q, 0);
				break;
			case Sprite.TRANS_ROT180:
				driver.setRegion(p, q, w, h);
				driver.draw(image, offsetX, offsetY, 180);
				break;
			case Sprite.TRANS_MIRROR:
				driver.setRegion(p, q, w, h);
				driver.draw(image, offsetX, offsetY, 8192);
				break;
			case Sprite.TRANS_MIRROR_ROT180:
				driver.setRegion(p, q, w, h);
				driver.draw(image, offsetX, offsetY, 16384);
				break;
			default: {
				break;
			}
		}
		// Restores the clip captured at entry, since setClip above replaced it.
		g.setClip(clipX1, clipY1, clipW1, clipH1);
	}

	private static byte[] readBytes(DataInputStream is, int numBytes) throws Exception {
		byte[] ret = new byte[numBytes];
		is.readFully(ret, 0, numBytes);
		return ret;
	}

	private static void readShorts(DataInputStream dis, short[] dst, int off, int numShorts) throws Exception {
		for (int i = 0; i < numShorts; i++) {
			dst[i + off] = dis.readShort();
		}
	}

	public final int[] getExtent(int frame) {
		final short[] table = frameParts[frame];
		int l = 0, t = 0;
		// Bounds start at plus or minus 1000, so a frame with no parts returns [-2000, -2000].
		// Each part is placed at its negated offsets minus its size, and only the width and height
		// of the union are returned.
		int minX = 1000, minY = 1000, maxX = -1000, maxY = -1000;
		curClipLeft = clipLeft;
		curClipTop = clipTop;
		for (int i = 0, j, r, b; i < table.length; i += 4) {
			j = (table[i] & 0xFFFF) << 2;
			r = sourceRects[j + 2];
			b = sourceRects[j + 3];

			l = 0 - table[i + 2] - r;
			t = 0 - table[i + 3] - b;

			if (minX > l) minX = l;
			if (minY > t) minY = t;
			if (maxX < l + r) maxX = l + r;
			if (maxY < t + b) maxY = t + b;
		}
		return new int[] {maxX - minX, maxY - minY};
	}
}
