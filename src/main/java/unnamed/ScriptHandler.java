/*
 * Runs the in-game tutorial and cutscene scripts that Lua drives, and draws the hints, fades,
 * dialogs and overlays those scripts ask for. A script starts through runScript, which pauses the
 * game timer and clears every hint flag. While it waits, onTick reads the opcode in luaArgs[0]
 * once per tick and either finishes the step at once or keeps polling until a condition holds.
 * LuaState.setbWait(false) releases the script to its next step. Several long steps (flash, burst,
 * fade) are only released from render, so onTick and render must both run each frame and share the
 * static flags. The same state feeds item tips, dialog lines, floating text bubbles and a pausable
 * play timer.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.LuaState;

public final class ScriptHandler {
	private int op;
	private GameController game;
	public static boolean hintShown = false;
	public static boolean introStarted = false;
	public static int introStep = 0;
	private static boolean showMoveHint = false;
	private static boolean showPlaceHint = false;
	private static boolean showBombHint = false;
	private static boolean showAvoidHint = false;
	public static boolean inputEnabled = true;
	private static boolean showItemHint = false;
	private static int placeHintCell = 0;
	private static int itemHintCell = 0;
	private static boolean timerArmed = true;
	private static int counter = 0;
	public static boolean flashing = false;
	public static int flashTick = 0;
	public static boolean cameraMoving = false;
	public static boolean cameraEnabled = true;
	private static boolean fadeActive = false;
	private int fadeStep;
	private static Boss[] spriteList;
	private static int tickCount = 0;
	private static boolean blockPending = false;
	public static boolean bombWait = false;
	private static boolean burstActive = false;
	private int burstStep;
	private int burstPhase;
	/**
	 * Launch angles in degrees for the 20 burst particles, filled by render when the burst's rise
	 * phase ends.
	 */
	public static int[] burstAngle = new int[20];
	public static int[] burstSpeed = new int[20];
	public static boolean waitFinished = false;
	/**
	 * Arguments of the current Lua callback: index 0 holds the opcode that onTick switches on, and
	 * the later entries hold that opcode's parameters as Lua numbers or strings.
	 */
	public static Object[] luaArgs;
	public static boolean pendingTip = false;
	public static boolean overlayActive = false;
	private String text;
	/**
	 * Frame counter for the rising text; any value above 10 means nothing is drawn, so the
	 * starting value of 11 keeps it hidden until setText.
	 */
	public int scrollStep;
	private int targetIndex;
	private int frameCounter;
	private int tipX;
	private int tipBaseY;
	private int fadeTarget;
	private static Rect tipPanel;
	private boolean tipShowing;
	public static boolean fadeIn = false;
	/**
	 * One flag per item tip, indexed by tile number minus 40; showTip sets an entry to 1 so each
	 * tip appears only once.
	 */
	public static int[] tipSeen = new int[7];
	/**
	 * Two slots for terrain types that still need a tip; -1 or any value of 0 or less marks a slot
	 * as empty.
	 */
	static int[] newTerrains = { -1, -1 };
	public static int[] terrainSeen = new int[6];
	private Actor pendingPanel;
	public static Image tipBackground;
	private static Image tipBackground2;
	private static TextBox dialogText;
	private static int dialogIndex;
	private static int dialogLimit;
	private static int dialogTick;
	public static boolean dialogActive;
	private static String dialogName;
	private static String dialogBody;
	private static int dialogPages;
	private static int dialogPage;
	private static int charsPerLine;
	private static Image dialogImage;
	private static int spare = 0;
	private static int[] codes = { 57087, 719378 };
	private static int[] bubbleX;
	private static int[] bubbleY;
	private static boolean[] bubbleActive;
	private static String[] bubbleText;
	private static int[] bubbleAge;
	private static Vector bubbleQueue;
	private static int bubbleDelay = 0;
	private static boolean bubblePending = false;
	public static boolean idle = false;
	public static boolean reviveHold = false;
	public static int reviveTimer = 0;
	public static boolean battleForecastShown = false;
	public static int lastTip = 0;
	public static boolean scriptRunning = false;
	/**
	 * Icon tile ids for items 0 to 5 in uiPicBank1; item 6 never reaches this lookup because
	 * showTip returns earlier for it.
	 */
	private static int[] tipIconIds = { 94, 93, 95, 92, 156, 144 };
	public static boolean stopped = false;
	private String pendingScript;
	private static boolean scriptReady = true;
	private static Vector pendingScripts;
	/**
	 * Key codes, stored as decimal strings, that close the current overlay; render compares
	 * GameCanvas.lastKey against them in that string form.
	 */
	static Vector dismissKeys = new Vector();
	private static Image tipImage;
	private static String tipText;
	private static int tipY;
	private static TextBox textTable;
	private static boolean timerRunning;
	private static long startTime;
	private static long pauseStart;
	public static boolean timerPaused;
	private static long elapsedMs;

	/**
	 * Sets only the per-instance counters. Nearly all tutorial state is static, so it is shared by
	 * every instance and survives from one handler to the next.
	 */
	public ScriptHandler(GameController controller) {
		this.op = -1;
		this.targetIndex = 0;
		this.scrollStep = 11;
		this.frameCounter = 0;
		this.fadeTarget = 0;
		this.tipShowing = false;
		this.fadeStep = 0;
		this.burstStep = 0;
		this.burstPhase = 0;
		this.frameCounter = 0;
		this.pendingScript = null;
		this.game = controller;
	}

	// Executes the current Lua callback opcode (luaArgs[0]) once per tick.
	public final void onTick() {
		int i;
		// Retries one queued script per tick; if the runner is still busy, runScript adds the name
		// to the end of the queue again.
		if (this.pendingScripts != null && this.pendingScripts.size() > 0) {
			String next = this.pendingScripts.firstElement().toString();
			this.pendingScripts.removeElementAt(0);
			runScript(next); // queues it again while a script still runs
		}
		// With no Lua running, the script named by opcode 5 is started here; scriptReady stays
		// true until runScript accepts the script, so a refused start is retried on later ticks.
		if (!LuaRunner.isRunning()) {
			if (this.scriptReady) {
				this.scriptReady = (!runScript(this.pendingScript));
			}
			return;
		}
		// A visible message box or dialog blocks the script, so every opcode below waits until the
		// player closes it.
		if (MessageBox.isVisible()) {
			return;
		}
		if (this.dialogActive) {
			return;
		}
		// Once a step has released its wait, this tick only logs the opcode and no further work is
		// done for it.
		if (this.waitFinished) {
			System.out.println("iluaFunc:" + BaseLib.rawTonumber(luaArgs[0]).intValue());

			return;
		}
		try {
			this.op = BaseLib.rawTonumber(luaArgs[0]).intValue();
			switch (this.op) {
			// On the first call this starts the intro and clears Player2's pending task. On later
			// calls it waits until the cursor exists and Player2's pending task has caught up with
			// the active one.
			case 0:
				if (!introStarted) {
					introStarted = true;
					introStep = 0;
					Player2.pendingTask = null;
				} else if ((GameController.cursor != null) && (Player2.pendingTask == Player2.activeTask)) {
					LuaState.setbWait(false);
				}
				break;
			case 1:
				showMoveHint = true;
				break;
			// Waits luaArgs[1] ticks. timerArmed starts true, so with luaArgs[1] = 3 the counter
			// reads 1, 2, 3 and the wait is released on the third tick. A later call then finds
			// timerArmed false, re-arms it and resets the count.
			case 2:
				if (!this.timerArmed) {
					this.timerArmed = true;
					this.counter = 0;
				} else {
					this.counter += 1;
					if (this.counter >= BaseLib.rawTonumber(luaArgs[1]).intValue()) {
						this.timerArmed = false;

						LuaState.setbWait(false);
					}
				}
				break;
			case 3:
				// Cells are indexed row-major from 0, while cursor tiles start at 1. With 10
				// columns, cell 23 matches the cursor at tileX 4, tileY 3, and reaching it clears
				// the move, place and avoid hints.
				this.showPlaceHint = true;
				this.placeHintCell = BaseLib.rawTonumber(luaArgs[1]).intValue();
				if (GameController.cursor.tileX - 1
						+ (GameController.cursor.tileY - 1) * this.game.map.tileMap.cols == BaseLib
						.rawTonumber(luaArgs[1]).intValue()) {
					this.showMoveHint = false;
					this.showPlaceHint = false;
					this.showAvoidHint = false;
					LuaState.setbWait(false);
				}
				break;
			case 4:
				this.hintShown = true;
				break;
			case 5:
				// Stores the next script for onTick to launch once the current one has stopped;
				// endScript disables the runner and releases the wait.
				this.pendingScript = BaseLib.rawTostring(luaArgs[1]);
				this.scriptReady = true;
				endScript();
				break;
			case 6:
				// Holds input and shows the bomb hint until at least one bomb is on the field.
				// After that it restores hintShown and releases the script.
				this.hintShown = false;
				this.showBombHint = true;
				this.bombWait = true;
				this.inputEnabled = false;
				if (GameController.bombCount > 0) {
					this.showBombHint = false;
					this.bombWait = false;
					this.hintShown = true;

					LuaState.setbWait(false);
				}
				break;
			case 7:
				this.showAvoidHint = true;
				break;
			case 8:
				this.inputEnabled = false;
				break;
			case 9:
				// Gives input back and waits until the bomb count falls to zero, which suggests
				// the placed bomb has gone off.
				this.inputEnabled = true;
				bombWait = true;
				if (GameController.bombCount == 0) {
					this.bombWait = false;
					LuaState.setbWait(false);
				}
				break;
			case 10:
				// Only an item name equal to this exact string marks its cell with extra value 42;
				// other names only record the cell for the item hint.
				this.itemHintCell = BaseLib.rawTonumber(luaArgs[2]).intValue();
				if (BaseLib.rawTostring(luaArgs[1]).equals("速度碎片")) {
					this.game.map.tileMap.cellExtras[this.itemHintCell] = 42;
				}
				break;
			case 11:
			default:
				break;
			case 12:
				this.showItemHint = true;
				if (GameController.cursor.tileX - 1
						+ (GameController.cursor.tileY - 1) * this.game.map.tileMap.cols == BaseLib
						.rawTonumber(luaArgs[1]).intValue()) {
					this.showItemHint = false;
					LuaState.setbWait(false);
				}
				break;
			case 13:
				// Shows luaArgs[1] in the tip box with icon tipIconIds[2]. The icon is assigned
				// after showTextBox, so it replaces anything that call set.
				this.bombWait = true;
				String message = BaseLib.rawTostring(luaArgs[1]);
				Image icon = GameMenuScreen.uiPicBank1.getTileImage(this.tipIconIds[2]);

				showTextBox(message, -1);

				MessageBox.icon = icon;
				break;
			case 14:
				// Ends the script session: clears every hint flag and restarts the play timer that
				// runScript paused.
				this.scriptRunning = false;
				resetState();
				resumeTimer();
				break;
			case 15:
				// The flash is started once and animated by render, which sets Player2.fading
				// after 15 frames; the wait is released on the first tick that sees that flag.
				if (Player2.fading) {
					LuaState.setbWait(false);
				} else if (!flashing) {
					flashing = true;
					flashTick = 0;
				}
				break;
			case 16:
				showTextBox(BaseLib.rawTostring(luaArgs[1]), -1);
				break;
			case 17:
				this.bombWait = true;
				break;
			case 18:
				// Turns every cell whose extra value is 1 into a flame and clears the cell to -1,
				// then releases the script in the same tick.
				for (i = 0; i < this.game.map.tileMap.cellExtras.length; ++i) {
					if (this.game.map.tileMap.cellExtras[i] == 1) {
						GridUnit.flames[i] = 1;

						this.game.map.tileMap.cellExtras[i] = -1;
					}
				}
				LuaState.setbWait(false);
				break;
			case 19:
				// Converts the cell index in luaArgs[1] to a 0-based column and row; setPosition
				// takes 1-based tiles, hence the +1.
				i = BaseLib.rawTonumber(luaArgs[1]).intValue()
						% this.game.map.tileMap.cols;
				int j = BaseLib.rawTonumber(luaArgs[1]).intValue()
						/ this.game.map.tileMap.cols;
				// A name equal to this string uses ghost 0 and moves the audio focus to it. Any
				// other name must carry the ghost index as a number from character 4 on, and that
				// ghost is also flashed and given the facing in luaArgs[3].
				if (BaseLib.rawTostring(luaArgs[2]).equals("古树长老")) {
					EffectPool.ghosts[0].over = false;
					EffectPool.ghosts[0].setPosition(i + 1, j + 1);

					AudioManager.focus(0);
				} else {
					EffectPool.ghosts[Integer.parseInt(BaseLib
							.rawTostring(luaArgs[2]).substring(4))].over = false;

					EffectPool.ghosts[Integer.parseInt(BaseLib
							.rawTostring(luaArgs[2]).substring(4))]
									.setPosition(i + 1, j + 1);

					EffectPool.ghosts[Integer.parseInt(BaseLib
							.rawTostring(luaArgs[2]).substring(4))]
									.startFlash();
					EffectPool.ghosts[Integer.parseInt(BaseLib
							.rawTostring(luaArgs[2]).substring(4))].dir = BaseLib
							.rawTonumber(luaArgs[3]).intValue();
				}
				break;
			case 20:
				// The first tick starts the skill flash for the named skill. Once flashTimer
				// reaches 9, the skill is unlocked and its start time is set 190000 ms before now,
				// then the script is released.
				if (!GameMenuScreen.effectActive) {
					if (BaseLib.rawTostring(luaArgs[1]).equals("激光炮")) {
						GameMenuScreen.startSkillFlash(0);
					} else if (BaseLib.rawTostring(luaArgs[1]).equals("飞碟")) {
						GameMenuScreen.startSkillFlash(1);
					} else if (BaseLib.rawTostring(luaArgs[1]).equals("保护罩")) {
						GameMenuScreen.startSkillFlash(2);
					}
				} else if (GameMenuScreen.flashTimer >= 9) {
					this.game.skillUnlocked[GameMenuScreen.effectId] = true;

					this.game.skillStartTime = (elapsedTime() + -190000L);
					LuaState.setbWait(false);
				}
				break;
			case 21:
				this.cameraMoving = true;
				int targetX = 0;
				int targetY = 0;
				// A positive cell index targets that cell, with tiles 24 pixels wide; 0 or a
				// negative index targets the goal tile.
				if (BaseLib.rawTonumber(luaArgs[1]).intValue() > 0) {
					targetX = BaseLib.rawTonumber(luaArgs[1]).intValue()
							% this.game.map.tileMap.cols * 24;

					targetY = BaseLib.rawTonumber(luaArgs[1]).intValue()
							/ this.game.map.tileMap.cols * 24;
				} else {
					targetX = Actor.goalTile[0] * 24;
					targetY = Actor.goalTile[1] * 24;
				}
				// The target counts as framed when its screen x lies in the 100–200 window or the
				// map cannot scroll further on that axis, and the same holds for y in 140–180;
				// then the script is released.
				if (((GameCanvas.inRange(MapRenderer.toScreenX(targetX), 100, 200))
						|| ((this.game.map.getScrollX() <= 0) || (-this.game.map
								.getScrollX()
								+ this.game.map.getViewScrollX() <= 240)))
						&& ((GameCanvas.inRange(MapRenderer.toScreenY(targetY), 140, 180))
								|| ((this.game.map.getScrollY() <= 0) || (-this.game.map
										.getScrollY()
										+ this.game.map.getViewScrollY() <= 320)))) {
					LuaState.setbWait(false);
				} else {
					// Otherwise the map scrolls 12 pixels per tick on each axis that is off.
					// Scrolling starts past 140 or below 100 on x and past 180 or below 140 on y,
					// so the camera settles well inside the release window.
					if (MapRenderer.toScreenX(targetX) > 140) {
						this.game.map.scrollX(12);
					} else if (MapRenderer.toScreenX(targetX) < 100) {
						this.game.map.scrollX(-12);
					}
					if (MapRenderer.toScreenY(targetY) > 180) {
						this.game.map.scrollY(12);
					} else if (MapRenderer.toScreenY(targetY) < 140) {
						this.game.map.scrollY(-12);
					}
				}
				break;
			case 22:
				this.cameraMoving = false;

				// Waits until the cursor sits within x 80–160 and y 120–200 on screen, or the play
				// area edge on that axis is already at the screen border.
				if (((GameCanvas.inRange(MapRenderer.toScreenX(GameController.cursor.x),
						80, 160)) || (MapRenderer.toScreenX(GameController.areaLeft * 24) <= 24)
						|| (MapRenderer.toScreenX(GameController.areaRight * 24) >= 264))
						&& ((GameCanvas.inRange(MapRenderer.toScreenY(GameController.cursor.y),
								120, 200))
								|| (MapRenderer.toScreenY(GameController.areaTop * 24) <= 24)
								|| (MapRenderer.toScreenY(GameController.areaBottom * 24) >= 344))) {
					LuaState.setbWait(false);
				}
				break;
			case 23:
				this.cameraEnabled = false;
				break;
			case 24:
				this.cameraEnabled = true;
				break;
			case 25:
				startFade(0);
				break;
			case 26:
				startFade(1);
				break;
			case 27:
				// Puts the cursor on the given cell, converted to 1-based tiles, and centres the
				// map on its pixel position.
				int m = BaseLib.rawTonumber(luaArgs[1]).intValue()
						% this.game.map.tileMap.cols;
				int i1 = BaseLib.rawTonumber(luaArgs[1]).intValue()
						/ this.game.map.tileMap.cols;
				GameController.cursor.setTile(m + 1, i1 + 1);
				this.game.map.centerOn(GameController.cursor.x,
						GameController.cursor.y);
				break;
			case 28:
				// Starts the burst once; render runs it and releases the script after the
				// particles finish.
				if (!burstActive) {
					this.burstStep = 0;
					burstActive = true;
					this.burstPhase = 0;
					Player2.fading = false;
				}
				break;
			case 29:
				break;
			case 30:
				// Same cleanup as opcode 14, and also selects entry 0 of the screen image cache.
				this.scriptRunning = false;
				resetState();
				resumeTimer();
				GameScreen.imageCache.select(0);
				break;

			case 31:
				showStartDialog();
				break;
			case 32:
				startDialog(1, BaseLib.rawTonumber(luaArgs[1]).intValue(),
						BaseLib.rawTonumber(luaArgs[2]).intValue());
				break;
			case 33:
				GameController.cursor.dir = BaseLib.rawTonumber(luaArgs[1]).intValue();
				break;
			case 34:
				Player2.releasePics();
				MapRenderer.unloadMapData();

				// Frees the player pictures and the map data before asking for state 11, so the
				// next state must load its own.
				this.game.requestState(11);
				break;
			case 35:
				i1 = BaseLib.rawTonumber(luaArgs[1]).intValue()
						% this.game.map.tileMap.cols;
				int i2 = BaseLib.rawTonumber(luaArgs[1]).intValue()
						/ this.game.map.tileMap.cols;

				// Aims the camera two rows above the ghost's cell, ready for opcode 36. If the
				// first cell's column is within 3 of the cursor column, the second cell in
				// luaArgs[2] is used instead.
				this.targetIndex = (BaseLib.rawTonumber(luaArgs[1]).intValue() - 2
						* this.game.map.tileMap.cols);
				if (Math.abs(i1 - GameController.cursor.tileX) < 3) {
					i1 = BaseLib.rawTonumber(luaArgs[2]).intValue()
							% this.game.map.tileMap.cols;

					i2 = BaseLib.rawTonumber(luaArgs[2]).intValue()
							/ this.game.map.tileMap.cols;

					this.targetIndex = (BaseLib.rawTonumber(luaArgs[2]).intValue() - 2
							* this.game.map.tileMap.cols);
				}
				EffectPool.ghosts[0].over = false;
				EffectPool.ghosts[0].setPosition(i1 + 1, i2 + 1);

				AudioManager.focus(0);
				break;
			case 36:
				this.cameraMoving = true;
				// Pans to the cell stored by opcode 35, with the same release window and 12-pixel
				// steps as opcode 21.
				targetX = this.targetIndex % this.game.map.tileMap.cols * 24;

				targetY = this.targetIndex / this.game.map.tileMap.cols * 24;
				if (((GameCanvas.inRange(MapRenderer.toScreenX(targetX), 100, 200))
						|| ((this.game.map.getScrollX() <= 0) || (-this.game.map
								.getScrollX()
								+ this.game.map.getViewScrollX() <= 240)))
						&& ((GameCanvas.inRange(MapRenderer.toScreenY(targetY), 140, 180))
								|| ((this.game.map.getScrollY() <= 0) || (-this.game.map
										.getScrollY()
										+ this.game.map.getViewScrollY() <= 320)))) {
					LuaState.setbWait(false);
				} else {
					if (MapRenderer.toScreenX(targetX) > 140) {
						this.game.map.scrollX(12);
					} else if (MapRenderer.toScreenX(targetX) < 100) {
						this.game.map.scrollX(-12);
					}
					if (MapRenderer.toScreenY(targetY) > 180) {
						this.game.map.scrollY(12);
					} else if (MapRenderer.toScreenY(targetY) < 140) {
						this.game.map.scrollY(-12);
					}
				}
				break;
			case 37:
				// Starts the white fade-in that render advances every frame. The wait ends once
				// fadeStep reaches 5, and fadeStep is the same counter used by startFade.
				if (!this.fadeIn) {
					this.fadeStep = 0;
					this.fadeIn = true;
				} else if (this.fadeStep >= 5) {
					LuaState.setbWait(false);
				}
				break;
			case 38:
				// Sets blockPending for the rest of the session, so every later tick updates
				// ghosts 0 to 5. The named ghost is asked to think while it is not attacking.
				this.blockPending = true;
				if (!EffectPool.ghosts[Integer.parseInt(BaseLib.rawTostring(
						luaArgs[1]).substring(4))].attacking) {
					EffectPool.ghosts[Integer.parseInt(BaseLib
							.rawTostring(luaArgs[1]).substring(4))].think();
				}
				break;
			case 39:
				// The first tick creates the five falling-object slots that updateSprites fills.
				// Counting from the next tick, the cursor is killed when tickCount is 70 and the
				// script is released once it passes 100.
				if (spriteList == null) {
					spriteList = new Boss[5];
				} else {
					if (tickCount == 70) {
						GameController.cursor.kill();
					}
					if (tickCount > 100) {
						LuaState.setbWait(false);
					}
					tickCount += 1;
				}
				break;
			case 40:
				// While no lives are left, the cursor is revived each tick; otherwise the script
				// continues only when the intro flag is off.
				if ((GameController.lives == 0)) {
					GameController.cursor.revive();

				} else if (!introStarted) {
					LuaState.setbWait(false);
				}
				break;
			case 41:
				break;
			case 42:
				this.scriptRunning = false;
				resetState();
				resumeTimer();

				endScript();

				// Clearing the highest unlocked level raises it by one, up to a cap of 29, and
				// starts the unlock flash before returning to state 11.
				if ((GameMenuScreen.difficultyLevel == GameController.level)
						&& (GameMenuScreen.difficultyLevel < 29)) {
					GameMenuScreen.difficultyLevel += 1;

					GameMenuScreen.startFlash();
				}

				this.game.requestState(11);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after an exception, so a step that cleared the wait is always marked
			// finished and a pending no-run flag is always cleared.
			if (!LuaState.getbWait()) {
				this.waitFinished = true;
			}
			if (LuaState.getbNoRun()) {
				LuaState.setbNoRun(false);
			}
		}

		if (blockPending) {
			int n;
			for (n = 0; n < 6; ++n) {
				if (EffectPool.ghosts[n] != null) {
					EffectPool.ghosts[n].updateDead();
				}
			}
		}
	}

	/**
	 * Keeps five random objects falling around the cursor during opcode 39. Each empty slot has a
	 * 1-in-3 chance each call of spawning 180 pixels above the cursor, or within 80 px sideways
	 * and 50 px vertically of that point. Slot 2 spawns straight overhead.
	 */
	public final void updateSprites() {
		if (spriteList != null)
			for (int i = 0; i < spriteList.length; ++i) {
				if (spriteList[i] == null) {
					if (GameCanvas.randomInt(1, 3) == 1)
						if (i == 2) {
							spriteList[i] = new Boss(GameCanvas.randomInt(1, 3),
									GameController.cursor.x,
									GameController.cursor.y - 180);
						} else {
							spriteList[i] = new Boss(GameCanvas.randomInt(1, 3),
									GameCanvas.randomInt(GameController.cursor.x - 80,
											GameController.cursor.x + 80),
											GameCanvas.randomInt(
													GameController.cursor.y - 180 - 50,
													GameController.cursor.y - 180 + 50));
						}
				} else if (spriteList[i].finished) {
					// Finished objects are respawned only while opcode 39 is current. Slot 0 then
					// returns directly above the cursor and the others return at random spots.
					if (39 == this.op)
						if (i == 0) {
							spriteList[i] = new Boss(GameCanvas.randomInt(1, 3),
									GameController.cursor.x,
									GameController.cursor.y - 180);
						} else {
							spriteList[i] = new Boss(GameCanvas.randomInt(1, 3),
									GameCanvas.randomInt(GameController.cursor.x - 80,
											GameController.cursor.x + 80),
											GameCanvas.randomInt(
													GameController.cursor.y - 180 - 50,
													GameController.cursor.y - 180 + 50));
						}
				} else
					spriteList[i].drawOnce();
			}
	}

	/**
	 * Target 0 darkens the screen and target 1 clears it; render advances fadeStep and releases
	 * the script when the fade completes.
	 */
	private void startFade(int target) {
		this.fadeTarget = target;
		this.fadeStep = 0;
		fadeActive = true;
	}

	public final void render(Graphics g) {
		int j6;
		// Masking to 24 bits keeps the counter non-negative, so the modulo indexes into
		// wobbleOffsets can never go negative.
		this.frameCounter += 1;
		this.frameCounter &= 0xffffff;
		// Holds the revive state for 15 frames, then clears it.
		if (reviveHold && ++reviveTimer > 15) {
			reviveHold = false;
		}
		if (flashing) {
			// Moves the flash sprite from 20 px above the top down toward the cursor over 15
			// frames. At flashTick 0 it is drawn at y = -20 and at flashTick 15 at the cursor's
			// screen y minus 20; then it stops and sets Player2.fading for opcode 15.
			j6 = Math.abs(MapRenderer.toScreenX(GameController.cursor.x));

			int bj = Math.abs(MapRenderer.toScreenY(GameController.cursor.y))
					* this.flashTick / 15 - 20;
			GameMenuScreen.teachBank.getTileImage(33);

			GameMenuScreen.teachBank.drawFrame(j6, bj, 3);
			if (this.flashTick > 14) {
				flashing = false;
				Player2.fading = true;
			}
			this.flashTick += 1;
		}
		int bj;
		int k;
		if (this.showItemHint) {
			// The cell's pixel position uses cellWidth on both axes because cells are square.
			j6 = this.itemHintCell % this.game.map.tileMap.cols
					* this.game.map.tileMap.cellWidth;
			int cellY = this.itemHintCell / this.game.map.tileMap.cols
					* this.game.map.tileMap.cellWidth;

			GameScreen.drawOutlinedFontText("请触碰道具", 16777215, 0, 120, 70, 17);
			GameMenuScreen.teachBank.getTileImage(6);

			k = MapRenderer.toScreenX(j6) + this.game.map.tileMap.cellWidth / 2;

			// The pointer sits 10 px above the cell centre and bobs by twice the current wobble
			// offset.
			bj = MapRenderer.toScreenY(cellY) + this.game.map.tileMap.cellWidth / 2
					- 10
					+ (GameMenuScreen.wobbleOffsets[(this.frameCounter
							% GameMenuScreen.wobbleOffsets.length)] << 1);

			GameMenuScreen.teachBank.drawFrame(k, bj, 33);
		}
		if (this.showPlaceHint) {
			j6 = this.placeHintCell % this.game.map.tileMap.cols
					* this.game.map.tileMap.cellWidth;
			int cellY = this.placeHintCell / this.game.map.tileMap.cols
					* this.game.map.tileMap.cellWidth;

			// Outlines the target cell with two green rectangles; on frames where the wobble
			// offset is 1, a white rectangle one pixel outside them makes the cell blink.
			g.setColor(43528);
			g.drawRect(MapRenderer.toScreenX(j6),
					MapRenderer.toScreenY(cellY), this.game.map.tileMap.cellWidth
					- 0, this.game.map.tileMap.cellWidth - 0);

			g.drawRect(MapRenderer.toScreenX(j6) + 1,
					MapRenderer.toScreenY(cellY) + 1,
					this.game.map.tileMap.cellWidth - 2,
					this.game.map.tileMap.cellWidth - 2);
			if (GameMenuScreen.wobbleOffsets[(this.frameCounter
					% GameMenuScreen.wobbleOffsets.length)] == 1) {
				g.setColor(16777215);

				g.drawRect(MapRenderer.toScreenX(j6) - 1,
						MapRenderer.toScreenY(cellY) - 1,
						this.game.map.tileMap.cellWidth + 2,
						this.game.map.tileMap.cellWidth + 2);
			}
			GameMenuScreen.teachBank.getTileImage(6);

			k = MapRenderer.toScreenX(j6) + this.game.map.tileMap.cellWidth / 2;

			bj = MapRenderer.toScreenY(cellY) + this.game.map.tileMap.cellWidth / 2
					+ (GameMenuScreen.wobbleOffsets[(this.frameCounter
							% GameMenuScreen.wobbleOffsets.length)] << 1);

			GameMenuScreen.teachBank.drawFrame(k, bj, 33);
		}
		if (this.showAvoidHint) {
			GameScreen.drawOutlinedFontText("请前往此处躲避炸弹", 16777215, 0, 120, 70,
					17);
		}

		if (this.showBombHint) {
			GameScreen.drawOutlinedFontText("请按5键放置炸弹", 16777215, 0, 120, 70, 17);
			// Draws the bomb key marker 40 px above the cursor.
			drawMarker(MapRenderer.toScreenX(GameController.cursor.x),
					MapRenderer.toScreenY(GameController.cursor.y) - 40, 5);
		}

		if (this.showMoveHint) {
			GameScreen.drawOutlinedFontText("请按2、4、6、8键移动到发光位置", 16777215, 0,
					120, 70, 17);

			// Draws the four direction keys around the cursor: 2 above, 8 below, 4 to the left and
			// 6 to the right.
			drawMarker(MapRenderer.toScreenX(GameController.cursor.x),
					MapRenderer.toScreenY(GameController.cursor.y) - 40, 2);

			drawMarker(MapRenderer.toScreenX(GameController.cursor.x),
					MapRenderer.toScreenY(GameController.cursor.y) + 5, 8);
			drawMarker(MapRenderer.toScreenX(GameController.cursor.x) - 20,
					MapRenderer.toScreenY(GameController.cursor.y) - 20, 4);
			drawMarker(MapRenderer.toScreenX(GameController.cursor.x) + 20,
					MapRenderer.toScreenY(GameController.cursor.y) - 20, 6);
		}

		int bj1;
		if (this.burstActive)
			switch (this.burstPhase) {
			case 0:
				// Rise phase: the sprite climbs 5 px per frame, so after 10 frames it is 50 px
				// above the cursor. That height is the centre of the spray in phase 1.
				this.burstStep += 1;

				GameMenuScreen.teachBank.getTileImage(33);
				GameMenuScreen.teachBank.drawFrame(MapRenderer
						.toScreenX(GameController.cursor.x),
						MapRenderer.toScreenY(GameController.cursor.y)
						- this.burstStep * 5, 3);
				if (this.burstStep >= 10) {
					this.burstPhase += 1;

					this.burstStep = 0;
					for (int i = 0; i < this.burstAngle.length; ++i) {
						// i / 5 * 90 gives each group of five particles its own quadrant:
						// particles 0–4 get 0–89 degrees and particles 5–9 get 90–179 degrees, and
						// so on. Speeds run from 15 to 25.
						this.burstAngle[i] = (GameCanvas.randomInt(0, 89) + i
								/ 5 * 90);

						this.burstSpeed[i] = GameCanvas.randomInt(15, 25);
					}
				}
				break;
			case 1:
				GameMenuScreen.teachBank.getTileImage(63);

				for (int i = 0; i < this.burstAngle.length; ++i) {
					// Each particle moves out along its angle by speed × step. At speed 20 and
					// step 10 its offset radius is 200 before the sine and cosine scaling.
					bj1 = sinScaled(
							this.burstAngle[i],
							this.burstSpeed[i]
									* this.burstStep);

					bj = MapRenderer.toScreenX(GameController.cursor.x)
							+ bj1;

					k = MapRenderer.toScreenY(GameController.cursor.y)
							- 50
							+ cosScaled(
									this.burstAngle[i],
									this.burstSpeed[i]
											* this.burstStep);

					GameMenuScreen.teachBank.drawFrame(bj, k, 3);
				}

				this.burstStep += 1;
				// After 21 frames of spray the burst ends and opcode 28's script is released.
				if (this.burstStep > 20) {
					burstActive = false;
					LuaState.setbWait(false);
				}
				break;
			}

		if (fadeActive) {
			// Darkening steps the last drawTiledClip argument through 20, 40, … 100 and releases
			// at 100. fadeActive stays set, so the full cover is redrawn each frame until another
			// fade or resetState clears it.
			if (this.fadeTarget == 0) {
				if (this.fadeStep >= 5) {
					ImageUtils.drawTiledClip(0, 0, 240, 320, 0, 100);
				} else {
					this.fadeStep += 1;
					ImageUtils.drawTiledClip(0, 0, 240, 320, 0, this.fadeStep * 20);
					if (this.fadeStep >= 5)
						LuaState.setbWait(false);
				}
			} else if (this.fadeStep <= 5) {
				this.fadeStep += 1;
				ImageUtils.drawTiledClip(0, 0, 240, 320, 0, 100 - this.fadeStep * 20);
				if (this.fadeStep >= 5) {
					fadeActive = false;
					LuaState.setbWait(false);
				}
			}
		}
		// Any key listed in dismissKeys closes the whole overlay: image, text, panel and pointer.
		// The list is then emptied.
		if (dismissKeys.contains(new StringBuffer().append(GameCanvas.lastKey).append(
				"").toString())) {
			tipPanel = null;
			tipImage = null;
			tipText = null;
			overlayActive = false;
			dismissKeys.removeAllElements();

			this.tipShowing = false;
		}
		if (tipImage != null) {
			GameCanvas.graphics.drawImage(tipImage, 120, this.tipY, 17);
		}
		if (tipText != null) {
			GameScreen.drawOutlinedFontText(this.tipText, 16777215, 0, 120,
					this.tipY, 17);
		}
		if (tipPanel != null) {
			tipPanel.paint(GameCanvas.graphics);
			if (this.tipShowing) {
				GameMenuScreen.teachBank.getTileImage(6);

				GameMenuScreen.teachBank.drawFrame(this.tipX,
						this.tipBaseY
						+ (GameMenuScreen.wobbleOffsets[(this.frameCounter
								% GameMenuScreen.wobbleOffsets.length)] << 1),
								33);
			}

		}

		// fadeStep rises without limit here; opcode 37 waits only until it reaches 5.
		if (this.fadeIn) {
			this.fadeStep += 1;

			ImageUtils.drawTiledClip(0, 0, 240, 320, 16777215, 20 * this.fadeStep);
		}
	}

	/**
	 * Draws a key hint that bobs in its own direction by the wobble offset, with the key's digit
	 * drawn over the icon. Keys other than 2, 4, 6 and 8, including 5, use the single teachBank
	 * icon instead.
	 */
	private void drawMarker(int x, int y, int key) {
		switch (key) {
		case 2:
			y -= GameMenuScreen.wobbleOffsets[(this.frameCounter
					% GameMenuScreen.wobbleOffsets.length)];

			GameMenuScreen.uiPicBank1.getTileImage(13);
			GameMenuScreen.uiPicBank1.drawFrame(x, y, 33);

			GameMenuScreen.drawNumber(GameMenuScreen.uiPicBank1.getTileImage(32), x - 2,
					y - 7, key, 33, 10);
			break;
		case 4:
			x -= GameMenuScreen.wobbleOffsets[(this.frameCounter
					% GameMenuScreen.wobbleOffsets.length)];

			GameMenuScreen.uiPicBank1.getTileImage(13);
			GameMenuScreen.uiPicBank1.drawFrameAt(x, y, 10, 6);
			GameMenuScreen.drawNumber(GameMenuScreen.uiPicBank1.getTileImage(32), x - 2,
					y - 3, key, 10, 10);
			break;
		case 6:
			x += GameMenuScreen.wobbleOffsets[(this.frameCounter
					% GameMenuScreen.wobbleOffsets.length)];

			GameMenuScreen.uiPicBank1.getTileImage(13);
			GameMenuScreen.uiPicBank1.drawFrameAt(x, y, 6, 5);
			GameMenuScreen.drawNumber(GameMenuScreen.uiPicBank1.getTileImage(32), x + 1,
					y - 3, key, 6, 10);
			break;
		case 8:
			y += GameMenuScreen.wobbleOffsets[(this.frameCounter
					% GameMenuScreen.wobbleOffsets.length)];

			GameMenuScreen.uiPicBank1.getTileImage(13);
			GameMenuScreen.uiPicBank1.drawFrameAt(x, y, 17, 3);
			GameMenuScreen.drawNumber(GameMenuScreen.uiPicBank1.getTileImage(32), x - 2,
					y, key, 17, 10);
			break;
		case 5:
		case 7:
		default:
			y -= GameMenuScreen.wobbleOffsets[(this.frameCounter
					% GameMenuScreen.wobbleOffsets.length)];

			GameMenuScreen.teachBank.getTileImage(8);

			GameMenuScreen.teachBank.drawFrame(x, y, 33);
		}
	}

	public static boolean runScript(String script) {
		System.out.println(" 脚本运行 " + script);
		// A script cannot start while one is flagged as running or the runner is busy. The name is
		// queued once, with duplicates skipped, and false is returned so the caller can retry.
		if ((scriptRunning) || (LuaRunner.isRunning())) {
			System.out.println("脚本运行失败 ");
			if (pendingScripts == null) {
				pendingScripts = new Vector();
			}
			if (!pendingScripts.contains(script)) {
				pendingScripts.addElement(script);
			}

			return false;
		}
		System.out.println(script);
		// Play time is paused only in state 1, so cutscenes in that state do not count toward the
		// timer.
		if (GameController.state == 1) {
			pauseTimer();
		}
		fadeIn = false;
		GameController.comboVisible = false;
		scriptReady = false;
		LuaRunner.enabled = true;
		LuaRunner.getInstance().runScript(script);
		scriptRunning = true;
		// resetState also empties the retry queue, so scripts still waiting there are dropped once
		// this one starts.
		resetState();
		return true;
	}

	/**
	 * Stops the Lua runner and lets any waiting step through; onTick uses this to end the current
	 * script before starting the next one.
	 */
	public static void endScript() {
		LuaRunner.enabled = false;
		LuaState.setbWait(false);
	}

	/**
	 * Returns every hint, camera, fade, flash, bomb and counter flag to its idle value. Both
	 * runScript and the ending opcodes call it, so a new script always begins from the same state.
	 */
	private static void resetState() {
		pendingScripts = null;
		spriteList = null;
		tickCount = 0;
		blockPending = false;
		fadeActive = false;
		flashing = false;
		cameraMoving = false;
		cameraEnabled = true;
		timerArmed = true;
		counter = 0;
		hintShown = false;
		introStarted = false;
		introStep = 0;
		showMoveHint = false;
		showPlaceHint = false;
		showBombHint = false;
		bombWait = false;
		showAvoidHint = false;
		inputEnabled = true;
		showItemHint = false;
		placeHintCell = 0;
		itemHintCell = 0;
		overlayActive = false;
	}

	public static void resume() {
		LuaState.setbWait(false);
	}

	public static void showStartDialog() {
		overlayActive = true;

		startDialog(0, 1, 1);
		dismissKeys.addElement("53");
		dismissKeys.addElement("-5");
		showOverlay(53, null, null, createRect(15, 95, 50, 30), 0);
	}

	/**
	 * dismissKey is appended to the keys already registered, so earlier keys still close this
	 * overlay. Each call also advances the screen's tutorial step.
	 */
	public static void showOverlay(int dismissKey, Image image,
			String text, Rect panel, int textY) {
		if (dismissKeys == null) {
			dismissKeys = new Vector();
		}
		dismissKeys.addElement(dismissKey + "");
		tipImage = image;
		tipText = text;
		tipPanel = panel;
		overlayActive = true;
		GameScreen.tutorialStep += 1;
		tipY = textY;
	}

	/**
	 * Places the bobbing pointer at x 210, y 265; render draws it only while a tip panel is
	 * showing.
	 */
	public final void showTipAt(int x, int y) {
		this.tipX = 210;

		this.tipBaseY = 265;
		this.tipShowing = true;
	}

	/**
	 * Tiles 40 to 46 map to items 0 to 6, and any other tile is ignored. Touching one marks an
	 * item as used, and its tip is shown only the first time. The play timer is paused for the tip
	 * unless it was already paused.
	 */
	public static void showTip(int tile) {
		int HW = 40;
		if ((tile - HW >= 0) && (tile - HW <= 6)) {
			GameController.itemUsed = true;
			int item = tile - HW;
			if (tipSeen[item] == 0) {
				if (!timerPaused) {
					pendingTip = true;
					pauseTimer();
				}
				tipSeen[item] = 1;
				// Item 6 shows an animated panel of actor type 46 instead of a table icon and
				// returns before the icon lookup.
				if (item == 6) {
					Actor shard = new Actor(GameScreen.gameState);
					shard.setType(46);
					showTipWithPanel(new String[] { "星之碎片:", "可以在道具商店中购买道具" },
							-1, shard);
					return;
				}

				String[] lines = { new StringBuffer().append(
						Tables.itemNames[item]).append(":").toString(),
						Tables.itemDescriptions[item] };
				Image icon = GameMenuScreen.uiPicBank1.getTileImage(tipIconIds[item]);
				showTipText(lines, -1);

				MessageBox.icon = icon;
				// Item 5's tip also carries a caption shown in the message box.
				if (item == 5) {
					MessageBox.caption = "按3键切换回炸弹";
				}
			}
		}
	}

	public final void showNewTerrainTip() {
		// A terrain tip waits until play is in state 1 and no message box, script or overlay is
		// showing.
		if (GameController.state != 1) {
			return;
		}
		if (MessageBox.isVisible()) {
			return;
		}
		if (LuaRunner.isRunning()) {
			return;
		}
		if (overlayActive) {
			return;
		}
		if (textTable == null) {
			textTable = new TextBox();
			try {
				textTable.loadText(GameScreen.resources.openStream(9));

			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}
		for (int i = 0; i < 2; ++i) {
			if (newTerrains[i] > 0) {
				int terrain = newTerrains[i] - 20;

				pendingPanel = new Actor(this.game);

				pendingPanel.setType(newTerrains[i]);
				showTipWithPanel(
						new String[] { "新地形：", textTable.getLine(terrain) }, -1,
						pendingPanel);
				pendingPanel = null;

				terrainSeen[terrain] = 1;

				newTerrains[i] = -1;

				return;
			}
		}
	}

	public static void showConfirm(String question) {
		// Loads the tip frame images once and then reuses them; the same lazy load appears in each
		// tip method here.
		if (tipBackground == null) {
			try {
				tipBackground = Image.createImage("/tip.png");

				tipBackground2 = Image.createImage("/tip2.png");
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
			}
		}
		MessageBox.setBackground(tipBackground, 16772312, 100, 12, 12,
				tipBackground2);
		MessageBox.setTextColor(7805191);
		MessageBox.showChoice(question, "是", "否");
	}

	private static void showTipWithPanel(String[] lines,
			int frames, Actor actor) {
		showTipText(lines, -1);
		// Gives the message box an empty icon of 2 × 24 px for type 46 or 2 × 32 px otherwise. The
		// actor passed in only supplies its type, and a new animator plays that type's sequence.
		MessageBox.icon = Image.createImage(2, actor.type == 46 ? 24 : 32);

		MessageBox.iconAnimator = new Actor(GameScreen.gameState);

		MessageBox.iconAnimator.switchSequence(actor.type);
	}

	private static void showTipText(String[] lines, int frames) {
		if (tipBackground == null) {
			try {
				tipBackground = Image.createImage("/tip.png");

				tipBackground2 = Image.createImage("/tip2.png");
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
			}
		}
		MessageBox.setBackground(tipBackground, 16772312, 100, 12, 12,
				tipBackground2);
		MessageBox.setTextColor(7805191);
		// lines[0] becomes the box title and lines[1] the message, so the array needs at least two
		// entries.
		MessageBox.title = lines[0];

		MessageBox.showMessage(lines[1], frames);
	}

	public static void showTextBox(String message, int frames) {
		if (tipBackground == null) {
			try {
				tipBackground = Image.createImage("/tip.png");

				tipBackground2 = Image.createImage("/tip2.png");
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
			}
		}
		MessageBox.setBackground(tipBackground, 16772312, 100, 12, 12,
				tipBackground2);
		MessageBox.setTextColor(7805191);
		MessageBox.showMessage(message, frames);
	}

	// Draws at most three lines of the text, starting at line firstLine.
	private static void drawWrappedText(Graphics g, String text,
			int x, int y, int charsPerLine, int firstLine) {
		if (text.length() <= charsPerLine) {
			g.setColor(6946816);
			GameCanvas.graphics.drawString(text, 20, y, 20);
		} else {
			g.setColor(6946816);
			int i = 0;
			// The caller moves y up by firstLine rows, and row i is drawn at y + i × fontHeight,
			// so the first shown row lands at the box's top text line. The loop stops after three
			// rows or at the last, shorter segment.
			for (i = firstLine; i < text.length() / charsPerLine + 1; ++i) {
				if (i - firstLine > 2) {
					break;
				}
				String str = text.substring(i * charsPerLine);

				if (str.length() <= charsPerLine) {
					GameCanvas.graphics.drawString(text.substring(i * charsPerLine), 20,
							y + GameCanvas.fontHeight * i, 20);
					break;
				}
				GameCanvas.graphics.drawString(text.substring(i * charsPerLine, (i + 1)
						* charsPerLine), 20, y + GameCanvas.fontHeight
						* i, 20);
			}
		}
	}

	/**
	 * Cuts the text into charsPerLine-character rows 14 px apart. For 25 characters with
	 * charsPerLine 10, rows 0 and 1 are full and row 2 holds the last 5.
	 */
	public static void drawTextBlock(Graphics g, String text,
			int x, int y, int charsPerLine, int color) {
		g.setColor(color);
		if (text.length() <= charsPerLine)
			TextBox.drawFontString(text, x, y, 20, true);
		else
			for (int i = 0; i < text.length() / charsPerLine + 1; ++i) {
				String str = text.substring(i * charsPerLine);

				if (str.length() <= charsPerLine) {
					TextBox.drawFontString(text.substring(i * charsPerLine),
							x, y + i * 14, 20, true);

					break;
				}
				TextBox.drawFontString(text.substring(i * charsPerLine, (i + 1)
						* charsPerLine), x, y + i * 14, 20, true);
			}
	}

	/**
	 * Uses a fixed 14 characters per row and 24 px spacing, centred on x 120, whatever
	 * charsPerLine says.
	 */
	public static void drawTextLines(Graphics g, String text,
			int x, int y, int charsPerLine, int color,
			int outlineColor) {
		g.setColor(color);
		if (text.length() <= 14)
			GameScreen.drawOutlinedFontText(text, color, outlineColor, 120,
					y, 17);
		else
			for (int i = 0; i < text.length() / 14 + 1; ++i) {
				String str = text.substring(i * 14);

				if (str.length() <= 14) {
					GameScreen.drawOutlinedFontText(text.substring(i * 14),
							color, outlineColor, 120, y + 24 * i, 17);
					break;
				}
				GameScreen.drawOutlinedFontText(text.substring(i * 14, (i + 1) * 14),
						color, outlineColor, 120, y + 24 * i, 17);
			}
	}

	/**
	 * Draws one frame of the dialog and advances its tick. Each entry must hold a full-width colon
	 * separating the speaker name from the body.
	 */
	public final void updateDialog() {
		int tick;

		if (!this.dialogActive)
			return;
		String line = dialogText.getLine(dialogIndex);
		tick = dialogTick;

		int j3 = 30;
		// Dims the whole screen before drawing the panel. The full panel height is 20 px plus
		// three text lines.
		ImageUtils.drawTiledClip(0, 0, 240, 320, 0, j3);

		int panelHeight = j3 = 20 + 3 * GameCanvas.fontHeight;
		if (tipBackground == null) {
			try {
				tipBackground = Image.createImage("/tip.png");
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
			}
		}
		// Tick 0 of each line splits it into name and body and counts its wrapped text lines. The
		// rounding is up, so 50 characters at 12 per line give 5 lines.
		if (tick == 0) {
			int colon = line.indexOf("：");
			dialogName = line.substring(0, colon);
			System.out.println(new StringBuffer().append("name=").append(dialogName).toString());

			dialogBody = line.substring(colon + 1);
			dialogPages = (dialogBody.length() / charsPerLine
					+ (dialogBody.length() % charsPerLine == 0 ? 0 : 1));

			this.dialogPage = 0;
			dialogImage = null;
		}

		// The panel grows over ticks 0–3, through 0, 24, 49 and 74 px, never taller than its full
		// height.
		if (tick < 4)
			panelHeight = tick * 74 / 3;
		if (panelHeight > j3)
			panelHeight = j3;
		if (tick >= 2) {
			this.dialogName.length();
		}
		MessageBox.drawFrame(GameCanvas.graphics, tipBackground, 16772312, 100, 0,
				320 - panelHeight, 240, j3);

		GameMenuScreen.uiPicBank1.getTileImage(91);

		GameMenuScreen.uiPicBank1.drawFrame(5, 320 - panelHeight + 6, 36);

		GameCanvas.graphics.setColor(16037632);
		GameCanvas.graphics.drawLine(5, 320 - panelHeight + 5, 90, 320 - panelHeight + 5);

		GameCanvas.graphics.setColor(6946816);
		TextBox.drawFontString(dialogName, 46, 320 - panelHeight + 5, 33, true);

		// The body text and next-page arrow appear from tick 5, so the panel finishes growing
		// first.
		if (tick > 4) {
			GameMenuScreen.teachBank.getTileImage(77);

			GameMenuScreen.teachBank.drawFrame(240, 320 - panelHeight - 3, 10);

			drawWrappedText(GameCanvas.graphics, this.dialogBody, 20, 308 - GameCanvas.fontHeight * 3 - this.dialogPage * GameCanvas.fontHeight,
					charsPerLine, this.dialogPage);
		}

		if (tick > 5)
			if ((GameCanvas.lastKey == 53) || (GameCanvas.lastKey == -5)
					|| (GameCanvas.lastKey == -21) || (1001 == GameCanvas.lastKey)) {
				if (dialogPage + 3 >= dialogPages) {
					dialogActive = false;
				} else
					dialogPage += 3;
			}
		// Ending a line moves on to the next one up to dialogLimit, restarting its animation at
		// tick 0.
		if ((!dialogActive) && (dialogIndex < dialogLimit)) {
			dialogIndex++;
			dialogTick = 0;
			dialogActive = true;
			return;
		}
		dialogTick += 1;
	}

	/**
	 * Reloads the dialog text each call and sets the range of lines to play. The wrap width is 200
	 * px divided by the wide character width, so a width of 12 gives 16 characters.
	 */
	public static void startDialog(int paramInt1, int firstLine, int lineCount) {
		try {
			if (dialogText == null)
				dialogText = new TextBox();
			dialogText.loadText(GameScreen.resources.openStream(7));

		} catch (Exception localException) {
			localException.printStackTrace();
		}

		dialogIndex = firstLine;
		dialogLimit = firstLine + lineCount - 1; // the last of lineCount lines
		dialogTick = 0;
		dialogActive = true;
		charsPerLine = (200 / GameConfig.wideCharWidth);
	}

	/**
	 * Five slots of floating text that rise from 40 px above the cursor. A new text goes straight
	 * into a slot only when updateBubbles has run and at least 6 ticks passed since the last one;
	 * otherwise it waits in bubbleQueue.
	 */
	public static void addBubble(String text) {
		if (bubbleX == null) {
			bubbleX = new int[5];

			bubbleY = new int[5];

			bubbleActive = new boolean[5];

			bubbleText = new String[5];

			bubbleAge = new int[5];

			bubbleQueue = new Vector();
		}
		if ((bubblePending) && (bubbleDelay >= 6)) {
			bubbleDelay = 0;
			for (int i = 0; i < 5; ++i) {
				if (!bubbleActive[i]) {
					bubbleActive[i] = true;
					bubbleText[i] = text;

					bubbleX[i] = GameController.cursor.x;

					bubbleY[i] = (GameController.cursor.y - 40);

					bubbleAge[i] = 0;

					bubblePending = false;
					return;
				}
			}

			// With all five slots busy, slot 0 is taken over by the new text.
			bubbleActive[0] = true;
			bubbleText[0] = text;

			bubbleX[0] = GameController.cursor.x;

			bubbleY[0] = (GameController.cursor.y - 40);

			bubblePending = false;
		} else {
			bubbleQueue.addElement(text);
		}
	}

	/**
	 * Called each tick: every active bubble rises 5 px and expires after 20 ticks. Once 6 ticks
	 * pass since the last placement, one queued text is placed.
	 */
	public static void updateBubbles() {
		if (bubbleActive == null) {
			return;
		}
		bubblePending = true;
		for (int i = 0; i < 5; ++i)
			if (bubbleActive[i]) {
				bubbleY[i] -= 5;

				bubbleAge[i] += 1;
				if (bubbleAge[i] > 20)
					bubbleActive[i] = false;
			}
		bubbleDelay += 1;
		if (bubbleDelay < 6)
			return;
		if (0 < bubbleQueue.size()) {
			addBubble((String) bubbleQueue.elementAt(0));

			bubbleQueue.removeElementAt(0);
		}
	}

	public static void drawBubbles() {
		if (bubbleActive == null) {
			return;
		}
		for (int i = 0; i < 5; ++i) {
			if (bubbleActive[i]) {
				int anchor = 33;
				String text = bubbleText[i];

				int x = MapRenderer.toScreenX(bubbleX[i]);

				int y = MapRenderer.toScreenY(bubbleY[i]);

				int shadeColor = 16007702;

				int fillColor = 16571193;

				// Draws the text four times in black at one-pixel offsets for an outline, fills
				// it, then redraws only its top half in a second colour. The clip is restored to
				// the full 240 × 320 screen.
				GameCanvas.graphics.setColor(0);
				TextBox.drawFontString(text, x - 1, y, anchor, true);
				TextBox.drawFontString(text, x + 1, y, anchor, true);
				TextBox.drawFontString(text, x, y - 1, anchor, true);
				TextBox.drawFontString(text, x, y + 1, anchor, true);
				GameCanvas.graphics.setColor(fillColor);
				TextBox.drawFontString(text, x, y, anchor, true);
				GameCanvas.graphics.setClip(0, y - GameCanvas.fontHeight / 2,
						240, GameCanvas.fontHeight / 2);

				GameCanvas.graphics.setColor(shadeColor);
				TextBox.drawFontString(text, x, y, anchor, true);
				GameCanvas.graphics.setClip(0, 0, 240, 320);
			}
		}
	}

	/**
	 * Draws the set text rising 2 px per frame from y 270 to y 250 over 11 frames, then hides it.
	 */
	public final void drawScrollText() {
		if (this.scrollStep > 10) {
			return;
		}
		drawOutlinedText(this.text, 120, 270 - (this.scrollStep << 1), 33);

		this.scrollStep += 1;
	}

	public final void setText(String text) {
		this.scrollStep = 0;
		this.text = text;
	}

	/**
	 * Draws a one-pixel outline, a white fill and a recoloured top half centred at x 120, and
	 * restores the full-screen clip afterward.
	 */
	public static void drawOutlinedText(String text, int x, int y, int anchor) {
		int outlineColor = 4915200;

		int fillColor = 16777215;

		int shadeColor = 16513585;
		GameCanvas.graphics.setColor(outlineColor);
		TextBox.drawFontString(text, 119, y, 33, true);
		TextBox.drawFontString(text, 121, y, 33, true);
		TextBox.drawFontString(text, 120, y - 1, 33, true);
		TextBox.drawFontString(text, 120, y + 1, 33, true);
		GameCanvas.graphics.setColor(fillColor);
		TextBox.drawFontString(text, 120, y, 33, true);
		GameCanvas.graphics.setClip(0, y - GameCanvas.fontHeight / 2, 240,
				GameCanvas.fontHeight / 2);

		GameCanvas.graphics.setColor(shadeColor);
		TextBox.drawFontString(text, 120, y, 33, true);
		GameCanvas.graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Brings the angle into 0–359 degrees by adding 360 once when negative and subtracting 360
	 * until below 360. It then shifts sin × radius right by 10 bits; the burst only passes angles
	 * from 0 to 359.
	 */
	public static int sinScaled(int angle, int radius) {
		if (angle < 0)
			angle += 360;
		while (true) {
			if (angle < 360)
				return GameCanvas.sin(angle) * radius >> 10;

			angle -= 360;
		}
	}

	public static int cosScaled(int angle, int radius) {
		if (angle < 0)
			angle += 360;
		while (true) {
			if (angle < 360)
				return GameCanvas.cos(angle) * radius >> 10;

			angle -= 360;
		}
	}

	/**
	 * Wraps the four numbers in a Rect, used as the overlay panel by showStartDialog.
	 */
	public static Rect createRect(int x, int y, int w, int h) {
		return new Rect(x, y, w, h);
	}

	/**
	 * Starts timing from now with nothing elapsed and the timer not paused.
	 */
	public static void startTimer() {
		timerPaused = false;
		timerRunning = true;
		startTime = System.currentTimeMillis();

		pauseStart = System.currentTimeMillis();

		elapsedMs = 0L;
	}

	/**
	 * Repeated pauses keep the first pause moment, so paused time is never counted twice.
	 */
	public static void pauseTimer() {
		System.out.println(" pause time");
		if (timerPaused) {
			return;
		}
		timerPaused = true;
		pauseStart = System.currentTimeMillis();
	}

	/**
	 * Moves the start forward by the paused span. Starting at 1000 ms, pausing at 5000 and
	 * resuming at 8000 gives a start of 4000, so at 10000 the elapsed time is 6000.
	 */
	public static void resumeTimer() {
		System.out.println(" ResumeTimer ");
		if (timerPaused) {
			timerPaused = false;
			startTime += System.currentTimeMillis() - pauseStart;
		}
	}

	/**
	 * While paused, or before startTimer, this returns the last computed value, so the clock
	 * appears frozen.
	 */
	public static long elapsedTime() {
		if ((timerRunning) && (!timerPaused))
			elapsedMs = (System.currentTimeMillis() - startTime);

		return elapsedMs;
	}
}
