/*
 * Drives one running game through map 0 with emulated key presses and reflective reads, covering
 * the opening scene, walking and scrolling, an item pick-up, stage clear with saving and
 * continuing, the pause menu, interruption and terrain blocking. The tests run in name order and
 * share that game: each starts where the previous one stopped, so m2 expects the scene m1 began,
 * and m7 expects the main menu m6 ended on. Waits poll fields with time limits because the game
 * advances on its own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, map 0's scene and exploring, the pick-up, stage clear, the level map and continue, pause and interruption. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends Phone {

    /**
     * Reaches the main menu once for the whole class; every test after it relies on that running
     * MIDlet.
     */
    @BeforeClass
    public static void boot() throws Exception {
        toMainMenu();
    }

    /**
     * A scene counts as over only when the hero has left scene mode and MainCanvas.playerUnit
     * points back at the hero.
     */
    static boolean sceneOver() throws Exception {
        return !(Boolean) get(hero(), "inScene") && get("MainCanvas", "playerUnit") == hero();
    }

    @Test
    public void m1_newGameShowsMapAfterOpeningScene() throws Exception {
        newGame();
        assertTrue(mapShown());
        assertEquals(hero(), get("MainCanvas", "playerUnit"));
        // Loading can still be running when the map first shows, so this polls until mapLoading
        // drops.
        assertTrue(waitFor(new Check() {
            public boolean holds() throws Exception {
                return !(Boolean) get("MainCanvas", "mapLoading");
            }
        }, 5000));
    }

    @Test
    public void m2_sceneDialogThenVillagerWalksAndControlReturns() throws Exception {
        // No setup here: the opening scene that m1 started is still running.
        assertTrue((Boolean) get(hero(), "inScene"));
        assertTrue(waitFor(new Check() {
            public boolean holds() throws Exception {
                return "小红帽".equals(get(screen(), "dialogName"));
            }
        }, 3000));
        assertNotNull(get(screen(), "dialogImage"));
        // Each FIRE pages the dialog: the first moves to the second speaker, the second closes it.
        key(FIRE);
        assertEquals("光明", get(screen(), "dialogName"));
        key(FIRE);
        // byId subtracts one, so id 2 is looked up as spriteById(1).
        final Object villager = byId(2);
        assertTrue(waitFor(new Check() {
            public boolean holds() throws Exception {
                return tile(villager).equals("4,8") && sceneOver();
            }
        }, 10000));
    }

    /**
     * Adds TileMap's view offset to the actor's screen position on each axis; m3 requires this sum
     * to stay the same while the hero moves.
     */
    static String onScreen(Object actor) throws Exception {
        return (num(actor, "screenX") + num("TileMap", "viewOffsetX")) + "," + (num(actor, "screenY") + num("TileMap", "viewOffsetY"));
    }

    @Test
    public void m3_heroWalksIsBlockedAndTheViewFollows() throws Exception {
        Object hero = hero();
        assertEquals("1,5", tile(hero));
        String seen = onScreen(hero);
        // A 120 ms hold is one step; the assertion's message puts a rock at 2,5, so the hero stays
        // at 1,5.
        hold(RIGHT, 120);
        assertEquals("rock at 2,5", "1,5", tile(hero));
        // Up, left, right, down takes the hero 1,5 to 1,4, 0,4, 1,4 and back to 1,5, each step
        // checked against the matching entry of tiles.
        int[] keys = {UP, LEFT, RIGHT, DOWN};
        String[] tiles = {"1,4", "0,4", "1,4", "1,5"};
        for (int i = 0; i < keys.length; i++) {
            hold(keys[i], 120);
            // The pause lets the walk finish before the tile is read.
            Thread.sleep(300);
            assertEquals(tiles[i], tile(hero));
            assertEquals("the view follows", seen, onScreen(hero));
        }
    }

    @Test
    public void m4_pickingUpAnItemShowsItAndKeepsIt() throws Exception {
        // walkToBattle leaves the battle started, with the item on its path already in goods[1].
        walkToBattle();
        assertEquals("goods picked up on the way", 1, ((byte[]) get("GameCanvas", "goods"))[1]);
        assertEquals(1, ((int[]) get("GameCanvas", "counters"))[1]);
        assertTrue((Boolean) get("MainCanvas", "spellMode"));
        key(FIRE);
        key(FIRE);
        hold(RIGHT, 120);
        Thread.sleep(500);
        assertEquals(8, num("MainCanvas", "itemGainIcon"));
        assertEquals("火焰卷轴", get("MainCanvas", "itemName"));
        byte[] items = (byte[]) get(hero(), "itemSlots");
        assertEquals(0, items[2]);
        assertNull(sprite(21, 2));
        // The left soft key closes the gain panel, which resets itemGainIcon to -1.
        key(SOFT_LEFT);
        assertEquals(-1, num("MainCanvas", "itemGainIcon"));
    }

    /**
     * sprite returns the first kind-28 side-1 actor, so enemies are despawned one at a time until
     * none is found.
     */
    static void winBattle() throws Exception {
        Object enemy;
        while ((enemy = sprite(28, 1)) != null) {
            call(enemy, "despawn");
        }
        // Victory shows as spellMode turning off and the kind-25 side-2 sprite disappearing; FIRE
        // then dismisses the stats.
        assertTrue("victory stats", waitFor(new Check() {
            public boolean holds() throws Exception {
                return !(Boolean) get("MainCanvas", "spellMode") && sprite(25, 2) == null;
            }
        }, 5000));
        key(FIRE);
    }

    @Test
    public void m5_stageClearSavesAndOpensTheNextPlaceAndContinueRestoresTheHero() throws Exception {
        // m4 left the battle running, so winning it clears the first map and opens state 11, the
        // level map, with saveVersion 1.
        winBattle();
        assertTrue("level map after the first map", waitState(11, 10000));
        assertEquals(1, num("MainCanvas", "saveVersion"));
        key(FIRE);
        // hp 33 and gauge 7 are set before the second win so they can be traced into the save,
        // where save[4] reads 33, and back out on continue.
        startBattle();
        set(hero(), "hp", 33);
        set(hero(), "gauge", 7);
        winBattle();
        assertTrue(waitFor(new Check() {
            public boolean holds() throws Exception {
                return (Boolean) get(hero(), "inScene");
            }
        }, 5000));
        Thread.sleep(1000);
        key(SOFT_LEFT);
        assertTrue(waitState(11, 10000));
        assertEquals(2, num("MainCanvas", "saveVersion"));
        assertEquals(1, num(screen(), "maxIndex"));
        // Reads the "save" record into a 15-byte buffer; byte 0 matches saveVersion 2.
        byte[] save = (byte[]) call(type("RecordStorage"), "accessRecord", false, "save", new byte[15]);
        assertEquals(2, save[0]);
        assertEquals(33, save[4]);
        // Back at the main menu, entry 1 must land on the level map with maxIndex and the
        // selection both at 1, and the battle entered from there restores hp and gauge.
        key(SOFT_RIGHT);
        assertTrue(waitState(1, 10000));
        set(screen(), "menuIndex", (byte) 1);
        key(FIRE);
        assertTrue(waitState(11, 10000));
        assertEquals(1, num(screen(), "maxIndex"));
        assertEquals(1, num(screen(), "menuIndex"));
        key(FIRE);
        startBattle();
        assertEquals(33, num(hero(), "hp"));
        assertEquals(7, num(hero(), "gauge"));
    }

    @Test
    public void m6_pauseMenuEntries() throws Exception {
        // The left soft key opens pause state 13 with MainCanvas.screenState at 0; FIRE on the top
        // entry resumes the map.
        key(SOFT_LEFT);
        assertTrue(waitState(13, 3000));
        assertEquals(0, num("MainCanvas", "screenState"));
        key(FIRE);
        assertTrue("resume", waitFor(new Check() {
            public boolean holds() throws Exception {
                return mapShown();
            }
        }, 3000));
        // Indexed by pause entry: index 0 is a placeholder, index 1 (15) is checked for restart
        // after the loop, and entries 2 to 5 inside it.
        int[] states = {-1, 15, 7, 6, 14, 10};
        for (int entry = 2; entry < 6; entry++) {
            key(SOFT_LEFT);
            assertTrue(waitState(13, 3000));
            keys(DOWN, entry);
            key(FIRE);
            assertTrue("entry " + entry, waitState(states[entry], 3000));
            key(SOFT_RIGHT);
            // For entry 4 the first right soft key may already return to the map, so either the
            // map or pause state 13 is accepted.
            if (entry == 4) {
                assertTrue(mapShown() || waitState(13, 3000));
            }
            key(SOFT_RIGHT);
            assertTrue(waitFor(new Check() {
                public boolean holds() throws Exception {
                    return mapShown();
                }
            }, 3000));
        }
        // Entry 1 plus its confirmation reloads the map; the hero afterwards is a different
        // object.
        key(SOFT_LEFT);
        keys(DOWN, 1);
        key(FIRE);
        assertTrue("restart", waitState(15, 3000));
        final Object before = hero();
        key(SOFT_LEFT);
        assertTrue(waitFor(new Check() {
            public boolean holds() throws Exception {
                return mapShown() && hero() != before;
            }
        }, 10000));
        // Entry 4 in the new battle reaches state 14, whose left soft key goes to the main menu
        // that m7 expects.
        startBattle();
        key(SOFT_LEFT);
        keys(DOWN, 4);
        key(FIRE);
        assertTrue(waitState(14, 3000));
        key(SOFT_LEFT);
        assertTrue("main menu", waitState(1, 10000));
    }

    @Test
    public void m7_interruptionShowsTheResumeScreen() throws Exception {
        Object canvas = get("IMidlet", "mc");
        // hideNotify turns sound off; showNotify then brings up screenState 3, and FIRE clears it
        // to 0 over the main menu.
        call(canvas, "hideNotify");
        assertFalse((Boolean) get("SoundPlayer", "enabled"));
        call(canvas, "showNotify");
        assertEquals(3, num("MainCanvas", "screenState"));
        key(FIRE);
        assertEquals(0, num("MainCanvas", "screenState"));
        assertEquals(1, uiState());
    }

    @Test
    public void m8_solidTerrainBlocksOnAMapWithoutObjects() throws Exception {
        // Tile 1 is marked solid after the tile set loads but before the map loads, so the blocked
        // grid built by loadTileMap must mark exactly the cells holding tile 1.
        Object map = get("MainCanvas", "gameMap");
        call(map, "loadTileSet", "/res/mapdata/s1/0.dat");
        ((boolean[]) get("TileMap", "tileSolid"))[1] = true;
        call(map, "loadTileMap", "/res/mapdata/1.mdb");
        byte[][] tiles = (byte[][]) get("TileMap", "cellTile");
        boolean[][] blocked = (boolean[][]) get("TileMap", "cellBlocked");
        // Both grids are indexed [y][x]; the failure message names the cell as x,y.
        for (int y = 0; y < tiles.length; y++) {
            for (int x = 0; x < tiles[y].length; x++) {
                assertEquals(x + "," + y, tiles[y][x] == 1, blocked[y][x]);
            }
        }
    }
}
