package unnamed;

public final class BulletManager {
    // 由游戏逻辑传入
    private GameController game;
    public static Enemy[] playerShots;
    public static Enemy[] enemyShots;
    public static int playerShotCount = 0;
    public static int enemyShotCount = 0;


    BulletManager(GameController game) {
        this.game = game;
        playerShots = new Enemy[15];
        enemyShots = new Enemy[15];
    }


    public final boolean hitsAny(int row, int col) {
        
        int cellX = row * game.map.view.cellWidth;
        int cellY = col * game.map.view.cellHeight;
        int cellW = game.map.view.cellWidth;
        int cellH = game.map.view.cellHeight;
        Rect cellRect = new Rect(cellX, cellY, cellW, cellH);

        for (int i = 0; i < 15; i++) {
            
            if (playerShots[i] != null && Enemy.overlaps(playerShots[i].bounds, cellRect)) {
                return true;
            }

            if (enemyShots[i] != null && Enemy.overlaps(enemyShots[i].bounds, cellRect)) {
                return true;
            }
        }

        return false;
    }

    public static boolean fireShot(int row, int col, int hp) {
        if (GameController.level == 1) {
            if (!GameScreen.imageCache.isFirstUnlocked(0)) {
                return false;
            }
        }
        for (int i = 0; i < 15; i++) {
            if (playerShots[i] == null) {
                playerShots[i] = new Enemy(row, col, hp);
                playerShotCount++;
                return true;
            }
            
        }
        return false;
    }

    public static boolean fireEnemyShot(int row, int col, int hp) {
        for (int i = 0; i < 15; i++) {
            if (enemyShots[i] == null) {
                enemyShots[i] = new Enemy(14, col, hp);
                enemyShotCount++;
                return true;
            }
        }
        return false;
    }

    public final void saveShots() {
        int idx = 1;
        for (int i = 0; i < 15; i++) {
            if (playerShots[i] != null) {
                game.map.setSprite(game.actorCount + EffectPool.count + EffectManager.activeCount + idx, playerShots[i]);
                idx++;
            }
        }
    }
    public final void saveEnemyShots() {
        int idx = 1;
        for (int i = 0; i < 15; i++) {
            if (enemyShots[i] != null) {
                game.map.setSprite((game.actorCount + EffectPool.count + EffectManager.activeCount + idx + playerShotCount), enemyShots[i]);
                idx++;
            }
        }
    }

    public final void updateShots() {
        for (int i = 0; i < 15; i++) {
            if (playerShots[i] != null) {
                if (playerShots[i].flashSprite.isFinished()) {
                    playerShots[i] = null;
                    playerShotCount--;
                    GameController.addCombo();
                    GameController.menu.progressMission(0);
                }
                else {
                    playerShots[i].update();
                }
            }
        }
        for (int i = 0; i < 15; i++) {
            if (enemyShots[i] != null) {
                if (enemyShots[i].flashSprite.isFinished()) {
                    enemyShots[i] = null;
                    enemyShotCount--;
                    GameController.addCombo();
                }
                else {
                    enemyShots[i].update();
                }
            }
        }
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
        playerShotCount = 0;
        enemyShotCount = 0;
    }
}
