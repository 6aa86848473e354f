package unnamed;

public final class EffectPool
{
    private GameController game;
    public static int count = 0;
    public static Ghost[] effects;

    public EffectPool(GameController game)
    {
        this.game = game;
        effects = new Ghost[6];
    }

    public final void add(int x, int y)
    {
        for(int i = 0; i < 6; i++) {
            if(effects[i] == null) {
                effects[i] = new Ghost(i, x, y);
                count++;
                return;
            }
        }
    }

    public final void drawAll()
    {
        for(int i = 0; i < 6; i++)
            this.game.map.setSprite(((this.game.actorCount + i) + 1), effects[i]);
    }

    public final void updateAll()
    {
        for(int i = 0; i < 6; i++) {
            if(effects[i] != null)
                if(!effects[i].over)
                    effects[i].update();
        }
    }

    public static void resetCount()
    {
        count = 0;
    }
}
