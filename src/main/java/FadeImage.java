/*
 * Holds a solid-colour ARGB pixel buffer whose alpha channel is rebuilt from a fade level, and
 * draws it with drawRGB. It also offers a static nearest-neighbour scaler for whole images. A
 * caller arms a fade with setFade, then once per frame calls stepFadeIn, stepFadeOut or
 * stepPingPong, which only change alpha, and then calls draw. drawAlpha compares alpha with
 * lastAlpha, so the buffer is rewritten only when the level has moved since the last rebuild. fill
 * replaces the pixels and marks the alpha as already applied.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FadeImage {

    /**
     * Row-major, width*height entries; after release drops it, the object must not be drawn or
     * filled.
     */
    private int[] pixels;
    private int width;
    private int height;
    /**
     * Alpha last written into pixels; any mismatch with alpha triggers a rebuild on the next draw.
     */
    private int lastAlpha = 0xff;
    public int alpha = 0xff;
    private int maxAlpha = 0xff;
    private int minAlpha = 0;
    /**
     * Current fade position, stepped by step and clamped to minAlpha or maxAlpha, then copied into
     * alpha (inverted for fade-out).
     */
    private int level = 0;
    private int step = 25;
    /**
     * Set once stepPingPong has reached maxAlpha, so later calls descend.
     */
    private boolean reverse;
    private int fillColor;
    /**
     * Shared by every drawScaled call and passed as drawRGB's processAlpha, so false ignores the
     * source alpha byte.
     */
    public static boolean processAlpha = true;

    public final void release() {
        pixels = null;
    }

    /**
     * The pixels keep rgb's own top byte until the first rebuild; alpha and lastAlpha both start
     * at 0, so a draw before any fade change does not rebuild.
     */
    public FadeImage(int rgb, int width, int height) {
        this.width = width;
        this.height = height;
        int size = width * height;
        pixels = new int[size];
        for (int i = 0; i < size; i++) {
            pixels[i] = rgb;
        }
        alpha = 0;
        lastAlpha = alpha;
        fillColor = rgb;
    }

    private void drawRegion(Graphics g, int x_dest, int y_dest, int x_src, int y_src, int x_width, int x_height, int anchor) {
        // Anchor 0 draws the requested source rectangle at the destination as given, without
        // clamping to the image size.
        if (anchor == 0) {
            g.setClip(x_dest, y_dest, x_width, x_height);
            g.drawRGB(pixels, x_src + width * y_src, x_width, x_dest, y_dest, x_width, x_height, true);
            return;
        }
        // On the anchored path, the drawn size is clamped to the image, then to the columns and
        // rows left after the source offset. Example: width 100, x_src 30 and x_width 100 give
        // cc_width 100 and cw 70.
        int cc_width = x_width > width ? width : x_width;
        int cc_height = x_height > height ? height : x_height;
        int cw = cc_width, ch = cc_height;
        int xx = x_dest;
        int yy = y_dest;
        if (x_src > 0) {
            cw = width - x_src;
            cw = cw > cc_width ? cc_width : cw;
        }
        if (y_src > 0) {
            ch = height - y_src;
            ch = ch > cc_height ? cc_height : ch;
        }
        // RIGHT and BOTTOM shift the top-left corner back by the full drawn size, HCENTER and
        // VCENTER by half of it, so a 70-wide region drawn RIGHT at x 200 starts at 130.
        if ((anchor & Graphics.RIGHT) != 0) {
            xx -= cw;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            xx -= cw >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            yy -= ch;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            yy -= ch >> 1;
        }
        // The clip is replaced, not intersected, with the drawn rectangle, and the caller's
        // earlier clip is not restored.
        g.setClip(xx, yy, cw, ch);
        g.drawRGB(pixels, x_src + width * y_src, cw, xx, yy, cw, ch, true);
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        drawAlpha(g, x, y, 0, 0, this.width, this.height, anchor);
    }

    private void drawAlpha(Graphics g, int x_dest, int y_dest, int x_src, int y_src, int cc_width, int cc_height, int anchor) {
        // Rebuilds only when the fade level changed since the last applyAlpha, which keeps the
        // per-pixel loop off frames where nothing faded.
        if (alpha != lastAlpha) {
            applyColorKey(pixels);
        }
        drawRegion(g, x_dest, y_dest, x_src, y_src, cc_width, cc_height, anchor);
    }

    private void applyColorKey(int[] pixels) {
        applyAlpha(pixels, 0xff00ff, -1);
    }

    /*
     * Rebuilds the alpha channel: keyColor becomes transparent, keyColor1
     * opaque and every other pixel takes the current alpha.
     */
    private void applyAlpha(int[] pixels, int keyColor, int keyColor1) {
        for (int i = 0; i < pixels.length; i++) {
            int b = 0x00;
            // Masking to 24 bits drops the previous alpha, so adding b << 24 cannot carry into the
            // colour bits and acts as an OR.
            int rgb = pixels[i] & 0xffffff;
            if (keyColor == rgb) {
                b = 0x00;
            } else if (keyColor1 == rgb) {
                b = 0xff;
            } else if (alpha > 0) {
                b = alpha;
            }
            pixels[i] = rgb + (b << 24);
        }
        lastAlpha = alpha;
    }

    public final void setFade(int step, int from, int to) {
        minAlpha = from;
        maxAlpha = to;
        level = minAlpha;
        // Forces the alpha to be applied on the next draw
        lastAlpha = -1;
        alpha = minAlpha;
        this.step = step;
        // A zero step would stall every step method, so it is raised to 1.
        if (this.step == 0) {
            this.step = 1;
        }
        reverse = false;
    }

    public final void fill(int col, int alpha) {
        this.alpha = alpha;
        fillColor = col;
        // The new colour is stored with its own alpha byte. Setting lastAlpha to alpha afterwards
        // stops drawAlpha from rewriting it until the fade level next changes.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = fillColor;
        }
        this.alpha = alpha;
        lastAlpha = alpha;
    }

    public final boolean stepFadeIn() {
        // Example with setFade(25, 0, 255): ten calls reach level 250; the eleventh gives 275,
        // which is clamped to 255 and returns true.
        level += step;
        if (level > maxAlpha) {
            level = maxAlpha;
            alpha = level;
            return true;
        }
        alpha = level;
        return false;
    }

    public final boolean stepFadeOut() {
        // Same ramp as stepFadeIn, but alpha is 255 minus level, so with setFade(25, 0, 255) alpha
        // goes 230, 205, and so on, reaching 0 at level 255. Using >= makes a call that lands
        // exactly on maxAlpha report completion.
        level += step;
        if (level >= maxAlpha) {
            level = maxAlpha;
            alpha = 0xff - level;
            return true;
        }
        alpha = 0xff - level;
        return false;
    }

    /**
     * Moves by twice step per call, up to maxAlpha and then back down. It returns true once the
     * descent passes minAlpha; level then stays clamped there and every later call returns true
     * again.
     */
    public final boolean stepPingPong() {
        if (!reverse) {
            level += step << 1;
            if (level > maxAlpha) {
                level = maxAlpha;
                reverse = true;
            }
            alpha = level;
        } else {
            level -= step << 1;
            if (level < minAlpha) {
                level = minAlpha;
                alpha = level;
                return true;
            }
            alpha = level;
        }
        return false;
    }

    // StretchingImage
    private static int[] resample(int[] srcData, int srcWidth, int srcHeight, int newWidth, int newHeight) {
        int x, x2, y2;
        int xcount = 0;
        int ycount = 0;
        int oldrow = 0;
        short[] srcrows = new short[newHeight];
        short[] srccols = new short[newWidth];

        int temp1 = srcHeight;
        int temp2 = newHeight;
        int max = temp1 > temp2 ? temp1 : temp2;

        x2 = 0;
        y2 = 0;
        int xcounter = 0;
        int ycounter = 0;

        for (x = 0; x <= max; x++) {
            srcrows[y2] = (short) x2;
            xcounter += srcHeight;
            ycounter += newHeight;
            if (xcounter > max) {
                xcounter -= max;
                x2++;
            }
            if (ycounter > max) {
                ycounter -= max;
                y2++;
            }
        }
        x2 = 0;
        y2 = 0;
        xcounter = 0;
        ycounter = 0;
        temp1 = srcWidth;
        temp2 = newWidth;
        max = temp1 > temp2 ? temp1 : temp2;

        for (x = 0; x <= max; x++) {
            srccols[x2] = (short) y2;
            xcounter += srcWidth;
            ycounter += newWidth;
            if (xcounter > max) {
                xcounter -= max;
                y2++;
            }
            if (ycounter > max) {
                ycounter -= max;
                x2++;
            }
        }
        int[] dstRow = new int[newWidth * newHeight];
        int offsety = 0;
        int offsetx = 0;
        int lastoldrow = -1;
        int xcount1 = 0;
        for (ycount = 0; ycount < newHeight; ycount++) {
            int xcount2 = 0; //init x
            // A destination row that maps to the same source row as the one before is copied from
            // the row just written instead of being looked up again.
            if (lastoldrow == srcrows[ycount]) {
                System.arraycopy(dstRow, offsety - newWidth, dstRow, offsety, newWidth);
            } else {
                xcount = 0;
                offsetx = srcrows[ycount] * srcWidth;
                for (xcount1 = 0; xcount1 < newWidth; xcount1++) {
                    xcount = xcount2;
                    dstRow[offsety + xcount1] = srcData[offsetx + srccols[xcount]];
                    xcount2++;
                }
            }
            lastoldrow = srcrows[ycount];
            offsety += newWidth;
        }
        return dstRow;
    }

    /**
     * Reads the whole image as ARGB, scales it to newWidth by newHeight and draws the result with
     * its top-left at the graphics origin.
     */
    public static void drawScaled(Graphics g, Image img, int newWidth, int newHeight) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb_old = new int[w * h];
        img.getRGB(rgb_old, 0, w, 0, 0, w, h);

        int[] rgb_new = resample(rgb_old, w, h, newWidth, newHeight);
        g.drawRGB(rgb_new, 0, newWidth, 0, 0, newWidth, newHeight, processAlpha);
    }
}
