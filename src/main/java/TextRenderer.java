/*
 * Lays out and draws text in the font of a shared Graphics, optionally with an eight-way outline.
 * setGraphics must run first, since measuring and wrapping read the font from that Graphics.
 * setText wraps a string into lines (mode 0, scrolled one line at a time) or into fixed-size pages
 * (mode 1). drawPage, nextPage and prevPage then read that result through pageIndex. Almost all
 * state is static, so every caller shares one text, one page position and one outline setting,
 * even through the instance methods.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
	
    public static byte lineGap = 2;
    /**
     * Also decides how pageIndex is read: in mode 0 it is the first visible line, in mode 1 the
     * page number.
     */
    private static byte mode = 0; // 0: linear, 1: paginated
    public static Graphics graphics;
    public static boolean shadow;
    public static int strokeColor;
    public static int fillColor;
    /**
     * Written only by drawPage in mode 0, so nextPage and hasMoreLines in that mode depend on a
     * page having been drawn first.
     */
    private static byte linesPerPage;
    public static byte pageIndex = 0;
    public static Object[][] pageLines;
    public static Object[] lines;
    private static int areaWidth;
    private static int areaHeight;

    public static void setGraphics(Graphics g) {
        graphics = g;
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 8));
    }
    public static int getLineHeight() {
        return graphics.getFont().getHeight();
    }
    public static int measureWidth(String text) {
        if (text == null) return 0;
        Font f = graphics.getFont();
        int w = 0;
        char[] cs = text.toCharArray();
        // Sums per-character widths from the current font; null measures 0.
        for (int i = 0; i < cs.length; i++) {
            w += f.charWidth(cs[i]);
        }
        return w;
    }
    public static void setShadow(boolean s, int strokeColor, int fillColor) {
        TextRenderer.shadow = s;
        TextRenderer.strokeColor = strokeColor;
        TextRenderer.fillColor = fillColor;
    }

    /**
     * Aligns the string around x, y using Graphics anchor flags, then draws it with the given fill
     * and outline colours.
     */
    public static void drawAligned(Graphics g, String s, int x, int y, int fillColor, int strokeColor, int align) {
        int tx = alignX(x, measureWidth(s), align);
        int ty = alignY(y, getLineHeight(), align);
        drawOutlined(g, s, tx, ty, fillColor, strokeColor);
    }    
    private static void drawOutlined(Graphics g, String s, int x, int y, int fillColor, int strokeColor) {
        if (s == null) return;
        g.setColor(strokeColor);
        // Draw outlines in 8 directions
        g.drawString(s, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x - 1, y,     Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x,     y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y,     Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x,     y + 1, Graphics.TOP | Graphics.LEFT);
        // Draw inner text
        g.setColor(fillColor);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int getPageCount() {
        return pageLines.length;
    }

    public static int getPageIndex() {
        return pageIndex;
    }

    public static boolean hasMoreLines() {
        // In mode 0 this is true while lines remain below the visible window. Example: with 10
        // lines and 7 per page, it is true for pageIndex 0 to 2.
        if (pageIndex + linesPerPage < lines.length) return true;
        return false;
    }
    public static void drawPage(Graphics g, int x, int y, int align, int color) {
    	Object[] l = lines;
        g.setColor(color);
        if (mode == 0) {
            int curY = y;
            // Lines per page is the area height divided by the line pitch, truncated: height 100,
            // font 12 and gap 2 give 7.
            byte nPage = (byte)(areaHeight / (lineGap + getLineHeight()));
            linesPerPage = nPage;
            for (int i = 0; i < nPage; i ++)
            {
                // Rows past the end of the text stay blank but still advance curY.
                if (pageIndex + i < l.length)
                    drawLine(g, (String)l[pageIndex + i], x, curY, areaWidth, align, color);
                curY += (getLineHeight() + lineGap);
            }
        }
        else
        {            
            // Mode 1 draws one stored page, and drawLine skips its null padding entries.
            Object[] pLines = pageLines[pageIndex];
            for (int i = 0; i < pLines.length; i ++)
            {
                drawLine(g, (String)pLines[i], x, y, areaWidth, align, color);
                y += (getLineHeight() + lineGap);
            }
        }
    }
    
    private static void drawLine(Graphics g, String line, int x, int y, int areaWidth, int align, int color) {
        if (line == null || line.equals("")) return;
        g.setColor(color);
        int tx = alignX(x, measureWidth(line), align);
        int ty = y;
        // A leading '^' centres the line within the area
        switch (line.charAt(0))
        {
            case '^':
                line = line.substring(1);
                // The '^' is stripped and the rest is centred on the middle of the area width,
                // whatever align says.
                tx = alignX(x + areaWidth/2, measureWidth(line), Graphics.TOP | Graphics.HCENTER);
                break;
        }
        if (shadow) {
            // In shadow mode the static strokeColor becomes the inner colour and fillColor the
            // outline, by drawOutlined's argument order.
            drawOutlined(g, line, tx, ty, strokeColor, fillColor);
        } else {
            // Anchor 0 is treated by drawString as TOP|LEFT, so tx and ty are the text's top-left
            // corner.
            g.drawString(line, tx, ty, 0);
        }
    }

    public static void drawLines(Graphics g, Object[] pLines, int x, int y, int align, int color) {    	
        g.setColor(color);
        int fontHeight = getLineHeight() + lineGap;
        // The whole block is aligned vertically by line count times pitch, then each line is
        // aligned horizontally by its own width.
        int ty = alignY(y, pLines.length * fontHeight, align);
        for (int i = 0; i < pLines.length; i ++) {
            int tx = alignX(x, measureWidth((String)pLines[i]), align);
            if (shadow) {
                drawOutlined(g, (String)pLines[i], tx, ty, strokeColor, fillColor);
            } else {
                g.drawString((String)pLines[i], tx, ty, 0);
            }
            ty += fontHeight;
        }
    }

    public final void drawText(Graphics g, String s, int x, int y, int align, int color) {
        int tx = alignX(x, measureWidth(s), align);
        int ty = alignY(y, getLineHeight(), align);
        if (shadow) {
            drawOutlined(g, s, tx, ty, strokeColor, fillColor);
        } else {
            g.setColor(color);
            g.drawString(s, tx, ty, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Not static, but it writes only static fields, so it replaces the text shared by every
     * instance; an unknown type leaves both lines and pageLines null.
     */
    public final void setText(String t, int width, int height, int type) {
        areaWidth = width;
        areaHeight = height;
        pageIndex = 0;
        mode = (byte)type;
        
        // Xóa dữ liệu cũ
        this.lines = null;
        this.pageLines = null;

        switch (mode) {
            case 0: // Linear                
                this.lines = wrapLines(t, width);
                break;
            case 1: // Paginated
                pageLines = paginate(t, width, height);
                break;
            default:
                break;
        }
    }
    
    public final boolean nextPage() {
        if (mode == 0) {
            // Mode 0 advances one line, not one page, and stops once the last line is visible;
            // mode 1 stops at the last page.
            if (pageIndex + linesPerPage < lines.length) {
                pageIndex++;
                return true;
            }
            return false;
        } else {
            if (pageIndex < pageLines.length - 1) {
                pageIndex++;
                return true;
            }
            return false;
        }
    }

    public final boolean prevPage() {
        if (pageIndex > 0) {
            pageIndex--;
            return true;
        }
        return false;
    }

    public static Object[] wrapLines(String text, int maxWidth) {
    	char[] cs = text.toCharArray();
        int len = cs.length;
        Vector lines = new Vector(0);
        StringBuffer line = new StringBuffer();
        int i = 0; int w = 0;
        while (i < len)
        {
            int charWidth = graphics.getFont().charWidth(cs[i]);
            // A line breaks when the next character would reach maxWidth, not only exceed it: at 6
            // pixels per character and maxWidth 30, four characters fit. The character that did
            // not fit starts the next line, unless it is one of the listed ASCII or full-width
            // punctuation marks. Such a mark is pulled onto the current line instead, so it never
            // opens a line.
            if (w + charWidth >= maxWidth)
            {
                if (i < len)
                {
                    switch (cs[i])
                    {
                        case '!':
                        case ',':
                        case '.':
                        case '?':
                        case '\uff01':
                        case '\uff0c':
                        case '\u3002':
                        case '\uff1f':
                        {
                            line.append(cs[i]); i ++;
                            break;
                        }
                        default:
                            break;
                    }
                }
                lines.addElement(line.toString());
                line.delete(0, line.length());
                w = 0;
            }
            else if (cs[i] == '\n' || cs[i] == '%')
            {
                lines.addElement(line.toString());
                line.delete(0, line.length());
                w = 0; i++;
            }
            else if (cs[i] == '^')
            {
                lines.addElement(line.toString());
                line.delete(0, line.length());
                line.append(cs[i]);
                w = 0; i++;
            }
            else
            {
                line.append(cs[i]);
                w += charWidth;
                i++;
            }
        }
        
        // Trailing text without a final break becomes the last line.
        if (line.length() > 0)
            lines.addElement(line.toString());
        
        Object[] result = new Object[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static Object[][] paginate(String text, int width, int height) {
        Object[] l;
        // Empty text gives null rather than zero pages.
        if ((l = wrapLines(text, width)) == null || l.length <= 0) return null;
        int linesPerPage = height / (lineGap + getLineHeight());
        // The page count rounds up and the last page is padded with null: 10 lines at 4 per page
        // give 3 pages, the last holding 2 lines and 2 nulls. This local count does not update the
        // static linesPerPage.
        int nPages = l.length / linesPerPage;
        if (l.length % linesPerPage != 0) nPages ++;
        Object[][] pages = new Object[nPages][];
        int i = 0;        
        for (int p = 0; p < nPages; p++)
        {
            pages[p] = new Object[linesPerPage];
            for (int j = 0; j < linesPerPage; j ++, i ++)
            {
                if (i < l.length)
                {
                    pages[p][j] = l[i];
                }
                else
                    pages[p][j] = null;
            }
        }
        return pages;
    }

    private static int alignX(int x, int width, int align) {
        // HCENTER takes precedence over RIGHT, and halving truncates, so a width of 7 shifts x by
        // 3.
        if ((align & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((align & Graphics.RIGHT) != 0) {
            x -= width;
        }
        return x;
    }

    private static int alignY(int y, int height, int align) {
        // BOTTOM takes precedence over VCENTER, with the same truncating halving.
        if ((align & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        return y;
    }
      
}
