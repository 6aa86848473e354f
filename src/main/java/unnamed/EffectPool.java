/*
 * Keeps up to six Ghost effects in a static array that each new pool replaces. add fills the first
 * empty slot and ignores the request when all six are taken; drawAll passes every slot, empty ones
 * included, to map sprite slots actorCount + 1 through actorCount + 6; updateAll skips finished
 * ghosts.
 */
package unnamed;

public final class EffectPool
{
    private GameController game;
    public static int count = 0;
    public static Ghost[] ghosts;

    public EffectPool(GameController game)
    {
        this.game = game;
        ghosts = new Ghost[6];
    }

    public final void add(int x, int y)
    {
        for(int i = 0; i < 6; i++) {
            if(ghosts[i] == null) {
                ghosts[i] = new Ghost(i, x, y);
                count++;
                return;
            }
        }
    }

    public final void drawAll()
    {
        for(int i = 0; i < 6; i++)
            this.game.map.setSprite(((this.game.actorCount + i) + 1), ghosts[i]);
    }

    public final void updateAll()
    {
        for(int i = 0; i < 6; i++) {
            if(ghosts[i] != null)
                if(!ghosts[i].over)
                    ghosts[i].update();
        }
    }

    public static void resetCount()
    {
        count = 0;
    }
}
