/*
 * Checks game rules in plain JUnit, without the emulator, on a 6x6 TileMap built in memory: range
 * and movement shapes, path finding and walking, damage and healing, stacked units, held keys,
 * item slots, script conditions, reading an actor record and cursor steps. The map's grids and the
 * game's current map are static fields, so the @Before method rebuilds them for each test. actor()
 * places units by appending them straight to the map's sprite array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, on a small 6x6 map built in memory. */
public class RulesTest {
    /**
     * Also installed as MainCanvas.gameMap, where game code looks the map up.
     */
    TileMap map;

    /**
     * TileMap, MainCanvas and GameCanvas hold this state in static fields, so without the reset,
     * walls and counters from one test would carry into the next.
     */
    @Before
    public void smallMap() {
        map = new TileMap(null);
        TileMap.mapWidth = 6;
        TileMap.mapHeight = 6;
        TileMap.cellWidth = 36;
        TileMap.cellHeight = 18;
        TileMap.cellBlocked = new boolean[6][6];
        TileMap.blockMask = new byte[18][18];
        TileMap.pathCost = new int[6][6];
        TileMap.pathNodeData = new byte[6][6][5];
        TileMap.spritePngNames = new String[]{"hero", "orc"};
        map.sprites = new GameCanvas[0];
        MainCanvas.gameMap = map;
        MainCanvas.spellMode = false;
        GameCanvas.counters = new int[2];
    }

    /**
     * Copies map.sprites into an array one longer; the index given to the constructor is the old
     * length, so it equals the actor's position in the array.
     */
    GameCanvas actor(int kind, int side, int x, int y) {
        GameCanvas a = new GameCanvas(map, (byte) map.sprites.length, (byte) 0);
        a.kind = kind;
        a.side = side;
        a.setTile(x, y);
        GameCanvas[] more = new GameCanvas[map.sprites.length + 1];
        System.arraycopy(map.sprites, 0, more, 0, map.sprites.length);
        more[map.sprites.length] = a;
        map.sprites = more;
        return a;
    }

    /**
     * Linear search of the {x, y} pairs that getRange returns.
     */
    static boolean has(byte[][] cells, int x, int y) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][0] == x && cells[i][1] == y) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rangesAreDiamondsAndMovementAvoidsWallsAndUnits() {
        GameCanvas unit = actor(28, 0, 2, 2);
        actor(28, 1, 3, 2);
        // cellBlocked is indexed [y][x], so this walls off tile 2,1, just above the unit.
        TileMap.cellBlocked[1][2] = true;
        // A radius-1 diamond is the centre plus four neighbours, 5 cells, centre first; radius 0
        // is the centre alone. At corner 0,0 the 13-cell radius-2 diamond keeps only 0,0 1,0 0,1
        // 2,0 1,1 0,2, which is 6.
        byte[][] area = unit.getRange((byte) 2, (byte) 2, 1, false);
        assertEquals(5, area.length);
        assertArrayEquals(new byte[]{2, 2}, area[0]);
        byte[][] cell = unit.getRange((byte) 0, (byte) 0, 0, false);
        assertEquals(1, cell.length);
        assertEquals("corner, radius 2, clipped by the map", 6, unit.getRange((byte) 0, (byte) 0, 2, false).length);
        // With movement on, 1,1 is reached in two steps via 1,2; 2,0 needs four (1,2, 1,1, 1,0,
        // 2,0), so even radius 3 misses it; 4,2 is two steps away only through the enemy.
        byte[][] move = unit.getRange((byte) 2, (byte) 2, 2, true);
        assertTrue(has(move, 2, 2));
        assertFalse("enemy's tile", has(move, 3, 2));
        assertFalse("wall", has(move, 2, 1));
        assertTrue("round the wall", has(move, 1, 1));
        assertFalse("four steps round the wall", has(unit.getRange((byte) 2, (byte) 2, 3, true), 2, 0));
        assertFalse("only through the enemy", has(move, 4, 2));
        // With both bounds at 2 the result is a ring: every cell lies exactly distance 2 from the
        // centre.
        byte[][] ring = unit.getRangeWide((byte) 2, (byte) 2, 2, 2);
        for (int i = 0; i < ring.length; i++) {
            assertEquals(2, Math.abs(ring[i][0] - 2) + Math.abs(ring[i][1] - 2));
        }
    }

    @Test
    public void pathGoesAroundABlockedTileAndTheEnemyWalksNoFartherThanItsRange() {
        GameCanvas enemy = actor(28, 1, 0, 2);
        enemy.moveSteps = 3;
        GameCanvas target = actor(28, 0, 4, 2);
        // 2,2 lies on the straight line from 0,2 to 4,2, so the path must detour.
        TileMap.cellBlocked[2][2] = true;
        Vector path = map.findPath(0, 2, 4, 2, enemy);
        for (int i = 0; i < path.size(); i++) {
            byte[] c = (byte[]) path.elementAt(i);
            assertFalse(c[0] == 2 && c[1] == 2);
        }
        // The path lists the destination first.
        assertArrayEquals(new byte[]{4, 2}, (byte[]) path.elementAt(0));
        enemy.setPath(path, target.xPos, target.yPos);
        // Forty updates let the walk finish: the enemy ends idle, three tiles from its start as
        // moveSteps allows, with xPos matching tileX.
        for (int i = 0; i < 40; i++) {
            enemy.update();
        }
        assertEquals(0, enemy.busyTimer);
        assertEquals(3, Math.abs(enemy.tileX - 0) + Math.abs(enemy.tileY - 2));
        assertEquals(enemy.tileX, enemy.xPos);
        // Asking for a path from a tile to itself gives null.
        assertNull(map.findPath(1, 1, 1, 1, enemy));
    }

    @Test
    public void damageKillsAtZeroAndHealingStopsAtTheMaximum() {
        GameCanvas unit = actor(28, 1, 1, 1);
        unit.maxHp = 30;
        unit.hp = 10;
        // From hp 10 with maxHp 30, action 127 with 50 ends at 30, not 60, and heal is cleared;
        // action 126 with 30 then kills the unit and removes it from map.sprites and spriteById,
        // and a later despawn must not throw.
        unit.enqueueAction(127, 50);
        for (int i = 0; i < 10; i++) {
            unit.update();
        }
        assertEquals(30, unit.hp);
        assertEquals(0, unit.heal);
        unit.enqueueAction(126, 30);
        for (int i = 0; i < 10; i++) {
            unit.update();
        }
        assertTrue(unit.dead);
        assertNull(map.spriteById(unit.index));
        assertEquals(0, map.sprites.length);
        unit.despawn();
    }

    @Test
    public void fiveUnitsOnOneTileAreAllFound() {
        for (int i = 0; i < 5; i++) {
            actor(28, 1, 3, 3);
        }
        // Both lookups must return all five stacked units, and null as the exception excludes
        // none.
        assertEquals(5, map.spritesAt(3, 3).length);
        assertEquals(5, map.spritesAtExcept(3, 3, null).length);
    }

    @Test
    public void fireAndTheRightSoftKeyCountAsHeld() {
        // -5 and -7 are Phone's FIRE and SOFT_RIGHT codes; each is pressed alone after a reset,
        // and one update must register it as held.
        int[] keys = {-5, -7};
        for (int i = 0; i < keys.length; i++) {
            KeyState.reset();
            KeyState.press(keys[i]);
            KeyState.update();
            assertTrue(KeyState.anyHeld());
        }
        KeyState.reset();
    }

    @Test
    public void usedItemsKeepTheSlotsPacked() {
        GameCanvas unit = actor(0, 0, 1, 1);
        unit.itemSlots = new byte[]{3, 0, 1, -1, -1, -1, -1, -1};
        // Taking slot 1 returns the 0 it held and shifts later entries left, so the -1 marks stay
        // at the end.
        assertEquals(0, unit.takeItem(1));
        assertArrayEquals(new byte[]{3, 1, -1, -1, -1, -1, -1, -1}, unit.itemSlots);
    }

    @Test
    public void eachConditionType() {
        GameCanvas hero = actor(0, 0, 1, 1);
        GameCanvas enemy = actor(28, 1, 4, 4);
        ScriptRunner runner = new ScriptRunner(null, hero);
        // Conditions are {type, args}: null is false, type 6 holds with no args, type 1 holds once
        // after counters[1] is set and then is spent, type 2 fails once unit 1 is dead, and types
        // 3 and 5 change only after the enemy is despawned.
        byte[][] heroId = {{1}};
        assertFalse(runner.checkConditions(null));
        assertTrue(runner.checkConditions(new Object[]{"6", null}));
        GameCanvas.counters[1] = 1;
        assertTrue(runner.checkConditions(new Object[]{"1", heroId}));
        assertFalse("spent", runner.checkConditions(new Object[]{"1", heroId}));
        assertTrue(runner.checkConditions(new Object[]{"2", heroId}));
        hero.dead = true;
        assertFalse(runner.checkConditions(new Object[]{"2", heroId}));
        assertTrue(runner.checkConditions(new Object[]{"4", new byte[][]{{1, 1, 1}}}));
        assertFalse(runner.checkConditions(new Object[]{"4", new byte[][]{{1, 2, 1}}}));
        assertFalse(runner.checkConditions(new Object[]{"5", new byte[][]{{0}}}));
        assertFalse(runner.checkConditions(new Object[]{"3", new byte[][]{{2}}}));
        enemy.despawn();
        assertTrue("enemy gone", runner.checkConditions(new Object[]{"3", new byte[][]{{2}}}));
        assertFalse("a gone unit is not alive", runner.checkConditions(new Object[]{"2", new byte[][]{{2}}}));
        assertTrue("no enemy left", runner.checkConditions(new Object[]{"5", new byte[][]{{0}}}));
    }

    @Test
    public void actorRecordIsReadWhole() throws Exception {
        GameCanvas unit = actor(28, 2, 1, 1);
        // loadState then loadExtra read this record, and read() returning -1 shows that together
        // they consume every byte.
        byte[] record = {1, 2, 40, 30, 20, 18, 4, 2, 3, 1, 0, 1, 3, 2, 39, 41,
                1, 1, 6, 0, 2, 9, 1, 1, 1, 5, 0, 2, 1, 2, 0, 2, 'a', 'b', 0, 1, 'c'};
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        unit.loadState(in);
        unit.loadExtra(in);
        assertEquals(-1, in.read());
        assertEquals(1, unit.side);
        assertEquals(2, unit.facing);
        assertEquals(40, unit.maxHp);
        assertEquals(40, unit.hp);
        assertEquals(30, unit.gaugeMax);
        assertEquals(18, unit.attack);
        assertEquals(2, unit.abilityType);
        assertTrue(unit.hasAction);
        assertEquals(3, unit.itemSlots[0]);
        assertEquals(-1, unit.itemSlots[1]);
        assertArrayEquals(new byte[]{39, 41}, unit.spells);
        // With a runner attached, one update checks the loaded conditions, starts the scene and
        // leaves the runner at opcode 9.
        ScriptRunner runner = new ScriptRunner(null, unit);
        unit.runner = runner;
        unit.update();
        assertTrue("condition 6 holds: the scene starts", unit.inScene);
        assertEquals(9, runner.opcode);
    }

    @Test
    public void cursorStepsOnlyInsideTheGreenCells() {
        GameCanvas cursor = actor(25, 2, 2, 2);
        // The cursor steps only onto moveRange cells: the first step right reaches 3,2, the next
        // would leave the range, so xPos stays 3 while facing still turns to 3.
        MainCanvas.moveRange = new byte[][]{{2, 2}, {3, 2}};
        cursor.faceDirection(3);
        assertEquals(3, cursor.xPos);
        cursor.faceDirection(3);
        assertEquals(3, cursor.xPos);
        assertEquals(3, cursor.facing);
        cursor.computePath((byte) 0, (byte) 0, 0);
        assertArrayEquals(new byte[]{0, -1}, cursor.pathTile);
    }
}
