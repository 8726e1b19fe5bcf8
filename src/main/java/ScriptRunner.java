/*
 * Runs a scripted cutscene for one unit. A script is a flat Object array that alternates a command
 * number, held as a String, with that command's argument, which is usually a byte[][] of entries
 * whose unit ids are 1-based. run() loads the script and executes the first command:
 * executeCommand() applies that command's immediate effect and records it in opcode. Each frame,
 * update() polls whether the command has finished and calls executeCommand() again to advance,
 * while render() draws the matching UI. Once pc moves past the script's end, update() restores the
 * actor's turn state; checkConditions() reuses the same pc cursor to walk a separate condition
 * list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScriptRunner {
  /**
   * Static, so every runner shares the game and map set by the most recently constructed instance.
   */
  public static MainCanvas game;

  public static TileMap world;

  /**
   * Unit that owns the script; its busyTimer gates both the QUEUE_CMD wait and the end-of-script
   * cleanup.
   */
  public GameCanvas actor;

  /**
   * Units moved or turned by commands 1 to 3; a slot stays null when its id has no sprite, and
   * update() skips such slots.
   */
  public GameCanvas[] actors;

  /**
   * Read cursor into script, also reused by checkConditions; nextArg always advances it, so it
   * ends at script.length + 1 once the script is exhausted.
   */
  public int pc = 0;

  private Object[] script = null;

  /**
   * Last command read; it stays set until the next command is read, so update() keeps polling it
   * each frame.
   */
  public int opcode = 0;

  /**
   * Units a command waits on or touches; PLAY_TIMED and SPAWN_ITEM null each slot as its animation
   * finishes.
   */
  public GameCanvas[] targets = null;

  /**
   * Remaining drag distance in screen pixels, always kept non-negative; the direction lives in the
   * sign of dragStepX.
   */
  private int dragX;

  private int dragY;

  /**
   * Signed per-frame scroll step whose sign picks the scroll direction in update().
   */
  private byte dragStepX;

  private byte dragStepY;

  /**
   * Screen position of the drag's end tile, used only while setting up DRAG_MAP.
   */
  private int scrollX;

  private int scrollY;

  /**
   * Frames WAIT_FRAMES still waits; because of the post-decrement in update(), a value of n waits
   * n + 1 frames.
   */
  public int delay = 0;

  /**
   * Index into the digit key table in AUTO_NUMPAD, so it must be 0 to 9 whenever that command
   * runs.
   */
  public byte keyCode = -100;

  /**
   * Key presses still to send in AUTO_NUMPAD; a frame on which a target is busy adds one back, so
   * that frame does not consume a press.
   */
  public int repeat = 0;

  /**
   * Index of the next dialog line to show; the first line is shown as the command starts, so this
   * is 1 after setup.
   */
  public byte dialogIndex = 0;

  /**
   * For dialog, one row per line as {speaker id as a 1-based string, text}; TIP and TEXT_BOX read
   * only [0][0].
   */
  public String[][] dialogLines;

  /**
   * Stores the game and map in the shared statics, which overwrites the values set by any earlier
   * runner.
   */
  public ScriptRunner(MainCanvas game, GameCanvas actor) {
    ScriptRunner.game = game;
    world = MainCanvas.gameMap;
    this.actor = actor;
  }

  /**
   * Draws the UI for the current command; commands without a case here draw nothing.
   */
  public final void render(Graphics graphics) {
    switch (opcode) {
      case 0:
        // 0x00 dialog
        MainCanvas.gameUi.drawDialog(graphics);
        return;
      case 23:
        // 0x17 hint panel, saves the game while shown
        if (MainCanvas.saveVersion == 0) {
          world.start();
          if (MainCanvas.gameUi.isStageReached()) {
            ++MainCanvas.saveVersion;
            return;
          }
          break;
        }

        // Once the panel reports done, the game is saved and the script advances while saveVersion
        // is below 10; at 10 or more, the code switches to menu state 2 and screen 0 and unloads
        // the map.
        if (MainCanvas.gameUi.drawHintPanel(graphics)) {
          if (MainCanvas.saveVersion < 10) {
            if (MainCanvas.gameUi.isStageReached()) {
              ++MainCanvas.saveVersion;
            }

            game.saveGame();
            world.stop();
            executeCommand();
            return;
          }

          MainCanvas.gameUi.setMenuState((byte) 2);
          MainCanvas.setScreenState(0);
          world.unload();
        }
        break;
      case 24:
        // 0x18 OPEN_MENU
        MainCanvas.menuOpen = true;
        MainCanvas.resetTurnState();
        return;
      case 28:
        // 0x1C TIP
        MainCanvas.gameUi.drawMultiLine(graphics, dialogLines[0][0]);
        return;
      case 45:
        return;
      case 46:
        // 0x2E TEXT_BOX
        MainCanvas.gameUi.drawTextBox(graphics);
        return;
      case 49:
        // 0x31 stats panel
        byte[] columns = new byte[]{20, 30, 40};
        MainCanvas.gameUi.drawStatsPanel(graphics, columns);
        return;
    }
  }

  /**
   * Polls the current command's completion condition and advances with executeCommand() when it
   * holds; default commands advance on the next frame, so instant commands run one per frame.
   */
  public final void update() {
    switch (opcode) {
      case 0:
        // 0x00 dialog
        if (MainCanvas.paused) {
          dialogIndex = (byte) dialogLines.length;
          executeCommand();
          MainCanvas.playerUnit = MainCanvas.selectedUnit;
          break;
        }

        // A new line is loaded only once the UI stops reporting it can proceed; the speaker id in
        // line[0] is 1-based, so 1 means sprite 0.
        if (!MainCanvas.gameUi.canProceed()) {
          if (dialogIndex >= dialogLines.length) {
            executeCommand();
            MainCanvas.playerUnit = MainCanvas.selectedUnit;
            break;
          }

          String[] line = dialogLines[dialogIndex++];
          GameCanvas speaker = world.spriteById(Integer.parseInt(line[0]) - 1);
          MainCanvas.gameUi.setDialog(line[1], speaker.title, MainCanvas.unitIcon(speaker));
        }
        break;
      case 1:
      case 2:
      case 3:
        // 0x01 MOVE_TO
        // 0x02 MOVE_ALONG_PATH
        // 0x03 FACE_DIR
        boolean busy = false;

        // The move or turn finishes once every present actor has a busyTimer of 0; idle actors
        // also get their timer zeroed on each frame of the wait.
        for (int i = 0; i < actors.length; ++i) {
          if (actors[i] != null) {
            if (actors[i].busyTimer == 0) {
              actors[i].timer = 0;
            } else {
              busy = true;
            }
          }
        }

        if (!busy) {
          executeCommand();
        }
        break;
      case 5:
        // 0x05 PLAY_TIMED
      case 47:
        // 0x2F SPAWN_ITEM
        int remaining = 0;

        // The count includes targets nulled on this same frame, so the script advances one frame
        // after the last animation finishes: a single target that finishes on frame N gives
        // remaining 1, and frame N + 1 gives 0.
        for (int i = 0; i < targets.length; ++i) {
          if (targets[i] != null) {
            ++remaining;
            // Sprites without an animation use actionSprite instead; a finished one is reset to
            // loop forever on animation 0, and SPAWN_ITEM also despawns it.
            if (targets[i].animation == null) {
              if (targets[i].actionSprite.finished) {
                targets[i].actionSprite.setLoops(-1);
                targets[i].actionSprite.playForever(0);
                if (opcode == 47) {
                  targets[i].despawn();
                }

                targets[i] = null;
              }
            } else if (targets[i].animation.finished) {
              targets[i].animation.setLoops(-1);
              targets[i].animation.play(0);
              if (opcode == 47) {
                targets[i].despawn();
              }

              targets[i] = null;
            }
          }
        }

        if (remaining == 0) {
          executeCommand();
        }
        break;
      case 8:
        // 0x08 DRAG_MAP
        TileMap.scrollEnabled = false;
        if (dragX != 0) {
          // Direction code 3 for a negative x step and 2 otherwise; for example, dragX 10 with a
          // step of 4 scrolls on three frames (10 to 6 to 2, then -2 clamped to 0).
          world.scroll(dragStepX < 0 ? 3 : 2);
          dragX -= Math.abs(dragStepX);
          if (dragX <= 0) {
            dragX = 0;
          }
        }

        if (dragY != 0) {
          // Direction code 1 for a negative y step and 0 otherwise, following the same countdown
          // as the x axis.
          world.scroll(dragStepY < 0 ? 1 : 0);
          dragY -= Math.abs(dragStepY);
          if (dragY <= 0) {
            dragY = 0;
          }
        }

        if (dragX == 0 && dragY == 0) {
          TileMap.scrollEnabled = true;
          executeCommand();
        }
        break;
      case 9:
        // 0x09 WAIT_FRAMES
        if (delay-- <= 0) {
          executeCommand();
        }
        break;
      case 22:
        // 0x16 AUTO_NUMPAD
        int[] digitKeys = new int[]{Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
            Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9};
        if (repeat > 0) {
          --repeat;

          for (int i = 0; i < targets.length; ++i) {
            // Each pending press feeds the stored digit key through KeyState and advances every
            // target once; a busy target puts the press count back.
            KeyState.press(digitKeys[keyCode]);
            KeyState.update();
            targets[i].advance();
            if (targets[i].busyTimer > 0) {
              ++repeat;
            }
          }
        } else {
          KeyState.reset();
          executeCommand();
        }

        // When paused, this releases the keys and advances the script even if presses remain.
        if (MainCanvas.paused) {
          KeyState.reset();
          executeCommand();
        }
        break;
      case 28:
        // 0x1C TIP
      case 46:
        // 0x2E TEXT_BOX
      case 49:
        // 0x31 stats panel
        if (KeyState.wasPressed(262144) || KeyState.wasPressed(65536)) {
          MainCanvas.playerUnit = MainCanvas.selectedUnit;
          executeCommand();
        }

        if (MainCanvas.paused) {
          MainCanvas.playerUnit = MainCanvas.selectedUnit;
          executeCommand();
        }
        break;
      case 23:
      case 24:
        // 0x18 OPEN_MENU
        break;
      case 43:
        // 0x2B QUEUE_CMD
        actor.processQueue();
        if (actor.busyTimer == 0) {
          executeCommand();
        }
        break;
      default:
        executeCommand();
    }

    // End-of-script cleanup: it needs pc beyond the length, which happens only after a read past
    // the last element, and it waits for the actor to go idle.
    if (pc > script.length && actor.busyTimer == 0) {
      actor.actedThisTurn = false;

      for (int i = 0; i < world.sprites.length; ++i) {
        if (world.sprites[i] != null) {
          // Unpauses every sprite, which undoes command 0x0E for all units and not only the listed
          // ones.
          world.sprites[i].paused = false;
        }
      }

      if (actor.despawnOnEnd) {
        actor.despawn();
      }

      // A unit moved with MOVE_ALONG_PATH swaps facing 0 and 1 here; facings 2 and 3 stay as they
      // are, and the flag is cleared so the swap happens once.
      if (actor.toggleFacing) {
        switch (actor.facing) {
          case 0:
            actor.facing = 1;
            break;
          case 1:
            actor.facing = 0;
            break;
          case 2:
            actor.facing = 2;
            break;
          case 3:
            actor.facing = 3;
            break;
          default:
            break;
        }

        actor.toggleFacing = false;
      }
    }
  }

  /**
   * Returns args[pc], or null when args is null or pc is out of range, and advances pc in every
   * case; the null return is how executeCommand detects the end of the script.
   */
  private Object nextArg(Object[] args) {
    Object value = null;
    if (args != null && pc < args.length) {
      value = args[pc];
    }

    ++pc;
    return value;
  }

  /**
   * Checks a flat list of type and argument pairs, returning false at the first failing check,
   * true once all pass or the list is empty, and false for a null list. Because it resets the
   * shared pc, calling it moves the cursor of any script this runner is running.
   */
  public final boolean checkConditions(Object[] conditions) {
    if (conditions != null) {
      pc = 0;

      while (pc < conditions.length) {
        byte type = Byte.parseByte((String) nextArg(conditions));
        byte[][] entries;
        int i;
        switch (type) {
          // Type 1 consumes one unit of counters[1] per entry and fails when the counter is
          // already 0 or below; for example, a counter of 2 with three entries is decremented to 0
          // and then fails, and the decrements stay applied.
          case 1:
            entries = (byte[][]) nextArg(conditions);

            for (i = 0; i < entries.length; ++i) {
              if (GameCanvas.counters[1] <= 0) {
                return false;
              }

              --GameCanvas.counters[1];
            }
            break;
          case 2:
            // Type 2 passes only if every listed unit exists and is not dead.
            entries = (byte[][]) nextArg(conditions);

            for (i = 0; i < entries.length; ++i) {
              GameCanvas unit;
              if ((unit = world.spriteById(entries[i][0] - 1)) == null || unit.dead) {
                return false;
              }
            }
            break;
          case 3:
            // Type 3 passes only if none of the listed units exist.
            entries = (byte[][]) nextArg(conditions);

            for (i = 0; i < entries.length; ++i) {
              GameCanvas unit;
              if ((unit = world.spriteById(entries[i][0] - 1)) != null) {
                return false;
              }
            }
            break;
          case 4:
            // Type 4 passes only if every listed unit exists and stands on the tile given in entry
            // bytes 1 and 2.
            entries = (byte[][]) nextArg(conditions);

            for (i = 0; i < entries.length; ++i) {
              GameCanvas unit;
              if ((unit = world.spriteById(entries[i][0] - 1)) == null) {
                return false;
              }

              if (unit.tileX != entries[i][1]
                  || unit.tileY != entries[i][2]) {
                return false;
              }
            }
            break;
          case 5:
            // Type 5 counts sprites on side 1 and passes when that count is at most entries[0][0];
            // on a pass it also clears the item sprites.
            entries = (byte[][]) nextArg(conditions);
            int count = 0;

            for (int j = 0; j < world.sprites.length; ++j) {
              if (world.sprites[j] != null
                  && world.sprites[j].side == 1) {
                ++count;
              }
            }

            if (entries[0][0] < count) {
              return false;
            }

            MainCanvas.itemSprites = null;
            break;
          case 6:
            // Type 6 only skips its argument; an unlisted type consumes no argument, so the next
            // element is parsed as a type.
            nextArg(conditions);
        }
      }

      return true;
    } else {
      return false;
    }
  }

  /**
   * Loads the script and applies its first command; an exception here is printed and swallowed,
   * which can leave the runner holding the part of that command's state already set.
   */
  public final void run(Object[] script) {
    try {
      load(script);
      executeCommand();
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the next command and its argument and applies the command's immediate effect; the result
   * is false on every path. dialogLines and targets are cleared first so that no command sees the
   * previous command's data.
   */
  private boolean executeCommand() {
    Object value;
    if ((value = nextArg(script)) == null) {
      return false;
    } else {
      byte command = Byte.parseByte((String) value);
      opcode = command;
      dialogLines = null;
      targets = null;
      byte[][] entries;
      int i;
      byte[] entry;
      switch (command) {
        case 0:
          // 0x00 dialog
          dialogLines = (String[][]) nextArg(script);
          dialogIndex = 0;
          String[] line = dialogLines[dialogIndex++];
          GameCanvas speaker = world.spriteById(Integer.parseInt(line[0]) - 1);
          MainCanvas.gameUi.setDialog(line[1], speaker.title,
              MainCanvas.unitIcon(speaker));
          MainCanvas.selectedUnit = MainCanvas.playerUnit;
          MainCanvas.playerUnit = actor;
          break;
        case 1:
        case 2:
          // 0x01 MOVE_TO + 0x02 MOVE_ALONG_PATH
          entries = (byte[][]) nextArg(script);
          actors = new GameCanvas[entries.length];

          for (i = 0; i < entries.length; ++i) {
            entry = entries[i];
            actors[i] = world.spriteById(entry[0] - 1);
            if (actors[i] == null) {
              continue;
            }

            if (entry[3] == 0) {
              actors[i].active = true;
              world.centerOn(actors[i].tileX, actors[i].tileY, true);
            } else {
              actors[i].active = false;
            }

            // When no path is found, setPath is not called for that unit.
            Vector path = world.findPath(actors[i].tileX,
                actors[i].tileY, entry[1], entry[2], actors[i]);
            if (path != null) {
              // The unit's own tile is appended last, so after the reversal below it becomes the
              // first step.
              path.addElement(new byte[]{(byte) actors[i].tileX, (byte) actors[i].tileY});
              byte[] steps = new byte[path.size() << 1];

              // reverse the path into a flat x,y list
              for (int j = path.size() - 1; j >= 0; --j) {
                byte[] step;
                if ((step = (byte[]) path.elementAt(j)) != null) {
                  // The shift binds after the subtraction, so both lines write slot (size - 1 - j)
                  // * 2. For a path of [a, b] plus the start tile s, the loop writes s, then b,
                  // then a into steps.
                  steps[path.size() - 1 - j << 1] = step[0];
                  steps[(path.size() - 1 - j) * 2 + 1] = step[1];
                }
              }

              actors[i].toggleFacing = command == 2;
              actors[i].setPath(steps);
            }
          }
          break;
        case 3:
          // 0x03 FACE_DIR
          entries = (byte[][]) nextArg(script);
          actors = new GameCanvas[entries.length];

          for (i = 0; i < entries.length; ++i) {
            // Entries are {unit id, facing}; this case has no null check, so every id must name an
            // existing sprite.
            actors[i] = world.spriteById(entries[i][0] - 1);
            actors[i].facing = entries[i][1];
          }
          break;
        case 5:
          // 0x05 PLAY_TIMED
          entries = (byte[][]) nextArg(script);
          // Entries are {unit id, animation, loops}; the loop count is kept in stateLoops, and
          // update() waits for the animation to finish.
          targets = new GameCanvas[entries.length];

          for (i = 0; i < entries.length; ++i) {
            targets[i] = world.spriteById(entries[i][0] - 1);
            targets[i].stateLoops = entries[i][2];
            if (targets[i].animation == null) {
              targets[i].actionSprite.playForever(entries[i][1]);
              targets[i].actionSprite.setLoops(targets[i].stateLoops);
            } else {
              targets[i].animation.play(entries[i][1]);
              targets[i].animation.setLoops(targets[i].stateLoops);
            }

            targets[i].timer = 124;
          }
          break;
        case 6:
          // 0x06 SET_TILE
          entries = (byte[][]) nextArg(script);

          // Entries are {x, y, tile}; the view tile is set to the player's tile before the camera
          // centers on the changed tile, using the false centering flag.
          for (i = 0; i < entries.length; ++i) {
            world.setTileIndex(entries[i][0], entries[i][1],
                entries[i][2]);
            TileMap.viewTileX = MainCanvas.playerUnit.tileX;
            TileMap.viewTileY = MainCanvas.playerUnit.tileY;
            world.centerOn(entries[i][0], entries[i][1], false);
          }
          break;
        case 7:
          // 0x07 set block and center on it
          entries = (byte[][]) nextArg(script);

          for (i = 0; i < entries.length; ++i) {
            world.setBlockTile(entries[i][0], entries[i][1],
                entries[i][2]);
            world.centerOn(entries[i][0], entries[i][1], true);
          }
          break;
        case 8:
          // 0x08 DRAG_MAP, -1 coordinates mean the player's tile
          if ((entry = ((byte[][]) nextArg(script))[0])[0] == -1
              && entry[1] == -1) {
            entry[0] = (byte) MainCanvas.playerUnit.tileX;
            entry[1] = (byte) MainCanvas.playerUnit.tileY;
          }

          world.centerOn(entry[0], entry[1], true);
          int startX = TileMap
              .toScreenX(entry[0] * TileMap.blockScale,
                  entry[1] * TileMap.blockScale);
          int startY = TileMap
              .toScreenY(entry[0] * TileMap.blockScale,
                  entry[1] * TileMap.blockScale);
          if (entry[2] == -1 && entry[3] == -1) {
            entry[2] = (byte) MainCanvas.playerUnit.tileX;
            entry[3] = (byte) MainCanvas.playerUnit.tileY;
          }

          scrollX = TileMap
              .toScreenX(entry[2] * TileMap.blockScale,
                  entry[3] * TileMap.blockScale);
          scrollY = TileMap
              .toScreenY(entry[2] * TileMap.blockScale,
                  entry[3] * TileMap.blockScale);
          // The drag distance is the start minus the end in screen pixels, and its sign picks the
          // step sign; for example, a start of 100 and an end of 60 give a dragX of 40 with a
          // positive step, which is direction code 2 in update().
          dragX = startX - scrollX;
          dragY = startY - scrollY;
          dragStepX = (byte) (dragX > 0 ? TileMap.scrollStepX : -TileMap.scrollStepX);
          dragStepY = (byte) (dragY > 0 ? TileMap.scrollStepY : -TileMap.scrollStepY);
          dragX = Math.abs(dragX);
          dragY = Math.abs(dragY);
          break;
        case 9:
          // 0x09 WAIT_FRAMES
          delay = ((byte[][]) nextArg(script))[0][0];
          actor.timer = 0;
          break;
        case 11:
          // 0x0B REMOVE_SPRITES
          entries = (byte[][]) nextArg(script);
          // Despawns the listed units and keeps null for missing ids; update() advances on the
          // next frame through the default case.
          targets = new GameCanvas[entries.length];

          for (i = 0; i < entries.length; ++i) {
            targets[i] = world.spriteById(entries[i][0] - 1);
            if (targets[i] != null) {
              targets[i].despawn();
            }
          }
          break;
        case 12:
          // 0x0C unfreeze units
          entries = (byte[][]) nextArg(script);
          targets = new GameCanvas[entries.length];

          for (i = 0; i < entries.length; ++i) {
            targets[i] = world.spriteById(entries[i][0] - 1);
            targets[i].frozen = false;
          }
          break;
        case 13:
          // 0x0D freeze units
          entries = (byte[][]) nextArg(script);
          targets = new GameCanvas[entries.length];

          for (i = 0; i < entries.length; ++i) {
            targets[i] = world.spriteById(entries[i][0] - 1);
            targets[i].frozen = true;
          }
          break;
        case 14:
          // 0x0E pause units
          entries = (byte[][]) nextArg(script);
          targets = new GameCanvas[entries.length];

          // Sets paused on each listed unit; the end-of-script cleanup clears paused on every
          // sprite.
          for (i = 0; i < entries.length; ++i) {
            targets[i] = world.spriteById(entries[i][0] - 1);
            targets[i].paused = true;
          }
          break;
        case 15:
          // 0x0F despawn units when the script ends
          entries = (byte[][]) nextArg(script);
          targets = new GameCanvas[entries.length];

          for (i = 0; i < entries.length; ++i) {
            targets[i] = world.spriteById(entries[i][0] - 1);
            targets[i].despawnOnEnd = true;
          }
          break;
        case 16:
          // 0x10 place units on a tile
          entries = (byte[][]) nextArg(script);
          targets = new GameCanvas[entries.length];

          for (i = 0; i < entries.length; ++i) {
            // Each entry is {unit id, x, y}: the unit leaves its tile, is placed and made solid,
            // and is exempted from the despawn-at-end flag.
            targets[i] = world.spriteById(entries[i][0] - 1);
            targets[i].leaveTile();
            targets[i].setTile(entries[i][1], entries[i][2]);
            targets[i].setSolid(true);
            targets[i].despawnOnEnd = false;
          }
          break;
        case 18:
          // 0x12 set unit timers
          entries = (byte[][]) nextArg(script);
          targets = new GameCanvas[entries.length];

          for (i = 0; i < entries.length; ++i) {
            targets[i] = world.spriteById(entries[i][0] - 1);
            targets[i].timer = entries[i][1];
          }
          break;
        case 19:
          // 0x13 start animation
        case 30:
          // 0x1E stop animation
          entries = (byte[][]) nextArg(script);
          targets = new GameCanvas[entries.length];

          for (i = 0; i < targets.length; ++i) {
            targets[i] = world.spriteById(entries[i][0] - 1);
            // Command 19 turns animation on and command 30 turns it off.
            targets[i].setAnimated(command == 19);
          }
          break;
        case 22:
          // 0x16 AUTO_NUMPAD
          entries = (byte[][]) nextArg(script);
          targets = new GameCanvas[entries.length];

          // keyCode is overwritten by each entry, so the last entry's key wins, while the press
          // counts of all entries are added onto the current repeat value.
          for (i = 0; i < entries.length; ++i) {
            targets[i] = world.spriteById(entries[i][0] - 1);
            keyCode = entries[i][1];

            for (int j = 0; j < entries[i][2]; ++j) {
              ++repeat;
            }
          }
          break;
        case 23:
          // 0x17 hint panel
          MainCanvas.gameUi.playSound((byte) 5, 1);
          break;
        case 24:
          // 0x18 OPEN_MENU
          MainCanvas.gameUi.playSound((byte) 7, 1);
          break;
        case 28:
          // 0x1C TIP
          dialogLines = (String[][]) nextArg(script);
          // Same hand-over of playerUnit as the dialog command; update() restores it when one of
          // the two keys is pressed.
          MainCanvas.selectedUnit = MainCanvas.playerUnit;
          MainCanvas.playerUnit = actor;
          MainCanvas.gameUi.playSound((byte) 6, 1);
          System.out.println(new StringBuffer().append("DICATE_TIP = ")
              .append(dialogLines[0][0]).toString());
          break;
        case 34:
          // 0x22 SCREEN_SHAKE
          TileMap.setShake(4,
              ((byte[][]) nextArg(script))[0][0] == 1);
          break;
        case 38:
          // 0x26 center on tiles
          entries = (byte[][]) nextArg(script);

          for (i = 0; i < entries.length; ++i) {
            world.centerOn(entries[i][0], entries[i][1], true);
          }
          break;
        case 42:
          // 0x2A clear pending move
          nextArg(script);
          // The argument is read only to keep pc aligned with the next command.
          actor.clearPendingMove();
          break;
        case 43:
          // 0x2B QUEUE_CMD
          entries = (byte[][]) nextArg(script);
          targets = new GameCanvas[entries.length];

          for (i = 0; i < entries.length; ++i) {
            // Entries are {kind, amount, unit id}, with the id in the last slot; kind 0 queues
            // action 9, any other kind queues action 121, and the amount is scaled by blockScale.
            targets[i] = world.spriteById(entries[i][2] - 1);
            if (entries[i][0] == 0) {
              targets[i]
                  .enqueueAction(9, entries[i][1] * TileMap.blockScale);
            } else {
              targets[i]
                  .enqueueAction(121, entries[i][1] * TileMap.blockScale);
            }
          }
          break;
        case 44:
          // 0x2C SPAWN_UNIT, -1 coordinates mean the actor's tile
          entries = (byte[][]) nextArg(script);

          for (i = 0; i < entries.length; ++i) {
            // Entries are {a, b, c, x, y}; if either coordinate is -1, both are replaced by the
            // actor's tile, and the replacement is written back into the script data.
            if (entries[i][3] == -1 || entries[i][4] == -1) {
              entries[i][3] = (byte) actor.tileX;
              entries[i][4] = (byte) actor.tileY;
            }

            world.addSprite(entries[i][3], entries[i][4],
                entries[i][0], entries[i][1],
                entries[i][2]);
          }

          System.out.println();
          break;
        case 45:
          // 0x2D enable target mode
          nextArg(script);
          MainCanvas.targetMode = true;
          break;
        case 46:
          // 0x2E TEXT_BOX
          dialogLines = (String[][]) nextArg(script);
          MainCanvas.gameUi.setTextLines(dialogLines[0][0]);
          MainCanvas.gameUi.playSound((byte) 6, 1);
          break;
        case 47:
          // 0x2F SPAWN_ITEM
          entries = (byte[][]) nextArg(script);
          targets = new GameCanvas[entries.length];

          for (i = 0; i < entries.length; ++i) {
            // Entries are {kind, x, y, loops}. Kinds 0 to 2 spawn a type-33 sprite with variants 0
            // to 2 and animations 1, 3 and 4 that update() waits on; kinds 3 to 5 only set
            // stateAnimation 6, 5 or 0 on the sprite already at that tile and leave the target
            // slot null, so nothing waits on them.
            switch (entries[i][0]) {
              case 0:
                targets[i] = world
                    .addSprite(entries[i][1], entries[i][2], 33, GameCanvas.itemIds[0], 0);
                targets[i].despawnOnEnd = false;
                targets[i].stateLoops = entries[i][3];
                targets[i].actionSprite.playForever(1);
                targets[i].actionSprite.setLoops(targets[i].stateLoops);
                targets[i].timer = 124;
                break;
              case 1:
                targets[i] = world
                    .addSprite(entries[i][1], entries[i][2], 33, GameCanvas.itemIds[0], 1);
                targets[i].despawnOnEnd = false;
                targets[i].stateLoops = entries[i][3];
                targets[i].actionSprite.playForever(3);
                targets[i].actionSprite.setLoops(targets[i].stateLoops);
                targets[i].timer = 124;
                break;
              case 2:
                targets[i] = world
                    .addSprite(entries[i][1], entries[i][2], 33, GameCanvas.itemIds[0], 2);
                targets[i].despawnOnEnd = false;
                targets[i].stateLoops = entries[i][3];
                targets[i].actionSprite.playForever(4);
                targets[i].actionSprite.setLoops(targets[i].stateLoops);
                targets[i].timer = 124;
                break;
              case 3:
                world.spriteAt(entries[i][1], entries[i][2]).stateAnimation = 6;
                world.spriteAt(entries[i][1], entries[i][2]).stateLoops = entries[i][3];
                break;
              case 4:
                world.spriteAt(entries[i][1], entries[i][2]).stateAnimation = 5;
                world.spriteAt(entries[i][1], entries[i][2]).stateLoops = entries[i][3];
                break;
              case 5:
                world.spriteAt(entries[i][1], entries[i][2]).stateAnimation = 0;
                world.spriteAt(entries[i][1], entries[i][2]).stateLoops = entries[i][3];
            }
          }

          System.out.println("aaaaaaaaaa");
          break;
        case 48:
          // 0x30 clear map loading flag
          nextArg(script);
          MainCanvas.mapLoading = false;
          break;
        case 49:
          // 0x31 stats panel
          entries = (byte[][]) nextArg(script);
          MainCanvas.gameUi.playSound((byte) 5, 1);
          // With a first byte of 0, this centers on the first kind-0 sprite, saves its owner,
          // selects it and despawns the player unit; both branches return right away, so control
          // never reaches case 50.
          switch (entries[0][0]) {
            case 0:
              MainCanvas.spellMode = false;

              for (i = 0; i < world.sprites.length; ++i) {
                if (world.sprites[i] != null
                    && world.sprites[i].kind == 0) {
                  world.centerOn(world.sprites[i].tileX, world.sprites[i].tileY, true);
                  world.sprites[i].savedOwner = world.sprites[i].owner;
                  MainCanvas.selectedUnit = world.sprites[i];
                  break;
                }
              }

              MainCanvas.playerUnit.despawn();
            default:
              return false;
          }
        case 50:
          // 0x32 start or stop map shaking
          entries = (byte[][]) nextArg(script);
          // Only acts when the map is not buffered; a level above 0 starts shaking at that level,
          // and 0 or below resets the draw state.
          if (!TileMap.useBuffer) {
            if (entries[0][0] > 0) {
              TileMap.shakeLevel = entries[0][0];
              TileMap.shaking = true;
            } else {
              TileMap.resetDrawState();
            }
          }
          break;
      }

      return false;
    }
  }

  /**
   * Must run before executeCommand, because it rewinds pc that checkConditions may have moved.
   */
  private void load(Object[] script) {
    pc = 0;
    this.script = script;
  }
}
