/*
 * Runs the game as a state machine over the shared static `state`. `requestState` only records a
 * pending value, and `applyPendingState` later does the exit work for the old state and the entry
 * work for the new one, while `handleInput`, `update` and `paint` each branch on the current
 * value. Entering state 2 builds a level by scanning the map's `cellExtras` grid into actors,
 * sleepers, the player, the start-area bounds and fresh per-cell `GridUnit` arrays. State 1 then
 * turns keys into movement, markers, mines and skills, and draws the map, HUD, minimap and combo
 * text each frame. State 11 records best scores and star ratings, animates level drops toward the
 * player and queues achievements parsed from a text resource. Most data is static and shared with
 * `GameMenuScreen`, `ScriptHandler`, `Player2`, `BulletManager`, `EffectPool` and `GridUnit`, so a
 * requested change only shows after the next `applyPendingState` call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏控制核心：管理状态切换、按键输入、每帧更新与绘制。
 */
public final class GameController {

    // ======================== 状态 ========================
    public static int state;          // 当前状态
    /**
     * Holds the previous state. It is set inside `applyPendingState` before the exit switch runs,
     * so that switch sees the state being left.
     */
    public int prevState = -1;        // 上一个状态
    /**
     * A value of -1 means no change is waiting. `requestState` overwrites it, so if several
     * requests come in before `applyPendingState` runs, only the last one takes effect.
     */
    private int pendingState = -1;    // 待进入的状态（延迟切换）
    GameScreen screen;                // 主界面引用

    // ======================== 核心组件 ========================
    public MapRenderer map;                  // 地图
    /**
     * Replaced by a new `Player2` each time state 2 builds a level. It is placed at
     * `Actor.playerStart`, which is read only after the tile scan has finished.
     */
    public static Player2 cursor;            // 玩家对象
    /**
     * Rebuilt on every level init. Its static counts are reset both before and after construction.
     */
    public static BulletManager entities;    // 怪物管理器
    /**
     * Sized to the loaded map's rows and columns at level init.
     */
    public static PathFinder grid;           // 寻路格子数据

    // ======================== 玩家属性 ========================
    public static int lives = 3;              // 生命
    public static int totalScore = 0;         // 各关最佳分数之和
    /**
     * Caps `bombCount` when a marker is placed, except in practice mode, where the cap is 9.
     */
    public static int maxBombs = 1;           // 同时放置的炸弹上限
    /**
     * Index into `MOVE_SPEEDS`. Entering a level from state 2 sets it to `defaultSpeedIndex`.
     */
    public static int speedIndex = 0;         // 当前速度档位
    public static int moveSpeed = 4;          // 当前移动速度
    /**
     * Each mine placed lowers this by one. When it reaches 0, `mineMode` switches off, and the
     * placement key goes back to placing markers.
     */
    public static int mineCount = 0;          // 地雷数
    /**
     * These four defaults are copied into `lives`, `maxBombs`, `GridUnit.baseRange` and the speed
     * fields whenever state 1 is entered straight from level init.
     */
    public static int defaultLives = 3;
    public static int defaultBombRange = 1;
    public static int defaultMaxBombs = 1;
    public static int defaultSpeedIndex = 1;
    /**
     * Practice mode always uses index 3 (12). `update` treats the last entry as the top speed and
     * unlocks achievement 3 when `moveSpeed` equals it.
     */
    public static final int[] MOVE_SPEEDS = { 4, 6, 8, 12 };

    // ======================== 游戏进度 ========================
    public static int score = 0;                      // 星之碎片
    /**
     * When true, `isCooldownReady` always answers true, whatever the time since `skillStartTime`.
     */
    public static boolean noCooldown = false;         // 技能无冷却
    /**
     * Changes the odds in `randomizeTile`. Together with `difficultyLevel > 1`, it also keeps the
     * first target switched off on level index 1.
     */
    public static boolean hardMode = false;           // 困难模式
    /**
     * When on, `handleInput` walks the player in the current facing direction on every call and
     * only reacts to the placement key.
     */
    public static boolean autoWalk = false;           // 自动行走模式
    public static final boolean menuOnDeath = false;  // 死亡时打开复活购买
    /**
     * One slot per level index, 0 to 29. A slot only grows, taking the higher of its stored value
     * and the level's points when the result state is entered.
     */
    public static int[] bestScores = new int[30];     // 各关卡最佳分数
    /**
     * Holds a rating from 0 to 3 per level and only ever rises. Achievements 16 and 17 look for
     * the value 3.
     */
    public static int[] attempts = new int[30];       // 各关卡评级
    /**
     * Copied into `menu.remainingSeconds` at the end of level init.
     */
    public int timeLimit = 599;                       // 关卡时间
    /**
     * One timestamp, from `ScriptHandler.elapsedTime` in milliseconds, shared by all three skills.
     * Using any skill therefore starts the 180-second cooldown for all of them.
     */
    public long skillStartTime = 0L;                  // 技能冷却开始时间

    // ======================== 连击 ========================
    public static int combo = 0;
    /**
     * Set by `addCombo` and `breakCombo`. `paint` clears it once the slide-out phase has run for
     * more than 10 ticks.
     */
    public static boolean comboVisible = false;
    /**
     * Chooses between the failure text and the "N连击" text for the current animation.
     */
    private static boolean comboFailed = false;
    /**
     * Frame counter for the combo animation. It does not advance while `ScriptHandler.timerPaused`
     * is set.
     */
    private static int comboTick = 0;
    /**
     * 0 shows the text in place with a wobble. 1 slides it up and to the right. Each new combo or
     * break restarts at 0.
     */
    private static int comboPhase = 0;
    /**
     * Cleared at level start. Achievement 23 is queued at level end only if it is still false.
     */
    public static boolean itemUsed = false;
    /**
     * Set from the return value of `runScript("seeArrive()")`, so the script is retried each frame
     * until it reports success.
     */
    private boolean arriveShown = false;

    // ======================== 脚本与结算 ========================
    public ScriptHandler messages;
    /**
     * When false, `applyPendingState` swaps states but skips all exit and entry work, then sets
     * the flag back to true.
     */
    private boolean runTransition = true;
    /**
     * Tick counter for the result screen. It drives the banner, the drop collection at tick 10 and
     * the switch to the result panel after 25.
     */
    private int endTick = 0;                 // 结算动画帧计数
    /**
     * The three drop vectors are parallel. Index i in each holds the x, y and value of one drop,
     * all stored as decimal strings.
     */
    private Vector dropXs;                   // 掉落物 X 列表
    private Vector dropYs;                   // 掉落物 Y 列表
    private Vector dropValues;               // 掉落物数值列表
    /**
     * 0 while the first give-up prompt is shown. 1 after the player has cancelled once and the
     * second prompt has appeared.
     */
    private int confirmStep = 0;             // 放弃确认步骤
    /**
     * Achievement ids stored as strings. It is rebuilt from scratch each time the result state is
     * entered.
     */
    Vector achievementQueue;                 // 待解锁成就
    /**
     * Held key, taken from `GameCanvas.pressedKey`, used for continuous movement and for placement
     * in auto-walk.
     */
    private int moveKey;
    /**
     * Last key event, taken from `GameCanvas.lastKey`, used for one-shot actions such as skills,
     * pause and shop.
     */
    private int actionKey;
    /**
     * Toggled by key code 51, the MIDP digit 3. While on and `mineCount` is above 0, the placement
     * key lays a mine instead of a marker.
     */
    public boolean mineMode = false;
    /**
     * Set to 9 when a skill is used. `update` sets it to 0 once 180 s have passed, and
     * `paintBottomBar` counts it up to 2, showing the ready flash while it is below 2.
     */
    private int skillFlash = 9;
    public boolean dialogShown = false;
    /**
     * Start and latest sample, in wall-clock milliseconds, of the current sleeper wake interval.
     * Both return to 0 after each wake.
     */
    private long wakeStart = 0L;
    private long wakeLast = 0L;
    private static int wakeInterval = 5000;
    private boolean reserved = false;
    /**
     * Decided at level start. It is on for every level index except 1, where it also needs
     * `imageCache.isFirstUnlocked(0)`.
     */
    public boolean wakeEnemies = false;      // 定时唤醒沉睡单位
    /**
     * Set only when level 0 reaches the result state with its rating still at 0.
     */
    public boolean firstClear = false;

    // ======================== 屏幕震动 ========================
    private int shakeX;
    private int shakeY;
    private int shakeTick = 0;
    private int shakeCount = 0;
    /**
     * Set true from outside this code. `updateShake` then alternates the offsets for three calls
     * and clears it.
     */
    public boolean shaking = false;

    /**
     * Created and loaded lazily from resource stream 11 the first time side missions are drawn.
     * `getLabel` reads its lines by mission type.
     */
    private TextBox labelText;
    /**
     * Frame counter for the skill icon cycle and the mine icon blink. It is masked to 16 bits.
     */
    private int animTick = 0;
    /**
     * Index 0 goes with key 42 and the laser animations, index 1 with flying on key 48, and index
     * 2 with `shieldHits` on key 35. Tiles 47, 48 and 49 are removed at load once the matching
     * slot is true.
     */
    public boolean[] skillUnlocked = new boolean[3];
    /**
     * Zero-based level index used for the 30-slot score arrays. Level init loads map data `0 +
     * level` and view `30 + level`.
     */
    public static int level = 0;
    /**
     * Holds up to 20 markers, packed at the front with `bombCount` entries used. `paint` compacts
     * it when markers expire.
     */
    public static GridUnit[] bombs;
    public static int bombCount;
    public EffectPool board;
    /**
     * Static and created only once, so one menu object outlives every controller and level.
     */
    public static GameMenuScreen menu;

    // ======================== 实体 ========================
    public Actor[] actors;
    /**
     * Number of filled slots at the front of `actors`. The sprite slot layout in `paint` starts
     * from this.
     */
    public int actorCount;
    private int sleeperCount = 0;
    /**
     * Holds up to 20 units made from tiles valued 5 to 19. Their tiles are cleared from
     * `cellExtras`, and they are kept apart from `actors` until the wake timer sets `animating`.
     */
    private Actor[] sleepers;
    /**
     * Counts tiles valued 1 during the level scan.
     */
    public int obstacleCount = 0;
    /**
     * True until the scan meets its first tile valued 3, which then sets all four start-area
     * bounds.
     */
    private boolean firstStartTile = false;

    // 出生区域范围
    public static int areaTop;
    /**
     * Zero-based row and column bounds of the tiles valued 3. Top and left come only from the
     * first such tile in the row-major scan, so top is the smallest row. Later tiles can only push
     * bottom and right outward.
     */
    public static int areaBottom;
    public static int areaLeft;
    public static int areaRight;

    // ======================== 小地图 ========================
    private int cellSize = 4;
    /**
     * Counted on every minimap draw. The player square is visible while `blinkTick / 2 % 2 == 1`,
     * which means two calls on and two off.
     */
    private int blinkTick = 0;
    /**
     * Scratch list of expired marker indexes, in ascending order, gathered and consumed within one
     * `paint` call.
     */
    private int removedCount = 0;
    private int[] removedIndices;

    // ======================== 成就 ========================
    private TextBox achievementText;
    private TextBox dataB;
    /**
     * Number of lines read from the achievement text. It sizes all four parallel arrays.
     */
    private static int ACHIEVEMENT_COUNT = 26;
    private static String[] achievementNames;
    private static int[] achievementIds;
    private static int[] achievementRewards;
    /**
     * 0 means locked and 1 means unlocked, per achievement index. `unlockAchievement` only acts on
     * entries that are 0.
     */
    public static int[] achievementState;
    private String parseBuffer = "";
    /**
     * Index of the achievement most recently unlocked or shown, or -1 if there is none.
     */
    public int pendingAchievement = -1;

    public static void setLives(int count) {
        lives = count;
    }

    /**
     * Practice mode bypasses the current speed index and always returns the top speed, 12.
     */
    public static int getMoveSpeed() {
        if (Player2.practiceMode) {
            return MOVE_SPEEDS[3];
        }
        return moveSpeed;
    }

    /**
     * 连击数加一，刷新最高连击与分数。
     */
    public static void addCombo() {
        // The increment runs before both comparisons. The all-time best ignores practice runs, but
        // the per-level best does not.
        if (++combo > GameMenuScreen.maxCombo && !Player2.practiceMode) {
            GameMenuScreen.maxCombo = combo;
        }
        if (combo > GameMenuScreen.levelMaxCombo) {
            GameMenuScreen.levelMaxCombo = combo;
        }
        // Each hit restarts the display in phase 0 from tick 0 and clears any failure text.
        comboPhase = 0;
        comboVisible = true;
        comboTick = 0;
        comboFailed = false;
        // The bonus is the new combo minus one, so a run of three hits adds 0 + 1 + 2 = 3 points.
        GameMenuScreen.score += combo - 1;
        // During tutorial step 6 in gameplay, reaching a combo of 3 opens the start dialog.
        if (combo >= 3 && GameScreen.tutorialStep == 6 && state == 1) {
            ScriptHandler.showStartDialog();
        }
    }

    /**
     * 连击中断。
     */
    public static void breakCombo() {
        // With no running combo there is nothing to break, so no failure text is shown.
        if (combo <= 0) {
            return;
        }
        comboVisible = true;
        comboTick = 0;
        comboFailed = true;
        combo = 0;
    }

    /**
     * The menu is static and built only if it does not already exist. The script handler is made
     * fresh for every controller.
     */
    public GameController(GameScreen screen) {
        this.screen = screen;
        if (menu == null) {
            menu = new GameMenuScreen(this);
        }
        messages = new ScriptHandler(this);
    }

    /**
     * 收集地图上的掉落物（类型 46），用于结算动画。
     */
    private void collectDrops() {
        // Gathers drops of type 46 whose cell still holds 46, meaning they have not been taken,
        // and hands them to the result animation. Both the actor and its cell are cleared, so the
        // map no longer draws them. It is called once, at result tick 10.
        dropXs = new Vector();
        dropYs = new Vector();
        dropValues = new Vector();
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].type == 46 && map.tileMap.cellExtras[actors[i].tileIndex] == actors[i].type) {
                dropXs.addElement(actors[i].pixelX + "");
                dropYs.addElement(actors[i].pixelY + "");
                dropValues.addElement(actors[i].dropValue + "");
                actors[i].type = -1;
                map.tileMap.cellExtras[actors[i].tileIndex] = -1;
            }
        }
        System.out.println(" mcx =" + dropXs.size());
    }

    /**
     * 执行待切换的状态。
     */
    public final void applyPendingState() {
        // Does nothing unless a change is pending. The pending value is cleared before any entry
        // work, so a `requestState` made during entry work survives to the next call.
        if (pendingState < 0) {
            return;
        }
        prevState = state;
        state = pendingState;
        pendingState = -1;
        if (!runTransition) {
            runTransition = true;
            return;
        }

        // 离开旧状态
        switch (prevState) {
            // Leaving gameplay pauses the script timer, and leaving the result screen stops music.
            // The entry switch below may resume the timer.
            case 1:
                ScriptHandler.pauseTimer();
                break;
            case 11:
                GameScreen.stopMusic();
                break;
            default:
                break;
        }

        messages.scrollStep = 11;

        switch (state) {
            case 1: // 游戏
                menu.confirmLocked = false;
                menu.handleCancel();
                // Only a change straight from level init resets the per-level data. Any other
                // return to state 1, such as from pause or shop, just resumes the timer.
                if (prevState == 2) {
                    // 从关卡初始化进入：重置本关数据
                    Player2.dead = false;
                    // Sleeper waking is always on except on level index 1, where it depends on the
                    // image cache check.
                    wakeEnemies = level != 1 || GameScreen.imageCache.isFirstUnlocked(0);
                    menu.showingPraise = false;
                    mineMode = false;
                    arriveShown = false;
                    itemUsed = false;
                    Player2.shieldHits = 0;
                    comboVisible = false;
                    GameMenuScreen.score = 0;
                    GameMenuScreen.levelMaxCombo = 0;
                    ScriptHandler.battleForecastShown = false;
                    Player2.practiceMode = false;
                    Player2.canKick = false;
                    mineCount = 0;
                    // Live player stats are copied from the defaults, and the speed is looked up
                    // from `defaultSpeedIndex`.
                    lives = defaultLives;
                    maxBombs = defaultMaxBombs;
                    GridUnit.baseRange = defaultBombRange;
                    speedIndex = defaultSpeedIndex;
                    moveSpeed = MOVE_SPEEDS[defaultSpeedIndex];
                    timeLimit = 599;
                    combo = 0;
                    System.out.println(" myUI.mapPassNow=" + GameMenuScreen.difficultyLevel);
                    // Both the first tutorial level and level index 1 at difficulty below 2
                    // override lives to 10.
                    if (GameScreen.tutorialStep == 0 && level == 0 || GameMenuScreen.difficultyLevel < 2 && level == 1) {
                        lives = 10;
                        return;
                    }
                    break;
                }
                // Reached for every predecessor except state 2.
                ScriptHandler.resumeTimer();
                return;
            case 2: // 关卡初始化
                {
                    // Level init resets the menu, saves data, frees three UI banks, picks a random
                    // loading tip, and then rebuilds the map, actors, bullets and effects from
                    // scratch.
                    menu.reset();
                    GameScreen.saveAllData();
                    if (GameScreen.tutorialStep == 0 && level == 0) {
                        ScriptHandler.runScript("Move()");
                    }
                    GameMenuScreen.teachBank.release();
                    GameMenuScreen.uiPicBank.release();
                    GameMenuScreen.uiPicBank1.release();
                    menu.tipIndex = GameCanvas.randomInt(0, GameScreen.loadingTips.lineCount - 1);
                    System.out.println("初始化");
                    ScriptHandler.fadeIn = false;
                    EffectPool.resetCount();
                    BulletManager.resetCounts();
                    EffectManager.resetCounts();
                    actorCount = 0;
                    if (menu == null) {
                        menu = new GameMenuScreen(this);
                    }
                    map = new MapRenderer(this);
                    actors = new Actor[400];
                    entities = new BulletManager(this);
                    BulletManager.resetCounts();
                    MapRenderer.loadMapData();
                    map.setViewport(0, 0, 240, 320);
                    // The view is set up from entry `30 + level` and the tile layout from entry
                    // `level`. For example, level 4 uses view 34 and map 4.
                    map.initView(30 + level);
                    map.loadLevel(0 + level);
                    Actor.bossSpawn[0] = 0;
                    Actor.bossSpawn[1] = 0;
                    obstacleCount = 0;
                    // Two slots for terrain types 20 to 25 that the scan finds and that
                    // `terrainSeen` marks as unseen. -1 marks an empty slot.
                    ScriptHandler.newTerrains = new int[] { -1, -1 };
                    Actor.spawnCount = 0;
                    sleepers = new Actor[20];
                    firstStartTile = true;
                    sleeperCount = 0;
                    actorCount = 0;

                    // 扫描地图数据，生成实体
                    for (int i = 0; i < map.tileMap.rows; i++) {
                        for (int j = 0; j < map.tileMap.cols; j++) {
                            int tileValue;
                            if ((tileValue = map.tileMap.cellExtras[i * map.tileMap.cols + j]) >= 0 && tileValue != 3
                                    && tileValue != 2) {
                                if (tileValue == 1) {
                                    obstacleCount++;
                                }
                                // Values 5 to 19 become sleepers. Their cell is cleared, and they
                                // are not counted in `actorCount`.
                                if (tileValue >= 5 && tileValue <= 19) {
                                    // 沉睡单位
                                    map.tileMap.cellExtras[i * map.tileMap.cols + j] = -1;
                                    sleepers[sleeperCount] = new Actor(this);
                                    sleepers[sleeperCount].spawnX = j + 1;
                                    sleepers[sleeperCount].spawnY = i + 1;
                                    sleepers[sleeperCount].setType(tileValue);
                                    sleeperCount++;
                                } else if (tileValue == 47 && skillUnlocked[0]) {
                                    map.tileMap.cellExtras[i * map.tileMap.cols + j] = -1;
                                } else if (tileValue == 48 && skillUnlocked[1]) {
                                    map.tileMap.cellExtras[i * map.tileMap.cols + j] = -1;
                                } else if (tileValue == 49 && skillUnlocked[2]) {
                                    map.tileMap.cellExtras[i * map.tileMap.cols + j] = -1;
                                } else {
                                    // Every other value, including obstacles (1), becomes an
                                    // actor. It keeps its 0-based `tileIndex` so the cell can be
                                    // cleared later.
                                    actors[actorCount] = new Actor(this);
                                    actors[actorCount].spawnX = j + 1;
                                    actors[actorCount].spawnY = i + 1;
                                    actors[actorCount].tileIndex = i * map.tileMap.cols + j;
                                    actors[actorCount].setType(tileValue);
                                    actorCount++;
                                    // Each unseen terrain type goes into the first slot that is
                                    // empty or already holds it. For example, 21, then 23, then 21
                                    // gives `{21, 23}`, and a later 24 finds no slot and is
                                    // dropped.
                                    if (GameCanvas.inRange(tileValue, 20, 25)
                                            && ScriptHandler.terrainSeen[tileValue - 20] == 0) {
                                        for (int h = 0; h < ScriptHandler.newTerrains.length; h++) {
                                            if (ScriptHandler.newTerrains[h] < 0
                                                    || ScriptHandler.newTerrains[h] == tileValue) {
                                                ScriptHandler.newTerrains[h] = tileValue;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else if (tileValue == 3) {
                                // 记录出生区域范围
                                if (firstStartTile) {
                                    // The first start tile sets all four bounds. Because the scan
                                    // is row-major, this gives the smallest row.
                                    areaTop = i;
                                    areaLeft = j;
                                    areaBottom = i;
                                    areaRight = j;
                                    firstStartTile = false;
                                } else {
                                    if (i > areaBottom) {
                                        areaBottom = i;
                                    }
                                    if (j > areaRight) {
                                        areaRight = j;
                                    }
                                }
                            }
                        }
                    }
                    (cursor = new Player2()).setTile(Actor.playerStart[0], Actor.playerStart[1]);
                    Player2.currentAnim = Player2.faceDownAnim;
                    Player2.flying = false;
                    Player2.canKick = false;
                    // Clears the marker list. Its capacity of 20 matches `removedIndices`.
                    bombs = new GridUnit[20];
                    bombCount = 0;
                    grid = new PathFinder(map.tileMap.rows, map.tileMap.cols);
                    // Subtracting 120 and 160, half of the 240×320 viewport set above, scrolls the
                    // view so the player is centred.
                    map.scrollX(cursor.x - 120);
                    map.scrollY(cursor.y - 160);
                    map.setZoom(400);
                    board = new EffectPool(this);
                    EffectPool.resetCount();
                    // Adds six targets at `bossSpawn` and marks every one as over, so no target
                    // starts active. The level switch below reactivates at most one.
                    for (int i = 0; i < 6; i++) {
                        System.out.println(Actor.bossSpawn[0] + " :" + Actor.bossSpawn[1]);
                        board.add(Actor.bossSpawn[0], Actor.bossSpawn[1]);
                        if (EffectPool.ghosts[i] != null) {
                            EffectPool.ghosts[i].over = true;
                        }
                    }
                    // 指定关卡激活对应的目标
                    switch (level) {
                        case 1:
                            if (hardMode && GameMenuScreen.difficultyLevel > 1) {
                                break;
                            }
                        case 5:
                            EffectPool.ghosts[0].over = false;
                            break;
                        case 11:
                            EffectPool.ghosts[1].over = false;
                            break;
                        case 17:
                            EffectPool.ghosts[2].over = false;
                            break;
                        case 23:
                            EffectPool.ghosts[3].over = false;
                            break;
                        case 29:
                            EffectPool.ghosts[4].over = false;
                            break;
                        default:
                            break;
                    }
                    removedCount = 0;
                    removedIndices = new int[20];
                    // Per-cell marker, mine and flame arrays are sized to the new map's cell count
                    // and start empty for each level.
                    GridUnit.flames = new int[map.tileMap.cellCount];
                    GridUnit.occupied = new boolean[map.tileMap.cellCount];
                    GridUnit.mines = new boolean[map.tileMap.cellCount];
                    GridUnit.blastReach = new boolean[map.tileMap.cellCount];
                    for (int i = 0; i < map.tileMap.cellCount; i++) {
                        GridUnit.flames[i] = 0;
                        GridUnit.occupied[i] = false;
                        GridUnit.blastReach[i] = false;
                    }
                    // Missions are set up before the countdown is loaded with `timeLimit` (599).
                    menu.initMissions();
                    menu.remainingSeconds = timeLimit;
                    // At difficulty 0 the script timer starts stopped.
                    ScriptHandler.stopped = GameMenuScreen.difficultyLevel == 0;
                    return;
                }
            case 3: // 暂停菜单
                menu.actionLocked = false;
                menu.handleSelect();
                menu.resetState();
                return;
            case 4: // 分页列表
                GameScreen.page = 1;
                GameScreen.helpText.topLine = 0;
                GameScreen.scrollPos = GameScreen.helpText.lineCount;
                // Page count is the line count divided by lines per page, rounded up. For example,
                // 23 lines at 10 per page gives 2, and the remainder of 3 adds one page for a
                // total of 3.
                GameScreen.pageCount = GameScreen.helpText.lineCount
                        / (GameScreen.helpText.boxHeight / TextBox.lineHeight(false, 5));
                if (GameScreen.scrollPos % (GameScreen.helpText.boxHeight / TextBox.lineHeight(false, 5)) != 0) {
                    GameScreen.pageCount++;
                    return;
                }
                break;
            // The settings screen needs no entry work. `paint` handles its keys.
            case 5:
                return;
            case 6: // 剧情
                menu.reset();
                break;
            case 7:
                menu.resetSelection();
                menu.loadItemDescription(0);
                return;
            // Map data and player images are unloaded only if a level was loaded earlier.
            case 8: // 选关
                if (this.map != null) {
                    MapRenderer.unloadMapData();
                    Player2.releasePics();
                }
                menu.resetSlide();
                menu.actionLocked = false;
                menu.handleSelect();
                menu.levelCursor = 0;
                // While flashing, the cursor moves to `difficultyLevel` split six per page. For
                // example, 14 gives page 2, slot 2.
                if (GameMenuScreen.flashing) {
                    menu.pageIndex = GameMenuScreen.difficultyLevel / 6;
                    menu.worldChosen = true;
                    menu.levelCursor = GameMenuScreen.difficultyLevel % 6;
                    return;
                }
                // After a world was chosen, the cursor returns to the last level played, using the
                // same six-per-page split.
                if (menu.worldChosen) {
                    menu.pageIndex = level / 6;
                    menu.levelCursor = level % 6;
                    return;
                }
                menu.pageIndex = 0;
                menu.worldChosen = false;
                return;
            case 11: // 关卡结算
                {
                    // Keeps the best per-level points seen so far.
                    if (bestScores[level] < GameMenuScreen.score) {
                        bestScores[level] = GameMenuScreen.score;
                    }
                    if (level == 0 && attempts[level] == 0) {
                        firstClear = true;
                    }
                    // Level index 1 without `hasProgress` starts at tick 20. This skips the banner
                    // slide and the drop collection at tick 10.
                    endTick = level == 1 && !GameMenuScreen.hasProgress ? 20 : 0;
                    // With side missions, the rating is 1 plus one point each for side missions 1
                    // and 2, so 1 to 3. Without them the rating is always 3. A stored rating is
                    // never lowered.
                    int attemptCount = GameMenuScreen.hasProgress
                            ? 1 + (menu.missionDone[1] ? 1 : 0) + (menu.missionDone[2] ? 1 : 0) : 3;
                    if (attempts[level] < attemptCount) {
                        attempts[level] = attemptCount;
                    }
                    menu.actionLocked = false;
                    menu.handleSelect();
                    menu.slideTick = 0;
                    menu.slideState = 0;
                    buildAchievementQueue();
                    return;
                }
            // Failure stops music and shows a retry/back box. `paint` state 12 draws it.
            case 12: // 游戏失败
                GameScreen.stopMusic();
                menu.actionLocked = false;
                menu.handleSelect();
                MessageBox.show("游戏失败", "重试", "返回");
                return;
            case 13:
                menu.loadAssets();
                return;
            case 14:
                menu.initLayout();
                return;
            // The give-up flow always starts at step 0.
            case 16: // 放弃确认
                menu.reset();
                resetConfirm();
                return;
            default:
                break;
        }
    }

    /**
     * Puts the give-up prompt back at its first step.
     */
    private void resetConfirm() {
        System.out.println("???????");
        confirmStep = 0;
        System.out.println("!!!!!!!");
    }

    /**
     * 构建成就队列：检查各类成就条件，满足则加入队列。
     */
    private void buildAchievementQueue() {
        // Clears the menu's return flag, then rebuilds the queue from nothing for this result
        // screen.
        menu.returnRequested = false;
        if (achievementQueue == null) {
            achievementQueue = new Vector();
        }
        achievementQueue.removeAllElements();
        // Achievement 15 is queued on any finish of level 0 while it is still locked.
        if (level == 0 && achievementState[15] == 0) {
            achievementQueue.addElement("15");
        }
        // Achievement 14 needs `menu.lastMinutes` of at least 8.
        if (menu.lastMinutes >= 8 && achievementState[14] == 0 && !achievementQueue.contains("14")) {
            achievementQueue.addElement("14");
        }
        // Achievement 16 needs all six levels on the current page rated 3. For example,
        // `pageIndex` 2 checks levels 12 to 17.
        if (achievementState[16] == 0 && !achievementQueue.contains("16")) {
            boolean allStars = true;
            for (int j = 0; j < 6; j++) {
                System.out.println(" " + attempts[menu.pageIndex * 6 + j]);
                if (attempts[menu.pageIndex * 6 + j] < 3) {
                    allStars = false;
                    break;
                }
            }
            if (allStars) {
                achievementQueue.addElement("16");
            }
        }
        // Achievement 17 needs every one of the 30 ratings to be exactly 3.
        if (achievementState[17] == 0 && !achievementQueue.contains("17")) {
            boolean allStars = true;
            for (int j = 0; j < attempts.length; j++) {
                if (attempts[j] != 3) {
                    allStars = false;
                }
            }
            if (allStars) {
                achievementQueue.addElement("17");
            }
        }
        // Achievement 23 needs the level to have been finished without `itemUsed` being set.
        if (achievementState[23] == 0 && !itemUsed && !achievementQueue.contains("23")) {
            achievementQueue.addElement("23");
        }
    }

    /**
     * 请求状态切换，在 applyPendingState 中执行。
     */
    public final void requestState(int newState) {
        // Only records the request. Nothing leaves or enters a state until `applyPendingState`
        // runs.
        runTransition = true;
        pendingState = newState;
    }

    /**
     * 处理游戏按键输入。
     */
    public final void handleInput() {
        // 脚本引导期间只接受指定按键
        if (ScriptHandler.overlayActive && !ScriptHandler.dismissKeys.contains(GameCanvas.lastKey + "")) {
            return;
        }
        // Only state 1 handles keys here. Other states read keys inside `paint`.
        switch (state) {
            case 1:
                // A message box, the start screen, a paused timer, death or a dialog all block
                // every gameplay key.
                if (MessageBox.isVisible()) {
                    return;
                }
                if (menu.awaitingStart || ScriptHandler.timerPaused) {
                    return;
                }
                if (Player2.dead || ScriptHandler.dialogActive) {
                    return;
                }
                moveKey = GameCanvas.pressedKey;
                actionKey = GameCanvas.lastKey;

                // Auto-walk moves every call and checks only the held key for placement. It
                // ignores skills, pause and shop.
                if (autoWalk) {
                    // 自动行走模式：沿当前方向前进，只处理放置键
                    cursor.walk(cursor.dir);
                    switch (moveKey) {
                        case -5:
                        case 53:
                            if (!ScriptHandler.hintShown) {
                                // The cursor's tile coordinates are 1-based, so the cell index is
                                // `(tileY - 1) * cols + tileX - 1`. For example, tile (3, 2) on a
                                // 15-column map is cell 17. A mine needs a walkable cell with no
                                // marker and no mine.
                                if (mineCount > 0 && mineMode) {
                                    if (!GridUnit.occupied[(cursor.tileY - 1) * map.tileMap.cols + cursor.tileX - 1]
                                            && !GridUnit.mines[(cursor.tileY - 1) * map.tileMap.cols + cursor.tileX - 1]
                                            && Enemy.isWalkable(cursor.tileX, cursor.tileY)) {
                                        GridUnit.mines[(cursor.tileY - 1) * map.tileMap.cols + cursor.tileX - 1] = true;
                                        if (--mineCount <= 0) {
                                            mineMode = false;
                                        }
                                    }
                                    break;
                                }
                                if (!GridUnit.occupied[(cursor.tileY - 1) * map.tileMap.cols + cursor.tileX - 1]
                                        && !GridUnit.mines[(cursor.tileY - 1) * map.tileMap.cols + cursor.tileX - 1]
                                        && Enemy.isWalkable(cursor.tileX, cursor.tileY)
                                        && bombCount < (Player2.practiceMode ? 9 : maxBombs)) {
                                    bombs[bombCount] = new GridUnit(cursor.tileX, cursor.tileY);
                                    bombCount++;
                                    // Runs right after the count is raised, so `triggerTile` sees
                                    // the new marker at `bombCount - 1`.
                                    triggerTile();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }

                // 方向键
                switch (moveKey) {
                    case -4:
                    case 54:
                        cursor.walk(3);
                        break;
                    case -3:
                    case 52:
                        cursor.walk(2);
                        break;
                    case -2:
                    case 56:
                        cursor.walk(1);
                        break;
                    case -1:
                    case 50:
                        cursor.walk(0);
                        break;
                    default:
                        break;
                }

                // 功能键
                switch (actionKey) {
                    // Opens the shop only when the shop is unlocked and no script is running.
                    case -22:
                        if (!ScriptHandler.scriptRunning && GameScreen.shopUnlocked) {
                            requestState(7);
                        }
                        return;
                    case -21:
                        if (!ScriptHandler.scriptRunning) {
                            requestState(3);
                        }
                        return;
                    // Same placement rules as auto-walk, but read from the last key event instead
                    // of the held key.
                    case -5:
                    case 53:
                        if (!ScriptHandler.hintShown) {
                            if (mineCount > 0 && mineMode) {
                                // 免费模式：封锁当前格
                                if (!GridUnit.occupied[(cursor.tileY - 1) * map.tileMap.cols + cursor.tileX - 1]
                                        && !GridUnit.mines[(cursor.tileY - 1) * map.tileMap.cols + cursor.tileX - 1]
                                        && Enemy.isWalkable(cursor.tileX, cursor.tileY)) {
                                    GridUnit.mines[(cursor.tileY - 1) * map.tileMap.cols + cursor.tileX - 1] = true;
                                    if (--mineCount <= 0) {
                                        mineMode = false;
                                    }
                                }
                            } else if (!GridUnit.occupied[(cursor.tileY - 1) * map.tileMap.cols + cursor.tileX - 1]
                                    && !GridUnit.mines[(cursor.tileY - 1) * map.tileMap.cols + cursor.tileX - 1]
                                    && Enemy.isWalkable(cursor.tileX, cursor.tileY)
                                    && bombCount < (Player2.practiceMode ? 9 : maxBombs)) {
                                // 放置标记
                                bombs[bombCount] = new GridUnit(cursor.tileX, cursor.tileY);
                                bombCount++;
                                triggerTile();
                            }
                        }
                        return;
                    // The pound key (35) starts the shield, setting three shield hits, and
                    // restarts the shared cooldown. If the skill is not allowed, a message says
                    // whether it is locked or still cooling down.
                    case 35:
                        if (ScriptHandler.scriptRunning && ScriptHandler.bombWait) {
                            return;
                        }
                        if (isCooldownReady() && skillUnlocked[2]) {
                            skillStartTime = ScriptHandler.elapsedTime();
                            skillFlash = 9;
                            Player2.shieldHits = 3;
                            menu.progressMission(14);
                            return;
                        }
                        messages.setText(!skillUnlocked[2] ? "技能未开启" : "技能冷却中");
                        return;
                    // The star key (42) cannot fire while flying. It picks the laser animation
                    // from the facing direction, where directions 2 and 3 share the side
                    // animation.
                    case 42:
                        if (ScriptHandler.scriptRunning && ScriptHandler.bombWait || Player2.flying) {
                            return;
                        }
                        if (skillUnlocked[0] && isCooldownReady()) {
                            skillStartTime = ScriptHandler.elapsedTime();
                            skillFlash = 9;
                            switch (cursor.dir) {
                                case 0:
                                    Player2.currentAnim = Player2.laserUpAnim;
                                    break;
                                case 1:
                                    Player2.currentAnim = Player2.laserDownAnim;
                                    break;
                                case 2:
                                case 3:
                                    Player2.currentAnim = Player2.laserSideAnim;
                                    break;
                                default:
                                    break;
                            }
                            menu.progressMission(12);
                            return;
                        }
                        messages.setText(!skillUnlocked[0] ? "技能未开启" : "技能冷却中");
                        return;
                    // Key 0 (48) only works while one of the three plain facing animations is
                    // playing. While flying, a second press lands on the current tile if it is
                    // walkable. Otherwise it takes off, unless the primary mission type is 2.
                    case 48:
                        if (ScriptHandler.scriptRunning && ScriptHandler.bombWait
                                || !(Player2.currentAnim == Player2.faceUpAnim || Player2.currentAnim == Player2.faceDownAnim
                                        || Player2.currentAnim == Player2.faceSideAnim)) {
                            return;
                        }
                        if (Player2.flying) {
                            // 选定落点
                            if (Enemy.isWalkable(cursor.tileX, cursor.tileY)) {
                                Player2.flying = false;
                                cursor.setTile(cursor.tileX, cursor.tileY);
                            }
                            return;
                        }
                        if (isCooldownReady() && skillUnlocked[1]) {
                            if (menu.missionTypes[0] == 2) {
                                messages.setText("当前关卡不可使用");
                                return;
                            }
                            Player2.flying = true;
                            skillStartTime = ScriptHandler.elapsedTime();
                            menu.progressMission(13);
                            skillFlash = 9;
                            return;
                        }
                        messages.setText(!skillUnlocked[1] ? "技能未开启" : "技能冷却中");
                        return;
                    // The digit 3 key flips mine mode even when no mines are left. Placement then
                    // falls back to markers, because it checks `mineCount` first.
                    case 51:
                        mineMode = !mineMode;
                        return;
                    case 55:
                        return;
                    case 57:
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * 新放置的标记若挡住子弹路径，则改变子弹的目标格。
     */
    private static void triggerTile() {
        // Looks only at the newest marker, whose 24-pixel cell is tested for overlap with a margin
        // of 6. A bullet on that tile moving in direction 1 is moved one tile up. A bullet heading
        // into it in direction 0, 2 or 3 is re-targeted to its own tile.
        Rect area = new Rect(bombs[bombCount - 1].gridX * 24, bombs[bombCount - 1].gridY * 24, 24, 24);
        for (int i = 0; i < BulletManager.enemyCount; i++) {
            if (BulletManager.enemies[i] != null && !BulletManager.enemies[i].killed) {
                if (BulletManager.enemies[i].tileX - 1 == bombs[bombCount - 1].gridX
                        && BulletManager.enemies[i].tileY - 1 == bombs[bombCount - 1].gridY) {
                    if (Rect.overlaps(BulletManager.enemies[i].bounds, area, 6)) {
                        switch (BulletManager.enemies[i].direction) {
                            case 1:
                                BulletManager.enemies[i].setTilePos(BulletManager.enemies[i].tileX,
                                        BulletManager.enemies[i].tileY - 1);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (BulletManager.enemies[i].targetTileX - 1 == bombs[bombCount - 1].gridX
                        && BulletManager.enemies[i].targetTileY - 1 == bombs[bombCount - 1].gridY
                        && Rect.overlaps(BulletManager.enemies[i].bounds, area, 6)) {
                    switch (BulletManager.enemies[i].direction) {
                        case 0:
                            BulletManager.enemies[i].setTilePos(BulletManager.enemies[i].tileX,
                                    BulletManager.enemies[i].tileY);
                            break;
                        case 2:
                            BulletManager.enemies[i].setTilePos(BulletManager.enemies[i].tileX,
                                    BulletManager.enemies[i].tileY);
                            break;
                        case 3:
                            BulletManager.enemies[i].setTilePos(BulletManager.enemies[i].tileX,
                                    BulletManager.enemies[i].tileY);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // 技能冷却（180 秒）是否结束
    private boolean isCooldownReady() {
        // Elapsed milliseconds are divided by 1000 with integer division. For example, 179999 ms
        // gives 179, which is not ready, and 180000 gives 180, which is.
        if (noCooldown) {
            return true;
        }
        if ((ScriptHandler.elapsedTime() - skillStartTime) / 1000L >= 180L) {
            return true;
        }
        return false;
    }

    /**
     * 清除所有子弹
     */
    public static void clearEntities() {
        // Nulls the first 15 slots of both bullet arrays and sets both counts to 0.
        for (int i = 0; i < 15; i++) {
            if (BulletManager.enemies[i] != null) {
                BulletManager.enemies[i] = null;
            }
            if (BulletManager.summons[i] != null) {
                BulletManager.summons[i] = null;
            }
        }
        BulletManager.enemyCount = 0;
        BulletManager.summonCount = 0;
    }

    /**
     * 游戏核心循环
     */
    public final void update() {
        if (1 == state) {
            // Combo timing only advances in gameplay. Actors and sleepers move in every state once
            // they exist.
            menu.updateCombo();
        }
        if (actors != null) {
            // Walks the whole array, not just `actorCount`, and moves every non-null slot.
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].move();
                }
            }
        }
        if (sleepers != null) {
            for (int i = 0; i < sleepers.length; i++) {
                if (sleepers[i] != null) {
                    sleepers[i].move();
                }
            }
        }
        // In gameplay, pressing 3 while a captioned message box is up opens the achievements
        // screen and closes the box. This matches the caption set in `showAchievement`.
        if (state == 1 && MessageBox.isVisible() && GameCanvas.lastKey == 51 && MessageBox.caption != null) {
            requestState(6);
            MessageBox.hide();
            dialogShown = true;
        }
        if (state == 1 || state == 14) {
            if (messages != null && ScriptHandler.luaArgs != null) {
                messages.onTick();
            }
            // Starts the ready flash once, when the 180 s since the last skill use have passed.
            // `noCooldown` is not checked here.
            if ((ScriptHandler.elapsedTime() - skillStartTime) / 1000L >= 180L && skillFlash == 9) {
                skillFlash = 0;
            }
            // 全部目标被清除时触发过关
            if (EffectPool.ghosts != null) {
                for (int i = 0; i < 6; i++) {
                    if (EffectPool.ghosts[i] != null) {
                        if (!EffectPool.ghosts[i].over) {
                            break;
                        }
                        if (EffectPool.ghosts[i].invincible) {
                            EffectPool.ghosts[i] = new Ghost(5, EffectPool.ghosts[i].gridX, EffectPool.ghosts[i].gridY);
                            break;
                        }
                    }
                    if (i == 5) {
                        menu.progressMission(3);
                    }
                }
            }
        }
        // 定时唤醒沉睡单位
        if (state == 1 && wakeEnemies) {
            if (wakeStart == 0L) {
                wakeStart = System.currentTimeMillis();
            } else if (wakeLast - wakeStart < wakeInterval) {
                wakeLast = System.currentTimeMillis();
            } else {
                wakeStart = 0L;
                wakeLast = 0L;
                int nCount = 0;
                if (BulletManager.enemies != null) {
                    for (int i = 0; i < 15; i++) {
                        if (BulletManager.enemies[i] != null) {
                            nCount++;
                        }
                    }
                }
                // Wakes spawn count minus live bullets. For example, spawn count 4 with 1 live
                // gives 3 random picks, and the same sleeper may be picked more than once.
                for (int i = 0; i < Actor.spawnCount - nCount; i++) {
                    int nFind = GameCanvas.randomInt(0, sleeperCount - 1);
                    sleepers[nFind].animating = true;
                }
            }
        }
        // 成就条件
        if (!MessageBox.isVisible() && !ScriptHandler.scriptRunning) {
            if (GridUnit.baseRange == 9) {
                unlockAchievement(0);
            }
            if (mineCount == 9) {
                unlockAchievement(1);
            }
            if (lives == 15) {
                unlockAchievement(2);
            }
            if (moveSpeed == MOVE_SPEEDS[MOVE_SPEEDS.length - 1]) {
                unlockAchievement(3);
            }
            boolean all = true;
            for (int i = 0; i < 4; i++) {
                if (achievementState[i] != 1) {
                    all = false;
                }
            }
            if (all) {
                unlockAchievement(4);
            }
        }
    }

    /**
     * 绘制游戏
     */
    public final void paint(Graphics g) {
        switch (state) {
            // Startup state: if the tutorial has not been done, go straight to level 0 init,
            // otherwise go to the world select screen.
            case 0:
                if (GameScreen.tutorialStep == 0) {
                    level = 0;
                    requestState(2);
                    break;
                }
                requestState(8);
                menu.worldChosen = false;
                break;
            case 1:
                {
                    // Before the player starts, only the map and the mission list are drawn, and
                    // nothing moves.
                    if (menu.awaitingStart) {
                        map.render(0, 0);
                        menu.drawMissions();
                        return;
                    }
                    if (!arriveShown && menu.missionTypes[0] == 2 && !ScriptHandler.overlayActive) {
                        arriveShown = ScriptHandler.runScript("seeArrive()");
                    }
                    // 移除存在过久的标记
                    for (int i = 0; i < bombCount; i++) {
                        if (bombs[i].fuseTicks > 29) {
                            removedIndices[removedCount] = i;
                            removedCount++;
                        }
                    }
                    if (removedCount > 0) {
                        // Worked example: with 5 markers and indexes {1, 3} removed, the first
                        // loop copies `[2]` to `[1]`, and the tail loop copies `[4]` to `[2]`,
                        // leaving `[b0, b2, b4]` with a count of 3.
                        for (int i = 0; i < removedCount - 1; i++) {
                            for (int j = removedIndices[i] - i; j < removedIndices[i + 1] - i - 1; j++) {
                                bombs[j] = bombs[j + i + 1];
                            }
                        }
                        for (int i = removedIndices[removedCount - 1] - removedCount + 1;
                                i < bombCount - removedCount; i++) {
                            bombs[i] = bombs[i + removedCount];
                        }
                        bombCount -= removedCount;
                        removedCount = 0;
                    }
                    // Sprite slot order is: actors, then the player at `actorCount`, then targets,
                    // bullets and effects saved by the calls below, then markers, then sleepers.
                    // The index formulas for markers and sleepers depend on this order.
                    map.setSlotCount(bombCount + actorCount + 1 + BulletManager.enemyCount
                            + BulletManager.summonCount + EffectPool.count + EffectManager.activeCount
                            + sleeperCount);
                    for (int i = 0; i < actorCount; i++) {
                        map.setSprite(i, actors[i]);
                    }
                    // While flying, the player's slot stays unset. The player is drawn after the
                    // map instead, so it appears above it.
                    if (!Player2.flying) {
                        map.setSprite(actorCount, cursor);
                    }
                    if (board != null) {
                        board.drawAll();
                        for (int i = 0; i < 6; i++) {
                            if (EffectPool.ghosts != null && EffectPool.ghosts[i] != null
                                    && !EffectPool.ghosts[i].over
                                    && (EffectPool.ghosts[i].kind == 0 || EffectPool.ghosts[i].kind == 3
                                            || EffectPool.ghosts[i].kind == 4)) {
                                EffectPool.ghosts[i].effects.saveEffects();
                            }
                        }
                    }
                    entities.saveEnemies();
                    entities.saveSummons();
                    for (int i = 0; i < bombCount; i++) {
                        map.setSprite(actorCount + 1 + i + EffectPool.count + BulletManager.enemyCount
                                + BulletManager.summonCount + EffectManager.activeCount, bombs[i]);
                    }
                    for (int i = 0; i < sleeperCount; i++) {
                        map.setSprite(bombCount + actorCount + 1 + i + EffectPool.count
                                + BulletManager.enemyCount + BulletManager.summonCount
                                + EffectManager.activeCount, sleepers[i]);
                    }
                    map.flush();
                    if (!MessageBox.isVisible()) {
                        // Objects are moved after `flush` has captured this frame, so their moves
                        // show next frame. An open message box freezes them.
                        cursor.move();
                        entities.updateEnemies();
                        board.updateAll();
                    }
                    map.render(shakeX, shakeY);
                    if (Player2.flying) {
                        cursor.draw();
                    }
                    updateShake();
                    ScriptHandler.updateBubbles();
                    ScriptHandler.drawBubbles();
                    paintHud();
                    messages.showNewTerrainTip();
                    if (messages != null) {
                        messages.updateSprites();
                        messages.render(g);
                    }
                    // 连击提示
                    if (comboVisible) {
                        // Phase 0 holds the text for more than 20 ticks, unless an overlay is
                        // active. Phase 1 slides it 3 pixels right and up per tick and hides it
                        // after tick 10.
                        switch (comboPhase) {
                            case 0:
                                ImageUtils.drawOutlinedString(GameCanvas.graphics, comboFailed ? "连击失败" : combo + "连击",
                                        15, 100 + GameMenuScreen.wobbleOffsets[comboTick
                                                % GameMenuScreen.wobbleOffsets.length], 20, 16777215, 0);
                                if (!ScriptHandler.overlayActive && comboTick > 20) {
                                    comboPhase++;
                                    comboTick = 0;
                                }
                                break;
                            case 1:
                                ImageUtils.drawOutlinedString(GameCanvas.graphics, comboFailed ? "连击失败" : combo + "连击",
                                        15 + 3 * comboTick, 100 - 3 * comboTick, 20, 16777215, 0);
                                if (comboTick > 10) {
                                    comboVisible = false;
                                }
                                break;
                            default:
                                break;
                        }
                        if (!ScriptHandler.timerPaused) {
                            comboTick++;
                        }
                    }
                    menu.drawPraise();
                    break;
                }
            case 2:
                menu.drawLoading();
                break;
            case 3:
                map.render(0, 0);
                menu.drawPauseMenu();
                if (messages != null) {
                    messages.render(g);
                }
                break;
            // Left and right step through the pages, clamped to the range 1 to `pageCount`. Either
            // soft key returns to gameplay.
            case 4: // 分页列表
                map.render(0, 0);
                menu.drawHelp();
                if (GameScreen.isLeftKey()) {
                    GameScreen.page--;
                } else if (GameScreen.isRightKey()) {
                    GameScreen.page++;
                }
                if (GameScreen.page < 1) {
                    GameScreen.page = 1;
                } else if (GameScreen.page > GameScreen.pageCount) {
                    GameScreen.page = GameScreen.pageCount;
                }
                if (GameCanvas.lastKey != -21 && GameCanvas.lastKey != -22) {
                    break;
                }
                requestState(1);
                break;
            // Volume is clamped to 0 to 5 and applied on each step, but only saved when leaving
            // with a soft key.
            case 5:
                map.render(0, 0);
                menu.drawSettings();
                if (GameScreen.isLeftKey()) {
                    if (--GameScreen.volumeLevel < 0) {
                        GameScreen.volumeLevel = 0;
                    }
                    GameScreen.applyVolume();
                } else if (GameScreen.isRightKey()) {
                    if (++GameScreen.volumeLevel > 5) {
                        GameScreen.volumeLevel = 5;
                    }
                    GameScreen.applyVolume();
                }
                if (GameCanvas.lastKey != -21 && GameCanvas.lastKey != -22) {
                    break;
                }
                requestState(1);
                GameScreen.saveVolume();
                break;
            case 6:
                map.render(0, 0);
                menu.drawAchievements();
                break;
            case 7:
                map.render(0, 0);
                menu.drawItemShop();
                break;
            case 8:
                if (menu.worldChosen) {
                    menu.drawLevelGrid();
                    break;
                }
                menu.drawWorldSelect();
                break;
            case 11: // 关卡结算
                {
                    // The full map is drawn through tick 25. After that, only the tile layer and
                    // the player are drawn.
                    if (endTick <= 25) {
                        map.render(shakeX, shakeY);
                    } else {
                        map.tileMap.renderView(shakeX, shakeY);
                        cursor.draw();
                    }
                    updateShake();
                    paintHud();
                    if (dropXs != null && dropXs.size() != 0) {
                        // 拾取靠近玩家的第一个掉落物
                        int i = 0;
                        // Takes at most one drop per frame, choosing the first within 5 pixels of
                        // a point 20 pixels above the player. Its value is added to `score`.
                        while (i < dropXs.size()) {
                            int dropX = Integer.parseInt(dropXs.elementAt(i).toString());
                            int dropY = Integer.parseInt(dropYs.elementAt(i).toString());
                            if (Math.abs(dropX - cursor.x) > 5 || Math.abs(dropY - cursor.y + 20) > 5) {
                                i++;
                                continue;
                            }
                            score += Integer.parseInt(dropValues.elementAt(i).toString());
                            dropXs.removeElementAt(i);
                            dropYs.removeElementAt(i);
                            dropValues.removeElementAt(i);
                            break;
                        }
                        // 其余掉落物向玩家移动
                        for (int j = 0; j < dropXs.size(); j++) {
                            int dropX = Integer.parseInt(dropXs.elementAt(j).toString());
                            int newX = Math.abs(dropX - cursor.x) > 5
                                    ? dropX < cursor.x ? dropX + 8 : dropX - 8 : dropX;
                            int dropY = Integer.parseInt(dropYs.elementAt(j).toString());
                            int newY = Math.abs(dropY - cursor.y + 20) > 5
                                    ? dropY < cursor.y - 20 ? dropY + 8 : dropY - 8 : dropY;
                            dropXs.setElementAt(newX + "", j);
                            dropYs.setElementAt(newY + "", j);
                            GameMenuScreen.teachBank.getTileImage(28);
                            GameMenuScreen.teachBank.drawFrame(MapRenderer.toScreenX(newX), MapRenderer.toScreenY(newY), 3);
                        }
                    }
                    // Ticks 0 to 4 slide the banner in from x = 240 by 37 per tick. Ticks 5 to 9
                    // jitter it ±3 around 55, and ticks 10 to 24 hold it still.
                    if (endTick < 5) {
                        GameMenuScreen.teachBank.getTileImage(67);
                        GameMenuScreen.teachBank.drawFrame(240 - 37 * endTick, 70, 20);
                    } else if (endTick < 10) {
                        GameMenuScreen.teachBank.getTileImage(66);
                        GameMenuScreen.teachBank.drawFrame(55 + (endTick % 2 == 1 ? -3 : 3), 70, 20);
                    } else if (endTick < 25) {
                        GameMenuScreen.teachBank.getTileImage(66);
                        GameMenuScreen.teachBank.drawFrame(55, 70, 20);
                    }
                    if (endTick == 10) {
                        collectDrops();
                    }
                    endTick++;
                    if (messages != null) {
                        messages.render(g);
                    }
                    // The result panel appears only after tick 25, once every drop has been
                    // collected.
                    if (endTick > 25 && (dropXs == null || dropXs.size() <= 0)) {
                        ImageUtils.drawTiledClip(0, 0, 240, 320, 0, 50);
                        menu.drawResult();
                    }
                    break;
                }
            case 12:
                map.render(shakeX, shakeY);
                paintHud();
                ImageUtils.drawTiledClip(0, 0, 240, 320, 0, 50);
                menu.returnToMenu();
                break;
            case 13:
                map.render(shakeX, shakeY);
                menu.paintAchievementPanel();
                break;
            case 14:
                menu.drawPurchasePrompt();
                break;
            // On confirm at step 0, the player is revived and play resumes. On confirm at step 1,
            // the game goes to failure. The first cancel shows a second warning and moves to step
            // 1, and a later cancel goes back to step 0.
            case 16: // 放弃确认
                map.render(shakeX, shakeY);
                paintHud();
                if (MessageBox.isVisible()) {
                    if (MessageBox.isDismissed()) {
                        if (confirmStep == 1) {
                            requestState(12);
                        } else {
                            cursor.revive();
                            MessageBox.clearFlags();
                            requestState(1);
                        }
                        MessageBox.clearFlags();
                        break;
                    }
                    if (MessageBox.isCancelled()) {
                        MessageBox.clearFlags();
                        if (confirmStep == 0) {
                            confirmStep++;
                            ScriptHandler.showConfirm("本关进度将会消失，是否确认放弃？");
                            break;
                        }
                        resetConfirm();
                    }
                }
                break;
            // The mission view returns to gameplay on a soft key or the select key.
            case 17:
                map.render(0, 0);
                menu.drawMissions();
                if (-21 != GameCanvas.lastKey && !GameScreen.isSelectKey()) {
                    break;
                }
                requestState(1);
                break;
            default:
                break;
        }
        // The dialog update runs after every state's drawing.
        if (messages != null) {
            messages.updateDialog();
        }
    }

    /**
     * 屏幕震动
     */
    private void updateShake() {
        // Each call, `shakeTick` reaches 1 and resets, so the offsets toggle on every call. From
        // (0, 0) they go (2, 2), (0, 0), (2, 2), then shaking stops, and the next call zeroes
        // them.
        if (!shaking) {
            shakeX = 0;
            shakeY = 0;
            return;
        }
        shakeTick++;
        if (shakeTick == 1) {
            shakeCount++;
            shakeTick = 0;
            if (shakeX == 0) {
                shakeX = 2;
            } else {
                shakeX = 0;
            }
            if (shakeY == 0) {
                shakeY = 2;
            } else {
                shakeY = 0;
            }
            if (shakeCount == 3) {
                shakeCount = 0;
                shaking = false;
            }
        }
    }

    /**
     * The text line is chosen by mission type. Type 4 puts the target number in front, types 5, 6,
     * 7 and 16 put it after, and all other types show the text alone.
     */
    private String getLabel(int idx, int atype) {
        switch (atype) {
            case 4:
                return menu.missionTargets[idx] + labelText.getLine(atype);
            case 5:
                return labelText.getLine(atype) + menu.missionTargets[idx];
            case 6:
                return labelText.getLine(atype) + menu.missionTargets[idx];
            case 7:
                return labelText.getLine(atype) + menu.missionTargets[idx];
            case 16:
                return labelText.getLine(atype) + menu.missionTargets[idx];
            default:
                return labelText.getLine(atype);
        }
    }

    private void paintHud() {
        if (EffectPool.ghosts[0] != null && EffectPool.ghosts[0].effects != null) {
            EffectPool.ghosts[0].effects.drawEffects();
        }
        cursor.playSkillEffect();
        menu.drawStatusBar();
        // 目标血条
        if (!ScriptHandler.scriptRunning) {
            // Each active target among the first `EffectPool.count` slots gets a seven-segment
            // bar, 17 pixels per segment. The fill is clipped from `(max - life) * 119 / max`. For
            // example, 50 of 100 life gives 59, so only the lower 60 pixels are filled.
            for (int i = 0; i < EffectPool.count; i++) {
                if (!EffectPool.ghosts[i].over) {
                    int remL = EffectPool.ghosts[i].life;
                    int maxL = Ghost.maxLifeByKind[EffectPool.ghosts[i].kind];
                    int shiftL = (maxL - remL) * 17 * 7 / maxL;
                    for (int j = 0; j < 7; j++) {
                        GameMenuScreen.teachBank.getTileImage(j == 0 ? 24 : j == 6 ? 26 : 25);
                        GameMenuScreen.teachBank.drawFrame(2, 115 + j * 17, 20);
                    }
                    GameCanvas.graphics.setClip(2, shiftL + 115, 19, 119 - shiftL);
                    for (int j = 0; j < 7; j++) {
                        GameMenuScreen.teachBank.getTileImage(j == 0 ? 68 : j == 6 ? 74 : 69 + (j > 5 ? 4 : j - 1));
                        GameMenuScreen.teachBank.drawFrame(2, 115 + j * 17, 20);
                    }
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                }
            }
        }
        // A primary mission of type 0 or 1 shows a progress/target counter at the top centre.
        if (menu.missionTypes[0] == 0 || menu.missionTypes[0] == 1) {
            GameScreen.drawOutlinedFontText((menu.missionTypes[0] == 0 ? "杀敌：" : "障碍：") + menu.missionProgress[0] + "/"
                    + menu.missionTargets[0], 16513585, 7799298, 120, 50, 33);
        }
        // 附加目标
        if (GameMenuScreen.hasProgress) {
            if (labelText == null) {
                labelText = new TextBox();
                try {
                    labelText.loadText(GameScreen.resources.openStream(11));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            GameScreen.drawOutlinedText("1." + getLabel(1, menu.missionTypes[1]), 16777215, 0, 0, 50, 20);
            GameScreen.drawOutlinedText("2." + getLabel(2, menu.missionTypes[2]), 16777215, 0, 0,
                    50 + GameCanvas.fontHeight + 2, 20);
            // The tick for a completed side mission is placed at the label's character count times
            // 12 pixels.
            if (menu.missionDone[1]) {
                GameMenuScreen.uiPicBank1.getTileImage(117);
                GameMenuScreen.uiPicBank1.drawFrame(("1" + getLabel(1, menu.missionTypes[1])).length() * 12, 50, 20);
            }
            if (menu.missionDone[2]) {
                GameMenuScreen.uiPicBank1.getTileImage(117);
                GameMenuScreen.uiPicBank1.drawFrame(("2" + getLabel(2, menu.missionTypes[2])).length() * 12,
                        50 + GameCanvas.fontHeight + 2, 20);
            }
        }
        paintMinimap(185, 3);
        paintBottomBar(120, 320);
    }

    // 底部技能栏
    private void paintBottomBar(int mx, int my) {
        // Draws three skill slots at x = 85, 120 and 155. An unlocked skill's icon cycles frames
        // only while the shared cooldown is ready.
        messages.drawScrollText();
        for (int i = 0; i < 3; i++) {
            GameMenuScreen.uiPicBank1.getTileImage(23);
            GameMenuScreen.uiPicBank1.drawFrameAt(85 + i * 35, 318, 33, 0);
            GameMenuScreen.uiPicBank1.getTileImage(111 + (isCooldownReady() && skillUnlocked[i] ? animTick / 3 % 3 : 0));
            GameMenuScreen.uiPicBank1.drawFrameAt(85 + i * 35, 320, 33, 0);
            // Slot 1 is drawn dimmed when the primary mission type is 2, the case in which
            // take-off is refused.
            if (menu.missionTypes[0] == 2 && i == 1) {
                GameMenuScreen.teachBank.getFrameImage(i + 9, (byte) 100);
            } else {
                GameMenuScreen.teachBank.getTileImage(i + 9);
            }
            GameMenuScreen.teachBank.drawFrame(85 + i * 35, 306, 3);
        }
        ImageUtils.drawAligned(GameMenuScreen.uiPicBank1.getFrameImage(33, skillUnlocked[0] ? (byte) -1 : (byte) 100), 85, 296,
                0, 0, 8, 7, 33);
        GameMenuScreen.drawNumber(GameMenuScreen.uiPicBank1.getFrameImage(32, skillUnlocked[1] ? (byte) -1 : (byte) 100), 118,
                289, 0, 33, 10);
        ImageUtils.drawAligned(GameMenuScreen.uiPicBank1.getFrameImage(33, skillUnlocked[2] ? (byte) -1 : (byte) 100), 156, 296,
                8, 0, 8, 7, 33);
        for (int i = 0; i < 3; i++) {
            if (GameMenuScreen.effectActive && GameMenuScreen.effectId == i) {
                GameMenuScreen.drawFlashEffect(85 + i * 35, 306);
            } else if (!skillUnlocked[i]) {
                GameMenuScreen.uiPicBank1.getTileImage(126);
                GameMenuScreen.uiPicBank1.drawFrame(85 + i * 35, 306, 3);
            }
            if (skillUnlocked[i]) {
                // The cooldown overlay height is `16 * remaining / 180`. For example, 90 s left
                // gives 8 pixels. Every unlocked slot shows it, because the cooldown is shared.
                if (!isCooldownReady()) {
                    // 冷却进度
                    int coolRemain = (int) (180L - (ScriptHandler.elapsedTime() - skillStartTime) / 1000L);
                    ImageUtils.drawAligned(GameMenuScreen.teachBank.getFrameImageAt(17, (byte) -1, 70), 85 + i * 35,
                            298, 0, 0, 16, 16 * coolRemain / 180, 17);
                } else if (skillFlash < 2) {
                    GameMenuScreen.teachBank.getFrameImageAt(16, (byte) -1, 70);
                    GameMenuScreen.teachBank.drawFrame(85 + i * 35, 314, 33);
                }
            }
        }
        if (skillFlash < 2) {
            skillFlash++;
        }
        // While mines are held, the mine icon shows for 10 of every 15 ticks.
        if (animTick % 15 <= 9 && mineCount > 0 && !MessageBox.isVisible()) {
            GameMenuScreen.teachBank.getTileImage(38);
            GameMenuScreen.teachBank.drawFrame(120, 270, 33);
        }
        animTick++;
        animTick &= 0xFFFF;
    }

    /**
     * Mines are drawn at the bottom centre of their cell. Flame frames advance once per call from
     * frame 140 and clear after the 7th, so each flame lasts seven calls.
     */
    public final void paintMarks() {
        GameCanvas.graphics.setColor(16711680);
        for (int i = 0; i < map.tileMap.cellCount; i++) {
            if (GridUnit.mines[i]) {
                Player2.effectBin.getTileImage(9);
                Player2.effectBin.drawFrame(
                        MapRenderer.toScreenX(i % map.tileMap.cols * map.tileMap.cellWidth + map.tileMap.cellWidth / 2),
                        MapRenderer.toScreenY((i / map.tileMap.cols + 1) * map.tileMap.cellHeight), 33);
            }
            if (GridUnit.flames[i] > 0) {
                Player2.npcData.getTile(140 + GridUnit.flames[i] - 1);
                Player2.npcData.draw(
                        MapRenderer.toScreenX((i % map.tileMap.cols - 3) * map.tileMap.cellWidth
                                - map.tileMap.cellWidth / 2 - 5),
                        MapRenderer.toScreenY((i / map.tileMap.cols - 2) * map.tileMap.cellHeight
                                - map.tileMap.cellHeight - 5), 0);
                GridUnit.flames[i]++;
                if (GridUnit.flames[i] > 7) {
                    GridUnit.flames[i] = 0;
                }
            }
        }
    }

    // 被打碎的格子随机变成空地或道具
    public final void randomizeTile(int i) {
        menu.progressMission(1);
        GameMenuScreen.score += 10;
        if (GameCanvas.randomInt(0, 99) < 60 && hardMode) {
            map.tileMap.cellExtras[i] = -1;
            return;
        }
        if (GameCanvas.randomInt(0, 99) < 60 && !hardMode) {
            map.tileMap.cellExtras[i] = -1;
            return;
        }
        int tmpV = GameCanvas.randomInt(0, 99);
        // In normal mode the remaining roll gives 40% tile 40, 30% tile 43 and 30% tile 41. In
        // hard mode it gives 20% each for tiles 40 to 43, then 10% each for 44 and 45.
        if (!hardMode) {
            if (tmpV < 40) {
                map.tileMap.cellExtras[i] = 40;
                return;
            }
            map.tileMap.cellExtras[i] = tmpV < 70 ? 43 : 41;
            return;
        }
        if (tmpV < 20) {
            map.tileMap.cellExtras[i] = 40;
            return;
        }
        if (tmpV < 40) {
            map.tileMap.cellExtras[i] = 41;
            return;
        }
        if (tmpV < 60) {
            map.tileMap.cellExtras[i] = 42;
            return;
        }
        if (tmpV < 80) {
            map.tileMap.cellExtras[i] = 43;
            return;
        }
        if (tmpV < 90) {
            map.tileMap.cellExtras[i] = 44;
            return;
        }
        map.tileMap.cellExtras[i] = 45;
    }

    // 右上角小地图
    private void paintMinimap(int offX, int offY) {
        // Uses 4-pixel cells in a 50-pixel box. The player's 1-based tile is placed at cell offset
        // 7, 28 pixels in. The origin is then clamped so the map edges never leave a gap inside
        // the box.
        if (map == null) {
            return;
        }
        ImageUtils.drawTiledClip(offX, offY, 50, 50, 0, 100);
        int left = (7 - cursor.tileX) * cellSize + offX;
        int top = (7 - cursor.tileY) * cellSize + offY;
        if (left > offX) {
            left = offX;
        } else if (left + map.tileMap.cols * cellSize < offX + 50) {
            left = offX + 50 - map.tileMap.cols * cellSize;
        }
        if (top > offY) {
            top = offY;
        } else if (top + map.tileMap.rows * cellSize < offY + 50) {
            top = offY + 50 - map.tileMap.rows * cellSize;
        }
        // Only rows and columns from the first visible one through 12 past it are drawn. That is
        // 13 cells, or 52 pixels, enough to cover the 50-pixel box.
        int firstCol = (offX - left) / cellSize;
        int firstRow = (offY - top) / cellSize;
        for (int i = 1; i < map.tileMap.rows + 1; i++) {
            if (GameCanvas.inRange(i, firstRow, firstRow + 12)) {
                for (int j = 1; j < map.tileMap.cols + 1; j++) {
                    if (GameCanvas.inRange(j, firstCol, firstCol + 12)) {
                        int cell = Player2.tileAt(j, i);
                        GameCanvas.graphics.setColor(0);
                        if (cell == -1) {
                            GameCanvas.graphics.setColor(8537095);
                        } else if (cell == 1) {
                            GameCanvas.graphics.setColor(46534);
                        }
                        GameCanvas.graphics.fillRect(left + j * cellSize, top + i * cellSize, cellSize, cellSize);
                    }
                }
            }
        }
        // 玩家位置闪烁
        if (blinkTick / 2 % 2 == 1) {
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.fillRect(left + cursor.tileX * cellSize, top + cursor.tileY * cellSize, cellSize,
                    cellSize);
        }
        GameMenuScreen.uiPicBank1.getTileImage(60);
        GameMenuScreen.uiPicBank1.drawFrame(182, 1, 20);
        blinkTick++;
        blinkTick &= 0xFFFFF;
    }

    /**
     * 读取成就数据
     */
    public final void loadAchievements() {
        // Every array is reallocated before parsing, so stored unlock states come from the text on
        // every load.
        achievementIds = new int[ACHIEVEMENT_COUNT];
        achievementNames = new String[ACHIEVEMENT_COUNT];
        achievementRewards = new int[ACHIEVEMENT_COUNT];
        achievementState = new int[ACHIEVEMENT_COUNT];
        try {
            if (achievementText == null) {
                achievementText = new TextBox();
            }
            if (dataB == null) {
                dataB = new TextBox();
            }
            try {
                achievementText.loadText(GameScreen.resources.openStream(2));
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            // 每行格式：ID|名称|奖励|状态|
            for (int i = 0; i < ACHIEVEMENT_COUNT; i++) {
                parseBuffer = achievementText.getLine(i) + "";
                achievementIds[i] = Integer.parseInt(parseBuffer.substring(0, parseBuffer.indexOf("|")));
                parseBuffer = parseBuffer.substring(parseBuffer.indexOf("|") + 1, parseBuffer.length());
                achievementNames[i] = parseBuffer.substring(0, parseBuffer.indexOf("|"));
                parseBuffer = parseBuffer.substring(parseBuffer.indexOf("|") + 1, parseBuffer.length());
                achievementRewards[i] = Integer.parseInt(parseBuffer.substring(0, parseBuffer.indexOf("|")));
                parseBuffer = parseBuffer.substring(parseBuffer.indexOf("|") + 1, parseBuffer.length());
                achievementState[i] = Integer.parseInt(parseBuffer.substring(0, parseBuffer.indexOf("|")));
            }
        } catch (Exception e) {
        }
    }

    /**
     * 解锁成就
     */
    public final void unlockAchievement(int id) {
        // Only acts in gameplay or on the result screen, never during a script, and only the first
        // time for each id. In gameplay it also switches to the achievement panel, state 13.
        if (ScriptHandler.scriptRunning) {
            return;
        }
        if (state != 1 && state != 11) {
            return;
        }
        if (achievementState[id] == 0) {
            pendingAchievement = id;
            achievementState[id] = 1;
            menu.returnRequested = true;
            if (state != 11) {
                requestState(13);
            }
        }
    }

    /**
     * 显示成就奖励
     */
    public final void showAchievement(int id) {
        // Marks the achievement unlocked and adds its reward to `score` on every call, whatever
        // its earlier state. The caption that enables key 3 is only set outside the result screen.
        pendingAchievement = id;
        achievementState[id] = 1;
        String s = "奖励星之碎片" + achievementRewards[pendingAchievement] + "个";
        MessageBox.title = "恭喜您获得成就:" + achievementNames[pendingAchievement];
        score += achievementRewards[pendingAchievement];
        ScriptHandler.showTextBox(s, -1);
        if (state != 11) {
            MessageBox.caption = "3键进入成就界面";
        }
    }
}
