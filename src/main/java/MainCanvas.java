/*
 * Runs a turn-based tactics battle on a full-screen MIDP Canvas that is also its own Runnable
 * frame loop. run requests a repaint about every 80 ms, and paint dispatches on screenState to the
 * GameScreen menus (0), the battle map (1) or a resume prompt (3). In battle, handleAction (keys)
 * and runCommand (menu commands) step the phase of playerUnit.linkedActor, the unit being
 * commanded, while playerUnit is moved over tiles as its marker. paint then drives enemy units,
 * the action menu, the turn banner and spell effects in a fixed order. Nearly all state lives in
 * public static fields shared with GameScreen, TileMap and GameCanvas, so moveRange, attackRange,
 * pendingAction and GameCanvas.busy are set in one method and read or cleared in another, in the
 * same frame or a later one. A record store named "save" keeps saveVersion, two goods bytes,
 * playerUnit's stats and its item slots.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** 主游戏画布（战棋逻辑） */
public final class MainCanvas extends Canvas implements Runnable {
    /**
     * When true, every battle frame draws the confirm panel through handleMenuResult. It is
     * cleared there once the panel returns choice 0 or 1.
     */
    public static boolean menuOpen = false;

    /**
     * Base numbers for the three spells and the healing item. Ids 39, 40 and 41 set
     * playerUnit.damage from magicAttack, magicHeal and magicBoost, and spells add gaugeMax >> 3
     * on top. Item 38 sets playerUnit.heal from magicHealAmount, so all three of the first values
     * feed damage.
     */
    public static int magicAttack = 30;
    public static int magicHeal = 10;
    public static int magicBoost = 20;
    public static int magicHealAmount = 10;

    /**
     * While true, run sleeps only 1 ms after each repaint instead of waiting out frameDelay. paint
     * clears it whenever the battle-start screen (targetMode) is shown.
     */
    public static boolean paused = false;
    /**
     * Index into ByteTables.tutorialHints. The code here advances it only from -1 (when a turn
     * banner finishes), from 1 (command 1) and from 2 (commands 2, 3 and 4). Each step shows the
     * next hint with messageTimer -1, so the hint stays until the 65536 key is pressed.
     */
    public static int tutorialStep = -12;
    public static Image shadowImage = null;

    public static GameScreen gameUi = null;
    /**
     * Gates the turn logic in paint: while true, paint runs the enemy side, the unit menu, the
     * turn banner, effects and messages. It flips each time the 65536 key is pressed on the
     * battle-start screen, and resetTurnState clears it.
     */
    public static boolean spellMode = false;
    /**
     * While true, paint draws the battle-start screen and waits for the 65536 key, which leaves
     * this mode and begins a player turn.
     */
    public static boolean targetMode = false;
    /**
     * Marker actor placed on map tiles. Its linkedActor is the unit currently receiving commands,
     * and its damage and heal fields carry the amount primed for the next strike or heal. The
     * battle branch of paint dereferences it without a null check, so it must be set before screen
     * 1 is shown.
     */
    public static GameCanvas playerUnit = null;
    public static GameCanvas selectedUnit = null;
    /**
     * Enemy unit whose turn runEnemyTurn is currently running; it is dropped once its phase
     * reaches 3. drawUnitMenu also shows this unit's stats while the marker has no linked unit.
     */
    public static GameCanvas hoverUnit = null;

    /**
     * Gauge cost per spell, indexed by spell id minus 39: spell 39 costs 30, 40 costs 20 and 41
     * costs 10. runCommand checks the cost when a spell is chosen, and handleAction deducts it on
     * confirm.
     */
    public static byte[] magicCosts = new byte[]{30, 20, 10};
    public static String message = null;
    /**
     * Frame countdown for message. A positive value counts down once per battle frame and clears
     * the text when it reaches 0. A value of -1 keeps the text until the 65536 key is pressed, and
     * 0 clears it after the current draw. With showMessage's 20 and the 80 ms frame target, a
     * message stays about 1.6 seconds.
     */
    public static int messageTimer = 0;
    public static String itemName;
    public static String itemDescription;
    /**
     * -1 hides the item-gain panel; otherwise it holds 8 plus the item index, the same +8 offset
     * the unit menu uses for item entries. While it is set, handleAction ignores input for units
     * in phase 3, and the 65536 key resets it.
     */
    public static byte itemGainIcon = -1;

    /** 场景状态 */
    public static int screenState = 0;
    /**
     * Created by the first loadMap call and reused for later maps; its sprites array is scanned by
     * nearly every turn helper below.
     */
    public static TileMap gameMap = null;

    /**
     * Fixed by the constructor to 272 by 352 rather than read from the canvas.
     */
    public static int screenWidth;
    public static int screenHeight;
    /** 是否正在加载地图 */
    public static boolean mapLoading;
    /** 存档中保存的进度值 */
    public static int saveVersion;
    /**
     * Sound setting saved by hideNotify so that showNotify can restore it when the canvas is shown
     * again.
     */
    private boolean soundWasOn = false;
    /** 待处理动作（4=执行攻击/技能，-1=无） */
    public static int pendingAction = -1;
    /** 当前行动方（0=玩家,1=敌方） */
    public static int turnSide = 0;
    /** 回合切换面板状态（1=显示中,-1=已结束） */
    public static int turnPanelState = 0;
    /** 为0时攻击命令生效 */
    public static int turnPhase = 0;
    /** 选择光标当前地块坐标 */
    public static int cursorX = 0;
    public static int cursorY = 0;

    /**
     * Overlay tile images, loaded through TileMap.loadCachedImage by each loadMap call.
     */
    public static Image greenTile = null;
    public static Image redTile = null;
    public static Image enemyTile = null;
    public static Image overTile = null;
    /** 移动/攻击可达范围缓存 [x,y] */
    public static byte[][] moveRange = null;
    /**
     * Cells covered by a strike, spell or item, as [x, y] pairs from getRange; null means no
     * target area. moveRange has the same shape and is also reused for targeting ranges.
     * checkMoveOptions reads moveRange without a null check, so movement input needs a range set
     * first, as command 1 does.
     */
    public static byte[][] attackRange = null;

    /**
     * Position, countdown and kind of the effect started by setEffect: 38 or 43, or -1 for none.
     * effectOffsetX and effectOffsetY accumulate the drift of a kind-43 effect each frame and
     * restart at zero for every new effect.
     */
    public static int effectX = 0;
    public static int effectY = 0;
    /**
     * Both are loaded by loadSprites on each map load. itemSprites is null before the first load,
     * and drawUnitMenu checks for that.
     */
    public static AnimationPlayer effectSprites;
    public static SpriteAnimator itemSprites;
    public static int effectTimer = 0;
    public static int effectType = -1;
    public static int effectOffsetX = 0;
    public static int effectOffsetY = 0;

    /** 单位资源键名 */
    public static String[] unitKeys = new String[]{"hero", "3", "5", "8", "b1", "boss", "goth", "hunter", "ow",
            "orc", "perty", "tree_man", "wizard", "augur", "king", "norc", "fdragon", "overlord"};
    /** 对应中文名称 */
    public static String[] unitNamesCn = new String[]{"\u5149\u660e", "\u5c0f\u5408", "\u56db\u773c\u7537", "\u6751\u957f",
            "\u5c41\u5b69", "\u6697\u9ed1\u9b54\u5934", "\u786c\u6728", "\u730e\u5973", "\u8001\u5a46\u5a46",
            "\u72ec\u773c\u517d\u4eba", "\u5c0f\u7ea2\u5e3d", "\u6811\u4eba", "\u667a\u8005", "\u5c0f\u9b54\u5973",
            "\u56fd\u738b", "\u5584\u826f\u7684\u517d\u4eba", "\u5ca9\u9b54", "\u9ed1\u6697\u9886\u4e3b"};
    /**
     * Set by exitGame. run finishes its current pass, leaves the loop and then calls
     * notifyDestroyed.
     */
    public static boolean quitting;
    public static long frameStart = 0L;
    /**
     * Target frame period in milliseconds used by run; frameStart is the time the current pass
     * began.
     */
    public static long frameDelay = 80L;
    /**
     * Tile-set folder under /res/mapdata chosen by loadMap: "s2" for maps 0, 6 and 10, and "s1"
     * otherwise.
     */
    public static String mapSet = "s1";
    /**
     * Cached save record. loadGame reads the store only while this is null, and saveGame nulls it
     * after writing, so the next readSaveVersion fetches fresh data.
     */
    public byte[] saveBuffer = null;
    /** 所选物品栏索引 */
    public static int itemSlot = -1;

    /**
     * Draws the confirm panel and acts on its result. A result of 0 sets menu state 5; a result of
     * 1 sets menu state 2 and unloads the map. Both return to screen 0 and close the panel. Any
     * other result leaves menuOpen set, so the panel is drawn again next frame.
     */
    private static void handleMenuResult(Graphics graphics) {
        byte action;
        if ((action = gameUi.drawConfirmPanel(graphics)) == 0) {
            gameUi.setMenuState((byte) 5);
            setScreenState(0);
            menuOpen = false;
        } else if (action == 1) {
            gameUi.setMenuState((byte) 2);
            setScreenState(0);
            gameMap.unload();
            menuOpen = false;
        }
    }

    /**
     * Shows str for 20 battle frames. Callers that want the text to stay until dismissed set
     * messageTimer to -1 right after this call.
     */
    public static void showMessage(String str) {
        messageTimer = 20;
        message = str;
    }

    /**
     * Fills the item-gain panel. The icon id is 8 + index, and the name and description come from
     * the shared string table through the ByteTables lookups for that index.
     */
    public static void showItemGain(int index) {
        itemGainIcon = (byte) (8 + index);
        itemDescription = GameScreen.getStrings()[ByteTables.itemDescriptions[index]];
        itemName = GameScreen.getStrings()[ByteTables.itemNames[index]];
    }

    public static void setScreenState(int state) {
        screenState = state;
    }

    /**
     * Enters full-screen mode, fixes the logical screen size, creates the GameScreen used for
     * menus and drawing, and preloads the shadow image before any frame runs.
     */
    public MainCanvas() {
        setFullScreenMode(true);
        screenWidth = 272;
        screenHeight = 352;
        gameUi = new GameScreen(this);
        shadowImage = TileMap.loadCachedImage("/res/shadow.png");
    }

    /**
     * Called for each repaint requested by run. The screen is filled black first, and TextRenderer
     * receives this frame's Graphics before any state draws text. Any exception is printed and the
     * rest of the frame is skipped, so the next frame starts fresh.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            TextRenderer.setGraphics(graphics);
            // Updates key state once per frame, before any wasPressed or isHeld check in the state
            // handlers below.
            KeyState.update();
            switch (screenState) {
                case 0:
                    gameUi.drawState(graphics);
                    gameUi.updateInput();
                    break;
                case 1:
                    // handleInput runs between updateVisibleSprites(false) and
                    // updateVisibleSprites(true). The map is painted only after both, so the frame
                    // reflects this frame's scroll and sprite update.
                    gameMap.updateVisibleSprites(false);
                    handleInput();
                    gameMap.updateVisibleSprites(true);
                    gameMap.paint(graphics);
                    // While a map is loading, the painted map is hidden under a black fill; the
                    // overlays below still draw on top of it.
                    if (mapLoading) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    // On the battle-start screen, the 65536 key flips spellMode, leaves the screen
                    // and starts a player turn. If spellMode is now on, the loop below hands the
                    // marker role to a sprite of kind 25 at the old marker position. The loop does
                    // not break, so the last such sprite wins.
                    if (targetMode) {
                        paused = false;
                        gameUi.drawBattleStart(graphics);
                        if (KeyState.wasPressed(65536)) {
                            spellMode = !spellMode;
                            targetMode = false;
                            startTurn(0);
                            int unitX = playerUnit.xPos;
                            int unitY = playerUnit.yPos;
                            for (int i = 0; i < gameMap.sprites.length; i++) {
                                if (spellMode && gameMap.sprites[i].kind == 25) {
                                    playerUnit = gameMap.sprites[i];
                                    playerUnit.setPos(unitX, unitY);
                                    playerUnit.restoreFromLinked(true);
                                }
                            }
                        }
                    }
                    // While the marker is inside a scene that has a runner, the runner draws over
                    // the map and the full letterbox frame is added.
                    if (playerUnit.inScene && playerUnit.runner != null) {
                        playerUnit.runner.render(graphics);
                        gameUi.drawLetterboxFull(graphics);
                    }
                    // The order of calls matters. runEnemyTurn and drawUnitMenu run before
                    // drawEffect, so the GameCanvas.busy = true set by drawEffect in one frame
                    // makes drawUnitMenu skip its action step in the next frame while an effect is
                    // counting down.
                    if (spellMode) {
                        runEnemyTurn();
                        drawUnitMenu(graphics, playerUnit);
                        drawTurnPanel(graphics);
                        if (effectType != -1) {
                            drawEffect(graphics, playerUnit);
                        }
                        gameUi.drawMultiLine(graphics, message);
                        if (itemGainIcon != -1) {
                            gameUi.drawItemGainPanel(graphics, itemName, itemDescription, itemGainIcon);
                            gameUi.setButtonLabels("OK", null);
                        }
                        // A held message (timer -1) is released by the 65536 key, and the branch
                        // below then clears it because the timer is 0. Example: showMessage sets
                        // 20, the text is drawn on 20 frames, and it is removed when the count
                        // reaches 0.
                        if (messageTimer == -1 && KeyState.wasPressed(65536)) {
                            messageTimer = 0;
                        }
                        if (messageTimer > 0) {
                            messageTimer--;
                            if (messageTimer == 0) {
                                message = null;
                            }
                        } else if (messageTimer == 0) {
                            message = null;
                        }
                    }
                    // The HP and goods bar is shown only when nothing else owns the screen: no
                    // scene, no start screen, no loading and no turn logic.
                    if (!playerUnit.inScene && !targetMode && !mapLoading && !spellMode) {
                        gameUi.drawProgress(graphics, playerUnit.hp, playerUnit.maxHp, GameCanvas.goods);
                    }
                    // The same 65536 press closes the item-gain panel and, if no dialog was drawn
                    // this frame, leaves the battle for the settings menu.
                    if (KeyState.wasPressed(65536)) {
                        itemGainIcon = -1;
                    }
                    if (KeyState.wasPressed(65536) && !GameScreen.dialogDrawn) {
                        setScreenState(0);
                        gameUi.enterSettings();
                    }
                    if (!GameScreen.dialogDrawn) {
                        gameUi.drawCursor(graphics);
                    }
                    // Cleared after its last read, so each frame starts with no dialog recorded.
                    GameScreen.dialogDrawn = false;
                    if (menuOpen) {
                        handleMenuResult(graphics);
                    }
                    break;
                // Resume prompt, entered from showNotify. Either the 65536 key or the 262144 key
                // restores the menu state and returns to screen 0.
                case 3:
                    gameUi.drawHeaderBox(graphics, 160, 50);
                    if (KeyState.wasPressed(65536) || KeyState.wasPressed(262144)) {
                        gameUi.resumeState();
                        setScreenState(0);
                    }
                    break;
            }
            // Soft-key buttons and the shared animation tick run for every screen state, after
            // that state's own drawing.
            gameUi.drawButtons(graphics);
            GameScreen.tickAnimation();

        } catch (Exception ex) {
            // Only printed: a failure ends this frame's drawing but not the loop in run.
            ex.printStackTrace();
            System.out.println("paint");
        }
    }

    /**
     * Called when the canvas is hidden. The current sound setting is kept in soundWasOn, sound is
     * switched off and the playing sound is stopped.
     */
    public final void hideNotify() {
        soundWasOn = SoundPlayer.enabled;
        SoundPlayer.enabled = false;
        gameUi.sound.stopCurrent();
    }

    /**
     * Restores the sound setting saved by hideNotify.
     */
    public final void showNotify() {
        if (soundWasOn) {
            SoundPlayer.enabled = true;
        } else {
            SoundPlayer.enabled = false;
        }
        // A menu in state 1 or 4 is swapped for the resume prompt (screen 3), and an active battle
        // is left for the settings menu.
        switch (screenState) {
            case 0:
                if (gameUi.state == 1 || gameUi.state == 4) {
                    setScreenState(3);
                }
                break;
            case 1:
                setScreenState(0);
                gameUi.enterSettings();
                break;
        }
    }

    /**
     * Clears turn-level leftovers: turn logic off, busy flag off, both ranges cleared and the
     * battle-start screen closed. loadMap calls it on every map load.
     */
    public static void resetTurnState() {
        spellMode = false;
        GameCanvas.busy = false;
        moveRange = null;
        attackRange = null;
        targetMode = false;
    }

    /**
     * Begins a turn for side 0 or 1 by raising the turn banner. The per-unit reset waits until
     * drawTurnPanel sees the banner finish and calls endTurn. On the enemy side, the marker is
     * parked at once.
     */
    private static void startTurn(int side) {
        turnSide = side;
        turnPanelState = 1;
        gameUi.resetPanel();
        if (side == 1) {
            playerUnit.parked = true;
        }
    }

    /**
     * Draws the turn banner while turnPanelState is 1. When drawLoadingPanel returns true, the
     * banner is done: the state becomes -1, which lets runEnemyTurn act, and endTurn prepares the
     * units of the side now moving. A tutorial at step -1 moves to step 0 here.
     */
    private void drawTurnPanel(Graphics graphics) {
        if (turnPanelState == 1 && gameUi.drawLoadingPanel(graphics, (byte) turnSide)) {
            if (tutorialStep == -1) {
                tutorialStep++;
                showMessage(GameScreen.strings[ByteTables.tutorialHints[tutorialStep]]);
                messageTimer = -1;
            }
            turnPanelState = -1;
            endTurn(turnSide);
        }
    }

    /**
     * Readies every unit of kind 28 or 0 on side turn: phase 0, acted and guarded flags cleared,
     * and cooldown decremented. After the loop, an enemy turn parks the marker at (0, 0). Every
     * call unlinks the marker and clears moveRange.
     */
    private static void endTurn(int turn) {
        for (int i = 0; i < gameMap.sprites.length; i++) {
            if (gameMap.sprites[i] != null && (gameMap.sprites[i].kind == 28 || gameMap.sprites[i].kind == 0) && gameMap.sprites[i].side == turn) {
                // On a player turn, a parked marker jumps to the first ready unit and the view
                // centres on it. parked is then cleared, so later units do not move the marker
                // again.
                if (turn == 0 && playerUnit.parked) {
                    playerUnit.setPos(gameMap.sprites[i].xPos, gameMap.sprites[i].yPos);
                    playerUnit.parked = false;
                    playerUnit.restoreFromLinked(true);
                    gameMap.centerOn(playerUnit.xPos, playerUnit.yPos, true);
                }
                gameMap.sprites[i].setPhase(0);
                gameMap.sprites[i].actedThisTurn = false;
                gameMap.sprites[i].guarded = false;
                // cooldown counts turns a unit is out of play; targeting and enemy selection
                // accept only values below 0. Example: a unit at 1 goes to 0 after one turn and to
                // -1 after the next, when its waitTime is also reset. Later turns keep lowering it
                // below -1.
                gameMap.sprites[i].cooldown--;
                if (gameMap.sprites[i].cooldown == -1) {
                    gameMap.sprites[i].waitTime = 0;
                }
            }
        }
        if (turn == 1) {
            playerUnit.setPos(0, 0);
            playerUnit.parked = true;
        }
        playerUnit.linkTo(null);
        moveRange = null;
    }

    /**
     * Loads the shared effect and item animations with their images; loadMap calls this on each
     * map load.
     */
    private static void loadSprites() {
        effectSprites = new AnimationPlayer("/res/sprite/com_effect.dat", TileMap.loadCachedImage("/res/sprite/com_effect.png"));
        itemSprites = new SpriteAnimator("/res/sprite/item.dat", TileMap.loadCachedImage("/res/sprite/item.png"));
    }

    /**
     * Starts an effect of the given kind at screen point (x, y) lasting timer frames; the drift
     * offsets restart at zero.
     */
    private static void setEffect(int type, int x, int y, int timer) {
        effectType = type;
        effectX = x;
        effectY = y;
        effectTimer = timer;
        effectOffsetX = 0;
        effectOffsetY = 0;
    }

    /**
     * Plays and then resolves the effect started by planUnitActions. unit is the marker: its
     * linkedActor is the acting unit, and that unit's linkedActor is the target.
     */
    private static void drawEffect(Graphics graphics, GameCanvas unit) {
        // Each frame with time left sets GameCanvas.busy, so drawUnitMenu skips its action step on
        // the next frame.
        if (effectTimer > 0) {
            effectTimer--;
            GameCanvas.busy = true;
        } else {
            // When the countdown ends, the result is applied once. Kind 43 queues action 126 with
            // the marker's damage on the target; kind 38 queues action 127 with the target's own
            // heal value. Then the queue runs, the link is cut, the marker returns to the actor,
            // and the ranges, damage and heal are cleared. Setting effectType to -1 stops further
            // drawing.
            if (unit.linkedActor != null && unit.linkedActor.linkedActor != null) {
                if (effectType == 43) {
                    unit.linkedActor.linkedActor.enqueueAction(126, unit.damage);
                } else if (effectType == 38) {
                    unit.linkedActor.linkedActor.enqueueAction(127, unit.linkedActor.linkedActor.heal);
                }
                unit.linkedActor.linkedActor.processQueue();
                unit.linkedActor.linkTo(null);
                playerUnit.setPos(unit.linkedActor.xPos, unit.linkedActor.yPos);
                playerUnit.restoreFromLinked(true);
                attackRange = null;
                moveRange = null;
                unit.damage = 0;
                unit.heal = 0;
            }
            effectType = -1;
        }
        // Kinds 38 and 43 both draw effect animation 6 and the actor's ability pose (28 or 37,
        // plus facing) at the effect point offset by (-13, -3). Kind 38 adds animation 5 over the
        // target; kind 43 adds a moving projectile.
        switch (effectType) {
            case 38:
                if (unit.linkedActor != null) {
                    unit.linkedActor.effectSprite.playForever(6);
                    unit.linkedActor.effectSprite.drawAndAdvance(graphics, effectX - 13, effectY - 3);
                    unit.linkedActor.animation.play(28 + unit.linkedActor.facing);
                    unit.linkedActor.animation.drawFrame(graphics, effectX - 13, effectY - 3);
                    effectSprites.playForever(5);
                    // Map-to-screen conversion, also used by planUnitActions and the phase-3 item
                    // drawing: the sprite's screen position plus the view offset, with cellPadX
                    // added and cellPadY subtracted.
                    int screenX = unit.linkedActor.linkedActor.screenX + TileMap.viewOffsetX + TileMap.cellPadX;
                    int screenY = unit.linkedActor.linkedActor.screenY + TileMap.viewOffsetY - TileMap.cellPadY;
                    effectSprites.drawAndAdvance(graphics, screenX - 8, screenY);
                }
                break;
            case 43:
                if (unit.linkedActor != null) {
                    unit.linkedActor.effectSprite.playForever(6);
                    unit.linkedActor.effectSprite.drawAndAdvance(graphics, effectX - 13, effectY - 3);
                    unit.linkedActor.animation.play(37 + unit.linkedActor.facing);
                    unit.linkedActor.animation.drawFrame(graphics, effectX - 13, effectY - 3);
                    // The projectile uses animation 8 + facing and drifts 6 pixels horizontally
                    // and 3 vertically per frame: facing 0 moves (-6, -3), 1 moves (+6, +3), 2
                    // moves (-6, +3) and 3 moves (+6, -3). Over setEffect's 20 frames with facing
                    // 1, it ends 120 pixels right of and 60 pixels below its start.
                    effectSprites.playForever(8 + unit.linkedActor.facing);
                    switch (unit.linkedActor.facing) {
                        case 0:
                            effectOffsetX -= 6;
                            effectOffsetY -= 3;
                            break;
                        case 1:
                            effectOffsetX += 6;
                            effectOffsetY += 3;
                            break;
                        case 2:
                            effectOffsetX -= 6;
                            effectOffsetY += 3;
                            break;
                        case 3:
                            effectOffsetX += 6;
                            effectOffsetY -= 3;
                            break;
                    }
                    effectSprites.drawAndAdvance(graphics, effectX + effectOffsetX, effectY + effectOffsetY);
                }
                break;
        }
    }

    /**
     * Runs the pending action of the commanded unit, draws its per-phase interface and, when
     * nothing is selected, the hovered unit's stats. unit is the marker, so unit.linkedActor is
     * the commanded unit.
     */
    private void drawUnitMenu(Graphics graphics, GameCanvas unit) {
        graphics.setColor(16777215);
        if (unit != null && unit.linkedActor != null) {
            // handleAction sets pendingAction to 4 when a strike, spell or item is confirmed. The
            // step below runs only on frames where GameCanvas.busy is false, and busy is forced
            // false again at its end, so busy carries over only from drawEffect to the next frame.
            if (pendingAction == 4) {
                if (!GameCanvas.busy) {
                    // Strikes and abilities take this branch (any phase other than 5 and 6), as
                    // does any unit already marked as acted. Spells and items that have not yet
                    // acted go to the else branch.
                    if (unit.linkedActor.phase != 5 && unit.linkedActor.phase != 6 || unit.linkedActor.actedThisTurn) {
                        // Ability (command 3): planUnitActions runs once the unit is idle. acted
                        // is then set, so a later frame reaches the finishing check.
                        if (gameUi.cmdCode == 3 && !unit.linkedActor.actedThisTurn) {
                            if (unit.linkedActor.busyTimer == 0) {
                                planUnitActions(unit);
                            }
                            GameCanvas.busy = true;
                            unit.linkedActor.actedThisTurn = true;
                        } else if (unit.linkedActor.busyTimer == 0 && !unit.linkedActor.actedThisTurn) {
                            unit.linkedActor.enqueueAction(0, 4);
                            unit.linkedActor.enqueueAction(2, 6);
                            attackRange = null;
                            if (unit.linkedActor.linkedActor != null) {
                                unit.linkedActor.linkedActor.marked = 1;
                            }
                            moveRange = null;
                            unit.setPos(unit.linkedActor.xPos, unit.linkedActor.yPos);
                            unit.restoreFromLinked(true);
                            GameCanvas.busy = true;
                            unit.linkedActor.actedThisTurn = true;
                        }
                    } else {
                        // Spell or item. In phase 6 with a filled slot, a kind-33 sprite is
                        // spawned on the first range cell, carrying the GameCanvas.itemIds entry
                        // for the value taken from that slot. In any other case, spell sprites are
                        // spawned on every range cell.
                        unit.linkedActor.actedThisTurn = true;
                        if (unit.linkedActor.phase == 6 && unit.linkedActor.itemSlots[itemSlot] >= 0) {
                            gameMap.addSprite(attackRange[0][0], attackRange[0][1], 33, GameCanvas.itemIds[unit.linkedActor.takeItem(itemSlot)], 0);
                        } else {
                            applyAreaDamage(unit.linkedActor);
                        }
                        GameCanvas.busy = true;
                        attackRange = null;
                        playerUnit.parked = true;
                    }

                    // Finishing check, reached on the first free frame after the action. A unit
                    // whose guarded flag is set (handleAction sets it when a move is confirmed)
                    // has now both moved and acted, so it goes to phase 3 and the marker parks.
                    // Otherwise the unit returns to the menu in phase 0 with the marker on it and
                    // may still move. In both cases the pending action clears.
                    if (!GameCanvas.busy && effectTimer == 0) {
                        if (!playerUnit.linkedActor.guarded) {
                            playerUnit.linkedActor.setPhase(0);
                            playerUnit.parked = false;
                            playerUnit.setPos(playerUnit.linkedActor.xPos, playerUnit.linkedActor.yPos);
                            playerUnit.restoreFromLinked(true);
                        } else {
                            playerUnit.linkedActor.setPhase(3);
                            playerUnit.parked = true;
                        }
                        attackRange = null;
                        setPendingAction(-1);
                    }
                }
                GameCanvas.busy = false;
            }

            // Per-phase interface for the commanded unit; phases 5 and 6 draw nothing here.
            switch (unit.linkedActor.phase) {
                case 0:
                    if (unit.linkedActor.side == 0) {
                        byte[] commands = null;
                        int itemCount = 0;
                        // Items are counted first so the menu array has no gaps. Each filled slot
                        // becomes its slot value + 8; for example, slot value 2 appears as entry
                        // 10.
                        for (int i = 0; i < unit.linkedActor.itemSlots.length; i++) {
                            if (unit.linkedActor.itemSlots[i] != -1) {
                                itemCount++;
                            }
                        }
                        byte[] items = new byte[itemCount];
                        int filled = 0;
                        for (int i = 0; i < unit.linkedActor.itemSlots.length; i++) {
                            if (unit.linkedActor.itemSlots[i] != -1) {
                                items[filled] = (byte) (unit.linkedActor.itemSlots[i] + 8);
                                filled++;
                            }
                        }
                        // Spell ids map to menu entries as id - 39 + 8, so spells 39, 40 and 41
                        // become 8, 9 and 10.
                        if (unit.linkedActor.spells != null) {
                            commands = new byte[unit.linkedActor.spells.length];
                            for (int i = 0; i < commands.length; i++) {
                                commands[i] = (byte) (unit.linkedActor.spells[i] - 39 + 8);
                            }
                        }
                        // Six options with ids 1 to 6. In the second array, option 3 is true only
                        // with hasAction, 4 only with spells and 5 only with items. In the fourth
                        // array, option 1 turns false once a move is confirmed (guarded), 2 to 4
                        // once the unit has acted, 5 once the marker's unit has acted, and 6 stays
                        // true.
                        if (!playerUnit.inScene) {
                            gameUi.drawOptionList(graphics, new byte[]{1, 2, 3, 4, 5, 6},
                                    new boolean[]{true, true, unit.linkedActor.hasAction, commands != null, filled != 0, true},
                                    new byte[][]{null, null, null, commands, filled != 0 ? items : null, null},
                                    new boolean[]{!unit.linkedActor.guarded, !unit.linkedActor.actedThisTurn, !unit.linkedActor.actedThisTurn, !unit.linkedActor.actedThisTurn, !playerUnit.linkedActor.actedThisTurn, true});
                        }
                    }
                    break;
                case 1:
                    // During a player turn, the moving unit's waitTime is cleared when no key is
                    // held and the unit is idle.
                    if (turnSide == 0 && !KeyState.anyHeld() && playerUnit.linkedActor != null && playerUnit.linkedActor.busyTimer == 0) {
                        playerUnit.linkedActor.waitTime = 0;
                    }
                    break;
                case 2:
                    // Faces the unit toward the marker by comparing x and y offsets. With the
                    // marker at offset (dx, dy) from the unit: (2, 0) gives 3, (-2, 0) gives 2,
                    // (0, 2) gives 1 and (0, -2) gives 0. On the unit's own cell no test passes,
                    // so facing is kept.
                    if (playerUnit.xPos - playerUnit.linkedActor.xPos > playerUnit.yPos - playerUnit.linkedActor.yPos
                            && playerUnit.xPos > playerUnit.linkedActor.xPos) {
                        playerUnit.linkedActor.facing = 3;
                    } else if (-playerUnit.xPos + playerUnit.linkedActor.xPos > playerUnit.yPos - playerUnit.linkedActor.yPos
                            && playerUnit.xPos < playerUnit.linkedActor.xPos) {
                        playerUnit.linkedActor.facing = 2;
                    } else if (playerUnit.xPos - playerUnit.linkedActor.xPos < playerUnit.yPos - playerUnit.linkedActor.yPos
                            && playerUnit.yPos > playerUnit.linkedActor.yPos) {
                        playerUnit.linkedActor.facing = 1;
                    } else if (playerUnit.xPos - playerUnit.linkedActor.xPos < -playerUnit.yPos + playerUnit.linkedActor.yPos
                            && playerUnit.yPos < playerUnit.linkedActor.yPos) {
                        playerUnit.linkedActor.facing = 0;
                    }
                    break;
                case 3:
                    // Phase 3: the marker unparks once the unit is idle. The item animation (21 to
                    // 24 by facing) is drawn beside the unit, shifted one cell left and/or up for
                    // facings 0, 2 and 3.
                    if (unit.linkedActor.busyTimer == 0) {
                        unit.parked = false;
                    }
                    unit.linkedActor.waitTime = 0;
                    int displayX = unit.linkedActor.screenX + TileMap.viewOffsetX + TileMap.cellPadX + 6;
                    int displayY = unit.linkedActor.screenY + TileMap.viewOffsetY - TileMap.cellPadY + 6;
                    if (itemSprites != null) {
                        switch (unit.linkedActor.facing) {
                            case 0:
                                itemSprites.play(21);
                                displayX -= TileMap.cellWidth;
                                displayY -= TileMap.cellHeight;
                                break;
                            case 1:
                                itemSprites.play(22);
                                break;
                            case 2:
                                displayX -= TileMap.cellWidth;
                                itemSprites.play(23);
                                break;
                            case 3:
                                displayY -= TileMap.cellHeight;
                                itemSprites.play(24);
                                break;
                        }
                        itemSprites.drawFrame(graphics, displayX, displayY);
                    }
            }
            TileMap.resetClip(graphics);
            // Shows the BACK soft-key label in every phase except 3.
            if (unit.linkedActor == null || unit.linkedActor.phase != 3) {
                gameUi.setButtonLabels(null, "BACK");
            }
        }
        // With no commanded unit, the hovered unit's portrait and stats are drawn.
        if (hoverUnit != null && playerUnit.linkedActor == null) {
            gameUi.drawUnitStats(graphics, unitIcon(hoverUnit), hoverUnit.gauge, hoverUnit.stamina, hoverUnit.hp, hoverUnit.maxHp, 100, hoverUnit.attack, hoverUnit.defense, GameCanvas.goods);
        }
    }

    /**
     * Linear lookup of a resource key in unitKeys, returning the name at the same index of
     * unitNamesCn. Unknown keys give "no name", and so does null, since equals(null) returns
     * false.
     */
    public static String translateUnitName(String str) {
        for (int i = 0; i < unitNamesCn.length; i++) {
            if (unitKeys[i].equals(str)) {
                return unitNamesCn[i];
            }
        }
        return "no name";
    }

    /**
     * Builds the icon path from the unit's iconIndex into TileMap.spritePngNames and loads it
     * through TileMap.loadCachedImage.
     */
    public static Image unitIcon(GameCanvas unit) {
        return TileMap.loadCachedImage("/res/icon/" + TileMap.spritePngNames[unit.iconIndex] + ".png");
    }

    /**
     * Moves the marker to the first sprite of side that is not in phase 3 and centres the view on
     * it; sprites of any kind count. If none remains, the turn passes: side 0 starts the enemy
     * turn, and any other side starts the player turn.
     */
    private static void selectNextUnit(int side) {
        for (int i = 0; i < gameMap.sprites.length; i++) {
            if (gameMap.sprites[i] != null && gameMap.sprites[i].phase != 3 && gameMap.sprites[i].side == side) {
                playerUnit.setPos(gameMap.sprites[i].xPos, gameMap.sprites[i].yPos);
                playerUnit.restoreFromLinked(true);
                gameMap.centerOn(gameMap.sprites[i].xPos, gameMap.sprites[i].yPos, true);
                return;
            }
        }
        if (side == 0) {
            startTurn(1);
        } else {
            startTurn(0);
        }
    }

    /**
     * Routes a key for the commanded unit according to its phase. Nothing happens without a linked
     * unit or while GameCanvas.busy is set. Direction codes 1, 2, 4 and 8 map to facings 0, 1, 2
     * and 3 throughout.
     */
    public static void handleAction(int keyCode, GameCanvas unit) {
        if (unit.linkedActor == null || GameCanvas.busy) {
            return;
        }
        // Phase 0 (menu): option keys go to gameUi. 131072 backs out: if the previous phase was 1,
        // the unit returns to moving and loses its guarded flag. Otherwise, if the unit has not
        // acted, the selection is dropped and the view returns to cursorX, cursorY.
        if (unit.linkedActor.phase == 0) {
            gameUi.handleOptionInput();
            if (keyCode == 131072) {
                if (unit.linkedActor.lastPhase == 1) {
                    unit.linkedActor.setPhase(1);
                    unit.linkedActor.guarded = false;
                    return;
                }
                if (!unit.linkedActor.actedThisTurn) {
                    unit.linkedActor.setPhase(0);
                    gameMap.centerOn(cursorX, cursorY, true);
                    playerUnit.linkTo(null);
                    return;
                }
                return;
            }
            return;
        }
        // Phase 1, entered by command 1: a direction key turns the unit and tries one step. 262144
        // confirms the move and sets guarded. 131072 puts both the unit and the marker back on
        // cursorX, cursorY and drops the range.
        if (unit.linkedActor.phase == 1) {
            if (keyCode == 1 || keyCode == 2 || keyCode == 4 || keyCode == 8) {
                switch (keyCode) {
                    case 1:
                        unit.linkedActor.facing = 0;
                        break;
                    case 2:
                        unit.linkedActor.facing = 1;
                        break;
                    case 4:
                        unit.linkedActor.facing = 2;
                        break;
                    case 8:
                        unit.linkedActor.facing = 3;
                        break;
                }
                int moveResult;
                // checkMoveOptions returns -1 when the cell ahead is outside moveRange, and then
                // nothing moves. It returns 1 when the cell is in range but pathStepAt reports 0,
                // and the unit is then unlinked and queues action 5 with 7. It returns 0 for a
                // normal step of blockScale.
                if ((moveResult = checkMoveOptions(unit.linkedActor)) != 0) {
                    if (moveResult == 1) {
                        unit.linkedActor.linkTo(null);
                        unit.linkedActor.enqueueAction(5, 7);
                        unit.linkedActor.processQueue();
                    }
                    return;
                }
                unit.linkedActor.enqueueAction(1, TileMap.blockScale);
                unit.linkedActor.processQueue();
            } else if (keyCode == 262144) {
                unit.linkedActor.guarded = true;
                unit.linkedActor.setPhase(0);
            } else if (keyCode == 131072) {
                unit.linkedActor.setPos(cursorX, cursorY);
                unit.linkedActor.restoreFromLinked(true);
                gameMap.centerOn(cursorX, cursorY, true);
                unit.setPos(cursorX, cursorY);
                unit.restoreFromLinked(true);
                moveRange = null;
                unit.linkedActor.setPhase(0);
                unit.linkedActor.setPhase(0);
            }
        } else if (unit.linkedActor.phase == 2) {
            if (unit.linkedActor != null) {
                // Phase 2, entered by command 2 or 3: direction keys move the marker. attackRange
                // is then rebuilt around the marker with range 0, and highlightTargets works out
                // the damage against any enemy there.
                if (keyCode == 1 || keyCode == 2 || keyCode == 4 || keyCode == 8) {
                    switch (keyCode) {
                        case 1:
                            unit.faceDirection(0);
                            break;
                        case 2:
                            unit.faceDirection(1);
                            break;
                        case 4:
                            unit.faceDirection(2);
                            break;
                        case 8:
                            unit.faceDirection(3);
                            break;
                    }
                    attackRange = playerUnit.getRange((byte) playerUnit.xPos, (byte) playerUnit.yPos, 0, false);
                    highlightTargets(playerUnit.linkedActor.attack);
                    return;
                }
                // Confirm: the unit takes the marker's facing. For abilityType 1, it instead turns
                // toward the unit under the marker, testing x before y.
                if (keyCode == 262144) {
                    unit.linkedActor.facing = unit.facing;
                    GameCanvas[] sprites;
                    if ((sprites = gameMap.spritesAtExcept(playerUnit.xPos, playerUnit.yPos, playerUnit)) != null && unit.linkedActor.abilityType == 1) {
                        if (unit.linkedActor.xPos > sprites[0].xPos) {
                            unit.linkedActor.facing = 2;
                        } else if (unit.linkedActor.xPos < sprites[0].xPos) {
                            unit.linkedActor.facing = 3;
                        } else if (unit.linkedActor.yPos < sprites[0].yPos) {
                            unit.linkedActor.facing = 1;
                        } else {
                            unit.linkedActor.facing = 0;
                        }
                    }
                    // An opposing target must have cooldown below 0; otherwise a message is shown.
                    // For an ability (cmdCode 3), stamina is paid here: 20 for abilityType 2 and
                    // 10 otherwise, and abilityType 2 refuses a side-1 target. Then the link is
                    // made, pendingAction becomes 4 and boostUnit runs.
                    if (sprites != null && sprites[0].side != unit.linkedActor.side) {
                        if (sprites[0].cooldown < 0) {
                            if (gameUi.cmdCode == 3) {
                                if (unit.linkedActor.abilityType == 2) {
                                    if (sprites[0].side == 1) {
                                        showMessage("\u4e0d\u80fd\u7ed9\u654c\u4eba\u52a0\u8840!");
                                        return;
                                    }
                                    unit.linkedActor.stamina -= 20;
                                } else {
                                    unit.linkedActor.stamina -= 10;
                                }
                            }
                            unit.linkedActor.linkTo(sprites[0]);
                            setPendingAction(4);
                            boostUnit(unit.linkedActor);
                        } else {
                            showMessage("\u88ab\u51b0\u51bb\u653b\u51fb\u65e0\u6548!");
                        }
                    } else if (sprites == null || unit.linkedActor.side != sprites[0].side || gameUi.cmdCode != 3 || unit.linkedActor.abilityType != 2) {
                        // A same-side target, or an empty cell, goes ahead only for an abilityType
                        // 2 ability, and only when the target's heal value is above 0. Every other
                        // case shows a message.
                        showMessage("\u6ca1\u6709\u654c\u4eba");
                        return;
                    } else if (sprites[0].heal > 0) {
                        unit.linkedActor.linkTo(sprites[0]);
                        setPendingAction(4);
                        boostUnit(unit.linkedActor);
                    } else {
                        showMessage("\u4e0d\u9700\u8981\u52a0\u8840");
                    }
                } else if (keyCode == 131072) {
                    // Cancel. A unit that has not moved returns to the menu. One that has moved
                    // (guarded) gets its move range rebuilt from cursorX, cursorY; if it now
                    // stands elsewhere, its own cell is appended and the marker goes back to
                    // cursorX, cursorY.
                    if (!unit.linkedActor.guarded) {
                        unit.linkedActor.setPhase(0);
                        moveRange = null;
                    } else {
                        unit.linkedActor.setPhase(1);
                        unit.linkedActor.setPhase(0);
                        moveRange = playerUnit.getRange((byte) cursorX, (byte) cursorY, playerUnit.linkedActor.moveSteps, true);
                        if (playerUnit.linkedActor != null && (playerUnit.linkedActor.xPos != cursorX || playerUnit.linkedActor.yPos != cursorY)) {
                            // Copies the range into an array one entry longer and puts the unit's
                            // current cell last. For example, 5 cells become 6, with the final
                            // pair holding the unit's x and y.
                            byte[][] cells = new byte[moveRange.length + 1][2];
                            int i;
                            for (i = 0; i < moveRange.length; i++) {
                                cells[i][0] = moveRange[i][0];
                                cells[i][1] = moveRange[i][1];
                            }
                            cells[moveRange.length][0] = (byte) playerUnit.linkedActor.xPos;
                            cells[moveRange.length][1] = (byte) playerUnit.linkedActor.yPos;
                            moveRange = cells;
                            playerUnit.setPos(cursorX, cursorY);
                        }
                    }
                    attackRange = null;
                    playerUnit.damage = 0;
                    gameMap.centerOn(unit.linkedActor.xPos, unit.linkedActor.yPos, true);
                    return;
                }
            }
        } else if (unit.linkedActor.phase == 3 && itemGainIcon == -1) {
            // Phase 3 while no item panel is open: direction keys only change facing. 262144 moves
            // on to the next unit of the same side, or passes the turn, and clears the selection.
            if (keyCode == 1 || keyCode == 2 || keyCode == 4 || keyCode == 8) {
                switch (keyCode) {
                    case 1:
                        unit.linkedActor.facing = 0;
                        return;
                    case 2:
                        unit.linkedActor.facing = 1;
                        return;
                    case 4:
                        unit.linkedActor.facing = 2;
                        return;
                    case 8:
                        unit.linkedActor.facing = 3;
                }
                return;
            }
            if (keyCode == 262144) {
                selectNextUnit(unit.linkedActor.side);
                playerUnit.linkTo(null);
                moveRange = null;
                playerUnit.damage = 0;
                return;
            }
        } else if (unit.linkedActor.phase == 5 || unit.linkedActor.phase == 6) {
            // Phases 5 (spell) and 6 (item): direction keys move the marker and prime the amount.
            // Items use range 0 and a flat value: id 38 heals magicHealAmount, and 39 to 41 deal
            // the matching base. Spells use range 1 and add gaugeMax >> 3; for example, spell 39
            // with gaugeMax 80 deals 30 + 10 = 40.
            if (keyCode == 1 || keyCode == 2 || keyCode == 4 || keyCode == 8) {
                switch (keyCode) {
                    case 1:
                        unit.faceDirection(0);
                        break;
                    case 2:
                        unit.faceDirection(1);
                        break;
                    case 4:
                        unit.faceDirection(2);
                        break;
                    case 8:
                        unit.faceDirection(3);
                        break;
                }
                if (unit.linkedActor.phase == 6) {
                    attackRange = playerUnit.getRange((byte) playerUnit.xPos, (byte) playerUnit.yPos, 0, false);
                    switch (GameCanvas.itemIds[unit.linkedActor.itemSlots[itemSlot]]) {
                        case 38:
                            playerUnit.heal = magicHealAmount;
                            break;
                        case 39:
                            playerUnit.damage = magicAttack;
                            return;
                        case 40:
                            playerUnit.damage = magicHeal;
                            return;
                        case 41:
                            playerUnit.damage = magicBoost;
                            return;
                    }
                    return;
                }
                attackRange = playerUnit.getRange((byte) playerUnit.xPos, (byte) playerUnit.yPos, 1, false);
                switch (playerUnit.linkedActor.spell) {
                    case 39:
                        playerUnit.damage = magicAttack + (playerUnit.linkedActor.gaugeMax >> 3);
                        return;
                    case 40:
                        playerUnit.damage = magicHeal + (playerUnit.linkedActor.gaugeMax >> 3);
                        return;
                    case 41:
                        playerUnit.damage = magicBoost + (playerUnit.linkedActor.gaugeMax >> 3);
                }
                return;
            }
            if (keyCode == 262144) {
                // A spell or item needs an opposing target in the range, except item 38, which is
                // checked further down. && binds tighter than ||, so a null attackRange always
                // fails.
                if (attackRange == null || findUnitsAt(attackRange, unit.linkedActor.side) == null && (unit.linkedActor.phase != 6 || GameCanvas.itemIds[unit.linkedActor.itemSlots[itemSlot]] != 38)) {
                    showMessage("\u6ca1\u6709\u654c\u4eba");
                    return;
                }
                // Spell: the gauge pays the cost from magicCosts at index spell - 39; for example,
                // spell 40 costs 20.
                if (unit.linkedActor.phase == 5) {
                    unit.linkedActor.gauge -= magicCosts[unit.linkedActor.spell - 39];
                    setPendingAction(4);
                    boostUnit(unit.linkedActor);
                    return;
                }
                // Items other than 38 go straight to the pending action.
                if (GameCanvas.itemIds[unit.linkedActor.itemSlots[itemSlot]] != 38) {
                    setPendingAction(4);
                    boostUnit(unit.linkedActor);
                    return;
                }
                // Item 38 heals one own-side unit under the marker. An empty cell, an enemy or a
                // unit at full HP each produce a message instead.
                playerUnit.heal = magicHealAmount;
                GameCanvas[] sprites;
                if ((sprites = gameMap.spritesAtExcept(playerUnit.xPos, playerUnit.yPos, playerUnit)) == null) {
                    showMessage("\u7a7a\u5730");
                    return;
                }
                if (sprites[0].side == 0) {
                    if (sprites[0].hp == sprites[0].maxHp) {
                        showMessage("\u6ee1\u8840!");
                    } else {
                        // The heal is capped at the missing HP: maxHp 50, hp 45 and heal 10 give a
                        // heal of 5.
                        playerUnit.heal = playerUnit.heal >= sprites[0].maxHp - sprites[0].hp ? sprites[0].maxHp - sprites[0].hp : playerUnit.heal;
                        setPendingAction(4);
                        boostUnit(unit.linkedActor);
                    }
                } else {
                    showMessage("\u4e0d\u80fd\u7ed9\u654c\u4eba\u52a0\u8840!");
                }
            } else if (keyCode == 131072) {
                // Cancel, like the phase-2 cancel but without the extra cell: ranges reset, the
                // marker returns to the unit, and a unit that has moved gets its move range back
                // from cursorX, cursorY.
                attackRange = null;
                unit.setPos(unit.linkedActor.xPos, unit.linkedActor.yPos);
                unit.restoreFromLinked(true);
                if (!unit.linkedActor.guarded) {
                    unit.linkedActor.setPhase(0);
                    moveRange = null;
                } else {
                    unit.linkedActor.setPhase(1);
                    unit.linkedActor.setPhase(0);
                    moveRange = playerUnit.getRange((byte) cursorX, (byte) cursorY, playerUnit.linkedActor.moveSteps, true);
                }
                gameMap.centerOn(unit.linkedActor.xPos, unit.linkedActor.yPos, true);
            }
        }
    }

    /**
     * Spawns a kind-33 sprite with the actor's spell id on every attack cell when spell is above
     * 0. It then sets spell to -1, so the spell fires once. attackRange must be non-null.
     */
    private static void applyAreaDamage(GameCanvas actor) {
        for (int i = 0; i < attackRange.length; i++) {
            if (actor.spell > 0) {
                gameMap.addSprite(attackRange[i][0], attackRange[i][1], 33, actor.spell, 0);
            }
        }
        actor.spell = -1;
    }

    /** 标记攻击范围内的敌方单位并计算对其的伤害 */
    public static void highlightTargets(int attack) {
        // Only side-1 units with cooldown below 0 standing on an attack cell are considered.
        // playerUnit.damage becomes computeDamage's result, which starts from the current
        // playerUnit.damage, and the target's own damage field gets the raw attack value.
        if (attackRange != null && attack > 0) {
            for (int i = 0; i < gameMap.sprites.length; i++) {
                if (gameMap.sprites[i] != null && gameMap.sprites[i].side == 1 && gameMap.sprites[i].cooldown < 0) {
                    for (int j = 0; j < attackRange.length; j++) {
                        if (gameMap.sprites[i].xPos == attackRange[j][0]
                                && gameMap.sprites[i].yPos == attackRange[j][1]) {
                            playerUnit.damage = computeDamage(gameMap.sprites[i]);
                            gameMap.sprites[i].damage = attack;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts from playerUnit.damage. Only for a phase-2 strike that is not an ability does it
     * replace that with attack minus defense, scaled by facing: full when both face the same way,
     * half when the facings sum to 3, and a third otherwise. Example: attack 20 and defense 8 give
     * 12, 6 or 4.
     */
    private static int computeDamage(GameCanvas target) {
        int damage = playerUnit.damage;
        switch (playerUnit.linkedActor.phase) {
            case 2:
                if (gameUi.cmdCode == 3) {
                    damage = playerUnit.damage;
                    break;
                }
                if (target.facing == playerUnit.linkedActor.facing) {
                    damage = playerUnit.linkedActor.attack - target.defense;
                    break;
                }
                if (target.facing + playerUnit.linkedActor.facing == 3) {
                    // Subtraction binds tighter than >>, so the whole difference is halved: (20 -
                    // 8) >> 1 = 6.
                    damage = playerUnit.linkedActor.attack - target.defense >> 1;
                    break;
                }
                damage = (playerUnit.linkedActor.attack - target.defense) / 3;
                break;
            default:
                break;
        }
        // A result of 0 or less becomes 1 unless a heal is pending, so a strike always does at
        // least 1.
        if (damage <= 0 && playerUnit.heal == 0) {
            damage = 1;
        }
        return damage;
    }

    /**
     * Each committed action gives the actor 3 stamina, capped at 100, and 4 gauge, capped at
     * gaugeMax. For example, gauge 78 of 80 becomes 80.
     */
    private static void boostUnit(GameCanvas actor) {
        actor.stamina += 3;
        actor.gauge += 4;
        if (actor.stamina > 100) {
            actor.stamina = 100;
        }
        if (actor.gauge > actor.gaugeMax) {
            actor.gauge = actor.gaugeMax;
        }
    }

    /** 查找格子列表中可攻击的敌方单位，没有时返回 null */
    private static GameCanvas[] findUnitsAt(byte[][] cells, int side) {
        // The result keeps the indexes of cells, so it may hold nulls between hits. It is null
        // when cells is null or when no cell holds an opposing unit of kind 28 or 0 with cooldown
        // -1 or lower. The marker is excluded from the lookup.
        GameCanvas[] result = null;
        if (cells != null) {
            result = new GameCanvas[cells.length];
            int count = 0;
            for (int i = 0; i < result.length; i++) {
                GameCanvas[] sprites;
                if ((sprites = gameMap.spritesAtExcept(cells[i][0], cells[i][1], playerUnit)) != null
                        && sprites[0].side != side && sprites[0].cooldown <= -1
                        && (sprites[0].kind == 28 || sprites[0].kind == 0)) {
                    result[i] = sprites[0];
                    count++;
                }
            }
            if (count == 0) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Enemy strike for abilityType 0 or 2. It stores the cells within range 1 in moveRange and
     * strikes the first opposing unit of kind 0 or 28 whose waitTime is 0: it faces that unit,
     * links to it, sets playerUnit.damage by the same facing rule as computeDamage and queues
     * actions 0 and 2. Returns true after striking, when no opposing unit is adjacent, or for
     * other ability types; returns false when all adjacent opposing units are waiting.
     */
    private static boolean autoAttack(GameCanvas actor) {
        int enemyCount = 0;
        if (actor.abilityType == 0 || actor.abilityType == 2) {
            moveRange = actor.getRange((byte) actor.xPos, (byte) actor.yPos, 1, false);
            for (int i = 0; i < moveRange.length; i++) {
                GameCanvas[] sprites;
                if ((sprites = gameMap.spritesAtExcept(moveRange[i][0], moveRange[i][1], playerUnit)) != null
                        && sprites[0].side != actor.side && (sprites[0].kind == 0 || sprites[0].kind == 28)) {
                    enemyCount++;
                    if (sprites[0].waitTime == 0) {
                        actor.facing = directionTo(actor, sprites[0]);
                        actor.linkTo(sprites[0]);
                        if (sprites[0].facing == actor.facing) {
                            playerUnit.damage = actor.attack - sprites[0].defense;
                        } else if (sprites[0].facing + actor.facing == 3) {
                            playerUnit.damage = actor.attack - sprites[0].defense >> 1;
                        } else {
                            playerUnit.damage = (actor.attack - sprites[0].defense) / 3;
                        }
                        actor.enqueueAction(0, 4);
                        actor.enqueueAction(2, 6);
                        return true;
                    }
                }
            }
        }
        if (enemyCount == 0) {
            return true;
        }
        return false;
    }

    /**
     * Direction from a to b. On the same row, it gives 2 when b is to the left and 3 when b is to
     * the right. On any other row, it gives 0 when b has a smaller y and 1 when b has a larger y,
     * whatever x is. Example: a at (3,3) and b at (5,1) gives 0.
     */
    private static int directionTo(GameCanvas a, GameCanvas b) {
        if (a.yPos == b.yPos) {
            if (a.xPos > b.xPos) {
                return 2;
            }
            return 3;
        }
        if (a.yPos > b.yPos) {
            return 0;
        }
        return 1;
    }

    /**
     * Looks one step ahead with computePath and searches moveRange for the resulting pathTile. Not
     * found gives -1; found gives 1 when pathStepAt reports 0, and 0 otherwise. moveRange must be
     * non-null.
     */
    private static int checkMoveOptions(GameCanvas actor) {
        int result = -1;
        actor.computePath((byte) actor.xPos, (byte) actor.yPos, actor.facing);
        int i = 0;
        while (i < moveRange.length) {
            if (actor.pathTile[0] != moveRange[i][0] || actor.pathTile[1] != moveRange[i][1]) {
                i++;
                continue;
            } else if (actor.pathStepAt(actor.xPos, actor.yPos, actor.facing) == 0) {
                result = 1;
            } else {
                result = 0;
            }
            break;
        }
        return result;
    }

    /**
     * Enemy turn, once the banner has finished: one unit acts at a time through hoverUnit.
     */
    private void runEnemyTurn() {
        if (turnSide == 1 && turnPanelState == -1) {
            // 敌方所有单位都已行动完毕时才交还回合
            boolean allDone = true;
            // A finished (phase 3) active unit is released, so the scan below can pick the next
            // one.
            if (hoverUnit != null && hoverUnit.phase == 3) {
                hoverUnit = null;
            }
            if (hoverUnit == null) {
                // The first kind-28 enemy in phase 0 with cooldown below 0 becomes active, enters
                // phase 1 and is centred; only one unit is picked per frame. Any such enemy not
                // yet in phase 3 keeps allDone false.
                for (int i = 0; i < gameMap.sprites.length; i++) {
                    if (gameMap.sprites[i] != null && gameMap.sprites[i].kind == 28 && gameMap.sprites[i].side == 1) {
                        if (gameMap.sprites[i].phase == 0 && gameMap.sprites[i].cooldown < 0) {
                            hoverUnit = gameMap.sprites[i];
                            hoverUnit.setPhase(1);
                            gameMap.centerOn(hoverUnit.xPos, hoverUnit.yPos, true);
                            return;
                        }
                        if (gameMap.sprites[i].phase != 3 && gameMap.sprites[i].cooldown < 0) {
                            allDone = false;
                        }
                    }
                }

                // All ready enemies are in phase 3, or there are none, so the player side gets the
                // turn.
                if (allDone) {
                    startTurn(0);
                    return;
                }
            } else {
                updateUnitAi(hoverUnit);
            }
        }
    }

    /**
     * Drives one enemy unit. Phase 1 picks a target and a path, then moves to phase 2. Phase 2
     * strikes once, then waits for GameCanvas.busy to stay clear before setting phase 3. Nothing
     * happens without a non-parked player-side unit, while the unit's busyTimer is positive, or
     * for a unit not on side 1.
     */
    private void updateUnitAi(GameCanvas unit) {
        GameCanvas target;
        if ((target = findPlayerUnitReady()) != null && unit.busyTimer <= 0 && unit.side == 1) {
            if (unit.phase == 1) {
                moveRange = unit.getRange((byte) unit.xPos, (byte) unit.yPos, unit.moveSteps, true);
                GameCanvas adjacent;
                // An opposing unit next to any reachable cell takes priority over the default
                // target from findPlayerUnitReady.
                if ((adjacent = findAdjacentEnemy(unit, moveRange)) != null) {
                    target = adjacent;
                }
                // A free neighbour of the target inside the range becomes the destination; without
                // one, the path aims at the target's own cell. The target's cell is passed to
                // setPath either way.
                int[] pathPt = findFreeNeighbor(target, moveRange, unit);
                int targetX = target.xPos;
                int targetY = target.yPos;
                if (pathPt != null) {
                    targetX = pathPt[0];
                    targetY = pathPt[1];
                }
                unit.setPath(gameMap.findPath(unit.xPos, unit.yPos, targetX, targetY, unit), target.xPos, target.yPos);
                unit.setPhase(2);
                return;
            }
            // Same busy handshake as drawUnitMenu: the frame that strikes sets busy, and the unit
            // finishes only on a later frame where busy stayed false.
            if (unit.phase == 2) {
                if (!GameCanvas.busy && !unit.actedThisTurn) {
                    autoAttack(unit);
                    GameCanvas.busy = true;
                    unit.actedThisTurn = true;
                }
                if (!GameCanvas.busy) {
                    unit.setPhase(3);
                }
                GameCanvas.busy = false;
            }
            unit.waitTime = 0;
        }
    }

    /**
     * Picks where an attacker should stand: the four neighbours of target, tried in an order set
     * by target.facing. A cell qualifies when it is inside the map, is empty or already holds the
     * mover, has cellObj -128, and appears in range. Returns that candidate array itself, or null.
     */
    private static int[] findFreeNeighbor(GameCanvas target, byte[][] range, GameCanvas mover) {
        int[][] candidates = new int[4][2];
        int[][] ordered = new int[4][2];
        candidates[0][0] = target.xPos;
        candidates[0][1] = target.yPos - 1;
        candidates[1][0] = target.xPos;
        candidates[1][1] = target.yPos + 1;
        candidates[2][0] = target.xPos + 1;
        candidates[2][1] = target.yPos;
        candidates[3][0] = target.xPos - 1;
        candidates[3][1] = target.yPos;
        int i;
        // Orders for a target at (5,5): facing 0 tries (5,6), (6,5), (4,5), (5,4); facing 1 tries
        // (5,4), (6,5), (4,5), (5,6); facing 2 tries (4,5), (5,4), (5,6), (6,5); facing 3 tries
        // (6,5), (5,6), (5,4), (4,5).
        switch (target.facing) {
            case 0:
                ordered[0] = candidates[1];
                ordered[1] = candidates[2];
                ordered[2] = candidates[3];
                ordered[3] = candidates[0];
                break;
            case 1:
                ordered[0] = candidates[0];
                ordered[1] = candidates[2];
                ordered[2] = candidates[3];
                ordered[3] = candidates[1];
                break;
            case 2:
                ordered[0] = candidates[3];
                ordered[1] = candidates[0];
                ordered[2] = candidates[1];
                ordered[3] = candidates[2];
                break;
            case 3:
                ordered[0] = candidates[2];
                ordered[1] = candidates[1];
                ordered[2] = candidates[0];
                ordered[3] = candidates[3];
                break;
        }
        // The bounds check takes cell coordinates scaled by blockScale, while cellObj is indexed
        // by [y][x].
        for (i = 0; i < ordered.length; i++) {
            if (!TileMap.isOutOfBounds(ordered[i][0] * TileMap.blockScale, ordered[i][1] * TileMap.blockScale)
                    && (gameMap.spritesAtExcept(ordered[i][0], ordered[i][1], playerUnit) == null || mover.xPos == ordered[i][0] && mover.yPos == ordered[i][1])
                    && TileMap.cellObj[ordered[i][1]][ordered[i][0]] == -128) {
                for (int j = 0; j < range.length; j++) {
                    if (ordered[i][0] == range[j][0] && ordered[i][1] == range[j][1]) {
                        return ordered[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first non-parked opposing unit of kind 0 or 28 that stands on, or one step from,
     * any cell in ranges (Manhattan distance below 2). Example: a cell at (4,4) matches a unit at
     * (4,5) but not one at (5,5).
     */
    private static GameCanvas findAdjacentEnemy(GameCanvas actor, byte[][] ranges) {
        for (int i = 0; i < gameMap.sprites.length; i++) {
            if (gameMap.sprites[i] != null && (gameMap.sprites[i].kind == 0 || gameMap.sprites[i].kind == 28) && gameMap.sprites[i].side != actor.side && !gameMap.sprites[i].parked) {
                GameCanvas other = gameMap.sprites[i];
                for (int j = 0; j < ranges.length; j++) {
                    if (Math.abs(ranges[j][0] - other.xPos) + Math.abs(ranges[j][1] - other.yPos) < 2) {
                        return other;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the last, not the first, non-parked side-0 sprite in array order, of any kind;
     * returns null when there is none.
     */
    private static GameCanvas findPlayerUnitReady() {
        GameCanvas result = null;
        for (int i = 0; i < gameMap.sprites.length; i++) {
            if (gameMap.sprites[i] != null && gameMap.sprites[i].side == 0 && !gameMap.sprites[i].parked) {
                result = gameMap.sprites[i];
            }
        }
        return result;
    }

    /**
     * True when one step from unit in direction lands inside the tile bounds. It overwrites
     * unit.pathTile as a side effect.
     */
    private static boolean canMoveTo(int direction, GameCanvas unit) {
        unit.computePath((byte) unit.xPos, (byte) unit.yPos, direction);
        if (!TileMap.isOutOfTileBounds(unit.pathTile[0], unit.pathTile[1])) {
            return true;
        }
        return false;
    }

    /**
     * Queues an ability for the unit linked to the marker (actor). For abilityType 0, it queues a
     * sequence for each direction in which the target can step. Types 1 and 2 start a 20-frame
     * effect (kinds 43 and 38) at the unit's screen position, which drawEffect later resolves.
     * Other types do nothing.
     */
    private void planUnitActions(GameCanvas actor) {
        int mappedX;
        int mappedY;
        // The try order depends on the unit's facing: 0 tries 1, 0, 2, 3; 1 tries 0, 1, 2, 3; 2
        // tries 3, 1, 2, 0; 3 tries 2, 0, 1, 3. Each direction d that passes queues (125, d), (0,
        // 4) and (37, 2) on the unit, and the unit is relinked to its target at the end.
        if (actor.linkedActor.abilityType == 0) {
            actor.facing = directionTo(actor, actor.linkedActor.linkedActor);
            switch (actor.linkedActor.facing) {
                case 0:
                    if (canMoveTo(1, actor.linkedActor.linkedActor)) {
                        actor.linkedActor.enqueueAction(125, 1);
                        actor.linkedActor.enqueueAction(0, 4);
                        actor.linkedActor.enqueueAction(37, 2);
                    }
                    if (canMoveTo(0, actor.linkedActor.linkedActor)) {
                        actor.linkedActor.enqueueAction(125, 0);
                        actor.linkedActor.enqueueAction(0, 4);
                        actor.linkedActor.enqueueAction(37, 2);
                    }
                    if (canMoveTo(2, actor.linkedActor.linkedActor)) {
                        actor.linkedActor.enqueueAction(125, 2);
                        actor.linkedActor.enqueueAction(0, 4);
                        actor.linkedActor.enqueueAction(37, 2);
                    }
                    if (canMoveTo(3, actor.linkedActor.linkedActor)) {
                        actor.linkedActor.enqueueAction(125, 3);
                        actor.linkedActor.enqueueAction(0, 4);
                        actor.linkedActor.enqueueAction(37, 2);
                    }
                    break;
                case 1:
                    if (canMoveTo(0, actor.linkedActor.linkedActor)) {
                        actor.linkedActor.enqueueAction(125, 0);
                        actor.linkedActor.enqueueAction(0, 4);
                        actor.linkedActor.enqueueAction(37, 2);
                    }
                    if (canMoveTo(1, actor.linkedActor.linkedActor)) {
                        actor.linkedActor.enqueueAction(125, 1);
                        actor.linkedActor.enqueueAction(0, 4);
                        actor.linkedActor.enqueueAction(37, 2);
                    }
                    if (canMoveTo(2, actor.linkedActor.linkedActor)) {
                        actor.linkedActor.enqueueAction(125, 2);
                        actor.linkedActor.enqueueAction(0, 4);
                        actor.linkedActor.enqueueAction(37, 2);
                    }
                    if (canMoveTo(3, actor.linkedActor.linkedActor)) {
                        actor.linkedActor.enqueueAction(125, 3);
                        actor.linkedActor.enqueueAction(0, 4);
                        actor.linkedActor.enqueueAction(37, 2);
                    }
                    break;
                case 2:
                    if (canMoveTo(3, actor.linkedActor.linkedActor)) {
                        actor.linkedActor.enqueueAction(125, 3);
                        actor.linkedActor.enqueueAction(0, 4);
                        actor.linkedActor.enqueueAction(37, 2);
                    }
                    if (canMoveTo(1, actor.linkedActor.linkedActor)) {
                        actor.linkedActor.enqueueAction(125, 1);
                        actor.linkedActor.enqueueAction(0, 4);
                        actor.linkedActor.enqueueAction(37, 2);
                    }
                    if (canMoveTo(2, actor.linkedActor.linkedActor)) {
                        actor.linkedActor.enqueueAction(125, 2);
                        actor.linkedActor.enqueueAction(0, 4);
                        actor.linkedActor.enqueueAction(37, 2);
                    }
                    if (canMoveTo(0, actor.linkedActor.linkedActor)) {
                        actor.linkedActor.enqueueAction(125, 0);
                        actor.linkedActor.enqueueAction(0, 4);
                        actor.linkedActor.enqueueAction(37, 2);
                    }
                    break;
                case 3:
                    if (canMoveTo(2, actor.linkedActor.linkedActor)) {
                        actor.linkedActor.enqueueAction(125, 2);
                        actor.linkedActor.enqueueAction(0, 4);
                        actor.linkedActor.enqueueAction(37, 2);
                    }
                    if (canMoveTo(0, actor.linkedActor.linkedActor)) {
                        actor.linkedActor.enqueueAction(125, 0);
                        actor.linkedActor.enqueueAction(0, 4);
                        actor.linkedActor.enqueueAction(37, 2);
                    }
                    if (canMoveTo(1, actor.linkedActor.linkedActor)) {
                        actor.linkedActor.enqueueAction(125, 1);
                        actor.linkedActor.enqueueAction(0, 4);
                        actor.linkedActor.enqueueAction(37, 2);
                    }
                    if (canMoveTo(3, actor.linkedActor.linkedActor)) {
                        actor.linkedActor.enqueueAction(125, 3);
                        actor.linkedActor.enqueueAction(0, 4);
                        actor.linkedActor.enqueueAction(37, 2);
                    }
                    break;
            }
            actor.linkedActor.linkTo(actor.linkedActor.linkedActor);
            return;
        } else if (actor.linkedActor.abilityType != 1 && actor.linkedActor.abilityType != 2) {
            return;
        } else {
            // Same map-to-screen conversion as drawEffect; abilityType 1 starts kind 43 (the
            // drifting projectile) and abilityType 2 starts kind 38.
            mappedX = actor.linkedActor.screenX + TileMap.viewOffsetX + TileMap.cellPadX;
            mappedY = actor.linkedActor.screenY + TileMap.viewOffsetY - TileMap.cellPadY;
            setEffect(actor.linkedActor.abilityType == 1 ? 43 : 38, mappedX, mappedY, 20);
        }
    }

    /**
     * Frame loop: each pass records its start, requests a repaint, applies pending GameScreen
     * state and sleeps. Exceptions are printed and the loop goes on.
     */
    public final void run() {
        while (!quitting) {
            try {
                long sleepTime;
                frameStart = GameCanvas.nowMillis();
                repaint();
                gameUi.applyPendingState();
                if (paused) {
                    Thread.sleep(1L);
                    continue;
                }
                // Sleeps the remainder of frameDelay. Example: 30 ms spent leaves a 50 ms sleep;
                // if 90 ms were spent, the remainder is negative and the full 80 ms is slept
                // instead.
                if (frameDelay - (GameCanvas.nowMillis() - frameStart) > 0L) {
                    sleepTime = frameDelay - (GameCanvas.nowMillis() - frameStart);
                } else {
                    sleepTime = frameDelay;
                }
                Thread.sleep(sleepTime);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Runs once after quitting ends the loop and tells the MIDlet to destroy itself.
        IMidlet.iMidlet.notifyDestroyed();
    }

    /**
     * Updates map sprites once the tile buffer exists, then scrolls from the first held direction
     * key (checked in the order 1, 2, 4, 8) combined with the marker's animDir. Key 1 with animDir
     * 0 or 1 scrolls 5 or 2; key 2 with 2 or 3 scrolls 5 or 2; key 4 with 0 or 2 scrolls 6 or 1;
     * key 8 with 1 or 3 scrolls 6 or 1. Other pairs do nothing.
     */
    private static void handleInput() {
        GameCanvas player = playerUnit;
        if (gameMap != null && TileMap.bufferBuilt) {
            gameMap.updateSprites();
        }

        if (KeyState.isHeld(1)) {
            switch (player.animDir) {
                case 0:
                    gameMap.scroll(5);
                    return;
                case 1:
                    gameMap.scroll(2);
                default:
                    break;
            }
        } else if (KeyState.isHeld(2)) {
            switch (player.animDir) {
                case 2:
                    gameMap.scroll(5);
                    return;
                case 3:
                    gameMap.scroll(2);
            }
        } else if (KeyState.isHeld(4)) {
            switch (player.animDir) {
                case 0:
                    gameMap.scroll(6);
                    return;
                case 2:
                    gameMap.scroll(1);
            }
        } else if (KeyState.isHeld(8)) {
            switch (player.animDir) {
                case 1:
                    gameMap.scroll(6);
                    return;
                case 3:
                    gameMap.scroll(1);
                default:
                    break;
            }
        }
    }

    /**
     * Loads map mapId and enters battle. It picks the tile set, creates the TileMap once, loads
     * the set and then the map, builds the draw buffer and loads the overlay tiles. It then
     * centres on an existing marker, loads effect sprites and clears draw and turn state before
     * switching to screen 1.
     */
    private void loadMap(int mapId) {
        switch (mapId) {
            case 0:
            case 6:
            case 10:
                mapSet = "s2";
                break;
            default:
                mapSet = "s1";
                break;
        }
        // Set here so that paint blacks out the map while it loads.
        mapLoading = true;
        if (gameMap == null) {
            gameMap = new TileMap(this);
        }
        gameMap.loadTileSet("/res/mapdata/" + mapSet + "/0.dat");
        gameMap.loadTileMap("/res/mapdata/" + mapId + ".mdb");
        TileMap.initBuffer();
        greenTile = TileMap.loadCachedImage("/res/other/greentile.png");
        redTile = TileMap.loadCachedImage("/res/other/redtile.png");
        enemyTile = TileMap.loadCachedImage("/res/other/enemytile.png");
        overTile = TileMap.loadCachedImage("/res/other/over.png");
        if (playerUnit != null) {
            gameMap.centerOn(playerUnit.xPos, playerUnit.yPos, true);
        }
        loadSprites();
        TileMap.resetDrawState();
        resetTurnState();
        setScreenState(1);
    }

    /**
     * Returns to the menu screen and sets menu state 4; a failure there is only printed.
     */
    public static void goToTitle() {
        setScreenState(0);
        try {
            gameUi.setMenuState((byte) 4);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Record layout: byte 0 saveVersion, bytes 1 and 2 goods, 3 maxHp, 4 hp, 5 gaugeMax, 6 gauge,
     * then one byte per item slot. Values are cast to byte, so anything above 127 wraps negative;
     * 200 is stored as -56. The 100-byte scratch buffer fits 93 slots.
     */
    public final void saveGame() {
        try {
            saveBuffer = new byte[100];
            // 前 7 字节为固定字段，其后依次为物品栏
            int i = 0;
            saveBuffer[0] = (byte) saveVersion;
            i++;
            saveBuffer[1] = GameCanvas.goods[0];
            i++;
            saveBuffer[2] = GameCanvas.goods[1];
            i++;
            saveBuffer[3] = (byte) playerUnit.maxHp;
            i++;
            saveBuffer[4] = (byte) playerUnit.hp;
            i++;
            saveBuffer[5] = (byte) playerUnit.gaugeMax;
            i++;
            saveBuffer[6] = (byte) playerUnit.gauge;
            i++;
            for (int j = 0; j < playerUnit.itemSlots.length; j++) {
                saveBuffer[i] = playerUnit.itemSlots[j];
                i++;
            }
            // Only the filled prefix is written; with 4 item slots, the record is 11 bytes.
            byte[] saveData = new byte[i];
            System.arraycopy(saveBuffer, 0, saveData, 0, saveData.length);
            RecordStorage.accessRecord(true, "save", saveData);
            saveBuffer = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Reads the save record only when nothing is cached, passing a 15-byte buffer to
     * RecordStorage, and takes saveVersion from byte 0. The other fields are not applied here. A
     * failure is printed and leaves values as they were.
     */
    private void loadGame() {
        try {
            if (saveBuffer == null) {
                saveBuffer = new byte[15];
                saveBuffer = RecordStorage.accessRecord(false, "save", saveBuffer);
            }
            if (saveBuffer != null) {
                saveVersion = saveBuffer[0];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * True when the "save" store holds at least one record. Opening with createIfNecessary true
     * creates an empty store when none exists, so a missing store reads as false.
     */
    public static boolean hasSave() {
        boolean result = false;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("save", true);
            int n = 0;
            if ((n = rs.getNumRecords()) > 0) {
                result = true;
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Resets saveVersion first, then deletes the whole store. Deleting a store that does not exist
     * throws RecordStoreNotFoundException, which is printed, with saveVersion already at 0.
     */
    public static void deleteSave() {
        try {
            saveVersion = 0;
            RecordStore.deleteRecordStore("save");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With setting 1 off and the battle screen showing, the codes -1 to -4 are swapped: -4 becomes
     * -2, -3 becomes -1, -2 becomes -3 and -1 becomes -4. All other cases pass the code through
     * unchanged.
     */
    private static int mapKey(int keyCode) {
        if (!GameScreen.settingOn[1] && screenState == 1) {
            switch (keyCode) {
                case -4:
                    return -2;
                case -3:
                    return -1;
                case -2:
                    return -3;
                case -1:
                    return -4;
            }
        }
        return keyCode;
    }

    /**
     * Presses and releases go through the same mapKey, so a remapped key is released under the
     * code it was pressed with. Both are dropped while GameCanvas.inputLocked is set.
     */
    public final void keyPressed(int keyCode) {
        if (GameCanvas.inputLocked) {
            return;
        } else {
            KeyState.press(mapKey(keyCode));
            return;
        }
    }

    public final void keyReleased(int keyCode) {
        if (GameCanvas.inputLocked) {
            return;
        } else {
            KeyState.release(mapKey(keyCode));
            return;
        }
    }

    private static void setPendingAction(int action) {
        pendingAction = action;
    }

    /**
     * Applies a unit-menu command to the marker's unit: it sets a phase, puts a range in moveRange
     * and primes damage or heal on the marker. The target itself is chosen later through
     * handleAction.
     */
    public final void runCommand(int command, int itemId) {
        switch (command) {
            // Command 1 enters phase 1 with a range of moveSteps around the marker and advances
            // the tutorial from step 1.
            case 1:
                playerUnit.linkedActor.setPhase(1);
                moveRange = playerUnit.getRange((byte) playerUnit.xPos, (byte) playerUnit.yPos, playerUnit.linkedActor.moveSteps, true);
                if (tutorialStep == 1) {
                    tutorialStep++;
                    showMessage(GameScreen.strings[ByteTables.tutorialHints[tutorialStep]]);
                    messageTimer = -1;
                    return;
                }
                return;
            case 2:
                // Command 2 takes effect only while turnPhase is 0. It uses range 1 for
                // abilityType 0 or 2 and range 4 for type 1, leaves the range unchanged for other
                // types, and enters phase 2 with the full attack as damage.
                if (turnPhase == 0) {
                    playerUnit.setPos(playerUnit.linkedActor.xPos, playerUnit.linkedActor.yPos);
                    playerUnit.restoreFromLinked(true);
                    if (playerUnit.linkedActor.abilityType != 0 && playerUnit.linkedActor.abilityType != 2) {
                        if (playerUnit.linkedActor.abilityType == 1) {
                            moveRange = playerUnit.linkedActor.getRange((byte) playerUnit.linkedActor.xPos, (byte) playerUnit.linkedActor.yPos, 4, false);
                        }
                    } else {
                        moveRange = playerUnit.linkedActor.getRange((byte) playerUnit.linkedActor.xPos, (byte) playerUnit.linkedActor.yPos, 1, false);
                    }
                    playerUnit.linkedActor.setPhase(2);
                    playerUnit.damage = playerUnit.linkedActor.attack;
                }
                if (tutorialStep == 2) {
                    tutorialStep++;
                    showMessage(GameScreen.strings[ByteTables.tutorialHints[tutorialStep]]);
                    messageTimer = -1;
                    return;
                }
                return;
            case 3:
                // Command 3 first requires stamina (20 for abilityType 2, 10 otherwise);
                // handleAction deducts it on confirm.
                if (playerUnit.linkedActor.abilityType == 2) {
                    if (playerUnit.linkedActor.stamina < 20) {
                        showMessage("\u4f53\u529b\u4e0d\u591f!");
                        return;
                    }
                } else if (playerUnit.linkedActor.stamina < 10) {
                    showMessage("\u4f53\u529b\u4e0d\u591f!");
                    return;
                }
                // Type 0 targets range 1 for half attack, type 1 uses getRangeWide with (0, 2) for
                // double attack, and type 2 uses range 4 and heals gaugeMax / 5. Example: attack
                // 15 gives 7 or 30, and gaugeMax 80 heals 16.
                if (playerUnit.linkedActor.abilityType == 0) {
                    playerUnit.setPos(playerUnit.linkedActor.xPos, playerUnit.linkedActor.yPos);
                    playerUnit.restoreFromLinked(true);
                    moveRange = playerUnit.linkedActor.getRange((byte) playerUnit.linkedActor.xPos, (byte) playerUnit.linkedActor.yPos, 1, false);
                    playerUnit.linkedActor.setPhase(2);
                    playerUnit.damage = playerUnit.linkedActor.attack >> 1;
                } else if (playerUnit.linkedActor.abilityType == 1) {
                    playerUnit.setPos(playerUnit.linkedActor.xPos, playerUnit.linkedActor.yPos);
                    playerUnit.restoreFromLinked(true);
                    moveRange = playerUnit.linkedActor.getRangeWide((byte) playerUnit.linkedActor.xPos, (byte) playerUnit.linkedActor.yPos, 0, 2);
                    playerUnit.linkedActor.setPhase(2);
                    playerUnit.damage = playerUnit.linkedActor.attack * 2;
                } else if (playerUnit.linkedActor.abilityType == 2) {
                    playerUnit.setPos(playerUnit.linkedActor.xPos, playerUnit.linkedActor.yPos);
                    playerUnit.restoreFromLinked(true);
                    moveRange = playerUnit.linkedActor.getRange((byte) playerUnit.linkedActor.xPos, (byte) playerUnit.linkedActor.yPos, 4, false);
                    playerUnit.linkedActor.setPhase(2);
                    playerUnit.heal = playerUnit.linkedActor.gaugeMax / 5;
                }
                if (tutorialStep == 2) {
                    tutorialStep++;
                    showMessage(GameScreen.strings[ByteTables.tutorialHints[tutorialStep]]);
                    messageTimer = -1;
                }
                return;
            case 4:
                // Command 4 picks spells[itemId] and refuses it when the gauge is below its cost;
                // spell 39, for example, needs 30 gauge. The spell id stays set on the unit even
                // when refused.
                playerUnit.linkedActor.spell = playerUnit.linkedActor.spells[itemId];
                if (magicCosts[playerUnit.linkedActor.spell - 39] > playerUnit.linkedActor.gauge) {
                    showMessage("\u9b54\u6cd5\u503c\u4e0d\u591f");
                    return;
                }
                if (playerUnit.linkedActor.spell >= 0) {
                    playerUnit.linkedActor.setPhase(5);
                    moveRange = playerUnit.linkedActor.getRange((byte) playerUnit.linkedActor.xPos, (byte) playerUnit.linkedActor.yPos, playerUnit.linkedActor.moveSteps, false);
                }
                if (tutorialStep == 2) {
                    tutorialStep++;
                    showMessage(GameScreen.strings[ByteTables.tutorialHints[tutorialStep]]);
                    messageTimer = -1;
                }
                return;
            case 5:
                // Command 5 stores the chosen slot in itemSlot, which handleAction and
                // drawUnitMenu read, then enters phase 6.
                itemSlot = itemId;
                playerUnit.linkedActor.setPhase(6);
                moveRange = playerUnit.linkedActor.getRange((byte) playerUnit.linkedActor.xPos, (byte) playerUnit.linkedActor.yPos, playerUnit.linkedActor.moveSteps, false);
                return;
            case 6:
                // Command 6 ends the unit's turn at once: phase 3, a range-1 list and the marker
                // parked. Command 7 and unknown commands do nothing.
                if (playerUnit.linkedActor != null) {
                    playerUnit.linkedActor.setPhase(3);
                    moveRange = playerUnit.linkedActor.getRange((byte) playerUnit.linkedActor.xPos, (byte) playerUnit.linkedActor.yPos, 1, false);
                    playerUnit.parked = true;
                }
                break;
            case 7:
                break;
            default:
                return;
        }
    }

    /**
     * Sets quitting unless GameCanvas.isExitBlocked returns true; run then ends the application.
     */
    public final void exitGame() {
        if (GameCanvas.isExitBlocked()) {
            return;
        } else {
            quitting = true;
            return;
        }
    }

    /**
     * Loads map special and then the save record, unless GameCanvas.isStartBlocked returns true.
     * The map loads first, so screenState is already 1 when the record is read.
     */
    public final void startGameLevel(byte special) {
        if (GameCanvas.isStartBlocked()) {
            return;
        } else {
            loadMap(special);
            loadGame();
            return;
        }
    }

    /**
     * Returns to the battle screen without reloading, keeping the current map and turn state.
     */
    public final void continueGame() {
        setScreenState(1);
        return;
    }

    /**
     * Starts map 0 and plays sound 3 with argument -1 through gameUi.
     */
    public final void startNewGame() {
        loadMap(0);
        gameUi.playSound((byte) 3, -1);
        return;
    }

    /**
     * Returns saveVersion from the cached or freshly read record, or 0 when no record could be
     * read.
     */
    public final byte readSaveVersion() {
        loadGame();
        if (saveBuffer != null) {
            return saveBuffer[0];
        }
        return 0;
    }
}
