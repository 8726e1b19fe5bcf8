/*
 * Keeps one shared RegionDrawer and points it at the Graphics passed to the latest attach call.
 */
import javax.microedition.lcdui.Graphics;

public final class GraphicsContext {
   public static RegionDrawer instance;

   public static RegionDrawer attach(Graphics graphics) {
      if(instance == null) {
         instance = new RegionDrawer();
      }

      instance.graphics = graphics;
      return instance;
   }
}
