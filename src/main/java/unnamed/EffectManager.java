/*
 * Pools up to twenty Boss effects in a static array. spawn reuses the first empty or finished
 * slot. updateEffects frees slots whose overlay animation has ended or whose position leaves the
 * map, and drawEffects renders the rest except types 0, 3 and 4. saveEffects recounts the live
 * slots into activeCount, which BulletManager uses to place its sprites after the effects.
 */
package unnamed;

public final class EffectManager {
    private GameController game;
    public static Boss[] effects;
    private static int effectCount = 0;
    int typeFiveCount = 0;
    public static int activeCount = 0;

    public EffectManager(GameController game) {
        this.game = game;
        effects = new Boss[20];
    }

    /**
     * Does nothing when all twenty slots are live and unfinished.
     */
    public final void spawn(int type, int posX, int posY, int dir, int variant) {
        for (int i = 0; i < 20; i++) {
            if (effects[i] == null) {
                effects[i] = new Boss(type, posX, posY, variant, dir);          
                effects[i].finished = false;
                // Type 5 takes its direction from typeFiveCount instead of dir, so successive
                // type-5 spawns get directions 0, 1, 2 and so on.
                if (type == 5) {
                    effects[i].setDir(typeFiveCount);
                    effects[i] = new Boss(type, posX, posY, variant, typeFiveCount);
                    typeFiveCount++;
                }

                else {
                    effects[i].setDir(dir);
                }

                effectCount++;
                return;
            }
            else if (effects[i].finished == true) {
                effects[i].finished = false;
                if (type == 5) {
                    effects[i] = new Boss(type, posX, posY, variant, typeFiveCount);
                    typeFiveCount++;
                }
                else {
                    effects[i] = new Boss(type, posX, posY, variant, dir);         
                    effects[i].setPosition(posX, posY);
                    effects[i].setDir(dir);
                }

                effectCount++;
                return;
            }
        }
    }

    public final void saveEffects() {
        // Recounted from scratch on each call, so activeCount equals the live slots registered
        // here, starting at index actorCount + EffectPool.count + 1.
        activeCount = 0;
        int idx = 1;
        for (int i = 0; i < 20; i++) {
            if (effects[i] != null) {
                activeCount++;
                game.map.setSprite((game.actorCount + EffectPool.count + idx), effects[i]);
                idx++;              
            }
        }
    }

    public final void updateEffects() {
        for (int i = 0; i < 20; i++) {
            if (effects[i] != null) {
                if (effects[i].overlaySprite.isFinished()) {
                    effects[i] = null;
                    effectCount--;
                }
            }

            // The bounds are inclusive: a position equal to the map width or height still counts
            // as inside.
            if (effects[i] != null && !effects[i].finished) {
                if (effects[i].posX < 0 || effects[i].posX > game.map.tileMap.getWidth() || effects[i].posY < 0 || effects[i].posY > game.map.tileMap.getHeight()) {
                    effects[i] = null;
                    effectCount--;
                }
                else {
                    effects[i].update();
                }
            }
        }
    }

    public final void drawEffects() {
        for (int i = 0; i < 20; i++) {
            if (effects[i] != null) {
                // Finished slots keep their object but are neither updated nor drawn until spawn
                // reuses them.
                if (!effects[i].finished) {
                    if (effects[i].type == 0 || effects[i].type == 3 || effects[i].type == 4) {
    
                    }
                    else {
                        effects[i].draw();
                    }
                }
            }
        }
    }

    public static void resetCounts() {
        activeCount = 0;
        effectCount = 0;
    }
}
