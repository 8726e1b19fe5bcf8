/*
 * Acts as the MIDlet entry point. The first startApp builds a GameCanvas with this MIDlet and
 * starts it; later calls go to onResume, which does nothing. initialize, through createDisplay,
 * publishes this MIDlet and a MainCanvas in static fields, makes the canvas current and runs it on
 * a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class IMidlet extends javax.microedition.midlet.MIDlet {

    public Display display;
    public static MainCanvas mc;
    public static MIDlet iMidlet;
    private static TextRenderer mFont = null;
    public static int startCount = 0;//如果该值为0 则为第一次运行游戏 非0为从挂起恢复

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        // Ends the MIDlet whatever the unconditional flag says.
        notifyDestroyed();
    }

    public void pauseApp() {
    }

    public void startApp()throws MIDletStateChangeException {
       if(startCount == 0){
            GameCanvas starter = new GameCanvas(this, 0, 0, 0);
            starter.start();
            startCount = startCount + 1;
        }else{
           onResume();
       }
    }

    public static TextRenderer getFontInstance() {
        // Created on first request, then shared by every caller.
        if (mFont == null) {
            mFont = new TextRenderer();
        }
        return mFont;
    }
    public void createDisplay(){
        display = Display.getDisplay(this);
       iMidlet = this;
       mc = new MainCanvas();
       display.setCurrent(mc);
       // The canvas is made current before its own thread starts running it.
       new Thread(mc).start();
    }
    public void onResume()
            throws MIDletStateChangeException{

    }

    public void initialize(){
        createDisplay();
    }

    public void resume(){
        try {
            onResume();
        } catch (MIDletStateChangeException e) {
            // onResume 目前不会抛出异常
        }
    }
}
