/*
 * Turns key events into per-frame key masks. press and release take key codes, convert them to
 * bits and record them in the pending fields; update, called once per frame, publishes them into
 * currentState, pressed and lastReleased and clears the pending ones, so wasPressed and
 * wasReleased stay true for exactly one frame. The query methods take bit masks, not key codes,
 * and several bits can be OR-ed into one query.
 */
import javax.microedition.lcdui.Canvas;

// 按键状态管理器
public final class KeyState {

    public static int currentState;    // 当前按下的按键
    public static int nextState;     //下一岁执行时，按下的键
    public static int newPressed;    //在这一时刻按下的键
    public static int pendingReleased;  //在这一时刻释放的键
    public static int pressed;
    public static int lastReleased;


    /**
     * Counts updates the current keys have been held: pressing and holding over three updates
     * gives 3, and the update after a release sets it to 0.
     */
    public static int heldFrames;
    public static int idleFrames; // 空闲帧数

    // 更新按键状态（每帧调用一次）
    public static void update() {
        // 重置空闲标志
        if (pressed != 0) {
            // Tested against pressed before this update refreshes it, so the update after the one
            // publishing a press leaves idleFrames at 1.
            idleFrames = 0;
        }

        // 空闲时间累加
        idleFrames++;

        // 按键切换时，持续时间清零
        if (currentState != nextState) {
            // The two differ only after a release, since press sets both at once; -1 becomes 0
            // just below.
            heldFrames = -1;
        }
        // 自增持续时间
        if (currentState != 0) {
            heldFrames++;
        }
        //刷新状态
        currentState = nextState;
        //这一帧设置的键
        pressed = newPressed;
        //将上一帧设置的键用来检测按键释放
        lastReleased = pendingReleased;

        // 复位新的按键事件标识
        newPressed = 0;
        pendingReleased = 0;
    }

    //在这一刻按下key
    public static void press(int key) {
        //记录key为新触发键
        newPressed |= toBit(key);
        //记录key为当前按下键
        currentState |= newPressed;
        //记录key为下一个处于按下状态的键
        nextState |= newPressed;
    }

    /**
     * A press and release between two updates still registers: the next update makes wasPressed
     * and wasReleased true for that key while isHeld is already false.
     */
    public static void release(int key) {  //在这一刻释放key
        //记录key为当前触发释放键
        pendingReleased |= toBit(key);
        //记录key为下一个不处于按下的健
        nextState &= ~pendingReleased;
    }

    //判段key 当前按键是否按下
    public static boolean isHeld(int key) {
        if ((currentState & key) != 0) {
            return true;
        }
        return false;
    }

    //判断key 是否这个时刻按下
    public static boolean wasPressed(int key) {
        if ((pressed & key) != 0) {
            return true;
        }
        return false;
    }

    //判断key上一时刻是否释放
    public static boolean wasReleased(int key) {
        if ((lastReleased & key) != 0) {
            return true;
        }
        return false;
    }

    //是否有键按下
    public static boolean anyHeld() {
        // 0x7ffff covers bits 0 to 18, which include every bit toBit can return.
        if ((currentState & 0x7ffff) != 0) {
            return true;
        }

        return false;
    }

    //这一一帧是否有任何键被按下
    public static boolean hasPressed() {
        if (pressed != 0) {
            return true;
        }
        return false;
    }

    /**
     * heldFrames and idleFrames keep their values.
     */
    public static void reset() {
        //清空按键状态
        nextState = currentState = pressed = lastReleased = newPressed = pendingReleased = 0;
    }

    // 将按键码转换为状态位，方向键与数字键 2/8/4/6/5 共用同一位
    private static int toBit(int keyCode) {
        // Unknown codes map to 0, so pressing or releasing them changes no state.
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 65536;
            case -5:
                return 262144;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case Canvas.KEY_POUND:
                return 32768;
            case Canvas.KEY_STAR:
                return 16384;
            case Canvas.KEY_NUM0:
                return 16;
            case Canvas.KEY_NUM1:
                return 32;
            case Canvas.KEY_NUM2:
                return 1;
            case Canvas.KEY_NUM3:
                return 128;
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM5:
                return 262144;
            case Canvas.KEY_NUM6:
                return 8;
            case Canvas.KEY_NUM7:
                return 2048;
            case Canvas.KEY_NUM8:
                return 2;
            case Canvas.KEY_NUM9:
                return 8192;
            default:
                return 0;
        }
    }
}
