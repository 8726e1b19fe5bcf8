/*
 * Draws a preset rectangle of an image through the graphics field, optionally flipped or rotated;
 * graphics must be set and setRegion called before draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 图片分块绘制类
public final class RegionDrawer {

    // 当前图形上下文
    public Graphics graphics;

    // 源图像区域定义
    private int srcX, srcY, srcWidth, srcHeight;

    // 按翻转代码绘制源区域（180：旋转 180 度，8192：水平镜像，16384：垂直翻转）
    public final void draw(Image img, int dstX, int dstY, int rotation) {
        int flip = Sprite.TRANS_NONE;
        switch (rotation) {
            case 180:
                flip = Sprite.TRANS_ROT180;
                break;
            case 8192:
                flip = Sprite.TRANS_MIRROR;
                break;
            case 16384:
                flip = Sprite.TRANS_MIRROR_ROT180;
                break;
        }
        // Codes other than 180, 8192 and 16384 draw unchanged. Anchor 0 means top-left, and these
        // transforms keep the region's size, so the result fills the same w by h box at dstX,
        // dstY.
        graphics.drawRegion(img, srcX, srcY, srcWidth, srcHeight,
                flip, dstX, dstY, 0);
    }

    // 设置源区域
    public final void setRegion(int x, int y, int w, int h) {
        srcX = x;
        srcY = y;
        srcWidth = w;
        srcHeight = h;
    }
}
