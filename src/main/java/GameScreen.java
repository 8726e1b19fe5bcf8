/*
 * Runs the game's front-end screens and the overlays drawn over play: splash images, a loading
 * bar, the sound prompt, the sliding main menu, the intro and prologue scenes, settings, help
 * pages, the level map, the pause menu and confirmations, plus popup panels, dialog boxes, option
 * lists and unit stat bars. A byte `state` drives everything: updateInput reads KeyState and moves
 * between states, and drawState renders the current state each frame, with some states also
 * advancing their own animation and changing state. A change that needs resources goes through
 * setMenuState, which stores nextState and switches to state -1. Drawing state -1 sets
 * loadPending, and applyPendingState then loads or frees images and sound for nextState and picks
 * the state that follows. Static counters advanced by tickAnimation feed the colour cycling and
 * pacing used by many drawing methods, and all layout assumes a 240 by 320 screen.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	/**
	 * Base palette; inside this class only index 4 is read, as the fill of an unselected bordered
	 * box.
	 */
	public static final int[] colors = {
		0, 2431779, 1253927, 2438201, 9588225, 3883330, 6311773
	};
	/**
	 * Cycled by Math.abs(colorTick) % 11; the values rise and then mirror back, so the cycled
	 * colour swings back and forth instead of jumping. Math.abs is needed because colorTick is a
	 * byte that wraps to negative after 127; for example colorTick -5 gives index 5.
	 */
	public static final int[] highlightColors = {
		13277957, 12882436, 12421379, 12025603, 11630082, 11234561,
		10773504, 11234561, 11630082, 12025603, 12882436
	};
	/**
	 * Increments on every tickAnimation call and wraps freely as a byte; read only through the
	 * modulo above.
	 */
	public static byte colorTick = 0;
	/**
	 * Increments on the tickAnimation calls where animFrame is even, so three times per six calls.
	 */
	public static byte blinkTick = 0;
	/**
	 * Increments when animFrame is 0 or 4, so twice per six tickAnimation calls.
	 */
	public static byte pulseTick = 0;
	/**
	 * Cycles 0 to 5; the banner reveal steps its fade only on frames where this is 0 or 4.
	 */
	public static byte animFrame = 0;
	public Image iconImage;
	public Image barImage;
	public Image cursorImage;
	public Image[] titleImages;
	public Image bannerImage, bannerSmallImage;
	public Image frameImage, selectImage, hpImage, itemImage,
	numsImage, alphaImage, uiImage, uiImageAlt, buttonImage, bossImage, boxImage,
	lbgImage, levelIconImage, arrowImage, panelImage, goodsImage, slgImage, spImage;
	/**
	 * Comes from IMidlet.getFontInstance in the nextState -1 load and stays null until then, so
	 * any state calling font.setText or font.nextPage must come after that load.
	 */
	private TextRenderer font;
	/**
	 * Loaded from /res/txt.lang in the constructor and indexed by fixed numbers and by the
	 * ByteTables index tables.
	 */
	public static String[] strings;
	public MainCanvas owner;
	public AnimationPlayer introAnimation;
	public FadeImage fade;
	/**
	 * Three toggles shown on the settings screen: index 0 is copied to and from
	 * SoundPlayer.enabled, index 1 is saved in record "cm" and picks which key-help table is
	 * shown, index 2 is only displayed and toggled here.
	 */
	public static boolean[] settingOn;
	public Image[] splashImages;
	public int[] splashColors;
	/**
	 * counter times each splash image and, after resetPanel, counts frames a popup panel has been
	 * held at full height.
	 */
	private byte splashIndex, counter;
	public SoundPlayer sound;
	/**
	 * Set to true whenever drawButtons draws the left button; nothing in this class sets it back
	 * to false.
	 */
	public static boolean dialogDrawn;
	/**
	 * Filled by setButtonLabels during a frame and cleared by drawButtons after use, so every
	 * frame that wants buttons must set them again.
	 */
	private String pendingTitle, pendingAction;
	public static Image cursorArrowImage;
	/**
	 * Current height of the popup panel that grows a few pixels per call until it reaches its full
	 * height.
	 */
	private byte panelAnim;
	/**
	 * returnFromSave makes the level-map load read the highest level through
	 * owner.readSaveVersion; fromGame marks that the pause menu was opened from play, which picks
	 * state 13 instead of 1 when backing out and keeps the game visible behind messages.
	 */
	private boolean returnFromSave, fromGame;
	/**
	 * 0 fades the prologue picture in and runs its text pages; 1 fades it out and then loads a new
	 * game.
	 */
	private byte prologueStep;
	/**
	 * -2 splash, -1 loading, 0 sound prompt, 1 main menu, 2 wait for any key, 3 title scroll, 4
	 * intro, 5 fade, 6 and 8 text pages, 7 settings, 9 prologue, 10, 14 and 15 confirmations, 11
	 * level map, 12 banner reveal, 13 pause menu, 17 and 18 save prompts.
	 */
	public byte state = 0;
	/**
	 * Scroll positions of the three title images during state 3; bgOffsetY is also the starting
	 * height of the rising third image.
	 */
	private short bgOffsetX = 0, bgBottomX = 0,
	bgOffsetY = 0;
	/**
	 * Float arguments for EffectUtil.drawWave, each lowered in 0.1 steps until the prologue
	 * picture or the banners are drawn plainly.
	 */
	private float fadeAlpha = 0.9F, bannerFade = 0.9F,
	bannerFade2 = 0.9F;
	/**
	 * menuIndex is the cursor in the main menu, pause menu and level map; savedIndex keeps the
	 * level picked on the map; maxIndex is the highest unlocked map level; subIndex is the
	 * settings row.
	 */
	private byte menuIndex, savedIndex, maxIndex = 3,
	subIndex;
	/**
	 * bossReady means the prologue text box is shown and accepts keys; bossTalked means the
	 * current page is already loaded into font, so setText runs once per page.
	 */
	private boolean bossReady, bossTalked;
	private byte dialogIndex;
	/**
	 * Set to the chosen map level plus one and compared with MainCanvas.saveVersion in
	 * isStageReached.
	 */
	private int stageProgress = 0;
	/**
	 * Per-slot x offsets for the main-menu icon row, allocated on first draw with one entry per
	 * main-menu item.
	 */
	private short[] itemOffsets;
	/**
	 * Set when a main-menu choice is confirmed; it reverses the slide animation, and once
	 * everything is back in place updateMenuState acts on menuIndex.
	 */
	private boolean exitRequested;
	/**
	 * X of the sliding menu text box; entering state 1 or 13 parks it at 240, just off the right
	 * edge.
	 */
	private short slideX;
	/**
	 * Pixel shift 0 to 5 that makes the arrow after the menu text bob sideways.
	 */
	private byte blinkCounter = 0;
	/**
	 * Colours cycled along the loading bar cells.
	 */
	public static final int[] starColors = {
		2248787, 2318945, 2387558, 2327666, 2134122, 2141036,
		2147689, 2153826, 2160472, 2147689, 2134122
	};
	private int starCount = 0, starTick = 0;
	/**
	 * Index of the intro clip being played; 5 means all clips are done and the fade runs.
	 */
	public byte introSequence = 0;
	/**
	 * Height of the open area between letterbox bands: 170 gives 75-pixel bands in the intro
	 * (divided by 2) and 50-pixel bands in the prologue (divided by 3).
	 */
	public int barHeight = 170;
	/**
	 * selectedIndex is the option-list row; cursorOffset is the column within that row's value
	 * icons.
	 */
	public byte selectedIndex = 0, cursorOffset = 0;
	/**
	 * Last valid column of the selected row, recomputed by drawOptionList and used by
	 * handleOptionInput to wrap the column.
	 */
	private byte maxOffset = 0;
	/**
	 * Label byte of the selected row, passed to owner.runCommand.
	 */
	public byte cmdCode;
	/**
	 * Column under the cursor in the selected row, or -1 when the row has no value icons.
	 */
	private byte highlightIndex;
	/**
	 * Row indices whose flag was true in setOptions, stored as decimal strings; optionPos indexes
	 * this Vector, not the rows.
	 */
	public Vector options;
	public byte optionPos;
	/**
	 * True when the selected row is disabled, which stops the confirm key from running its
	 * command.
	 */
	private boolean noneSelected;
	private Image dialogImage;
	private String dialogName;
	/**
	 * dialogOffset is how far the dialog portrait is still pushed down; shakeX, shakeY and
	 * shakeState drive the portrait sway in drawUnitStats.
	 */
	private byte dialogOffset, shakeX, shakeY, shakeState;
	/**
	 * Wrapped lines from setTextLines; drawTextBox needs it set first.
	 */
	private Object[] textLines;
	/**
	 * Set by drawLoadingBar so the loading screen is drawn at least once before applyPendingState
	 * does its blocking work; setState clears it for any state but -1.
	 */
	private boolean loadPending = false;
	/**
	 * Target handed to applyPendingState; it is a load step number, not always the state that
	 * follows.
	 */
	public byte nextState = 0;

	/**
	 * Loads only what the splash and title screens need; the rest waits for the nextState -1 load.
	 * Any exception is printed and swallowed, leaving later fields null.
	 */
	public GameScreen(MainCanvas owner) {
		try {
			settingOn = new boolean[]{true, true, true};
			byte[] saved;
			// When a byte was stored, only the value 1 turns setting 1 on; any other value turns
			// it off, and without a record it stays true.
			if ((saved = RecordStorage.accessRecord(false, "cm", new byte[1])) != null) {
				settingOn[1] = saved[0] == 1;
			}
			this.owner = owner;
			spImage = Image.createImage("/res/sp.png");
			splashImages = new Image[]{
				Image.createImage("/res/net.png"),
				Image.createImage("/res/sp1.png"),
				Image.createImage("/res/sp0.png")
			};
			// Background fill for each splash image, matched by index.
			splashColors = new int[]{16777215, 16777215, 14190872};
			strings = EffectUtil.readStringTable("/res/txt.lang");
			titleImages = new Image[]{
				Image.createImage("/res/title0.png"),
				Image.createImage("/res/title1.png"),
				Image.createImage("/res/title2.png")
			};
			// Starts the splash sequence.
			setState((byte) -2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String[] getStrings() {
		return strings;
	}

	/**
	 * The image is drawn 9 pixels left of the 9 by 9 clip, so only its columns 9 to 17 show, and
	 * GameCanvas.getTicks() % 3 lifts it 0 to 2 pixels.
	 */
	public final void drawCursor(Graphics graphics) {
		if (cursorArrowImage == null) {
			return;
		}
		graphics.setClip(0, 311, 9, 9);
		Image arrow = cursorArrowImage;
		graphics.drawImage(arrow, -9, 311 - (int) (GameCanvas.getTicks() % 3L), 0);
	}

	/**
	 * buttonImage holds three button faces side by side over two rows; only the top half is shown.
	 * Only whether a label is null matters, except that "CLOSE" picks the middle face and any
	 * other right label picks the third.
	 */
	public final void drawButtons(Graphics graphics) {
		if (buttonImage == null) {
			return;
		}
		int buttonWidth = buttonImage.getWidth() / 3;
		int buttonHalfHeight = buttonImage.getHeight() / 2;
		int top = 320 - buttonHalfHeight;
		if (pendingTitle != null) {
			graphics.setClip(0, top, buttonWidth, buttonHalfHeight);
			graphics.drawImage(buttonImage, 0, top, 0);
			dialogDrawn = true;
		}
		if (pendingAction != null) {
			int right = 240 - buttonWidth;
			if (pendingAction.equals("CLOSE")) {
				graphics.setClip(right, top, buttonWidth, buttonHalfHeight);
				// Shifting the image left by one face width brings the middle face into the clip
				// at the right edge.
				graphics.drawImage(buttonImage, right - buttonWidth, top, 0);
			} else {
				graphics.setClip(right, top, buttonWidth, buttonHalfHeight);
				graphics.drawImage(buttonImage, right - buttonWidth * 2, top, 0);
			}
		}
		TileMap.resetClip(graphics);
		// Clearing here makes labels last one frame.
		pendingTitle = null;
		pendingAction = null;
	}

	public final void setButtonLabels(String title, String action) {
		pendingTitle = title;
		pendingAction = action;
	}

	/**
	 * Grows a band by 8 pixels per call up to twice the line height, then holds it. counter must
	 * be 0 beforehand (resetPanel); the call where counter is already 5 returns true, which is the
	 * sixth call at full height. Kind 0 picks text 75, icon 2 and white text; any other kind picks
	 * text 76, icon 6 and red text.
	 */
	public final boolean drawLoadingPanel(Graphics graphics, byte kind) {
		byte panelH = (byte) (TextRenderer.getLineHeight() * 2);
		short top = (short) ((320 - panelAnim) / 2);
		drawTiledBox(graphics, -2, top, 244, panelAnim, 5);
		String text = strings[kind == 0 ? 75 : 76];
		// Icons are square, so the icon height stands in for its width when centring icon plus
		// text; the same holds in the other panels.
		int textX = (240 - (short) (iconImage.getHeight() + TextRenderer.measureWidth(text))) / 2;
		drawIcon(graphics, textX, top + (panelH - iconImage.getHeight()) / 2, kind == 0 ? (byte) 2 : (byte) 6);
		TextRenderer.drawAligned(graphics, text, textX + iconImage.getHeight(),
				top + (panelH - TextRenderer.getLineHeight()) / 2, kind == 0 ? 16777215 : 16711680, 0, 20);
		if (panelAnim >= panelH) {
			panelAnim = panelH;
			if (counter++ >= 5) {
				return true;
			}
		} else {
			panelAnim += 8;
		}
		return false;
	}

	/**
	 * Skipped while GameCanvas reports a transition. Draws a two-line panel with the item icon
	 * inside a colour-cycled frame; the title is a fixed prefix joined to itemName.
	 */
	public final void drawItemGainPanel(Graphics graphics, String itemName, String description, byte icon) {
		if (GameCanvas.isTransitioning()) {
			return;
		}
		String title = "\u5f97\u5230" + itemName;
		int panelH = (TextRenderer.getLineHeight() + 2) * 2;
		int top = (320 - panelH) / 2;
		drawTiledPanel(graphics, 12, top, 216, panelH, false);
		graphics.setColor(highlightColors[Math.abs(colorTick) % highlightColors.length]);
		byte frameSize = (byte) (iconImage.getHeight() + 8);
		graphics.drawRect(17, top + (panelH - frameSize) / 2, frameSize, frameSize);
		drawIcon(graphics, 17 + (frameSize - iconImage.getHeight()) / 2,
				top + (panelH - frameSize) / 2 + (frameSize - iconImage.getHeight()) / 2, icon);
		int textY = top + 2;
		TextRenderer.drawAligned(graphics, title, 120, textY, 16777215, 0, 17);
		TextRenderer.drawAligned(graphics, description, 120, textY + (TextRenderer.getLineHeight() + 2), 16777215, 0, 17);
	}

	/**
	 * Call before each growing panel so it starts from zero height and a fresh hold count.
	 */
	public final void resetPanel() {
		counter = 0;
		panelAnim = 0;
	}

	/**
	 * Loads slg.png on the first call and keeps it. Draws a band three lines high with the picture
	 * at the left, a centred title and a yellow line placed after the picture; it reads no keys
	 * and only offers the left button.
	 */
	public final void drawBattleStart(Graphics graphics) {
		if (GameCanvas.isPaused()) {
			return;
		}

		if (slgImage == null) {
			try {
				slgImage = Image.createImage("/res/slg.png");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String title = "\u6218\u6597\u5f00\u59cb";
		int height = TextRenderer.getLineHeight() * 3;
		int y = (320 - height) / 2;

		drawTiledBox(graphics, -2, y, 244, height, 2);
		graphics.drawImage(slgImage, 5, y - (slgImage.getHeight() - height) / 2, 0);

		int textX = 5 + slgImage.getWidth() + 10;

		TextRenderer.drawAligned(graphics, title, 120, y + TextRenderer.getLineHeight() / 2, 0xFFFFFF, 0, 17);

		TextRenderer.drawAligned(graphics, "\u5fc5\u987b\u6d88\u706d\u6240\u6709\u654c\u4eba", textX - 5, y + TextRenderer.getLineHeight() + TextRenderer.getLineHeight() / 2, 0xFFFF00, 0, 20);

		setButtonLabels("OK", null);
	}

	/**
	 * Grows by 7 pixels per call to one and a half line heights, holds five frames, then returns
	 * true only on a frame where key code 65536 was pressed.
	 */
	public final boolean drawHintPanel(Graphics graphics) {
		byte panelH = (byte) (TextRenderer.getLineHeight() + TextRenderer.getLineHeight() / 2);

		short top = (short) ((320 - panelAnim) / 2);

		String text = strings[78];

		short textW = (short) (TextRenderer.measureWidth(text) + 40);

		drawTiledPanel(graphics, (240 - textW) / 2 - 20, top, textW + 40, panelAnim, true);

		TextRenderer.drawAligned(graphics, text, 120, top + (panelH - TextRenderer.getLineHeight()) / 2, 0xFFFFFF, 0, 17);

		if (panelAnim >= panelH) {
			panelAnim = panelH;

			if (counter++ >= 5) {

				// Pinning counter at 5 keeps the hold finished on every later call.
				counter = 5;
				setButtonLabels("OK", null);

				return KeyState.wasPressed(65536);
			}
		} else {
			panelAnim += 7;
		}

		return false;
	}

	/**
	 * The integer divide before multiplying by 3 puts the panel about 30 percent down instead of
	 * centred; with panelAnim 0, top is 320 / 10 * 3 = 96. Below the title it lists three labels,
	 * each with "/" and its value drawn with the digit sprite.
	 */
	public final boolean drawStatsPanel(Graphics graphics, byte[] values) {
		byte panelH = (byte) (TextRenderer.getLineHeight() + TextRenderer.getLineHeight() / 2);
		short top = (short) ((320 - panelAnim) / 10 * 3);

		String title = strings[72];
		short titleW = (short) (iconImage.getHeight() + TextRenderer.measureWidth(title));
		drawTiledPanel(graphics, (240 - titleW) / 2 - 20, top, titleW + 40, panelAnim, false);

		int titleX = (240 - titleW) / 2;
		drawIcon(graphics, titleX, top + (panelH - iconImage.getHeight()) / 2, (byte) 2);

		TextRenderer.drawAligned(graphics, title, titleX + iconImage.getHeight(),
				top + (panelH - TextRenderer.getLineHeight()) / 2, 0xFFFFFF, 0, 20);

		String[] labels = {"\u5f97\u5230\u7ecf\u9a8c\u503c", "\u5f97\u5230\u5149\u660e\u77f3", "\u4f53\u529b\u503c\u589e\u5f3a"};

		// Three rows plus 5-pixel gaps above, between and below, plus 10 extra; for a 12-pixel
		// line that is 36 + 20 + 10 = 66.
		int listH = TextRenderer.getLineHeight() * labels.length + 5 * (labels.length + 1) + 10;
		short listTop = (short) (top + (panelH + 10));

		drawTiledBox(graphics, (240 - titleW) / 2 - 25, listTop, titleW + 50, listH, 1);

		short rowY = (short) (listTop + 5);

		for (int i = 0; i < labels.length; ++i) {

			TextRenderer.drawAligned(graphics, labels[i], 120, rowY, 0xFFFFFF, 0, 24);

			drawNumberText(graphics, "/" + values[i], 120,
					rowY + (TextRenderer.getLineHeight() - numsImage.getHeight()) / 2);

			rowY += TextRenderer.getLineHeight() + 5;
		}

		if (panelAnim >= panelH) {
			panelAnim = panelH;

			if (counter++ >= 5) {
				counter = 5;
				setButtonLabels("OK", null);
				return KeyState.wasPressed(65536);
			}

		} else {
			panelAnim = (byte) (panelAnim + 7);
		}

		return false;
	}

	/**
	 * Grows by 10 pixels per call and sits about 40 percent down. Returns -1 while growing or
	 * holding or with no key, 0 for key code 65536 and 1 for key code 131072.
	 */
	public final byte drawConfirmPanel(Graphics graphics) {
		byte panelH = (byte) ((TextRenderer.getLineHeight() + 5) * 3);
		short top = (short) ((320 - panelAnim) / 10 * 4);

		String title = strings[73];
		short titleW = (short) (iconImage.getHeight() + TextRenderer.measureWidth(title));
		drawTiledPanel(graphics, (240 - titleW) / 2 - 20, top, titleW + 40, panelAnim, false);

		int titleX = (240 - titleW) / 2;
		short rowY = (short) (top + 5);
		drawIcon(graphics, titleX, rowY, (byte) 6);
		TextRenderer.drawAligned(graphics, title, titleX + iconImage.getHeight(), rowY, 16711680, 0, 20);

		TextRenderer.drawAligned(graphics, strings[74], 120, (short) (rowY + (TextRenderer.getLineHeight() + 5)),
				16777215, 0, 17);

		if (panelAnim >= panelH) {
			panelAnim = panelH;

			if (counter++ >= 5) {
				counter = 5;
				setButtonLabels("OK", "CLOSE");

				if (KeyState.wasPressed(65536)) {
					return 0;
				}

				if (KeyState.wasPressed(131072)) {
					return 1;
				}

			}

		} else {
			panelAnim = (byte) (panelAnim + 10);
		}

		return -1;
	}

	/**
	 * Advances the shared counters once per frame; for animFrame running 1, 2, 3, 4, 5, 0,
	 * blinkTick steps at 2, 4 and 0 and pulseTick at 4 and 0.
	 */
	public static void tickAnimation() {
		++animFrame;

		if (animFrame >= 6) {
			animFrame = 0;
		}

		++colorTick;

		if (animFrame % 2 == 0) {
			++blinkTick;
		}

		if (animFrame % 4 == 0) {
			++pulseTick;
		}

	}

	/**
	 * Falls back to a black screen when the title images have been released.
	 */
	private void drawTitleBackground(Graphics graphics) {
		if (titleImages == null) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
		} else {
			graphics.drawImage(titleImages[0], 240 - titleImages[0].getWidth(), 0, 0);
			TileMap.resetClip(graphics);
			graphics.drawImage(titleImages[1], 0, 320 - titleImages[1].getHeight(), 0);
		}
	}

	/**
	 * Runs once the exiting menu slide has finished. It stops the music and maps menuIndex to the
	 * next screen: 0 loads the prologue, 1 loads the level map from the save, 2 settings, 3 and 4
	 * help pages from strings 40 and 39, 5 the exit confirmation.
	 */
	private void updateMenuState() {
		sound.stopCurrent();

		switch (menuIndex) {
			case 0:
				setMenuState((byte) 3);
				break;
			case 1:
				returnFromSave = true;
				setMenuState((byte) 4);
				break;
			case 2:
				setState((byte) 7);
				break;
			case 3:
				font.setText(strings[40], 200, 220, 1);
				setState((byte) 6);
				break;
			case 4:
				font.setText(strings[39], 200, 220, 1);
				setState((byte) 8);
				break;
			case 5:
				setState((byte) 10);
				break;
		}

	}

	/**
	 * Reads this frame's key presses for the current state; nothing happens while GameCanvas is
	 * paused. Most branches return after one action, so one key is handled per frame.
	 */
	public final void updateInput() {
		if (GameCanvas.isPaused()) {
			return;
		}
		// The label lets the confirmation cases leave the outer switch from inside the nested
		// switch.
		stateSwitch:
		switch (state) {
			case 0:
				// Either confirm code turns sound on and code 131072 turns it off; settingOn[0] is
				// copied from SoundPlayer.enabled on every frame of this state, key or not.
				if (KeyState.wasPressed(65536) || KeyState.wasPressed(262144)) {
					SoundPlayer.enabled = true;
					setMenuState((byte) 1);
				} else if (KeyState.wasPressed(131072)) {
					SoundPlayer.enabled = false;
					setMenuState((byte) 1);
				}

				settingOn[0] = SoundPlayer.enabled;
				return;
			case 1:
				if (KeyState.wasPressed(1) || KeyState.wasPressed(4)) {
					if (menuIndex > 0) {
						--menuIndex;
					} else {
						// Moving up from the first item wraps to the last.
						menuIndex = (byte) (ByteTables.mainMenuItems.length - 1);
					}

					return;
				}

				if (KeyState.wasPressed(2) || KeyState.wasPressed(8)) {
					if (menuIndex < ByteTables.mainMenuItems.length - 1) {
						++menuIndex;
					} else {
						menuIndex = 0;
					}

					return;
				}

				// Only the two confirm codes get past this check; code 131072 opens the exit
				// confirmation instead.
				if (!KeyState.wasPressed(262144) && !KeyState.wasPressed(65536)) {
					if (KeyState.wasPressed(131072)) {
						setState((byte) 10);
					}
					break;
				}

				// With a save, item 0 first asks before overwriting it (state 17); without one,
				// item 1 shows state 18; any other choice starts the slide-out that ends in
				// updateMenuState.
				MainCanvas.saveVersion = 0;
				if (MainCanvas.hasSave() && menuIndex == 0) {
					setState((byte) 17);
				} else if (!MainCanvas.hasSave() && menuIndex == 1) {
					setState((byte) 18);
				} else {
					exitRequested = true;
				}

				return;
			case 2:
				// Any key loads the main menu.
				if (KeyState.hasPressed()) {
					setMenuState((byte) 2);
				}
				break;
			case 4:
				return;
			case 6:
			case 8:
				// Codes 1 and 2 turn pages; code 131072 goes back to the pause menu when opened
				// from play, else to the main menu.
				if (KeyState.wasPressed(1)) {
					font.prevPage();
					return;
				}

				if (KeyState.wasPressed(2)) {
					font.nextPage();
					return;
				}

				if (KeyState.wasPressed(131072)) {
					setState(fromGame ? (byte) 13 : (byte) 1);
					return;
				}
				break;
			case 7:
				// Leaving saves setting 1 as one byte, 1 for on and 2 for off, which the
				// constructor reads back.
				if (KeyState.wasPressed(131072)) {
					setState(fromGame ? (byte) 13 : (byte) 1);
					byte[] data = {2};
					if (settingOn[1]) {
						data[0] = 1;
					}

					RecordStorage.accessRecord(true, "cm", data);
					return;
				}

				if (KeyState.wasPressed(1)) {
					--subIndex;
					if (subIndex < 0) {
						subIndex = (byte) (ByteTables.settingNames.length - 1);
						return;
					}
				} else {
					if (KeyState.wasPressed(2)) {
						++subIndex;
						if (subIndex > (byte) (ByteTables.settingNames.length - 1)) {
							subIndex = 0;
							return;
						}
						break;
					}

					if (KeyState.wasPressed(262144) || KeyState.wasPressed(65536)) {
						// After any toggle SoundPlayer.enabled is re-read from row 0, and toggling
						// row 0 plays track 2 once.
						settingOn[subIndex] = !settingOn[subIndex];
						SoundPlayer.enabled = settingOn[0];
						if (subIndex == 0) {
							playSound((byte) 2, 1);
							return;
						}
					}
				}
				break;
			case 9:
				// Keys count only once the text box is up. When font.nextPage() reports the page
				// ended, the next prologue page is picked; after the last one, step 1 restarts the
				// fade from alpha 0.
				if (bossReady && (KeyState.wasPressed(262144) || KeyState.wasPressed(65536))) {
					if (!font.nextPage()) {
						bossTalked = false;
						if (dialogIndex >= ByteTables.prologuePages.length - 1) {
							bossReady = false;
							++prologueStep;
							fade.setFade(25, 0, 225);
							fade.alpha = 0;
							return;
						}

						++dialogIndex;
					}
				}
				break;
			case 10:
			case 14:
			case 15:
				// Code 65536 confirms: 10 exits, 14 unloads the game map and reloads the main
				// menu, 15 goes to load step 5, which restarts level savedIndex + 1.
				if (KeyState.wasPressed(65536)) {
					switch (state) {
						case 10:
							owner.exitGame();
							return;
						case 14:
							if (MainCanvas.gameMap != null) {
								MainCanvas.gameMap.unload();
							}

							setMenuState((byte) 2);
							break stateSwitch;
						case 15:
							setMenuState((byte) 5);
							break stateSwitch;
						default:
							return;
					}
				} else {
					if (KeyState.wasPressed(131072)) {
						setState(fromGame ? (byte) 13 : (byte) 1);
						return;
					}
					break;
				}
			case 11:
				// Codes 2 and 4 move to lower levels and codes 1 and 8 to higher ones, stopping at
				// 0 and maxIndex without wrapping.
				if (!KeyState.wasPressed(2) && !KeyState.wasPressed(4)) {
					if (!KeyState.wasPressed(1) && !KeyState.wasPressed(8)) {
						if (KeyState.wasPressed(131072)) {
							setMenuState((byte) 2);
							return;
						}

						if (!KeyState.wasPressed(262144) && !KeyState.wasPressed(65536)) {
							break;
						}

						// Picking map index 2 stores savedIndex 2 and stageProgress 3, and load
						// step 5 then starts level 3.
						savedIndex = menuIndex;
						stageProgress = menuIndex + 1;
						lbgImage = null;
						setMenuState((byte) 5);
						return;
					}

					if (menuIndex < maxIndex) {
						++menuIndex;
						return;
					}
					break;
				}

				if (menuIndex > 0) {
					--menuIndex;
					return;
				}
				break;
			case 12:
				return;
			case 13:
				// Same wrapping cursor as the main menu, over the pause items.
				if (KeyState.wasPressed(1)) {
					if (menuIndex > 0) {
						--menuIndex;
					} else {
						menuIndex = (byte) (ByteTables.pauseMenuItems.length - 1);
					}

					return;
				}

				if (KeyState.wasPressed(2)) {
					if (menuIndex < ByteTables.pauseMenuItems.length - 1) {
						++menuIndex;
					} else {
						menuIndex = 0;
					}

					return;
				}

				if (!KeyState.wasPressed(262144) && !KeyState.wasPressed(65536)) {
					if (KeyState.wasPressed(131072)) {
						fromGame = false;
						sound.resumeCurrent();
						owner.continueGame();
						return;
					}
					break;
				}

				// 0 resumes play, 1 asks before restarting the level, 2 opens settings, 3 shows
				// help page 40, 4 asks before quitting to the menu, 5 asks before exiting.
				switch (menuIndex) {
					case 0:
						sound.resumeCurrent();
						owner.continueGame();
						return;
					case 1:
						setState((byte) 15);
						return;
					case 2:
						setState((byte) 7);
						return;
					case 3:
						font.setText(strings[40], 200, 220, 1);
						setState((byte) 6);
						return;
					case 4:
						setState((byte) 14);
						return;
					case 5:
						setState((byte) 10);
						return;
				}

				return;
			case 17:
			case 18:
				// On 17 the save is deleted, and setState(1) resets menuIndex to 0 before
				// exitRequested is set, so the menu slides out and updateMenuState starts item 0.
				// On 18 confirm does nothing; only code 131072 leaves.
				if (KeyState.wasPressed(262144) || KeyState.wasPressed(65536)) {
					if (state == 17) {
						MainCanvas.deleteSave();
						setState((byte) 1);
						exitRequested = true;
						return;
					}

					return;
				}

				if (KeyState.wasPressed(131072)) {
					setState((byte) 1);
					return;
				}
		}

	}

	/**
	 * True when stageProgress is at least MainCanvas.saveVersion; with stageProgress 3,
	 * saveVersion 3 gives true and 4 gives false.
	 */
	public final boolean isStageReached() {
		if (stageProgress >= MainCanvas.saveVersion) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Entering any state but -1 clears loadPending so a finished load does not run again. Entering
	 * 1 or 13 resets the cursor and the slide, and entering 1 also clears fromGame and loops track
	 * 1.
	 */
	private void setState(byte newState) {
		state = newState;
		if (newState != -1) {
			loadPending = false;
		}

		if (newState == 1 || newState == 13) {
			menuIndex = 0;
			exitRequested = false;
			slideX = 240;
			if (newState == 1) {
				fromGame = false;
				playSound((byte) 1, -1);
			}
		}

	}

	/**
	 * Used from play: halts sound and opens the pause menu with fromGame set.
	 */
	public final void enterSettings() {
		fromGame = true;
		sound.halt();
		setState((byte) 13);
	}

	/**
	 * frameImage is a grid of halfSize squares: row 0 column 0 is the plain frame, row 1 column 0
	 * the selected frame, and column kind + 1 of row 0 holds the icon. For kind 2, drawing at x -
	 * 3 * halfSize brings column 3 under the clip.
	 */
	private void drawSlot(Graphics graphics, int x, int y, byte kind, boolean selected) {
		byte halfSize = (byte) (frameImage.getHeight() / 2);
		if (selected) {
			TileMap.resetClip(graphics);
			graphics.drawImage(selectImage, x - (selectImage.getHeight() - halfSize) / 2,
					y - (selectImage.getHeight() - halfSize) / 2, 0);
			graphics.setClip(x, y, halfSize, halfSize);
			graphics.drawImage(frameImage, x, y - halfSize, 0);
			graphics.drawImage(frameImage, x - (kind + 1) * halfSize, y, 0);
		} else {
			graphics.setClip(x, y, halfSize, halfSize);
			graphics.drawImage(frameImage, x, y, 0);
			graphics.drawImage(frameImage, x - (kind + 1) * halfSize, y, 0);
		}
	}

	/**
	 * Skipped during a transition. Slides the text box and each icon slot toward their rest
	 * positions; moving stays 1 only when nothing moved this frame. Then either the exit has
	 * finished and updateMenuState runs, or the selected text and arrow are drawn.
	 */
	private void drawMenuRow(Graphics graphics) {
		if (GameCanvas.isTransitioning()) {
			return;
		}
		if (itemOffsets == null) {
			itemOffsets = new short[ByteTables.mainMenuItems.length];
		}
		// Slot 0 rests at rowBase and slot i rests 18 * i to its left; with six items rowBase is
		// 118 and slot 5 rests at 28.
		int rowBase = 10 + 18 * ByteTables.mainMenuItems.length;
		int rowY = 246 + (37 - (TextRenderer.getLineHeight() + 4)) / 2;
		TileMap.resetClip(graphics);
		drawTiledBox(graphics, slideX, rowY, 244, TextRenderer.getLineHeight() + 4, 2);
		int moving = 1;
		if (exitRequested) {
			if (slideX >= 240) {
				slideX = 240;
			} else {
				moving = 0;
				slideX += 20;
			}
		} else if (slideX <= -2) {
			slideX = -2;
		} else if (slideX - 30 <= -2) {
			slideX -= (short) (slideX - -2);
		} else {
			slideX -= 30;
		}
		// Drawing from the last slot down keeps slot 0, the selected one, on top; its icon kind is
		// (index + menuIndex) % 6, so the icons rotate as the cursor moves.
		for (byte index = (byte) (ByteTables.mainMenuItems.length - 1); index >= 0; index -= 1) {
			drawSlot(graphics, rowBase + itemOffsets[index], 246, (byte) ((index + menuIndex) % 6), index == 0);
			if (exitRequested) {
				if (itemOffsets[index] >= 0) {
					itemOffsets[index] = 0;
				} else {
					itemOffsets[index] += 17;
					moving = 0;
				}
			} else if (itemOffsets[index] <= -(18 * index)) {
				itemOffsets[index] = (short) -(18 * index);
			} else {
				// Farther slots move faster, 3 * (index + 1) pixels per frame, so all arrive close
				// together.
				itemOffsets[index] -= 3 * (index + 1);
				moving = 0;
			}
		}
		TileMap.resetClip(graphics);
		if (moving != 0) {
			if (exitRequested) {
				updateMenuState();
				return;
			}
			String text = strings[ByteTables.mainMenuItems[menuIndex]];
			int textX = rowBase + 37;
			TextRenderer.drawAligned(graphics, text, textX, rowY + 2, 16777215,
					highlightColors[Math.abs(colorTick) % highlightColors.length], 20);
			drawArrowIcon(graphics, textX + blinkCounter + TextRenderer.measureWidth(text),
					rowY + 2 + (TextRenderer.getLineHeight() - arrowImage.getHeight()) / 2, (byte) 3);
			if (blinkCounter >= 5) {
				blinkCounter = 0;
			} else {
				blinkCounter += 1;
			}
		}
	}

	/**
	 * Draws `lines` parallel one-pixel lines, the first and last in their own colours for a bevel.
	 * Paths with a horizontal span of 40 or less are offset sideways, wider ones downward, so the
	 * band keeps its thickness.
	 */
	private static void drawShadedLine(Graphics graphics, short x1, short y1, short x2, short y2, byte lines) {
		int colorStart = 10079334;
		int colorMid = 10092390;
		int colorEnd = 3368448;
		for (int i = 0; i < lines; i += 1) {
			if (i == 0) {
				graphics.setColor(colorStart);
			} else if (i == lines - 1) {
				graphics.setColor(colorEnd);
			} else {
				graphics.setColor(colorMid);
			}
			if (Math.abs(x2 - x1) <= 40) {
				graphics.drawLine(x1 + i, y1, x2 + i, y2);
			} else {
				graphics.drawLine(x1, y1 + i, x2, y2 + i);
			}
		}
	}

	/**
	 * Covers the top and bottom with black bands (320 - visibleHeight) / 2 high, each edged with a
	 * border strip; 256 gives 32-pixel bands.
	 */
	private void drawLetterbox(Graphics graphics, int visibleHeight) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, (320 - visibleHeight) / 2);
		graphics.fillRect(0, 320 - (320 - visibleHeight) / 2, 240, (320 - visibleHeight) / 2);
		drawHorizontalBorder(graphics, 0, (320 - visibleHeight) / 2, 240, 3);
		drawHorizontalBorder(graphics, 0, 320 - (320 - visibleHeight) / 2, 240, 3);
	}

	/**
	 * Per-frame renderer for the current state; several cases also advance their animation and
	 * switch state when it ends.
	 */
	public final void drawState(Graphics graphics) {
		int lineHeight = TextRenderer.getLineHeight();
		int centerY = (320 - lineHeight) / 2;
		switch (state) {
			case -2: {
				graphics.setColor(splashColors[splashIndex]);
				graphics.fillRect(0, 0, 240, 320);
				Image image = splashImages[splashIndex];
				graphics.drawImage(image, (240 - image.getWidth()) / 2, (320 - image.getHeight()) / 2, 0);
				if (splashIndex == 1) {
					graphics.drawImage(spImage, 0, 0, 0);
				}
				// Each splash image stays 15 frames; after the last one the shared resources are
				// loaded.
				counter += 1;
				if (counter >= 15) {
					splashIndex += 1;
					counter = 0;
					if (splashIndex >= splashImages.length) {
						setMenuState((byte) -1);
						return;
					}
				}
				break;
			}
			case -1:
				// Drawing the bar sets loadPending; applyPendingState does the load afterwards.
				drawLoadingBar(graphics);
				return;
			case 0: {
				String text = strings[15];
				drawTitleBackground(graphics);
				int y = centerY - 3 - panelImage.getHeight();
				drawTiledBox(graphics, -2, y - 2, 244, panelImage.getHeight() + lineHeight + 4, 3);
				graphics.drawImage(panelImage, (240 - panelImage.getWidth()) / 2, y, 0);
				TextRenderer.drawAligned(graphics, text, 120, y + panelImage.getHeight(), 16777215, 6710886, 17);
				setButtonLabels("OK", "CLOSE");
				return;
			}
			case 1:
				drawBackground(graphics);
				drawMenuRow(graphics);
				setButtonLabels("OK", "CLOSE");
				return;
			case 2: {
				drawBackground(graphics);
				String text = strings[16];
				drawTiledBox(graphics, -2, centerY - 3, 244, lineHeight + 6, 3);
				TextRenderer.drawAligned(graphics, text, 120, centerY - 3 + (lineHeight + 6) / 2, 16777215,
						highlightColors[Math.abs(colorTick) % highlightColors.length], 3);
				return;
			}
			case 3:
				graphics.drawImage(titleImages[0], bgOffsetX, 0, 0);
				fade.draw(graphics, 0, 0, 0);
				// Title images move only after the fade has finished. The first slides left one
				// pixel per frame until right-aligned, the second moves right to x 0, and the
				// third rises 10 pixels per frame; when the third reaches the bottom edge the
				// white fade of state 5 starts.
				if (fade.stepFadeOut()) {
					if (bgOffsetX <= 240 - titleImages[0].getWidth()) {
						bgOffsetX = (short) (240 - titleImages[0].getWidth());
					} else {
						bgOffsetX -= 1;
					}
					graphics.drawImage(titleImages[1], bgBottomX, 320 - titleImages[1].getHeight(), 0);
					if (bgBottomX >= 0) {
						bgBottomX = 0;
					} else {
						bgBottomX += 1;
					}
					graphics.drawImage(titleImages[2], 240 - titleImages[2].getWidth() / 10 * 8, bgOffsetY, 0);
					if (bgOffsetY <= 320 - titleImages[2].getHeight()) {
						bgOffsetY = (short) (320 - titleImages[2].getHeight());
						setState((byte) 5);
						fade.fill(16777215, 0);
						fade.setFade(25, 0, 255);
					} else {
						bgOffsetY -= 10;
					}
					TileMap.resetClip(graphics);
					drawBanner(graphics);
					return;
				}
				TileMap.resetClip(graphics);
				drawBanner(graphics);
				return;
			case 4:
				// After the intro the banner reveal starts, with the fade at full alpha and the
				// title images placed off their rest positions.
				if (playIntro(graphics)) {
					setState((byte) 12);
					fade.setFade(25, 0, 225);
					fade.alpha = 255;
					bgBottomX = (short) (240 - titleImages[1].getWidth());
					bgOffsetY = 300;
					return;
				}
				break;
			case 5:
				drawBackground(graphics);
				fade.draw(graphics, 0, 0, 0);
				// When the fade finishes, state 2 waits for any key with the music stopped.
				if (fade.stepPingPong()) {
					setState((byte) 2);
					sound.stopCurrent();
					return;
				}
				break;
			case 6:
			case 8:
				drawMapInfo(graphics);
				setButtonLabels(null, "BACK");
				return;
			// Each row shows its label right-aligned at 118 and its value left-aligned at 122; the
			// selected row gets a colour-cycled bar.
			case 7: {
				drawTitleBackground(graphics);
				setButtonLabels("OK", "BACK");
				int rowH = TextRenderer.getLineHeight() + 2;
				byte[] labelsD = ByteTables.settingNames;
				int y = 50;
				for (int idx = 0; idx < labelsD.length; idx += 1) {
					if (idx == subIndex) {
						drawBorderedBox(graphics, -2, y - 1, 244, rowH, 3, true);
					}
					TextRenderer.drawAligned(graphics,
							new StringBuffer().append(strings[labelsD[idx]]).append(" |").toString(), 118, y, 16777215,
							6710886, 24);
					switch (idx) {
						case 0:
							TextRenderer.drawAligned(graphics, strings[ByteTables.onOffNames[settingOn[idx] ? 0 : 1]], 122, y,
									16777215, 6710886, 20);
							break;
						case 1:
							TextRenderer.drawAligned(graphics, strings[ByteTables.keyLayoutNames[settingOn[idx] ? 0 : 1]], 122, y,
									16777215, 6710886, 20);
							break;
						case 2:
							TextRenderer.drawAligned(graphics, strings[ByteTables.onOffNames[settingOn[idx] ? 0 : 1]], 122, y,
									16777215, 6710886, 20);
							break;
					}
					y = y + rowH + 3;
				}
				if (subIndex != 1) {
					return;
				}
				// On row 1 the matching key-help table fills a box whose bottom is at y 280; both
				// tables are read for the standard table's length.
				int listH = ByteTables.standardKeysHelp.length * rowH;
				int listY = 280 - listH;
				drawTiledBox(graphics, -2, listY, 244, listH, 2);
				byte[] rows = settingOn[subIndex] ? ByteTables.standardKeysHelp : ByteTables.rotatedKeysHelp;
				for (int i = 0; i < ByteTables.standardKeysHelp.length; i += 1) {
					TextRenderer.drawAligned(graphics, strings[rows[i]], 120, listY, 16777215, 6710886, 17);
					listY += rowH;
				}
				return;
			}
			case 9: {
				// Step 0 fades the picture in; once the fade is done, fadeAlpha drops 0.1 per
				// frame, and then the current page is loaded once and the text box enabled. Step 1
				// fades out and loads a new game.
				switch (prologueStep) {
					case 0:
						EffectUtil.drawWave(graphics, titleImages[2], false, fadeAlpha, 0, 0, titleImages[2].getWidth(),
								titleImages[2].getHeight(), 0, (320 - barHeight) / 2, 20);
						TileMap.resetClip(graphics);
						if (fade.stepFadeOut()) {
							if (fadeAlpha > 0.1D) {
								fadeAlpha -= 0.1F;
							} else {
								if (!bossTalked) {
									bossTalked = true;
									font.setText(strings[ByteTables.prologuePages[dialogIndex]],
											240 - bossImage.getWidth() - 10, bossImage.getHeight(), 1);
								}
								bossReady = true;
							}
						} else {
							fade.draw(graphics, 0, 0, 0);
						}
						break;
					case 1:
						EffectUtil.drawWave(graphics, titleImages[2], false, fadeAlpha, 0, 0, titleImages[2].getWidth(),
								titleImages[2].getHeight(), 0, (320 - barHeight) / 2 - 15, 20);
						fade.draw(graphics, 0, 0, 0);
						if (fade.stepFadeIn()) {
							setMenuState((byte) 7);
						}
						break;
				}
				TileMap.resetClip(graphics);
				graphics.setColor(0);
				// Bands here are a third of the leftover height, 50 pixels with barHeight 170, not
				// the half used in the intro.
				graphics.fillRect(0, 0, 240, (320 - barHeight) / 3);
				graphics.fillRect(0, 320 - (320 - barHeight) / 3, 240, (320 - barHeight) / 3);
				drawHorizontalBorder(graphics, 0, (320 - barHeight) / 3, 240, 3);
				int bottomBand = 320 - (320 - barHeight) / 3;
				drawHorizontalBorder(graphics, 0, bottomBand, 240, 3);
				if (bossReady) {
					int bossY = bottomBand - bossImage.getHeight() - 5;
					drawTiledBox(graphics, -2, bossY, 244, bossImage.getHeight() + 2, 2);
					graphics.drawImage(bossImage, 5, bossY, 0);
					TextRenderer.setShadow(true, 16777215, 6710886);
					TextRenderer.drawPage(graphics, 5 + bossImage.getWidth(), bossY, 20, 16777215);
					setButtonLabels("OK", null);
				}
				return;
			}
			case 10:
				drawMessage(graphics, strings[71]);
				setButtonLabels("OK", "BACK");
				return;
			case 11: {
				// The level map: paths joined up to maxIndex, level icons and the marker and name
				// on the cursor.
				graphics.drawImage(lbgImage, 0, 0, 0);
				short[] xs = {
					71, 30, 78, 115, 175, 164, 140, 38,
					118, 195, 110, 198
				};
				short[] ys = {
					242, 186, 143, 217, 247, 190, 140, 82,
					66, 97, 54, 26
				};
				byte[] steps = {
					1, 2, 4, 6, 2, 5, 3, 2,
					1, 3, 4, 5, 6
				};
				String[] names = {
					"\u5149\u660e\u5c9b", "\u68ee\u6797", "\u5149\u660e\u8def\u53e3",
					"\u81ea\u7531\u5e7f\u573a", "\u9ed8\u8272\u68ee\u6797", "\u672b\u65e5\u6d1e\u7a74",
					"\u653e\u9010\u9ad8\u5730", "\u9b54\u6751", "\u5730\u7262\u6697\u5f71", "\u9b54\u7a9f"
				};
				drawLetterbox(graphics, 256);
				// A segment to level i is drawn only when i is unlocked, so the path reaches the
				// highest unlocked level.
				for (int i = 0; i < 10; i += 1) {
					TileMap.resetClip(graphics);
					if (i > 0 && i <= maxIndex) {
						drawShadedLine(graphics, xs[i], ys[i], xs[i - 1], ys[i - 1], (byte) 4);
					}
				}
				for (int i = 0; i < 10; i += 1) {
					// levelIconImage holds 30 by 39 cells side by side: locked levels show column
					// 0 and unlocked ones the column given by steps.
					graphics.setClip(xs[i] - 15, ys[i] - 19, 30, 39);
					if (i > maxIndex) {
						graphics.drawImage(levelIconImage, xs[i] - 15, ys[i] - 19, 0);
					} else {
						graphics.drawImage(levelIconImage, xs[i] - 15 - steps[i] * 30, ys[i] - 19, 0);
					}
					if (menuIndex == i) {
						TileMap.resetClip(graphics);
						graphics.drawImage(itemImage, xs[i] - itemImage.getWidth() / 2, ys[i] - itemImage.getHeight() - 13, 0);
						TextRenderer.drawAligned(graphics, names[menuIndex], xs[i], ys[i] + 13, 16777215,
								highlightColors[Math.abs(colorTick) % highlightColors.length], 17);
					}
				}
				setButtonLabels("OK", "BACK");
				return;
			}
			case 12: {
				// The small banner waves until bannerFade reaches zero, then the large one until
				// bannerFade2 does, each dropping 0.1 on frames where animFrame is 0 or 4; then
				// both are drawn still and the title scroll begins.
				int halfH = bannerImage.getHeight() / 2;
				if (bannerFade <= 0.0F) {
					graphics.drawImage(bannerSmallImage, 25, halfH, 0);
					if (bannerFade2 <= 0.0F) {
						graphics.drawImage(bannerImage, 10, 0, 0);
						setState((byte) 3);
						return;
					}
					EffectUtil.drawWave(graphics, bannerImage, false, bannerFade2, 0, 0, bannerImage.getWidth(),
							bannerImage.getHeight(), 10, 0, 20);
					if (animFrame % 4 == 0) {
						bannerFade2 = (float) (bannerFade2 - 0.1D);
					}
					return;
				}
				EffectUtil.drawWave(graphics, bannerSmallImage, false, bannerFade, 0, 0, bannerSmallImage.getWidth(),
						bannerSmallImage.getHeight(), 25, halfH, 20);
				if (animFrame % 4 == 0) {
					bannerFade = (float) (bannerFade - 0.1D);
				}
				return;
			}
			case 13: {
				// Rows are line height plus 2 apart with 2 pixels of padding; the selected row is
				// drawn red.
				int panelH = ByteTables.pauseMenuItems.length * (2 + TextRenderer.getLineHeight()) + 2;
				int top = (320 - panelH) / 2;
				drawTiledBox(graphics, -2, top, 244, panelH, 4);
				int rowY = top + 2;
				for (int i = 0; i < ByteTables.pauseMenuItems.length; i += 1) {
					TextRenderer.drawAligned(graphics, strings[ByteTables.pauseMenuItems[i]], 120, rowY,
							i == menuIndex ? 16711680 : 16777215, 0, 17);
					rowY += 2 + TextRenderer.getLineHeight();
				}
				setButtonLabels("OK", "BACK");
				return;
			}
			case 14:
				drawMessage(graphics, strings[70]);
				setButtonLabels("OK", "BACK");
				return;
			case 15:
				drawMessage(graphics, strings[74]);
				setButtonLabels("OK", "BACK");
				return;
			case 17:
			case 18:
				setButtonLabels(state == 17 ? "OK" : null, "BACK");
				TextRenderer.drawAligned(graphics,
						state == 17 ? "\u5f00\u59cb\u65b0\u6e38\u620f\u65e7\u8bb0\u5f55\u5c06\u88ab\u5220\u9664\uff01"
						: "\u6ca1\u6709\u8bb0\u5f55\uff01", 120, centerY, 16777215, 0, 17);
				return;
		}
	}

	/**
	 * Same look as the wait-for-key screen, placed at the caller's y and height.
	 */
	public final void drawHeaderBox(Graphics graphics, int headerY, int headerH) {
		drawBackground(graphics);
		String text = strings[16];
		drawTiledBox(graphics, -2, headerY - 3, 244, headerH + 6, 3);
		TextRenderer.drawAligned(graphics, text, 120, headerY - 3 + (headerH + 6) / 2, 16777215,
				highlightColors[Math.abs(colorTick) % highlightColors.length], 3);
	}

	/**
	 * Restarts the looping music for the main menu or intro after an interruption, and only when
	 * sound is on.
	 */
	public final void resumeState() {
		if (SoundPlayer.enabled) {
			switch (state) {
				case 1:
					playSound((byte) 1, -1);
					return;
				case 4:
					playSound((byte) 0, -1);
					return;
			}
		}
	}

	/**
	 * Skipped while paused. The background is drawn only when not opened from play, so the game
	 * stays visible behind pause confirmations.
	 */
	private void drawMessage(Graphics graphics, String text) {
		if (GameCanvas.isPaused()) {
			return;
		}
		int lineHeight = TextRenderer.getLineHeight();
		int y = (320 - lineHeight) / 2;
		if (!fromGame) {
			drawBackground(graphics);
		}
		drawTiledBox(graphics, -2, y - 3, 244, lineHeight + 6, 3);
		TextRenderer.drawAligned(graphics, text, 120, y - 3 + (lineHeight + 6) / 2, 16777215, 6710886, 3);
	}

	/**
	 * Shows the current page in a large box and a "page/count" counter using the digit sprite.
	 */
	private void drawMapInfo(Graphics graphics) {
		TileMap.resetClip(graphics);
		drawTitleBackground(graphics);
		drawTiledBox(graphics, -2, 37, 244, 240, 4);
		TextRenderer.setShadow(true, 16777215, 4272681);
		TextRenderer.drawPage(graphics, 20, 50, 20, 16777215);
		drawNumberText(graphics,
				new StringBuffer().append(TextRenderer.getPageIndex() + 1).append("/")
				.append(TextRenderer.getPageCount()).toString(),
				109, 305);
	}

	/**
	 * numsImage is a row of 7 by 7 glyphs: digit d sits at x d * 7 and '/' at x 70. For "12/30",
	 * '1' is drawn shifted left 7 under a clip at startX, '2' shifted 14 under the next clip, and
	 * so on, 7 pixels per character. Digit values come from the default-encoded bytes minus '0'.
	 */
	private void drawNumberText(Graphics graphics, String text, int startX, int y) {
		char[] chars = text.toCharArray();
		byte[] bytes = text.getBytes();
		int curX = startX;
		for (int idx = 0; idx < chars.length; idx += 1) {
			graphics.setClip(curX, y, 7, 7);
			if (chars[idx] == '/') {
				graphics.drawImage(numsImage, curX - 70, y, 0);
			} else {
				graphics.drawImage(numsImage, curX - (bytes[idx] - 48) * 7, y, 0);
			}
			curX += 7;
		}
		TileMap.resetClip(graphics);
	}

	/**
	 * Each title image is checked for null so this can run after releaseResources, but the banner
	 * images are not checked.
	 */
	private void drawBackground(Graphics graphics) {
		if (titleImages != null) {
			graphics.drawImage(titleImages[0], 240 - titleImages[0].getWidth(), 0, 0);
		}
		TileMap.resetClip(graphics);
		if (titleImages != null) {
			graphics.drawImage(titleImages[1], 0, 320 - titleImages[1].getHeight(), 0);
		}
		if (titleImages != null) {
			graphics.drawImage(titleImages[2], 240 - titleImages[2].getWidth() / 10 * 8,
					320 - titleImages[2].getHeight(), 0);
		}
		drawBanner(graphics);
	}

	/**
	 * The small banner sits half the large banner's height lower, under the large one.
	 */
	private void drawBanner(Graphics graphics) {
		int bannerY = bannerImage.getHeight() / 2;
		graphics.drawImage(bannerSmallImage, 25, bannerY, 0);
		graphics.drawImage(bannerImage, 10, 0, 0);
	}

	/**
	 * Draws 40 cells 5 pixels wide with no gaps from x 18 to 218; colour index (starTick + 40 + 11
	 * - i) % 11 shifts one cell per frame, so the colours scroll. starTick restarts past 999999 to
	 * stay bounded.
	 */
	private void drawLoadingBar(Graphics graphics) {
		TileMap.resetClip(graphics);
		drawTitleBackground(graphics);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		starCount = 40;
		graphics.setColor(0);
		graphics.fillRect(12, 270, 216, 17);
		graphics.setColor(9276042);
		graphics.fillRect(14, 272, 212, 13);
		graphics.setColor(0);
		graphics.fillRect(15, 273, 210, 11);
		for (int i = 0; i < starCount; i += 1) {
			drawAligned(graphics, 18 + i * 5, 276, 5, 5, 20,
					starColors[(starTick + starCount + starColors.length - i) % starColors.length]);
		}
		TextRenderer.drawAligned(graphics, strings[69], 17, 270 - TextRenderer.getLineHeight() - 2, 16777215,
				6710886, 20);
		starTick += 1;
		if (starTick > 999999) {
			starTick = 0;
		}
		loadPending = true;
	}

	/**
	 * 288 gives 16-pixel bands.
	 */
	public final void drawLetterboxFull(Graphics graphics) {
		drawLetterbox(graphics, 288);
	}

	/**
	 * Plays clips 0 to 4 in turn, moving on when drawAndAdvance reports a clip finished; after
	 * clip 4 it fades and returns true on the frame the fade completes.
	 */
	private boolean playIntro(Graphics graphics) {
		introAnimation.play(introSequence, 1);
		if (introAnimation.drawAndAdvance(graphics, 120, 160) && introSequence < 5) {
			introSequence += 1;
		}
		if (introSequence >= 5) {
			fade.draw(graphics, 0, 0, 0);
			if (fade.stepFadeIn()) {
				return true;
			}
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, (320 - barHeight) / 2);
			graphics.fillRect(0, 320 - (320 - barHeight) / 2, 240, (320 - barHeight) / 2);
			drawHorizontalBorder(graphics, 0, (320 - barHeight) / 2, 240, 3);
			drawHorizontalBorder(graphics, 0, 320 - (320 - barHeight) / 2, 240, 3);
		}
		return false;
	}

	/**
	 * Skipped during a transition. Keeps the indices of the true flags and selects the first; with
	 * flags {false, true, true} options holds "1" and "2" and selectedIndex becomes 1. At least
	 * one flag must be true, since elementAt(0) on an empty Vector throws.
	 */
	public final void setOptions(boolean[] flags) {
		if (GameCanvas.isTransitioning()) {
			return;
		}
		optionPos = 0;
		if (options == null) {
			options = new Vector();
		}
		options.removeAllElements();
		for (int i = 0; i < flags.length; i += 1) {
			if (flags[i]) {
				options.addElement(new StringBuffer().append(i).append("").toString());
			}
		}
		selectedIndex = Byte.parseByte((String) options.elementAt(optionPos));
	}

	/**
	 * Draws a vertical list framed by slices of barImage: a 6-pixel top cap, a 21-pixel middle
	 * strip per visible row and a 7-pixel bottom cap taken from the image's bottom. Hidden rows
	 * take no space. The selected row also sets cmdCode, highlightIndex and maxOffset for
	 * handleOptionInput and draws its command name; disabled rows get icon 0 drawn over them.
	 */
	public final void drawOptionList(Graphics graphics, byte[] labels, boolean[] enabled, byte[][] values,
			boolean[] visible) {
		highlightIndex = -1;
		int cellX = 10;
		int rowY = 10;
		byte iconH = (byte) iconImage.getHeight();
		graphics.setClip(10, 10, barImage.getWidth(), 6);
		graphics.drawImage(barImage, 10, 10, 0);
		int iconX = 10 + (24 - iconH) / 2;
		rowY += 6;
		for (int row = 0; row < labels.length; row += 1) {
			cellX = iconX;
			graphics.setClip(10, rowY, barImage.getWidth(), 21);
			graphics.drawImage(barImage, 10, rowY - 6, 0);
			if (visible[row]) {
				if (selectedIndex == row) {
					int nameX;
					// With values, each value icon sits 24 pixels apart and the cursor frames the
					// column at cursorOffset; otherwise the cursor frames the label icon and only
					// column 0 exists.
					if (values[row] != null && enabled[row]) {
						maxOffset = (byte) (values[row].length - 1);
						int valueX = 10;
						for (int col = 0; col < values[row].length; col += 1) {
							if (cursorOffset == col) {
								highlightIndex = cursorOffset;
								graphics.setClip(0, 0, 240, 320);
								graphics.drawImage(cursorImage, valueX - 3, rowY - 4, 0);
							}
							drawIcon(graphics, cellX, rowY + 1, values[row][col]);
							cellX += 24;
							valueX += 24;
						}
						nameX = valueX;
					} else {
						maxOffset = 0;
						graphics.setClip(0, 0, 240, 320);
						graphics.drawImage(cursorImage, 7, rowY - 4, 0);
						drawIcon(graphics, iconX, rowY + 1, labels[row]);
						nameX = cellX + (iconH + 3);
					}
					cmdCode = labels[selectedIndex];
					String text = strings[ByteTables.commandNames[labels[selectedIndex]]];
					graphics.setClip(0, 0, 240, 320);
					TextRenderer.drawAligned(graphics, text, nameX + 2, rowY + 1,
							highlightColors[Math.abs(colorTick) % highlightColors.length], 16777215, 20);
				} else {
					drawIcon(graphics, iconX, rowY + 1, labels[row]);
				}
				if (!enabled[row]) {
					drawIcon(graphics, iconX, rowY + 1, (byte) 0);
				}
				cellX = 10;
				rowY += 21;
			}
		}
		// Read by handleOptionInput, so drawing must run before input for the confirm check to
		// match what is shown.
		noneSelected = !enabled[selectedIndex];
		graphics.setClip(cellX, rowY, barImage.getWidth(), 7);
		graphics.drawImage(barImage, cellX, rowY - barImage.getHeight() + 7, 0);
	}

	/**
	 * iconImage is a strip of square icons, each as wide as the image is high; icon n is shifted n
	 * sizes left under the clip.
	 */
	private void drawIcon(Graphics graphics, int x, int y, byte which) {
		byte iconSize = (byte) iconImage.getHeight();
		graphics.setClip(x, y, iconSize, (byte) iconImage.getHeight());
		graphics.drawImage(iconImage, x - which * iconSize, y, 0);
		TileMap.resetClip(graphics);
	}

	/**
	 * Codes 1 and 2 move through the enabled rows with wraparound and reset the column; codes 4
	 * and 8 wrap the column between 0 and maxOffset from the last draw; code 262144 runs the
	 * selected command with the highlighted column unless the row is disabled.
	 */
	public final void handleOptionInput() {
		if (KeyState.wasPressed(1)) {
			cursorOffset = 0;
			optionPos -= 1;
			if (optionPos < 0) {
				optionPos = (byte) (options.size() - 1);
			}
			selectedIndex = Byte.parseByte((String) options.elementAt(optionPos));
			return;
		}
		if (KeyState.wasPressed(2)) {
			cursorOffset = 0;
			optionPos += 1;
			if (optionPos >= options.size()) {
				optionPos = 0;
			}
			selectedIndex = Byte.parseByte((String) options.elementAt(optionPos));
		} else if (KeyState.wasPressed(4)) {
			cursorOffset -= 1;
			if (cursorOffset < 0) {
				cursorOffset = maxOffset;
			}
		} else if (KeyState.wasPressed(8)) {
			cursorOffset += 1;
			if (cursorOffset > maxOffset) {
				cursorOffset = 0;
			}
		} else if (KeyState.wasPressed(262144) && !noneSelected) {
			owner.runCommand(cmdCode, highlightIndex);
		}
	}

	/**
	 * Returns true when neither key was pressed, and otherwise returns the result of
	 * font.nextPage().
	 */
	public final boolean canProceed() {
		// nextPage is only asked when one of the two keys was pressed
		if (!KeyState.wasPressed(2) && !KeyState.wasPressed(262144) || font.nextPage()) {
			return true;
		}
		return false;
	}

	/**
	 * The portrait starts pushed down by its own height and drawDialog raises it 15 pixels per
	 * frame; with a null image dialogOffset keeps its previous value.
	 */
	public final void setDialog(String text, String name, Image image) {
		dialogImage = image;
		dialogName = name;
		font.setText(text, 210, 54, 0);
		if (image != null) {
			dialogOffset = (byte) image.getHeight();
		}
	}

	/**
	 * scale is 120 / total by integer division, so the bar is about 60 pixels wide; with total 40,
	 * scale is 3, the width 40 * 3 / 2 = 60, and current 10 prints "30/120". total 0 throws on the
	 * division, and a total above 120 gives scale 0.
	 */
	public final void drawProgress(Graphics graphics, int current, int total, byte[] icons) {
		byte scale = (byte) ((120 << 10) / (total << 10));
		drawBar(graphics, 7, 291, total * scale / 2, 6, current / 2, 0, 6710886, 16476988, 14422530);
		drawNumberText(graphics, new StringBuffer().append(current * scale).append("/").append(total * scale).toString(),
				70, 290);
		// Tokens start just inside the top-right corner.
		drawTokens(graphics, icons, 240 - boxImage.getWidth() - 5, 5);
	}

	/**
	 * Each positive count gets a box drawn at x, and x then moves left one box width, so tokens
	 * stack from the right; counts of zero or less take no space. The goods icon is column i and
	 * its count sits in the box's lower right.
	 */
	private void drawTokens(Graphics graphics, byte[] counts, int x, int y) {
		byte iconSize = (byte) goodsImage.getHeight();
		for (int i = 0; i < counts.length; i += 1) {
			if (counts[i] > 0) {
				graphics.drawImage(boxImage, x, y, 0);
				int tokenX = x + (boxImage.getWidth() - iconSize) / 2;
				int tokenY = y + (boxImage.getHeight() - iconSize) / 2;
				graphics.setClip(tokenX, tokenY, iconSize, iconSize);
				graphics.drawImage(goodsImage, tokenX - i * iconSize, tokenY, 0);
				drawNumberText(graphics, new StringBuffer().append("").append(counts[i]).toString(),
						x + boxImage.getWidth() - numsImage.getHeight(),
						y + boxImage.getHeight() - numsImage.getHeight());
				x -= boxImage.getWidth();
			}
		}
		TileMap.resetClip(graphics);
	}

	/**
	 * Draws attack and defense at the top left, a 46-pixel panel above the bottom with the swaying
	 * portrait clipped to 40 by 40, three bars with their numbers, and the token boxes. percent is
	 * hp * 100 / maxHp, so hp 30 of 120 gives 25, and maxHp 0 throws.
	 */
	public final void drawUnitStats(Graphics graphics, Image image, int magic, int stamina, int hp, int maxHp,
			int barWidth, int attack, int defense, byte[] goods) {
		byte iconH = (byte) iconImage.getHeight();
		byte fontH = (byte) numsImage.getHeight();
		int baseY = 320 - TextRenderer.getLineHeight() - 46;
		drawIcon(graphics, 5, 5, (byte) 2);
		drawNumberText(graphics, new StringBuffer().append("").append(attack).toString(), 5 + iconH, 5 + iconH - fontH);
		drawIcon(graphics, 5 + iconH + 20, 5, (byte) 4);
		drawNumberText(graphics, new StringBuffer().append("").append(defense).toString(), 5 + iconH + 20 + iconH,
				5 + iconH - fontH);
		drawTiledBox(graphics, -4, baseY, 248, 46, 3);
		graphics.setClip(5, baseY + 3, 40, 40);
		graphics.drawImage(image, 5 - (image.getWidth() - 40) / 2 + shakeX, baseY + 3 - (image.getHeight() - 40) / 2 + shakeY, 0);
		// The portrait sways 1 pixel per frame: left to -15, right to +15, back to 0, then the
		// same vertically, so a full cycle takes 120 frames.
		switch (shakeState) {
			case 0:
				shakeX -= 1;
				if (shakeX <= -15) {
					shakeState = 1;
				}
				break;
			case 1:
				shakeX += 1;
				if (shakeX >= 15) {
					shakeState = 2;
				}
				break;
			case 2:
				shakeX -= 1;
				if (shakeX <= 0) {
					shakeX = 0;
					shakeState = 3;
				}
				break;
			case 3:
				shakeY -= 1;
				if (shakeY <= -15) {
					shakeState = 4;
				}
				break;
			case 4:
				shakeY += 1;
				if (shakeY >= 15) {
					shakeState = 5;
				}
				break;
			case 5:
				shakeY -= 1;
				if (shakeY <= 0) {
					shakeY = 0;
					shakeState = 0;
				}
				break;
		}
		TileMap.resetClip(graphics);
		graphics.setColor(highlightColors[Math.abs(colorTick) % highlightColors.length]);
		graphics.drawRect(5, baseY + 3, 40, 40);
		int hpY = baseY + 40 - hpImage.getHeight() + 3;
		graphics.drawImage(hpImage, 50, hpY, 0);
		int rowBottom = hpY + hpImage.getHeight();
		int barX = 50 + (hpImage.getWidth() + 1);
		drawBar(graphics, barX, rowBottom - 7 - 4 + 3, stamina, 7, stamina, 0, 6710886, 9631899, 959516);
		drawNumberText(graphics, new StringBuffer().append(stamina).append("/").append(stamina).toString(),
				barX + 2 + stamina + 3, rowBottom - 7 - 4 + 3);
		drawBar(graphics, barX, rowBottom - 24 + 4, magic, 7, magic, 0, 6710886, 5634559, 290286);
		drawNumberText(graphics, new StringBuffer().append(magic).append("/").append(magic).toString(),
				barX + 2 + magic + 3, rowBottom - 24 + 4);
		int percent = hp * 100 / maxHp;
		drawBar(graphics, barX, rowBottom - 36 + 4, barWidth, 7, percent, 0, 6710886, 16476988, 14422530);
		drawNumberText(graphics, new StringBuffer().append(percent).append("/").append(barWidth).toString(),
				barX + 2 + barWidth + 3, rowBottom - 36 + 4);
		drawTokens(graphics, goods, 240 - boxImage.getWidth() - 5, 5);
	}

	/**
	 * Paints the track width + 1 wide, frames it, then draws the filled part as one line per row:
	 * shade on the first row, highlight on the second, shade on the rest. For height 7 that is
	 * rows 0 and 1 plus rows 2 to 5.
	 */
	private static void drawBar(Graphics graphics, int x, int y, int width, int height, int filled, int frame, int fill,
			int highlight, int shade) {
		graphics.setColor(fill);
		graphics.fillRect(x, y, width + 1, height);
		graphics.setColor(frame);
		graphics.drawRect(x - 1, y - 1, width + 2, height);
		graphics.setColor(highlight);
		graphics.drawLine(x, y + 1, x + filled, y + 1);
		graphics.setColor(shade);
		graphics.drawLine(x, y, x + filled, y);
		for (int row = 0; row < height - 3; row += 1) {
			graphics.drawLine(x, y + row + 2, x + filled, y + row + 2);
		}
	}

	/**
	 * Tiles alphaImage over the clipped area, looping one extra row and column to cover any
	 * remainder, then draws `border` nested outlines growing outward and bevel lines. Without
	 * alphaImage it fills black and skips the border.
	 */
	private void drawTiledBox(Graphics graphics, int x, int y, int w, int h, int border) {
		Image alpha = this.alphaImage;
		graphics.setClip(x, y, w, h);
		if (alpha == null) {
			graphics.setColor(0);
			graphics.fillRect(x, y, w, h);
			return;
		}
		int width = alpha.getWidth();
		int height = alpha.getHeight();
		for (int i = 0; i < h / height + 1; i += 1) {
			for (int j = 0; j < w / width + 1; j += 1) {
				graphics.drawImage(alpha, x + j * width, y + i * height, 20);
			}
		}
		TileMap.resetClip(graphics);
		for (int i = 0; i < border; i += 1) {
			graphics.setColor(6247236);
			graphics.drawRect(x - i, y - i, w + i * 2, h + i * 2);
		}
		graphics.setColor(12169637);
		graphics.drawLine(x - border, y - border, x - border, y + border * 2 + h - border);
		graphics.drawLine(x - border, y - border, x + w + border * 2 - border, y - border);
		graphics.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
		graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
		graphics.setColor(1709586);
		graphics.drawLine(x + 1, y + 1, x + w - 2, y + 1);
		graphics.drawLine(x + 1, y + 1, x + 1, y + h - 2);
		graphics.drawLine(x + w + border * 2 - border, y - border, x + w + border * 2 - border, y + border * 2 + h - border);
		graphics.drawLine(x - border, y + border * 2 + h - border, x + w + border * 2 - border, y + border * 2 + h - border);
	}

	/**
	 * Draws a 70-pixel text panel near the bottom, the portrait right-aligned above it and clipped
	 * to its own height so it rises into view, the speaker name centred above, the current page,
	 * and an arrow when more lines remain.
	 */
	public final void drawDialog(Graphics graphics) {
		int dialogY = 256 - TextRenderer.getLineHeight() - 10;
		drawTiledPanel(graphics, 2, dialogY - 3, 234, 70, true);
		if (dialogImage != null) {
			graphics.setClip(240 - dialogImage.getWidth(), dialogY - 5 - dialogImage.getHeight(),
					dialogImage.getWidth(), dialogImage.getHeight());
			graphics.drawImage(dialogImage, 240 - dialogImage.getWidth(),
					dialogY - 5 - dialogImage.getHeight() + dialogOffset, 0);
		}
		TileMap.resetClip(graphics);
		// The raise stops at 0 instead of going negative.
		if (dialogOffset - 15 <= 0 || dialogOffset <= 0) {
			dialogOffset = 0;
		} else {
			dialogOffset -= 15;
		}
		TextRenderer.setShadow(true, 5810897, 1066849);
		TextRenderer.setShadow(true, 16777215, 4272681);
		font.drawText(graphics, new StringBuffer().append(dialogName).append(":").toString(),
				5 + (TextRenderer.measureWidth(new StringBuffer().append(dialogName).append(":").toString()) + 8) / 2,
				dialogY - TextRenderer.getLineHeight() - 9, 17, 0);
		TextRenderer.setShadow(true, 16777215, 4272681);
		TextRenderer.drawPage(graphics, 8, dialogY + 5, 20, 16777215);
		if (TextRenderer.hasMoreLines()) {
			drawArrowIcon(graphics, 120, dialogY - 3 + 64, (byte) 1);
		}
	}

	/**
	 * Wraps to 216 pixels; drawTextBox reads the result.
	 */
	public final void setTextLines(String text) {
		textLines = null;
		textLines = TextRenderer.wrapLines(text, 216);
	}

	/**
	 * The box fits the wrapped lines, (line height + 2) per line plus 8, and ends 20 pixels above
	 * the screen bottom.
	 */
	public final void drawTextBox(Graphics graphics) {
		byte lineStep = (byte) (2 + TextRenderer.getLineHeight());
		short boxH = (short) (textLines.length * lineStep + 8);
		int boxY = 320 - boxH - 20;
		drawBorderedBox(graphics, -4, boxY, 248, boxH, 3, true);
		TextRenderer.setShadow(true, 16711680, 16777215);
		TextRenderer.drawLines(graphics, textLines, 12, boxY + 4, 20, 16777215);
	}

	/**
	 * Null text draws nothing. Lines wrap to 190 pixels and the box is centred vertically; several
	 * lines are left-aligned at 25, a single line is centred at 120. The OK button appears only
	 * once MainCanvas.messageTimer reaches zero.
	 */
	public final void drawMultiLine(Graphics graphics, String text) {
		if (text == null) {
			return;
		}
		Object[] lines;
		int totalH = (lines = TextRenderer.wrapLines(text, 190)).length * TextRenderer.getLineHeight()
				+ (lines.length - 1) * TextRenderer.lineGap;
		int startY = (320 - totalH) / 2;
		drawBorderedBox(graphics, 10, startY - 3, 220, totalH + 6, 3, true);
		if (lines.length > 1) {
			TextRenderer.drawLines(graphics, lines, 25, startY, 20, 16777215);
		} else {
			TextRenderer.drawLines(graphics, lines, 120, startY, 17, 16777215);
		}
		if (MainCanvas.messageTimer <= 0) {
			setButtonLabels("OK", null);
		}
	}

	/**
	 * Same border as drawTiledBox but over a solid fill, colour-cycled when selected.
	 */
	private static void drawBorderedBox(Graphics graphics, int x, int y, int w, int h, int border, boolean selected) {
		if (selected) {
			graphics.setColor(highlightColors[Math.abs(colorTick) % highlightColors.length]);
		} else {
			graphics.setColor(colors[4]);
		}
		graphics.fillRect(x, y, w, h);
		for (int step = 0; step < border; step += 1) {
			graphics.setColor(6247236);
			graphics.drawRect(x - step, y - step, w + step * 2, h + step * 2);
		}
		graphics.setColor(12169637);
		graphics.drawLine(x - border, y - border, x - border, y + border * 2 + h - border);
		graphics.drawLine(x - border, y - border, x + w + border * 2 - border, y - border);
		graphics.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
		graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
		graphics.setColor(1709586);
		graphics.drawLine(x + 1, y + 1, x + w - 2, y + 1);
		graphics.drawLine(x + 1, y + 1, x + 1, y + h - 2);
		graphics.drawLine(x + w + border * 2 - border, y - border, x + w + border * 2 - border, y + border * 2 + h - border);
		graphics.drawLine(x - border, y + border * 2 + h - border, x + w + border * 2 - border, y + border * 2 + h - border);
	}

	/**
	 * Draws `rows` border lines with a light line above and a dark line below.
	 */
	private static void drawHorizontalBorder(Graphics graphics, int x, int y, int w, int rows) {
		for (int i = 0; i < rows; i += 1) {
			graphics.setColor(6247236);
			graphics.drawLine(x, y + i, x + w, y + i);
		}
		graphics.setColor(12169637);
		graphics.drawLine(x, y - 1, x + w, y - 1);
		graphics.setColor(1709586);
		graphics.drawLine(x, y + rows, x + w, y + rows);
	}

	/**
	 * Fills a rectangle placed by a MIDP Graphics anchor value; any anchor not listed, such as 20,
	 * leaves x and y as the top-left corner.
	 */
	private static void drawAligned(Graphics graphics, int x, int y, int w, int h, int align, int color) {
		switch (align) {
			case 3:
				x -= w >> 1;
				y -= h >> 1;
				break;
			case 6:
				y -= h >> 1;
				break;
			case 10:
				x -= w;
				y -= h >> 1;
				break;
			case 17:
				x -= w >> 1;
				break;
			case 24:
				x -= w;
				break;
			case 33:
				x -= w >> 1;
				y -= h;
				break;
			case 36:
				y -= h;
				break;
			case 40:
				x -= w;
				y -= h;
				break;
		}
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}

	/**
	 * The source image has a 9-pixel margin on each side; tiles step by size minus 18 and start 9
	 * pixels out, so the margins fall outside the clip. A three-colour frame and corner pieces
	 * from uiImage follow.
	 */
	private void drawTiledPanel(Graphics graphics, int x, int y, int w, int h, boolean selected) {
		graphics.setClip(x, y, w, h);
		Image image = selected ? alphaImage : uiImageAlt;
		int tileW = image.getWidth() - 18;
		int tileH = image.getHeight() - 18;
		for (int i = 0; i < h / tileH + 1; i += 1) {
			for (int j = 0; j < w / tileW + 1; j += 1) {
				graphics.drawImage(image, x + j * tileW - 9, y + i * tileH - 9, 20);
			}
		}
		Image corner = this.uiImage;
		TileMap.resetClip(graphics);
		int dark = 5061169;
		int light = 16777215;
		int mid = 14134117;
		graphics.setColor(dark);
		graphics.drawLine(x, y - 3, x + w, y - 3);
		graphics.setColor(light);
		graphics.drawLine(x, y - 2, x + w, y - 2);
		graphics.setColor(mid);
		graphics.drawLine(x, y - 1, x + w, y - 1);
		graphics.setColor(dark);
		graphics.drawLine(x - 3, y, x - 3, y + h);
		graphics.setColor(light);
		graphics.drawLine(x - 2, y, x - 2, y + h);
		graphics.setColor(mid);
		graphics.drawLine(x - 1, y, x - 1, y + h);
		graphics.setColor(mid);
		graphics.drawLine(x, y + h, x + w, y + h);
		graphics.setColor(light);
		graphics.drawLine(x, y + h + 1, x + w, y + h + 1);
		graphics.setColor(dark);
		graphics.drawLine(x, y + h + 2, x + w, y + h + 2);
		graphics.setColor(mid);
		graphics.drawLine(x + w, y, x + w, y + h);
		graphics.setColor(light);
		graphics.drawLine(x + w + 1, y, x + w + 1, y + h);
		graphics.setColor(dark);
		graphics.drawLine(x + w + 2, y, x + w + 2, y + h);
		graphics.setClip(x - 3, y - 3, 12, 12);
		graphics.drawImage(corner, x - 3, y - 3, 0);
		graphics.setClip(x + w, y - 3, 3, 3);
		graphics.drawImage(corner, x + w - (corner.getWidth() - 3), y - 3, 0);
		graphics.setClip(x + w - 9, y + h - 9, 12, 12);
		graphics.drawImage(corner, x + w - (corner.getWidth() - 12) - 9, y + h - (corner.getWidth() - 12) - 9, 0);
		graphics.setClip(x - 3, y + h, 3, 3);
		graphics.drawImage(corner, x - 3, y + h - (corner.getWidth() - 3), 0);
		TileMap.resetClip(graphics);
	}

	/**
	 * arrowImage holds four square frames side by side; index picks the frame.
	 */
	private void drawArrowIcon(Graphics graphics, int x, int y, byte index) {
		byte iconSize = (byte) (arrowImage.getWidth() / 4);
		graphics.setClip(x, y, iconSize, iconSize);
		graphics.drawImage(arrowImage, x - index * iconSize, y, 0);
		TileMap.resetClip(graphics);
	}

	/**
	 * Ignored during a transition. Stops music, resets the cursor, records the target and shows
	 * the loading bar; the work itself happens in applyPendingState once the bar has been drawn.
	 */
	public final void setMenuState(byte menuState) {
		if (GameCanvas.isTransitioning()) {
			return;
		}
		if (sound != null) {
			sound.stopCurrent();
		}
		menuIndex = 0;
		loadPending = false;
		nextState = menuState;
		setState((byte) -1);
	}

	/**
	 * Does nothing until drawLoadingBar has run for the pending step. If a load throws, the
	 * exception is printed and loadPending stays set when no setState ran, so the next call tries
	 * again.
	 */
	public final void applyPendingState() {
		if (!loadPending) {
			return;
		}
		try {
			switch (nextState) {
				// First load: drops the splash images, gets the font and the shared UI images,
				// builds the sound player over nine MIDI tracks and shows the sound prompt.
				case -1:
					splashImages = null;
					spImage = null;
					System.gc();
					font = IMidlet.getFontInstance();
					iconImage = Image.createImage("/res/icon.png");
					hpImage = Image.createImage("/res/hp.png");
					barImage = Image.createImage("/res/r.png");
					cursorImage = Image.createImage("/res/r1.png");
					numsImage = Image.createImage("/res/nums.png");
					uiImage = Image.createImage("/res/ui.png");
					uiImageAlt = Image.createImage("/res/ui0.png");
					alphaImage = Image.createImage("/res/alpha1.png");
					buttonImage = Image.createImage("/res/botton.png");
					selectImage = Image.createImage("/res/select.png");
					arrowImage = Image.createImage("/res/arrow.png");
					cursorArrowImage = Image.createImage("/res/arrow.png");
					itemImage = Image.createImage("/res/item.png");
					boxImage = Image.createImage("/res/box.png");
					goodsImage = Image.createImage("/res/goods.png");
					panelImage = Image.createImage("/res/phone.png");
					sound = new SoundPlayer(new String[]{
						"/res/sound/cg.mid", "/res/sound/main.mid",
						"/res/sound/open.mid", "/res/sound/boss.mid",
						"/res/sound/at.mid", "/res/sound/win.mid",
						"/res/sound/tip.mid", "/res/sound/lose.mid",
						"/res/sound/get.mid"
					}, new int[][]{
						{
							0, 0, 0
						},
						{
							1, 0, 0
						},
						{
							2, 0, 0
						},
						{
							3, 0, 0
						},
						{
							4, 0, 0
						},
						{
							5, 0, 0
						},
						{
							6, 0, 0
						},
						{
							7, 0, 0
						},
						{
							8, 0, 0
						}
					}, new boolean[]{
						true, true, false, true, false, false, false,
						false, false, false
					}, false);
					setState((byte) 0);
					break;
				// Loads the intro's banners, animation and fade, starts the intro and loops track
				// 0.
				case 1:
					panelImage = null;
					bannerSmallImage = Image.createImage("/res/banner1.png");
					bannerImage = Image.createImage("/res/banner.png");
					panelImage = Image.createImage("/res/cg.png");
					introAnimation = new AnimationPlayer("/res/cg.dat", panelImage);
					fade = new FadeImage(0, 240, 320);
					setState((byte) 4);
					frameImage = Image.createImage("/res/menu.png");
					playSound((byte) 0, -1);
					break;
				// Drops intro resources, reloads any menu images released by an earlier step, and
				// shows the main menu.
				case 2:
					fade = null;
					panelImage = null;
					if (introAnimation != null) {
						introAnimation.releaseImage();
						introAnimation = null;
					}
					System.gc();
					if (bannerImage == null) {
						bannerSmallImage = Image.createImage("/res/banner1.png");
						bannerImage = Image.createImage("/res/banner.png");
					}
					if (frameImage == null) {
						frameImage = Image.createImage("/res/menu.png");
					}
					if (titleImages == null) {
						titleImages = new Image[]{
							Image.createImage("/res/title0.png"),
							Image.createImage("/res/title1.png"),
							Image.createImage("/res/title2.png")
						};
					}
					setState((byte) 1);
					playSound((byte) 1, -1);
					break;
				// Prepares the prologue: the fade starts at full alpha and the text starts at its
				// first page.
				case 3:
					if (fade == null) {
						fade = new FadeImage(0, 240, 320);
					}
					frameImage = null;
					System.gc();
					bossImage = Image.createImage("/res/bosst.png");
					fade.setFade(25, 0, 225);
					fade.alpha = 255;
					bgOffsetY = 320;
					prologueStep = 0;
					dialogIndex = 0;
					fadeAlpha = 0.9F;
					bossTalked = false;
					setState((byte) 9);
					break;
				// The map cursor starts on the highest unlocked level: saveVersion 3 gives
				// maxIndex 2, and a missing save is clamped to 0. Menu art is released before the
				// map images load.
				case 4:
				case 6:
					maxIndex = (byte) (MainCanvas.saveVersion - 1);
					if (returnFromSave) {
						maxIndex = (byte) (owner.readSaveVersion() - 1);
					}
					if (maxIndex < 0) {
						maxIndex = 0;
					}
					menuIndex = maxIndex;
					releaseResources();
					sound.resetCurrent();
					System.gc();
					loadLevelImages();
					returnFromSave = false;
					break;
				case 5:
					// Map index 0 starts level 1.
					owner.startGameLevel((byte) (savedIndex + 1));
					break;
				case 7:
					releaseResources();
					System.gc();
					owner.startNewGame();
					break;
			}
			loadPending = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops menu and intro images so memory can be reclaimed before the level map or a game; fade
	 * is released before its reference is cleared.
	 */
	private void releaseResources() {
		titleImages = null;
		if (fade != null) {
			fade.release();
		}
		fade = null;
		bossImage = null;
		lbgImage = null;
		bannerSmallImage = null;
		bannerImage = null;
		frameImage = null;
		System.gc();
	}

	/**
	 * Loop count -1 is used for the looping music tracks and 1 for one-shot sounds.
	 */
	public final void playSound(byte track, int loops) {
		sound.play(track, loops);
	}

	/**
	 * An IOException reaches the catch in applyPendingState, leaving the state unchanged.
	 */
	private void loadLevelImages() throws IOException {
		lbgImage = Image.createImage("/res/lbg.png");
		levelIconImage = Image.createImage("/res/licon.png");
		setState((byte) 11);
	}
}
