/*
 * Injects a hand-built script into the hero of a live game, lets the game run it, and checks what
 * it leaves on the villager, the orc, the hero and the map. The scene stops twice for FIRE, at
 * opcodes 28 and 46, and the test waits for each before pressing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A scene on map 0 that uses the script commands the opening scene and the battles do not. */
public class ScriptTest extends Phone {

    /**
     * Wraps the values as a one-row byte array, the shape each script argument takes here; casting
     * keeps only the low byte.
     */
    static byte[][] b(int... v) {
        byte[] row = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            row[i] = (byte) v[i];
        }
        return new byte[][]{row};
    }

    @Test
    public void everyCommandRunsAndTheSceneEnds() throws Exception {
        toMainMenu();
        throughOpeningScene();
        final Object hero = hero();
        assertFalse((Boolean) get(hero, "inScene"));
        Object villager = byId(2);
        Object orc = byId(6);
        // A flat list of opcode strings, each followed by its arguments; text arguments are
        // String[][].
        Object[] script = {
            "1", b(2, 6, 8, 0), "5", b(2, 3, 2), "3", b(2, 0), "9", b(3), "13", b(6), "12", b(6), "14", b(6),
            "16", b(2, 7, 8), "18", b(2, 5), "19", b(2), "30", b(2), "44", b(19, 21, 1, 3, 8), "43", b(0, 1, 2),
            "34", b(0), "38", b(1, 1), "47", b(0, 5, 8, 2), "28", new String[][]{{"小心兽人"}},
            "46", new String[][]{{"村子的东边有一片森林。"}}, "15", b(2), "11", b(7), "22", b(1, 8, 1), "42", b(0),
            "8", b(-1, -1, 3, 3), "6", b(0, 0, 1), "7", b(0, 1, -128), "50", b(0)};
        set(hero, "conditions", new Object[][]{{"6", null}});
        set(hero, "scripts", new Object[][]{script});
        // Condition 6 holds with no arguments, so once both fields are set the game starts this
        // script by itself; the first stop is opcode 28.
        assertTrue("tip", waitFor(new Check() {
            public boolean holds() throws Exception {
                return num(get(hero, "runner"), "opcode") == 28;
            }
        }, 15000));
        // By that stop the villager stands at 7,7 with timer 5 and the orc is paused.
        assertEquals("7,7", tile(villager));
        assertEquals(5, num(villager, "timer"));
        assertTrue((Boolean) get(orc, "paused"));
        key(FIRE);
        assertTrue("text box", waitFor(new Check() {
            public boolean holds() throws Exception {
                return num(get(hero, "runner"), "opcode") == 46;
            }
        }, 5000));
        key(FIRE);
        assertTrue("scene over", waitFor(new Check() {
            public boolean holds() throws Exception {
                return !(Boolean) get(hero, "inScene");
            }
        }, 15000));
        // byId subtracts one, so these look up spriteById(1) and spriteById(6).
        assertNull("despawned at the end", byId(2));
        assertNull("removed", byId(7));
        assertFalse((Boolean) get(orc, "paused"));
        Object pickUp = call(get("MainCanvas", "gameMap"), "spriteAt", 3, 8);
        assertNotNull(pickUp);
        assertEquals(1, num(pickUp, "value"));
        assertNull("the spell effect went", sprite(39, 2));
        // Cell [0][0] of the [y][x] grid, tile 0,0, must now hold tile 1.
        assertEquals("walked down until the map's edge", "1,9", tile(hero));
        assertEquals(1, ((byte[][]) get("TileMap", "cellTile"))[0][0]);
    }
}
