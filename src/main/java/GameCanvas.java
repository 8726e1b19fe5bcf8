/*
 * Runs every map actor: the hero, battle units, the battle cursor, pickups and spell or item
 * effects, plus static flags and counters shared by all of them. loadState and loadExtra fill one
 * actor from a DataInputStream record. Each frame, update plays any scripted scene through
 * ScriptRunner, resolves effects of kinds 38..41, reads cursor or walking keys for
 * MainCanvas.playerUnit, then step advances the current {code, arg} action. startAction changes
 * the tile or hp as soon as an action begins; finishAction applies the result on its last frame.
 * The static scene field lets one actor's script run at a time.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** 地图角色（主角、战斗单位、战斗光标、特效），也是启动对象和几个全局状态 */
public class GameCanvas {
    /** 本帧有动作正在播放（MainCanvas 等它结束） */
    public static boolean busy;
    public static boolean inputLocked;
    /** 两种收集物的数量（HUD 显示并存档） */
    public static byte[] goods = new byte[2];
    /** 本地图内拾到的收集物，条件 1 消耗 counters[1] */
    public static int[] counters = new int[2];
    /** 物品编号 0..3 对应的效果种类 */
    public static int[] itemIds = new int[]{39, 40, 41, 38};
    /**
     * resetCounters clears this together with targetTimer and targetOffset.
     */
    public static boolean targetVisible;
    public static int targetTimer, targetOffset;
    /**
     * Starts at 0; getTicks returns the current value and then increments it, so successive calls
     * return 0, 1, 2 and so on.
     */
    private static long ticks;
    private static boolean expired, locked, gamePaused, transitioning, startBlocked, exitBlocked;
    /** 正在演出脚本的角色 */
    private static GameCanvas scene;
    /** 方向 0..3 的地块增量 */
    private static final int[] stepX = new int[]{0, 0, -1, 1};
    /**
     * Direction d moves by (stepX[d], stepY[d]): 0 is y-1, 1 is y+1, 2 is x-1 and 3 is x+1, so d ^
     * 1 is always the opposite direction, which case 125 relies on.
     */
    private static final int[] stepY = new int[]{-1, 1, 0, 0};

    private IMidlet midlet;
    private TileMap map;

    public GameCanvas linkedActor;
    /**
     * side stays 2 until loadState reads it; the shown code treats 0 as the player's side (menus,
     * pickups, green health bar) and 1 as the side that effects 39..41 damage.
     */
    public int kind, phase, lastPhase, side = 2, teamId, facing, animDir, abilityType, moveSteps;
    public int xPos, yPos, tileX, tileY, blockX, blockY, screenX, screenY, elevation;
    public int index, typeIndex, iconIndex;
    /**
     * busyTimer is recomputed by processQueue as work still to do; updateCursor counts any actor
     * with a positive value as busy.
     */
    public int maxHp, hp, gauge, gaugeMax, stamina, attack, defense, cooldown = -1, waitTime, busyTimer;
    public int damage, heal, spell = -1, marked;
    public int timer, stateLoops, stateAnimation, extra, value;
    public boolean parked, actedThisTurn, guarded, hasAction, hidden, inScene,
            active, frozen, paused, dead, despawnOnEnd, toggleFacing, flagA, flagB, flagC, flagG;
    /**
     * setNeighbor writes moveTarget; computePath writes pathTile.
     */
    public byte[] moveTarget = new byte[2];
    public byte[] pathTile = new byte[2];
    /**
     * Eight slots, -1 meaning empty; pickUp fills the first empty slot, takeItem keeps the used
     * slots packed at the front, and restoreSave overwrites all eight.
     */
    public byte[] itemSlots = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
    public byte[] spells;
    public String title;
    public ScriptRunner runner;
    public Vector followers;
    public SpriteAnimator animation;
    public AnimationPlayer actionSprite, effectSprite;
    public Object owner, savedOwner;

    /** 动作队列，元素为 {code, arg} */
    private Vector queue = new Vector();
    /**
     * null whenever the actor is idle; processQueue only starts new work while it is null.
     */
    private int[] action;
    /**
     * Frames left in the current action; updateEffect instead counts it upward.
     */
    private int actionLeft;
    /** 剩余的路径，x,y 交替 */
    private byte[] path;
    /**
     * Index of the next x in path, so it always points at an x,y pair.
     */
    private int pathPos;
    /**
     * conditions[i] gates scripts[i]; startScene sets scripts[i] to null once it starts, so each
     * script runs at most once.
     */
    private Object[][] conditions;
    private Object[][] scripts;
    /**
     * When false, drawActor paints the current frame without advancing it.
     */
    private boolean animated = true;
    /**
     * Last animation played, so play is only called on a change instead of restarting every frame.
     */
    private int shownAnim = -1, shownState;
    /**
     * -1 means no saved return tile; case 125 saves the tile only on the first hit of a chain.
     */
    private int homeX = -1, homeY;
    /**
     * Set after the first unfrozen update, so a save is applied at most once per actor.
     */
    private boolean restored;

    /**
     * Launch constructor: keeps the midlet, which start() then initializes.
     */
    public GameCanvas(IMidlet midlet, int a, int b, int c) {
        this.midlet = midlet;
    }

    public void start() {
        midlet.initialize();
    }

    /**
     * Map actor constructor; iconIndex starts equal to typeIndex, the map is the owner and the
     * title comes from the sprite PNG name for the type.
     */
    public GameCanvas(TileMap map, byte index, byte typeIndex) {
        this.map = map;
        this.index = index;
        this.typeIndex = typeIndex;
        iconIndex = typeIndex;
        owner = map;
        title = MainCanvas.translateUnitName(TileMap.spritePngNames[typeIndex]);
    }

    public static void resetCounters() {
        // Replaces counters with a fresh zeroed pair rather than clearing the old array.
        counters = new int[2];
        targetVisible = false;
        targetTimer = 0;
        targetOffset = 0;
        scene = null;
    }

    public static long getTicks() {
        return ticks++;
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static InputStream openResource(Class c, String name) {
        // Class.getResourceAsStream returns null when the resource is absent.
        return c.getResourceAsStream(name);
    }

    public static boolean isExpired() {
        return expired;
    }

    public static boolean isLocked() {
        return locked;
    }

    public static boolean isPaused() {
        return gamePaused;
    }

    public static boolean isTransitioning() {
        return transitioning;
    }

    public static boolean isStartBlocked() {
        return startBlocked;
    }

    public static boolean isExitBlocked() {
        return exitBlocked;
    }

    /** 读取 .mdb 中角色记录的数值部分 */
    public void loadState(DataInputStream in) throws Exception {
        // Record layout, one signed byte per field: side, facing, hp (also maxHp), gauge (also
        // gaugeMax), stamina, attack, defense, abilityType, moveSteps, a nonzero hasAction flag,
        // value, then a counted item list and a counted spell list.
        side = in.readByte();
        facing = in.readByte();
        maxHp = hp = in.readByte();
        gaugeMax = gauge = in.readByte();
        stamina = in.readByte();
        attack = in.readByte();
        defense = in.readByte();
        abilityType = in.readByte();
        moveSteps = in.readByte();
        hasAction = in.readByte() != 0;
        value = in.readByte();
        int n = in.readByte();
        // A count above 8 overruns itemSlots and throws ArrayIndexOutOfBoundsException; slots past
        // the count keep -1.
        for (int i = 0; i < n; i++) {
            itemSlots[i] = in.readByte();
        }
        n = in.readByte();
        // spells stays null when the count is zero or negative.
        if (n > 0) {
            spells = TileMap.readBytes(in, n);
        }
        // kind must already be set before loadState is called, because kind 0 registers this actor
        // as MainCanvas.playerUnit.
        if (kind == 0) {
            MainCanvas.playerUnit = this;
        }
    }

    /** 读取角色的脚本：每段为触发条件和指令 */
    public void loadExtra(DataInputStream in) throws Exception {
        // Each of the n segments is a condition table followed by its script table.
        int n = in.readByte();
        conditions = new Object[n][];
        scripts = new Object[n][];
        for (int i = 0; i < n; i++) {
            conditions[i] = readCommands(in);
            scripts[i] = readCommands(in);
        }
    }

    /** 指令表：编号（字符串），后跟 byte[][] 或 String[][] 参数（类型 0 表示没有参数） */
    private static Object[] readCommands(DataInputStream in) throws Exception {
        // Each command is an opcode byte kept as its decimal string, a type byte and, for nonzero
        // types, rows, cols and the data; the flat result interleaves strings and optional
        // argument arrays, so {"5", byte[2][3], "7"} is a command with byte arguments followed by
        // one with none.
        int n = in.readByte();
        Vector list = new Vector();
        for (int i = 0; i < n; i++) {
            list.addElement(String.valueOf(in.readByte()));
            int type = in.readByte();
            if (type != 0) {
                int rows = in.readByte();
                int cols = in.readByte();
                // Both array types are handled as Object[]; String rows are preallocated with cols
                // entries, while byte rows are filled by readBytes.
                Object[] arg = type == 1 ? (Object[]) new byte[rows][] : new String[rows][cols];
                for (int r = 0; r < rows; r++) {
                    if (type == 1) {
                        arg[r] = TileMap.readBytes(in, cols);
                    } else {
                        for (int c = 0; c < cols; c++) {
                            ((String[][]) arg)[r][c] = in.readUTF();
                        }
                    }
                }
                list.addElement(arg);
            }
        }
        Object[] commands = new Object[list.size()];
        list.copyInto(commands);
        return commands;
    }

    public void activate(boolean b) {
        // Resets the logical position to the stored tile and recomputes the screen position from
        // the block coordinates, which are left unchanged.
        xPos = tileX;
        yPos = tileY;
        placeOnBlocks();
    }

    private void placeOnBlocks() {
        // Block coordinates carry a +1 offset (see setTile), which is removed here before
        // projecting to the screen.
        screenX = TileMap.toScreenX(blockX - 1, blockY - 1);
        screenY = TileMap.toScreenY(blockX - 1, blockY - 1);
    }

    public void setTile(int x, int y) {
        tileX = xPos = x;
        tileY = yPos = y;
        // Tile x maps to block x * blockScale + 1, so if blockScale were 4, tile 2 would be block
        // 9.
        blockX = x * TileMap.blockScale + 1;
        blockY = y * TileMap.blockScale + 1;
        placeOnBlocks();
    }

    public void setPos(int x, int y) {
        xPos = x;
        yPos = y;
    }

    /** 让地块、格子和屏幕坐标都跟上 xPos/yPos，并停下正在走的路 */
    public void restoreFromLinked(boolean b) {
        // Clearing the path first stops processQueue from walking on from the old route.
        path = null;
        setTile(xPos, yPos);
    }

    public void leaveTile() {
        // Marks -1 on the map cell under the block position; setSolid(true) marks 1 on the same
        // cell.
        map.markCellAt(blockX, blockY, -1);
    }

    public void setSolid(boolean b) {
        map.markCellAt(blockX, blockY, b ? 1 : -1);
    }

    public void setAnimated(boolean b) {
        animated = b;
    }

    public void linkTo(GameCanvas other) {
        linkedActor = other;
    }

    public void setPhase(int newPhase) {
        lastPhase = phase;
        phase = newPhase;
        // Entering phase 0 for the player-side unit linked to the cursor fills the six menu flags:
        // the first is off once guarded, the middle four are off once the unit has acted, and the
        // last is always on.
        if (newPhase == 0 && side == 0 && MainCanvas.playerUnit != null && MainCanvas.playerUnit.linkedActor == this) {
            MainCanvas.gameUi.setOptions(new boolean[]{!guarded, !actedThisTurn, !actedThisTurn, !actedThisTurn, !actedThisTurn, true});
        }
    }

    public void enqueueAction(int code, int arg) {
        queue.addElement(new int[]{code, arg});
        // Counting at once makes the actor busy before processQueue recomputes the exact figure.
        busyTimer++;
    }

    public void clearPendingMove() {
        // Only queued work and the path are dropped; an action already playing still finishes.
        queue.removeAllElements();
        path = null;
    }

    /** 空闲时开始下一个动作 */
    public void processQueue() {
        // Queued actions take priority over the remaining path, and nothing new starts while an
        // action plays.
        if (action == null) {
            if (queue.size() > 0) {
                action = (int[]) queue.elementAt(0);
                queue.removeElementAt(0);
                startAction();
            } else if (path != null && pathPos < path.length) {
                // Faces the next path cell, then moves for blockScale frames at one block per
                // frame in step, which covers exactly one tile.
                faceTile(path[pathPos], path[pathPos + 1]);
                pathPos += 2;
                action = new int[]{1, TileMap.blockScale};
                startAction();
            }
        }
        // Example: 2 queued actions, 3 frames left and a path of length 8 with pathPos 4 give 2 +
        // 3 + 2 = 7.
        busyTimer = queue.size() + actionLeft + (path == null ? 0 : (path.length - pathPos) / 2);
    }

    private void startAction() {
        actionLeft = action[1];
        switch (action[0]) {
            case 1:
            case 9:
            case 121:
                // Move codes change the logical tile as soon as they start while blockX/blockY
                // catch up frame by frame; with flagC and not flagA the old cell is freed here and
                // the new one made solid in finishAction.
                if (flagC && !flagA) {
                    leaveTile();
                }
                tileX = xPos = tileX + stepX[facing];
                tileY = yPos = tileY + stepY[facing];
                break;
            case 125:
                // 站到目标 d 方向的相邻格，面向目标，连击完再回原地
                if (homeX < 0) {
                    homeX = xPos;
                    homeY = yPos;
                }
                // The argument is a direction from the linked target, which must be set; for
                // example 3 places the actor at the target's x+1, facing 2, back toward the
                // target, for 2 frames.
                setTile(linkedActor.xPos + stepX[action[1]], linkedActor.yPos + stepY[action[1]]);
                facing = action[1] ^ 1;
                actionLeft = 2;
                break;
            case 126:
            case 127:
                // 126 subtracts and 127 adds, with the total capped at maxHp; hp may drop below 0
                // here, and finishAction checks for death.
                hp += action[0] == 126 ? -action[1] : action[1];
                if (hp > maxHp) {
                    hp = maxHp;
                }
                actionLeft = 6;
                break;
        }
    }

    /** 动作的最后一帧 */
    private void finishAction() {
        switch (action[0]) {
            case 1:
            case 9:
            case 121:
                if (flagC && !flagA) {
                    setSolid(true);
                }
                if (side == 0) {
                    pickUp();
                }
                break;
            case 0:
                if (linkedActor != null) {
                    // The hit uses MainCanvas.playerUnit's damage (the cursor's in battle), not
                    // this actor's own stats.
                    linkedActor.enqueueAction(126, MainCanvas.playerUnit.damage);
                    // Processing the queue at once lets the target's hit start in the same frame.
                    linkedActor.processQueue();
                }
                break;
            case 2:
                linkTo(null);
                break;
            case 126:
                // Any hp at or below 0 after a hit removes the unit from the map.
                if (hp <= 0) {
                    dead = true;
                    despawn();
                }
                break;
        }
        action = null;
        // Returning home waits until the queue is empty, so a chain of 125 hits ends with a single
        // return.
        if (queue.size() == 0 && homeX >= 0) {
            setTile(homeX, homeY);
            homeX = -1;
        }
    }

    /** 走到拾取物上：物品 0..3 进物品栏，4 起为收集物 */
    private void pickUp() {
        // Only kind 21 sprites on the actor's own tile are taken; with all eight slots full, an
        // item 0..3 stays on the map, and values 4 and 5 index the two-element goods and counters
        // arrays.
        GameCanvas[] here = map.spritesAt(tileX, tileY);
        for (int i = 0; here != null && i < here.length; i++) {
            if (here[i].kind == 21) {
                int v = here[i].value;
                if (v < 4) {
                    for (int j = 0; j < itemSlots.length; j++) {
                        if (itemSlots[j] == -1) {
                            itemSlots[j] = (byte) v;
                            MainCanvas.showItemGain(v);
                            here[i].despawn();
                            break;
                        }
                    }
                } else {
                    goods[v - 4]++;
                    counters[v - 4]++;
                    here[i].despawn();
                }
            }
        }
    }

    private void faceTile(int x, int y) {
        // A change in x takes priority over y; the same tile leaves facing unchanged.
        if (x != tileX) {
            facing = x < tileX ? 2 : 3;
        } else if (y != tileY) {
            facing = y < tileY ? 0 : 1;
        }
    }

    /** 地图文件给出的路径：起点在内的 x,y 列表 */
    public void setPath(byte[] steps) {
        // pathPos 2 skips the starting pair that the file's path includes.
        path = steps;
        pathPos = 2;
        processQueue();
    }

    /** TileMap.findPath 的结果（终点在前，不含起点），最多走 moveSteps 格，不进有人的终点 */
    public void setPath(Vector cells, int targetX, int targetY) {
        if (cells == null) {
            return;
        }
        int n = cells.size();
        byte[] goal = (byte[]) cells.elementAt(0);
        // When the list's first cell is the target tile itself, it is dropped, so the unit stops
        // next to the target.
        int last = goal[0] == targetX && goal[1] == targetY ? 1 : 0;
        if (n - last > moveSteps) {
            // Example: n 5, target dropped (last 1), moveSteps 3: 4 > 3 gives last 2, so only
            // cells 4, 3 and 2 are walked.
            last = n - moveSteps;
        }
        path = new byte[(n - last) * 2];
        // Copies from the far end down to last, turning the goal-first list into start-first x,y
        // pairs.
        for (int i = n - 1; i >= last; i--) {
            byte[] cell = (byte[]) cells.elementAt(i);
            path[(n - 1 - i) * 2] = cell[0];
            path[(n - 1 - i) * 2 + 1] = cell[1];
        }
        pathPos = 0;
        processQueue();
    }

    public void setNeighbor(byte x, byte y, int dir) {
        // An out-of-bounds neighbour falls back to (x, y) itself.
        moveTarget[0] = (byte) (x + stepX[dir]);
        moveTarget[1] = (byte) (y + stepY[dir]);
        if (TileMap.isOutOfTileBounds(moveTarget[0], moveTarget[1])) {
            moveTarget[0] = x;
            moveTarget[1] = y;
        }
    }

    public void computePath(byte x, byte y, int dir) {
        pathTile[0] = (byte) (x + stepX[dir]);
        pathTile[1] = (byte) (y + stepY[dir]);
    }

    /** 0：那一格走不上去 */
    public int pathStepAt(int x, int y, int dir) {
        // Returns 1 when the neighbouring tile in direction dir is not blocked for this actor.
        return map.isBlocked(x + stepX[dir], y + stepY[dir], true, this) ? 0 : 1;
    }

    /** 光标按方向移动一格，不离开绿色范围 */
    public void faceDirection(int dir) {
        // facing turns even when the move is refused; a null moveRange refuses every move.
        facing = dir;
        int x = xPos + stepX[dir];
        int y = yPos + stepY[dir];
        for (int i = 0; MainCanvas.moveRange != null && i < MainCanvas.moveRange.length; i++) {
            if (MainCanvas.moveRange[i][0] == x && MainCanvas.moveRange[i][1] == y) {
                setTile(x, y);
                return;
            }
        }
    }

    /**
     * 从 (x, y) 走 steps 步以内的格子，第一个是起点本身；
     * moving 为 true 时是移动范围：只经过没挡住的格子，别人站着的格子不算
     */
    public byte[][] getRange(byte x, byte y, int steps, boolean moving) {
        // Breadth-first search by layers: each pass expands only the cells added by the previous
        // pass (start..end), so after k passes the list holds every reachable cell within k steps,
        // in order of distance.
        Vector cells = new Vector();
        cells.addElement(new byte[]{x, y});
        int start = 0;
        for (int step = 0; step < steps; step++) {
            int end = cells.size();
            for (int i = start; i < end; i++) {
                byte[] cell = (byte[]) cells.elementAt(i);
                for (int d = 0; d < 4; d++) {
                    int nx = cell[0] + stepX[d];
                    int ny = cell[1] + stepY[d];
                    // In moving mode, blocked cells are neither added nor expanded, so the range
                    // flows around obstacles; with one step and no obstacles the result is the
                    // origin followed by up, down, left and right.
                    if (!TileMap.isOutOfTileBounds(nx, ny) && indexOf(cells, nx, ny) < 0
                            && (!moving || !map.isBlocked(nx, ny, true, this))) {
                        cells.addElement(new byte[]{(byte) nx, (byte) ny});
                    }
                }
            }
            start = end;
        }
        byte[][] range = new byte[cells.size()][];
        cells.copyInto(range);
        return range;
    }

    /** 距离 min 到 max 的一圈格子 */
    public byte[][] getRangeWide(byte x, byte y, int min, int max) {
        // The non-moving range ignores obstacles, so it holds every in-bounds cell within
        // Manhattan distance max; for example, min 2 also drops the origin and its four
        // neighbours.
        byte[][] all = getRange(x, y, max, false);
        Vector cells = new Vector();
        for (int i = 0; i < all.length; i++) {
            if (Math.abs(all[i][0] - x) + Math.abs(all[i][1] - y) >= min) {
                cells.addElement(all[i]);
            }
        }
        byte[][] range = new byte[cells.size()][];
        cells.copyInto(range);
        return range;
    }

    /**
     * Linear scan, returning -1 when (x, y) is absent.
     */
    private static int indexOf(Vector cells, int x, int y) {
        for (int i = 0; i < cells.size(); i++) {
            byte[] cell = (byte[]) cells.elementAt(i);
            if (cell[0] == x && cell[1] == y) {
                return i;
            }
        }
        return -1;
    }

    /** 用掉物品栏中的一件，其余前移 */
    public int takeItem(int slot) {
        // Example: slots {2, 0, -1, ...} and slot 0 returns 2 and leave {0, -1, ...}.
        int item = itemSlots[slot];
        for (int i = slot; i < itemSlots.length - 1; i++) {
            itemSlots[i] = itemSlots[i + 1];
        }
        itemSlots[itemSlots.length - 1] = -1;
        return item;
    }

    /** 离开地图：不再被找到、画出或挡路 */
    public void despawn() {
        // Rebuilds the shared sprites array without this actor, then frees its cell; an actor not
        // in the array is left alone.
        GameCanvas[] sprites = map.sprites;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == this) {
                GameCanvas[] rest = new GameCanvas[sprites.length - 1];
                System.arraycopy(sprites, 0, rest, 0, i);
                System.arraycopy(sprites, i + 1, rest, i, rest.length - i);
                map.sprites = rest;
                leaveTile();
                return;
            }
        }
    }

    public void release() {
        // Drops the script runner, the link and queued actions; an action already playing and any
        // path remain.
        runner = null;
        linkedActor = null;
        queue.removeAllElements();
    }

    public void advance() {
        walkByKeys();
        processQueue();
    }

    /** 按住方向键时向那边走一格 */
    private void walkByKeys() {
        // Starts nothing while an action plays; the first held direction in 0..3 order wins, and
        // facing turns even when the tile is blocked.
        if (action != null) {
            return;
        }
        for (int d = 0; d < 4; d++) {
            if (KeyState.isHeld(1 << d)) {
                facing = d;
                if (!map.isBlocked(tileX + stepX[d], tileY + stepY[d], true, this)) {
                    enqueueAction(1, TileMap.blockScale);
                }
                return;
            }
        }
    }

    public void update() {
        // The runner is only stepped while this actor holds its scene; when its update leaves
        // actedThisTurn false, the scene ends.
        if (runner != null && actedThisTurn && inScene) {
            runner.update();
            if (!actedThisTurn) {
                endScene();
            }
        }
        // Frozen or paused actors skip everything below, including save restore, actions and
        // animation.
        if (frozen || paused) {
            return;
        }
        // A save is applied only on the first unfrozen update and only for kind 0 when saveVersion
        // is positive and a buffer exists; restored is set either way.
        if (!restored && kind == 0 && MainCanvas.saveVersion > 0 && IMidlet.mc.saveBuffer != null) {
            restoreSave(IMidlet.mc.saveBuffer);
        }
        restored = true;
        // Effects have their own timing and skip the unit logic below.
        if (kind >= 38 && kind <= 41) {
            updateEffect();
            return;
        }
        if (stateAnimation != shownState) {
            shownState = stateAnimation;
            playState();
        }
        if (!sceneRunning() && scripts != null) {
            startScene();
        }
        // Player input is only read when no scene is running, no map is loading and targetMode is
        // off: the cursor acts in spellMode, other player units walk outside it.
        if (this == MainCanvas.playerUnit && !sceneRunning() && !MainCanvas.mapLoading && !MainCanvas.targetMode) {
            if (kind == 25 && MainCanvas.spellMode) {
                updateCursor();
            } else if (!MainCanvas.spellMode) {
                walkByKeys();
            }
        }
        step();
        if (side == 0 || side == 1) {
            // Missing hp, which effect 38 applies through playerUnit.heal; for example, maxHp 50
            // and hp 35 give 15.
            heal = maxHp - hp;
        }
    }

    /** 推进当前动作一帧 */
    private void step() {
        // Processing before the step lets newly queued work start this frame; processing after a
        // finish starts the next action without an idle frame.
        processQueue();
        if (action == null) {
            return;
        }
        if (action[0] == 1 || action[0] == 9 || action[0] == 121) {
            // One block per frame, so a move of blockScale frames ends exactly on the new tile.
            blockX += stepX[facing];
            blockY += stepY[facing];
            placeOnBlocks();
            if (this == MainCanvas.playerUnit || active) {
                map.scrollByDirection(facing);
            }
        }
        // The action finishes on its last frame.
        if (--actionLeft <= 0) {
            finishAction();
        }
        processQueue();
        playAnimation();
    }

    /** 精灵图按 animDir 分行：0 东南、1 西南、2 东北、3 西北（facing 0..3 是西北、东南、西南、东北） */
    private void playAnimation() {
        // (facing + 3) & 3 maps facing 0, 1, 2, 3 to rows 3, 0, 1, 2; rows 0..3 are idle, 4..7 any
        // other action, 8..11 code 0, 12..15 code 126, and code 37 uses 37 + facing.
        animDir = (facing + 3) & 3;
        int anim = animDir;
        if (action != null) {
            switch (action[0]) {
                case 0:
                    anim = 8 + animDir;
                    break;
                case 37:
                    anim = 37 + facing;
                    break;
                case 126:
                    anim = 12 + animDir;
                    break;
                default:
                    anim = 4 + animDir;
            }
        }
        if (anim != shownAnim && animation != null) {
            shownAnim = anim;
            animation.play(anim);
        }
    }

    /** 脚本指定的状态动画，播 stateLoops 遍 */
    private void playState() {
        // A SpriteAnimator is preferred; otherwise the AnimationPlayer loops the state animation.
        if (animation != null) {
            animation.play(stateAnimation);
            animation.setLoops(stateLoops);
        } else if (actionSprite != null) {
            actionSprite.playForever(stateAnimation);
            actionSprite.setLoops(stateLoops);
        }
    }

    /** 法术和物品的特效：显示一会儿，再对所在格的单位生效，然后消失 */
    private void updateEffect() {
        hidden = false;
        // timer 124 holds the effect indefinitely; otherwise it waits until actionLeft reaches 8,
        // so it acts on its eighth update.
        if (timer == 124 || ++actionLeft < 8) {
            return;
        }
        GameCanvas[] here = map.spritesAtExcept(tileX, tileY, this);
        for (int i = 0; here != null && i < here.length; i++) {
            // Only kinds 0 and 28 on the tile are affected: 38 heals any of them by
            // playerUnit.heal, the other kinds damage only side 1 by playerUnit.damage, and the
            // effect then leaves.
            if (here[i].kind == 0 || here[i].kind == 28) {
                if (kind == 38) {
                    here[i].enqueueAction(127, MainCanvas.playerUnit.heal);
                } else if (here[i].side == 1) {
                    here[i].enqueueAction(126, MainCanvas.playerUnit.damage);
                }
            }
        }
        despawn();
    }

    /** 战斗光标（最后更新）：算出本帧是否有动作在播放；没选中单位时移动并选择，选中后把按键交给 MainCanvas */
    private void updateCursor() {
        // busy is worked out before the early return so it stays current during the enemy's turn
        // too.
        busy = MainCanvas.effectTimer > 0;
        for (int i = 0; i < map.sprites.length; i++) {
            if (map.sprites[i].busyTimer > 0 || map.sprites[i].kind >= 38 && map.sprites[i].kind <= 41) {
                busy = true;
            }
        }
        // No input is read while parked, outside the player's turn (turnSide 0) or while a turn
        // panel is showing.
        if (parked || MainCanvas.turnSide != 0 || MainCanvas.turnPanelState != -1) {
            return;
        }
        int key = 0;
        // The first pressed code in this order wins: 1, 2, 4 and 8 are directions, 262144 selects,
        // and 131072 is only passed on to handleAction.
        int[] keys = new int[]{1, 2, 4, 8, 262144, 131072};
        for (int i = 0; i < keys.length && key == 0; i++) {
            if (KeyState.wasPressed(keys[i])) {
                key = keys[i];
            }
        }
        // Once a unit is linked, every key goes to MainCanvas.handleAction.
        if (linkedActor != null) {
            if (key != 0) {
                MainCanvas.handleAction(key, this);
            }
            return;
        }
        GameCanvas[] here = map.spritesAtExcept(xPos, yPos, this);
        // Only the first sprite on the cursor tile counts, and only if it is kind 0 or 28.
        GameCanvas unit = here != null && (here[0].kind == 0 || here[0].kind == 28) ? here[0] : null;
        MainCanvas.hoverUnit = unit;
        // Only a side-0 unit not in phase 3 can be selected; setPhase(0) then fills its menu.
        if (key == 262144 && unit != null && unit.side == 0 && unit.phase != 3) {
            MainCanvas.hoverUnit = null;
            MainCanvas.cursorX = unit.xPos;
            MainCanvas.cursorY = unit.yPos;
            linkTo(unit);
            unit.setPhase(0);
        } else if (key >= 1 && key <= 8) {
            // Unlike faceDirection, cursor movement is limited only by map bounds and recentres
            // the view.
            int d = key == 1 ? 0 : key == 2 ? 1 : key == 4 ? 2 : 3;
            if (!TileMap.isOutOfTileBounds(xPos + stepX[d], yPos + stepY[d])) {
                setTile(xPos + stepX[d], yPos + stepY[d]);
                map.centerOn(xPos, yPos, true);
            }
        }
    }

    private static boolean sceneRunning() {
        // A scene blocks others only while its actor is in it and is still the player unit or
        // found by id on the current map.
        return scene != null && scene.inScene
                && (scene == MainCanvas.playerUnit || MainCanvas.gameMap.spriteById(scene.index) == scene);
    }

    /** 第一段条件成立的脚本开始演出 */
    private void startScene() {
        if (runner == null) {
            runner = new ScriptRunner(IMidlet.mc, this);
        }
        for (int i = 0; i < scripts.length; i++) {
            // Segments are tried in order, and the first whose conditions pass plays.
            if (scripts[i] != null && runner.checkConditions(conditions[i])) {
                Object[] script = scripts[i];
                scripts[i] = null;
                scene = this;
                inScene = true;
                actedThisTurn = true;
                runner.run(script);
                return;
            }
        }
    }

    private void endScene() {
        inScene = false;
        scene = null;
        // Iterates backwards because despawn swaps in a shorter array; the entries past i have
        // already been checked.
        for (int i = map.sprites.length - 1; i >= 0; i--) {
            if (map.sprites[i].despawnOnEnd) {
                map.sprites[i].despawn();
            }
        }
    }

    /** 继续游戏时主角取回存档里的体力、魔法、物品和收集物 */
    private void restoreSave(byte[] save) {
        // Save bytes 1..2 are goods, 3..6 are maxHp, hp, gaugeMax and gauge, and 7..14 the eight
        // item slots, so the buffer needs at least 15 bytes; byte 0 is not read here.
        goods[0] = save[1];
        goods[1] = save[2];
        maxHp = save[3];
        hp = save[4];
        gaugeMax = save[5];
        gauge = save[6];
        System.arraycopy(save, 7, itemSlots, 0, itemSlots.length);
    }

    public void drawActor(Graphics g, int a, int x, int y) {
        // A kind-25 cursor is only drawn while it is MainCanvas.playerUnit.
        if (kind == 25 && this != MainCanvas.playerUnit) {
            return;
        }
        if (animation == null) {
            // Without a SpriteAnimator, actionSprite must be set.
            actionSprite.drawAndAdvance(g, x, y);
        } else if (animated && !frozen && !paused) {
            animation.drawFrame(g, x, y);
        } else {
            animation.frameSet.paint(g, x, y, false, false, animation.frameId);
        }
    }

    public void drawHealthBar(Graphics g, int x, int y) {
        g.setColor(0x202020);
        g.fillRect(x, y, 40, 4);
        g.setColor(side == 0 ? 0x20E020 : 0xE02020);
        // The bar is 40 by 4 pixels and filled in proportion to hp; for example, hp 15 of maxHp 60
        // fills 10 pixels, and maxHp 0 draws it empty.
        g.fillRect(x, y, maxHp > 0 ? hp * 40 / maxHp : 0, 4);
    }
}
