/*
 * Keeps two fixed pools of fifteen Enemy slots, one for enemies and one for summons, with static
 * live counts. Spawning fills the first empty slot, and updateEnemies advances each live entry,
 * frees it once its death animation ends, adds to the combo, then checks achievement thresholds.
 * saveEnemies and saveSummons register the live entries as map sprites in index ranges placed
 * after actors, EffectPool entries and EffectManager's active effects. So
 * EffectManager.saveEffects must refresh activeCount first, and enemyCount must match the live
 * enemies for the summon indices to line up.
 */
package unnamed;

public final class BulletManager {
    // 由游戏逻辑传入
    private GameController game;
    /**
     * Static, so every instance shares these arrays, and building a new BulletManager replaces
     * them.
     */
    public static Enemy[] enemies;
    public static Enemy[] summons;
    /**
     * Rises on each spawn and falls on each removal; resetCounts zeroes it without clearing the
     * arrays.
     */
    public static int enemyCount = 0;
    public static int summonCount = 0;


    BulletManager(GameController game) {
        this.game = game;
        enemies = new Enemy[15];
        summons = new Enemy[15];
    }


    /**
     * Turns a tile column and row into the pixel rectangle of that cell and reports whether the
     * bounds of any live enemy or summon overlap it. Example: with 16×16 cells, col 3 row 2 checks
     * the rectangle at (48, 32) sized 16×16.
     */
    public final boolean hitsAny(int col, int row) {
        
        int cellX = col * game.map.tileMap.cellWidth;
        int cellY = row * game.map.tileMap.cellHeight;
        int cellW = game.map.tileMap.cellWidth;
        int cellH = game.map.tileMap.cellHeight;
        Rect cellRect = new Rect(cellX, cellY, cellW, cellH);

        for (int i = 0; i < 15; i++) {
            
            if (enemies[i] != null && Enemy.overlaps(enemies[i].bounds, cellRect)) {
                return true;
            }

            if (summons[i] != null && Enemy.overlaps(summons[i].bounds, cellRect)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false when the pool is full, and at level 1 also while imageCache reports entry 0
     * locked.
     */
    public static boolean spawnEnemy(int kind, int tileX, int tileY) {
        if (GameController.level == 1) {
            if (!GameScreen.imageCache.isFirstUnlocked(0)) {
                return false;
            }
        }
        for (int i = 0; i < 15; i++) {
            if (enemies[i] == null) {
                enemies[i] = new Enemy(kind, tileX, tileY);
                enemyCount++;
                return true;
            }
            
        }
        return false;
    }

    public static boolean spawnSummon(int kind, int tileX, int tileY) {
        for (int i = 0; i < 15; i++) {
            if (summons[i] == null) {
                // Every summon is constructed as kind 14.
                summons[i] = new Enemy(14, tileX, tileY);
                summonCount++;
                return true;
            }
        }
        return false;
    }

    public final void saveEnemies() {
        int idx = 1;
        for (int i = 0; i < 15; i++) {
            if (enemies[i] != null) {
                // Example: actorCount 3, EffectPool.count 2 and activeCount 4 put the first live
                // enemy at sprite index 10 and the next at 11, with empty array slots skipped.
                game.map.setSprite(game.actorCount + EffectPool.count + EffectManager.activeCount + idx, enemies[i]);
                idx++;
            }
        }
    }
    public final void saveSummons() {
        int idx = 1;
        for (int i = 0; i < 15; i++) {
            if (summons[i] != null) {
                // Adding enemyCount starts the summons right after the enemy range; with the
                // numbers above and enemyCount 2, the first summon goes to index 12.
                game.map.setSprite((game.actorCount + EffectPool.count + EffectManager.activeCount + idx + enemyCount), summons[i]);
                idx++;
            }
        }
    }

    public final void updateEnemies() {
        for (int i = 0; i < 15; i++) {
            if (enemies[i] != null) {
                // An entry keeps its slot and keeps updating until its death sprite finishes, so
                // the count drops on the first call after the animation ends.
                if (enemies[i].deathSprite.isFinished()) {
                    enemies[i] = null;
                    enemyCount--;
                    GameController.addCombo();
                    // Only enemy removals advance mission 0; summon removals below add to the
                    // combo but give no mission progress.
                    GameController.menu.progressMission(0);
                }
                else {
                    enemies[i].update();
                }
            }
        }
        for (int i = 0; i < 15; i++) {
            if (summons[i] != null) {
                if (summons[i].deathSprite.isFinished()) {
                    summons[i] = null;
                    summonCount--;
                    GameController.addCombo();
                }
                else {
                    summons[i].update();
                }
            }
        }
        // Each simultaneous-kill level unlocks its own achievement plus all lower ones, so a value
        // of 4 unlocks 5, 6 and 7; values above 5 match none of these branches.
        if (GameMenuScreen.maxSimulKills == 2) {
            game.unlockAchievement(5);
        }
        if (GameMenuScreen.maxSimulKills == 3) {
            game.unlockAchievement(5);
            game.unlockAchievement(6);
        }
        if (GameMenuScreen.maxSimulKills == 4) {
            game.unlockAchievement(5);
            game.unlockAchievement(6);
            game.unlockAchievement(7);
        }
        if (GameMenuScreen.maxSimulKills == 5) {
            game.unlockAchievement(5);
            game.unlockAchievement(6);
            game.unlockAchievement(7);
            game.unlockAchievement(8);
        }
        if (GameController.score >= 2000) {
            game.unlockAchievement(24);
        }
        // The combo bands are exclusive: a maxCombo of 25 unlocks only 10 in this call, not 9.
        if (GameMenuScreen.maxCombo >= 10 && GameMenuScreen.maxCombo < 20) {
            game.unlockAchievement(9);
        }
        if (GameMenuScreen.maxCombo >= 20 && GameMenuScreen.maxCombo < 30) {
            game.unlockAchievement(10);
        }
        if (GameMenuScreen.maxCombo >= 30 && GameMenuScreen.maxCombo < 40) {
            game.unlockAchievement(11);
        }
        if (GameMenuScreen.maxCombo >= 40 && GameMenuScreen.maxCombo < 50) {
            game.unlockAchievement(12);
        }
        if (GameMenuScreen.maxCombo >= 50) {
            game.unlockAchievement(13);
        }
        // The kill thresholds are cumulative, so 200 kills unlocks 18, 19 and 20 together. All of
        // these checks run on every call, so unlockAchievement gets the same ids again frame after
        // frame.
        if (GameMenuScreen.killCount >= 50) {
            game.unlockAchievement(18);
        }
        if (GameMenuScreen.killCount >= 100) {
            game.unlockAchievement(19);
        }
        if (GameMenuScreen.killCount >= 200) {
            game.unlockAchievement(20);
        }
        if (GameMenuScreen.killCount >= 500) {
            game.unlockAchievement(21);
        }
        if (GameMenuScreen.killCount >= 1000) {
            game.unlockAchievement(22);
        }
    }

    public static void resetCounts() {
        enemyCount = 0;
        summonCount = 0;
    }
}
