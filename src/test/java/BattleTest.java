/*
 * Plays map 0's battle with simulated key presses on the Phone harness and checks game fields
 * read, written and called by name through its helpers. Tests run in name order and share one
 * session started in boot, so each depends on the positions, hp and turn left by the one before.
 * The helpers wait for turn changes and action ends so that keys arrive when the game reads them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Map 0's battle, played with the keys: select, move, attack, skills, magic, items, the enemy's turn, the end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends Phone {

    @BeforeClass
    public static void boot() throws Exception {
        // Runs once before every test, so the battle is already on screen when b1 starts.
        toMainMenu();
        throughOpeningScene();
        walkToBattle();
    }

    /** Waits for the player's turn; a key in the frame that redraws the map after the turn change is dropped. */
    static void playersTurn() throws Exception {
        assertTrue(waitFor(new Check() {
            public boolean holds() throws Exception {
                // turnPanelState -1 means no turn panel, so the cursor accepts keys; the assertion
                // fails after 20 s.
                return num("MainCanvas", "turnSide") == 0 && num("MainCanvas", "turnPanelState") == -1;
            }
        }, 20000));
        Thread.sleep(500);
    }

    static Object cursor() throws Exception {
        // During battle the player unit is the kind-25 cursor, as b1 checks.
        return get("MainCanvas", "playerUnit");
    }

    static Object selected() throws Exception {
        // null until a unit is selected.
        return get(cursor(), "linkedActor");
    }

    static int options() throws Exception {
        return ((Vector) get(screen(), "options")).size();
    }

    static String message() throws Exception {
        return (String) get("MainCanvas", "message");
    }

    /** Waits until the selected unit's action is over and it is back in a menu or done. */
    static void settle() throws Exception {
        waitFor(new Check() {
            public boolean holds() throws Exception {
                // Unlike playersTurn, a timeout is not asserted: the test goes on after the 1 s
                // pause.
                return num("MainCanvas", "pendingAction") == -1 && !(Boolean) get("GameCanvas", "busy");
            }
        }, 8000);
        Thread.sleep(1000);
    }

    /** Moves the cursor onto a unit and selects it; then picks the menu row. */
    static void command(Object unit, int row) throws Exception {
        // The cursor must already be on the unit; row counts DOWN presses from the top entry.
        assertEquals(tile(unit), tile(cursor()));
        key(FIRE);
        assertEquals(unit, selected());
        keys(DOWN, row);
        key(FIRE);
    }

    @Test
    public void b1_battleStartCursorSelectsAUnitAndItsMenu() throws Exception {
        // The battle opens in spellMode with the cursor on the hero's tile 5,4 and on the player's
        // turn.
        assertTrue((Boolean) get("MainCanvas", "spellMode"));
        assertEquals(25, num(cursor(), "kind"));
        assertEquals("5,4", tile(cursor()));
        assertEquals(0, num("MainCanvas", "turnSide"));
        key(FIRE);
        assertEquals(hero(), selected());
        assertEquals(5, num("MainCanvas", "cursorX"));
        assertEquals(4, num("MainCanvas", "cursorY"));
        assertEquals(0, num(hero(), "phase"));
        // Six options match the six flags that setPhase(0) fills.
        assertEquals(6, options());
    }

    @Test
    public void b2_moveShowsRangeWalksInsideItUndoesAndKeeps() throws Exception {
        // The first row is move (phase 1); the range starts with the unit's own tile, stays within
        // 3 steps and leaves out the hunter's occupied tile.
        key(FIRE);
        assertEquals(1, num(hero(), "phase"));
        byte[][] range = (byte[][]) get("MainCanvas", "moveRange");
        assertEquals(5, range[0][0]);
        assertEquals(4, range[0][1]);
        for (int i = 0; i < range.length; i++) {
            assertTrue(Math.abs(range[i][0] - 5) + Math.abs(range[i][1] - 4) <= 3);
            assertFalse("hunter's tile", range[i][0] == 4 && range[i][1] == 3);
        }
        key(LEFT);
        Thread.sleep(300);
        assertEquals("4,4", tile(hero()));
        // SOFT_RIGHT undoes the move, back to 5,4 and phase 0.
        key(SOFT_RIGHT);
        assertEquals("5,4", tile(hero()));
        assertEquals(0, num(hero(), "phase"));
        key(FIRE);
        key(DOWN);
        Thread.sleep(300);
        assertEquals("5,5", tile(hero()));
        key(FIRE);
        assertTrue((Boolean) get(hero(), "guarded"));
        // After a confirmed move, the unit is guarded and the menu drops to five rows.
        assertEquals(5, options());
    }

    @Test
    public void b3_attackTakesTheComputedDamageAndAUnitAtZeroLeaves() throws Exception {
        Object orc = sprite(28, 1);
        // Moves the orc next to the hero so the attack has a target.
        call(orc, "setTile", 6, 5);
        key(FIRE);
        assertEquals(2, num(hero(), "phase"));
        key(RIGHT);
        assertEquals("6,5", tile(cursor()));
        // hero faces 1 (down), the orc 2: facings summing to 3 halve the blow
        int damage = num(hero(), "attack") - num(orc, "defense") >> 1;
        assertEquals(damage, num(cursor(), "damage"));
        key(FIRE);
        settle();
        assertEquals(num(orc, "maxHp") - damage, num(orc, "hp"));
        assertEquals(3, num(hero(), "phase"));
        key(FIRE);
        Object hunter = byId(4);
        command(hunter, 1);
        // From the hunter at 4,3, two steps right and two down reach the orc at 6,5.
        keys(RIGHT, 2);
        keys(DOWN, 2);
        assertEquals("6,5", tile(cursor()));
        set(orc, "hp", 1);
        key(FIRE);
        settle();
        assertTrue((Boolean) get(orc, "dead"));
        assertNull(byId(6));
        // Fails with "still there" if the orc can still be found as a sprite.
        assertNull(sprite(28, 1) == orc ? "still there" : null);
    }

    @Test
    public void b4_skillRefusalsThenTheHealingSkill() throws Exception {
        // The hunter stays selected after attacking; end is the second of its two remaining rows.
        Object hunter = byId(4);
        assertEquals(hunter, selected());
        assertEquals("move and end are left", 2, options());
        key(DOWN);
        key(FIRE);
        assertEquals(3, num(hunter, "phase"));
        key(FIRE);
        Object augur = byId(5);
        Object norc = byId(7);
        assertEquals(tile(augur), tile(cursor()));
        // Moves the enemy away so the first skill finds no target.
        call(norc, "setTile", 3, 6);
        command(augur, 1);
        key(FIRE);
        assertEquals("没有敌人", message());
        set(norc, "cooldown", 0);
        key(DOWN);
        key(FIRE);
        assertEquals("被冰冻攻击无效!", message());
        set(norc, "cooldown", -1);
        key(SOFT_RIGHT);
        set(augur, "stamina", 10);
        keys(DOWN, 2);
        key(FIRE);
        assertEquals("体力不够!", message());
        set(augur, "stamina", 30);
        set(augur, "gauge", 5);
        key(DOWN);
        key(FIRE);
        assertEquals("魔法值不够", message());
        set(augur, "gauge", 30);
        set(hero(), "hp", 20);
        key(UP);
        key(FIRE);
        assertEquals(2, num(augur, "phase"));
        key(RIGHT);
        keys(UP, 2);
        key(FIRE);
        assertEquals("不需要加血", message());
        keys(DOWN, 3);
        key(LEFT);
        key(FIRE);
        assertEquals("不能给敌人加血!", message());
        keys(RIGHT, 2);
        key(UP);
        assertEquals(tile(hero()), tile(cursor()));
        key(FIRE);
        settle();
        assertEquals(num(hero(), "maxHp"), num(hero(), "hp"));
        assertTrue((Boolean) get(augur, "actedThisTurn"));
    }

    @Test
    public void b5_endThenEnemiesApproachAndAttackThenPlayersTurnAgain() throws Exception {
        Object norc = byId(7);
        // Placed two tiles from the hero at 5,5, the enemy should step to 6,5 and attack during
        // its turn.
        call(norc, "setTile", 7, 5);
        final int health = num(hero(), "hp");
        keys(DOWN, 1);
        key(FIRE);
        key(FIRE);
        assertEquals(1, num("MainCanvas", "turnSide"));
        playersTurn();
        assertEquals("6,5", tile(norc));
        assertTrue(num(hero(), "hp") < health);
        assertEquals(tile(hero()), tile(cursor()));
    }

    @Test
    public void b6_magicProjectileSkillAndHealingItem() throws Exception {
        Object norc = byId(7);
        set(norc, "maxHp", 100);
        set(norc, "hp", 100);
        int gauge = num(hero(), "gauge");
        command(hero(), 3);
        assertEquals(5, num(hero(), "phase"));
        key(LEFT);
        assertEquals("4,5", tile(cursor()));
        key(FIRE);
        assertEquals("no enemy in the cells", "没有敌人", message());
        assertEquals(gauge, num(hero(), "gauge"));
        keys(RIGHT, 2);
        key(FIRE);
        settle();
        // Spell damage is 30 + gaugeMax / 8; for example, gaugeMax 40 gives 35.
        int spell = 30 + (num(hero(), "gaugeMax") >> 3);
        assertEquals(100 - spell, num(norc, "hp"));
        // The gauge is checked at 30 lower plus 4, capped at gaugeMax.
        assertEquals(Math.min(gauge - 30 + 4, num(hero(), "gaugeMax")), num(hero(), "gauge"));
        keys(DOWN, 1);
        key(FIRE);
        key(FIRE);
        Object hunter = byId(4);
        call(norc, "setTile", 6, 3);
        int stamina = num(hunter, "stamina");
        command(hunter, 2);
        keys(RIGHT, 2);
        key(FIRE);
        settle();
        // The hunter's skill removes twice its attack; stamina is checked at 10 lower plus 3.
        assertEquals(100 - spell - 2 * num(hunter, "attack"), num(norc, "hp"));
        assertEquals(stamina - 10 + 3, num(hunter, "stamina"));
        keys(DOWN, 1);
        key(FIRE);
        key(FIRE);
        Object augur = byId(5);
        int health = num(hero(), "hp");
        command(augur, 4);
        assertEquals(6, num(augur, "phase"));
        key(RIGHT);
        keys(UP, 2);
        key(FIRE);
        assertEquals("满血!", message());
        keys(DOWN, 2);
        key(RIGHT);
        assertEquals(tile(hero()), tile(cursor()));
        key(FIRE);
        settle();
        // The item heals 10, capped at maxHp, and empties the first slot.
        assertEquals(Math.min(health + 10, num(hero(), "maxHp")), num(hero(), "hp"));
        assertEquals(-1, ((byte[]) get(augur, "itemSlots"))[0]);
    }

    @Test
    public void b7_lastEnemyDownVictoryStatsThenStageClear() throws Exception {
        keys(DOWN, 1);
        key(FIRE);
        key(FIRE);
        playersTurn();
        Object norc = byId(7);
        // Puts the last enemy, at 1 hp, right of the hero so one attack ends the battle.
        call(norc, "setTile", 6, 5);
        set(norc, "hp", 1);
        command(hero(), 1);
        key(RIGHT);
        key(FIRE);
        assertTrue("victory", waitFor(new Check() {
            public boolean holds() throws Exception {
                // Victory shows as spellMode off and sprite(25, 2) returning null.
                return !(Boolean) get("MainCanvas", "spellMode") && sprite(25, 2) == null;
            }
        }, 10000));
        assertEquals(49, num(get(cursor(), "runner"), "opcode"));
        key(FIRE);
        // State 11 is expected within 10 s of confirming.
        assertTrue("stage clear, level map", waitState(11, 10000));
    }

    @Test
    public void b8_defeatPanelRestartsOrGoesToTheMainMenu() throws Exception {
        key(FIRE);
        startBattle();
        // Removing the hero brings up the defeat panel (menuOpen).
        call(hero(), "despawn");
        assertTrue(waitFor(new Check() {
            public boolean holds() throws Exception {
                return (Boolean) get("MainCanvas", "menuOpen");
            }
        }, 5000));
        Thread.sleep(1500);
        final Object cursor = cursor();
        key(SOFT_LEFT);
        startBattle();
        assertNotNull(hero());
        // A restart builds a new cursor object.
        assertTrue(cursor() != cursor);
        call(hero(), "despawn");
        assertTrue(waitFor(new Check() {
            public boolean holds() throws Exception {
                return (Boolean) get("MainCanvas", "menuOpen");
            }
        }, 5000));
        Thread.sleep(1500);
        key(SOFT_RIGHT);
        // The right soft key on the second defeat leads to state 1.
        assertTrue(waitState(1, 10000));
    }
}
