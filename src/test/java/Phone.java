import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the game in MicroEmulator's headless phone and drives it by its keys. */
public class Phone {
    /**
     * Key codes sent to the phone. RulesTest shows that -5 (FIRE) and -7 (SOFT_RIGHT) count as
     * held.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * The MIDlet's class loader. Game classes are loaded through it so their static fields are the
     * running game's.
     */
    static ClassLoader loader;

    /** Starts the MIDlet once per test JVM, with record stores kept in memory. */
    public static synchronized void start() throws Exception {
        // Later calls in the same JVM reuse the phone that is already running.
        if (loader != null) {
            return;
        }
        // Headless.main runs the phone on its own daemon thread so the test JVM can exit.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // "--rms memory" keeps record stores in memory, so each JVM starts with no save.
                Headless.main(new String[]{"-d", "org/microemu/device/large/device.xml", "--rms", "memory", "IMidlet"});
            }
        });
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 30000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /**
     * Press, 200 ms, release, 250 ms: time enough for the game loop to see both edges.
     */
    public static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(200);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(250);
    }

    public static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /**
     * Like key() but held for millis; 120 ms moves the hero one tile in these tests.
     */
    public static void hold(int code, int millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(250);
    }

    public static Class type(String name) throws Exception {
        return loader.loadClass(name);
    }

    /** A static field of one of the game's classes. */
    public static Object get(String cls, String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    public static void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    /** An instance field, or the element of an array field when name is "field[i]". */
    public static Object get(Object obj, String name) throws Exception {
        int bracket = name.indexOf('[');
        if (bracket > 0) {
            Object array = get(obj, name.substring(0, bracket));
            return Array.get(array, Integer.parseInt(name.substring(bracket + 1, name.length() - 1)));
        }
        return field(obj.getClass(), name).get(obj);
    }

    public static void set(Object obj, String name, Object value) throws Exception {
        field(obj.getClass(), name).set(obj, value);
    }

    public static int num(Object obj, String name) throws Exception {
        // A String names a class whose static field is read; any other object is an instance.
        // intValue covers byte, short and int fields.
        return ((Number) (obj instanceof String ? get((String) obj, name) : get(obj, name))).intValue();
    }

    /**
     * Takes the first declared method of the class with that name and argument count. Inherited
     * methods are not searched. A Class target makes a static call.
     */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Walks up the superclasses, so inherited and private fields are both found.
     */
    private static Field field(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** Waits until the check holds; false when it did not within the time. */
    public static boolean waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.holds()) {
                    return true;
                }
            } catch (Exception e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** From the start through the sound question and the intro to the main menu. */
    public static void toMainMenu() throws Exception {
        start();
        waitState(0, 30000);
        key(FIRE);
        waitState(2, 30000);
        key(FIRE);
        waitState(1, 10000);
    }

    /** New game from the main menu: the prologue's pages, then map 0 with its opening scene. */
    public static void newGame() throws Exception {
        set(screen(), "menuIndex", (byte) 0);
        key(FIRE);
        waitState(9, 10000);
        for (int i = 0; i < 8 && !mapShown(); i++) {
            key(FIRE);
        }
        waitFor(new Check() {
            public boolean holds() throws Exception {
                return mapShown();
            }
        }, 20000);
    }

    /** New game, then map 0's opening dialog is paged through; returns when the player has control. */
    public static void throughOpeningScene() throws Exception {
        newGame();
        waitFor(new Check() {
            public boolean holds() throws Exception {
                return get(screen(), "dialogName") != null;
            }
        }, 5000);
        // Two FIREs page past both speakers of the opening dialog, as m2 shows.
        keys(FIRE, 2);
        waitFor(new Check() {
            public boolean holds() throws Exception {
                return !(Boolean) get(hero(), "inScene");
            }
        }, 10000);
    }

    /** On map 0 after its opening scene: the hero walks to the battle's trigger, and the battle starts. */
    public static void walkToBattle() throws Exception {
        // From 1,5, with no step blocked, this ends on 5,4.
        int[] path = {DOWN, RIGHT, RIGHT, RIGHT, RIGHT, UP, UP};
        for (int i = 0; i < path.length; i++) {
            hold(path[i], 120);
            Thread.sleep(200);
        }
        key(FIRE);
        waitFor(new Check() {
            public boolean holds() throws Exception {
                return (Boolean) get("MainCanvas", "targetMode");
            }
        }, 5000);
        startBattle();
    }

    /** The battle-start panel is up: the left soft key starts the battle; waits for the player's banner to end. */
    public static void startBattle() throws Exception {
        // Waits for the map with the battle-start panel up, then for turnPanelState to return to
        // -1 once the banner ends.
        waitFor(new Check() {
            public boolean holds() throws Exception {
                return mapShown() && (Boolean) get("MainCanvas", "targetMode");
            }
        }, 20000);
        key(SOFT_LEFT);
        waitFor(new Check() {
            public boolean holds() throws Exception {
                return num("MainCanvas", "turnPanelState") == -1;
            }
        }, 8000);
    }

    public static boolean mapShown() throws Exception {
        return num("MainCanvas", "screenState") == 1;
    }

    /**
     * The hero is the first kind 0, side 0 actor.
     */
    public static Object hero() throws Exception {
        return sprite(0, 0);
    }

    /** The first actor on the map of that kind and side. */
    public static Object sprite(int kind, int side) throws Exception {
        Object[] sprites = (Object[]) get(get("MainCanvas", "gameMap"), "sprites");
        for (int i = 0; i < sprites.length; i++) {
            if (num(sprites[i], "kind") == kind && num(sprites[i], "side") == side) {
                return sprites[i];
            }
        }
        return null;
    }

    public static Object byId(int id) throws Exception {
        // Ids are one-based; spriteById takes the zero-based index.
        return call(get("MainCanvas", "gameMap"), "spriteById", id - 1);
    }

    public static String tile(Object actor) throws Exception {
        return num(actor, "tileX") + "," + num(actor, "tileY");
    }

    public static Object screen() throws Exception {
        return get("MainCanvas", "gameUi");
    }

    public static int uiState() throws Exception {
        return num(screen(), "state");
    }

    /** Waits for the menu screen state. */
    public static boolean waitState(final int state, long millis) throws Exception {
        return waitFor(new Check() {
            public boolean holds() throws Exception {
                return uiState() == state;
            }
        }, millis);
    }
}
