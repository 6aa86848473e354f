/*
 * Controls the player character: loading its sprites, moving it on the tile grid, applying what
 * the tile underfoot does, and drawing it with its effects. The constructor fills the static
 * animations and caches, and it must run before anything that reads npcData, skillData or seqData.
 * walk(dir) moves the player on input, sliding round corners and stopping at blocked cells, and
 * may push a bomb when canKick is set. move() runs each tick: it settles the grid cell, applies
 * fire, traps, portals and pickups, advances a hop, picks the idle animation and scrolls the map.
 * draw() and playSkillEffect() render the state that move() and walk() leave in the shared statics
 * (currentAnim, dead, flying, fading, shieldHits).
 */
package unnamed;

/**
 * The constructor passes this instance as the BinProvider to each TileCache it creates.
 */
public final class Player2 implements BinProvider, Drawable
{

    /**
     * Copied from GameScreen.gameState in the constructor, and the source of the map geometry
     * (cellWidth, cellHeight, cols, rows, cellExtras) used everywhere below.
     */
    public static GameController game;
    /**
     * Tile cache behind the walk, face and trap animations and the sprite drawn while flying.
     */
    public static TileCache npcData;
    /**
     * Tile cache behind the shield and laser animations.
     */
    private static TileCache skillData;
    /**
     * Sequence data that every Animation here reads from, at the offset for its animation id.
     */
    public static BinData seqData;
    public static Animation walkDownAnim;
    private static Animation walkUpAnim;
    private static Animation walkSideAnim;
    public static Animation faceDownAnim;
    public static Animation faceSideAnim;
    public static Animation faceUpAnim;
    private static Animation trapAnim;
    private static Animation shieldAnim;
    public static Animation laserDownAnim;
    public static Animation laserUpAnim;
    public static Animation laserSideAnim;
    /**
     * Grid cell on a 1-based scale: tileAt and the cellExtras lookups subtract 1 before indexing.
     */
    public int tileX;
    public int tileY;
    /**
     * Map pixel coordinates; setTile puts x at the horizontal middle of column tileX and y on the
     * lower edge of row tileY.
     */
    public int x;
    public int y;
    /**
     * Position at the end of the previous move(); move() compares it with the current position to
     * tell whether the player stood still this tick.
     */
    private int prevX;
    private int prevY;
    /**
     * Position just before the last setTile, so centerCamera can scroll by exactly the distance
     * jumped.
     */
    private int camPrevX;
    private int camPrevY;
    /**
     * Facing: 0 up, 1 down, 2 left, 3 right (walk() moves y or x in those directions); dir 3
     * reuses the side frames drawn mirrored.
     */
    public int dir;
    /**
     * Hover bob counter while flying, cycling 0 to 6.
     */
    private int walkFrame;
    /**
     * Frame counter for the fade effect, advanced only by the front-layer pass of drawEffect or by
     * the flying branch of draw().
     */
    private int animFrame;
    /**
     * Scratch pixel offset for the laser beam pieces, reassigned before each draw in
     * playSkillEffect.
     */
    private int slashOffset;
    /**
     * Ticks taken so far in the current hop; zero means no hop is in progress.
     */
    private int moveCount;
    /**
     * Frames since kill(); the particle burst is drawn while it is below 20.
     */
    private int deathFrame;
    /**
     * Drives the mine bubble wobble; masked to 24 bits so it stays non-negative for the modulo.
     */
    private int bubbleTick;
    /**
     * Elapsed time when the first level-1 script fired, used to time the second one five seconds
     * later.
     */
    private long lastSeenTime;
    /**
     * Position where the current hop began; zero counts as not yet recorded.
     */
    private int savedX;
    private int savedY;
    public static Animation currentAnim;
    /**
     * Forty lazily loaded picture banks, filled by getBin and emptied by releasePics.
     */
    public static BinData[] bins;
    /**
     * Set by revive() so that the drop-in sequence ends in a held pose instead of returning
     * control at once.
     */
    private boolean reviving;
    /**
     * Cleared after a portal jump and set again only on a tile outside 30 to 35, so arriving on
     * the paired portal does not send the player straight back.
     */
    private boolean triggerReady;
    /**
     * Ticks since a trap caught the player; see the trap handling in move().
     */
    private int trapTimer;
    private boolean trapActive;
    // blink counter after a hit, runs up to 30 and then falls back to 0
    private int blinkTimer;
    private static Animation uiAnimA;
    public static Animation uiAnimB;
    public static Animation uiAnimC;
    private static Animation uiAnimD;
    public static TileCache uiCache;

    /**
     * Turned on by tile 44; while set, walk() pushes a bomb in the cell the player walks toward.
     */
    public static boolean canKick;

    public static boolean flying = false;

    /**
     * Each hit taken while this is positive uses up one shield charge instead of a life, and
     * draw() shows the shield animation.
     */
    public static int shieldHits = 0;
    /**
     * Player collision box, created on the first move() and moved with the player every tick after
     * that.
     */
    public static Rect hitbox;
    private static Rect healthRect;
    /**
     * Bank of effect tiles (npc32) used for the laser, the flying shadow, the intro drop and the
     * mine bubble.
     */
    public static BinData effectBin;

    // -1 when free; 3 while hopping over an obstacle, 4 while caught in a trap
    private int state;

    /**
     * While set, drawEffect draws its overlay and takeDamage ignores every hit.
     */
    static boolean fading;
    public static boolean dead;
    public static boolean practiceMode;
    public static Object pendingTask;
    public static Object activeTask;

    /**
     * The laser frame seen by the latest draw(); playSkillEffect reads it, so the beam follows the
     * frame last drawn.
     */
    private static int frameIndex;

    /**
     * Sets a neutral starting state (facing down, no hop, no trap, portals armed) and then loads
     * every resource. seqData has to load before the first loadAnim call, because each animation
     * reads its data at an offset into it.
     */
    public Player2()
    {
        slashOffset = 0;
        dir = 1;
        reviving = false;
        moveCount = 0;
        state = -1 ;
        savedX = 0;
        walkFrame = 0;
        animFrame = 0;
        bubbleTick = 0;
        deathFrame = 0;
        trapTimer = 0;
        trapActive = false;
        triggerReady = true;
        lastSeenTime = 0L;
       blinkTimer = 0;
       
        game = GameScreen.gameState;
       // Each cache is given this instance as its BinProvider.
       npcData = new TileCache(this, "npcdata", 40);
       skillData = new TileCache(this, "skilldata", 40);
       new TileCache(this, "bossdata", 40);
       bins = new BinData[40];
       seqData = BinData.load("seqdata", -1);
       walkDownAnim = loadAnim(155);
       walkUpAnim = loadAnim(156);
       walkSideAnim = loadAnim(157);
       faceDownAnim = loadAnim(152);
       faceUpAnim = loadAnim(153);
       faceSideAnim = loadAnim(154);
       trapAnim = loadAnim(176);
       loadAnim(136);
       // The shield and laser animations draw from skillData, so they are built by hand here
       // instead of through loadAnim, which always uses npcData.
       shieldAnim = new Animation(skillData, 148, 0);
       shieldAnim.load(seqData.getData(), seqData.getOffset(148));
       laserDownAnim = new Animation(skillData, 149, 0);
       laserDownAnim.load(seqData.getData(), seqData.getOffset(149));
       laserUpAnim = new Animation(skillData, 150, 0);
       laserUpAnim.load(seqData.getData(), seqData.getOffset(150));
       laserSideAnim = new Animation(skillData, 151, 0);
       laserSideAnim.load(seqData.getData(), seqData.getOffset(151));
       currentAnim = faceDownAnim;
       // Index 32 goes through getBin's "npc" naming, so this loads the bank named npc32.
       effectBin = getBin(3, 32);
    }

    /**
     * Builds an animation on npcData and loads its sequence from seqData at that id's offset;
     * callers must already have set both statics.
     */
    private static Animation loadAnim(int animId)
    {
        Animation anim = new Animation(npcData, animId, 0);
        anim.load(seqData.getData(), seqData.getOffset(animId));
        return anim;
    }

    /**
     * Snaps the player to a grid cell. With cellWidth 16 and cellHeight 16, cell (3, 2) gives x =
     * 48 - 8 = 40 and y = 32. The old position is saved for centerCamera, and prevX/prevY are set
     * to the new one, so the rest of that move() counts the jump as standing still.
     */
    public final void setTile(int x, int y)
    {
        
        tileX = x;
        tileY = y;
        camPrevX = this.x;
        camPrevY = this.y;
        this.x = (tileX * game.map.tileMap.cellWidth) - game.map.tileMap.cellWidth / 2;
        this.y = tileY * game.map.tileMap.cellHeight;
        prevX = this.x;
        prevY = this.y;                                                                 
    }

    /**
     * Reads the cell extra at 1-based column x and row y. For example, tileAt(1, 1) reads
     * cellExtras[0]. A column or row below 1 returns -100 instead of indexing.
     */
    public static int tileAt(int x, int y)
    {
        x--;
        y--;
        if(x < 0 || y < 0)
        {
            return -100;
        } else
        {
            return game.map.tileMap.cellExtras[(y * game.map.tileMap.cols) + x];
        }
    }

    // layer 1 is drawn behind the sprite, layer 0 in front of it
    private void drawEffect(int layer)
    {
        if(!fading)
        {
            return;
        }
        int screenX = MapRenderer.toScreenX(x);
        int screenY = MapRenderer.toScreenY(y);
        BinData bd = getBin(3, 0);
        if(layer == 0)
        {
            bd.getTileImage(66 + (animFrame / 2) % 3);
            if(currentAnim == faceDownAnim || currentAnim == walkDownAnim || currentAnim == laserDownAnim)
            {
                bd.drawFrame(screenX, screenY - 15, 3);
            }
            if(currentAnim == faceUpAnim || currentAnim == walkUpAnim || currentAnim == laserUpAnim)
            {
                bd.drawFrame(screenX, screenY - 15, 3);
                bd.getTileImage(70);
                bd.drawFrameAt(screenX, (screenY - 5) + (animFrame / 3) % 2, 36, 2);
                bd.drawFrame(screenX, (screenY - 5) + (animFrame / 3) % 2, 40);
            }
            if(currentAnim == walkSideAnim || currentAnim == faceSideAnim || currentAnim == laserSideAnim)
            {
                bd.drawFrame(screenX, screenY - 15, 3);
            }
            // Only the front pass advances the counter, so the two layers of one draw() use the
            // same frame.
            animFrame++;
        }
        if(layer == 1)
        {
            bd.getTileImage(69);
            if(currentAnim == faceDownAnim || currentAnim == walkDownAnim || currentAnim == laserDownAnim)
            {
                bd.drawFrameAt(screenX, (screenY - 5) + (animFrame / 3) % 2, 36, 2);
                bd.drawFrame(screenX, (screenY - 5) + (animFrame / 3) % 2, 40);
            }
            if(currentAnim == walkSideAnim || currentAnim == faceSideAnim || currentAnim == laserSideAnim)
            {
                bd.getTileImage(71);
                // Facing right mirrors the piece (flag 2) and anchors it with 40 instead of 36.
                bd.drawFrameAt(screenX, (screenY - 5) + (animFrame / 3) % 2, dir != 3 ? 36 : 40, dir != 3 ? 0 : 2);
            }
        }
    }

    /**
     * Shows a bobbing bubble with the remaining mine count above the player, only while mines are
     * left and mine mode is on. The wobble table is stepped once every two ticks.
     */
    private void drawBubble(int x, int y)
    {
        if(GameController.mineCount <= 0 || !GameScreen.gameState.mineMode)
        {
            return;
        }
        bubbleTick++;
        bubbleTick &= 0xffffff;
        y += GameMenuScreen.wobbleOffsets[(bubbleTick / 2) % GameMenuScreen.wobbleOffsets.length];
        GameMenuScreen.teachBank.getTileImage(64);
        GameMenuScreen.teachBank.drawFrame(x, y - 40, 33);
        effectBin.getTileImage(9);
        effectBin.drawFrame(x - 10, (y - 40) - 12, 3);
        GameMenuScreen.drawScoreDigits(GameMenuScreen.uiPicBank1.getTileImage(96), x + 5, (y - 40) - 17, GameController.mineCount, 20, 10, 13, 0);
    }

    /**
     * Zeroes the lives, marks the player dead and seeds the death burst. The angle for particle i
     * is a random 0 to 89 plus (i / 5) * 90, so each run of five particles fills one quarter turn;
     * for example, i = 7 lands in 90 to 179. Each particle gets a speed of 15 to 25, and draw()
     * multiplies it by deathFrame to get its distance.
     */
    public final void kill()
    {
        System.out.println(" set dead");
        GameController.lives = 0;
        dead = true;
        deathFrame = 0;
        for(int i = 0; i < ScriptHandler.burstAngle.length; i++)
        {
            ScriptHandler.burstAngle[i] = GameCanvas.randomInt(0, 89) + ((i / 5) * 90);
            ScriptHandler.burstSpeed[i] = GameCanvas.randomInt(15, 25);
        }

    }

    /**
     * Brings the player back through the drop-in sequence: introStarted and introStep 0 make
     * draw() replay it, and reviving makes step 9 hold the pose. Lives and the timer are reset to
     * their starting values.
     */
    public final void revive()
    {
        reviving = true;
        dead = false;
        ScriptHandler.introStarted = true;
        ScriptHandler.introStep = 0;
        GameController.lives = GameController.defaultLives;
        fading = false;
        GameController.menu.remainingSeconds = game.timeLimit;
    }

    /**
     * Draws one frame of the player, choosing among the dead, dropping-in, flying and walking
     * branches in that order. The laser and shield parts at the end are reached only by the last
     * two.
     */
    public final void draw()
    {
        // During the blink window after a hit, odd counts skip the whole draw so the sprite
        // flickers. This happens only in state 1, with no script running and no shield left.
        if(blinkTimer % 2 != 0 && shieldHits <= 0 && GameController.state == 1 && !ScriptHandler.scriptRunning)
        {
            return;
        }
        int screenX = MapRenderer.toScreenX(x);
        int screenY = MapRenderer.toScreenY(y);
        frameIndex = currentAnim.frameIndex;
        
        // A dead player is drawn as a burst centred on the cursor for 20 frames. After that, each
        // frame in state 1 with no script running either selects image cache 3 or asks for state
        // 12, depending on menuOnDeath.
        if(dead){
            if(deathFrame<20){
                BinData bd = GameMenuScreen.teachBank;
                bd.getTileImage(63);
                for(int k = 0; k < ScriptHandler.burstAngle.length; k++)
                {
                    // Each particle sits at a distance of speed times deathFrame along its angle,
                    // so the burst spreads outward at a steady rate.
                    bd.drawFrame(MapRenderer.toScreenX(GameController.cursor.x) + ScriptHandler.sinScaled(ScriptHandler.burstAngle[k], ScriptHandler.burstSpeed[k] * deathFrame), (MapRenderer.toScreenY(GameController.cursor.y) - 20) + ScriptHandler.cosScaled(ScriptHandler.burstAngle[k], ScriptHandler.burstSpeed[k] * deathFrame), 3);
                }
                deathFrame++;
            }
            else{
                deathFrame++;
                if(ScriptHandler.scriptRunning || GameController.state != 1)
                {
                    return;
                }
                if(GameController.menuOnDeath)
                {
                    GameScreen.imageCache.select(3);
                } else
                {
                    game.requestState(12);
                }
            }
            return;
        }
        // Lives at zero without the dead flag draw nothing, which covers the tick between the
        // lives reaching zero and move() calling kill().
        if(GameController.lives<=0){
            return;
        }
        // Drop-in sequence, one step per draw: steps up to 5 use tile 12, step 6 uses 13, and
        // later steps use 15.
        if(ScriptHandler.introStarted)
        {
            BinData bd = getBin(3, 32);
            bd.getTileImage(ScriptHandler.introStep <= 5 ? 12 : ScriptHandler.introStep <= 6 ? 13 : 15);
            if(ScriptHandler.introStep < 8)
            {
                for(int k = 2; k > 0; k--)
                {
                    // Up to step 5 the fall position is introStep * screenY / 5; with screenY 150,
                    // steps 0, 3 and 5 give 0, 90 and 150. From step 6 on it settles 4 pixels
                    // above the player, with two more copies stacked above at one and two image
                    // widths.
                    bd.drawFrameAt(screenX, (ScriptHandler.introStep > 5 ? screenY - 4 : (ScriptHandler.introStep * screenY) / 5) - bd.image.getWidth() * k, 33, 7);
                }

                bd.drawFrameAt(screenX, ScriptHandler.introStep > 5 ? screenY - 4 : (ScriptHandler.introStep * screenY) / 5, 33, 7);
            } else
            if(ScriptHandler.introStep == 8)
            {
                GameMenuScreen.teachBank.getTileImage(12);
                GameMenuScreen.teachBank.drawFrame(screenX, screenY, 33);
            }
            ScriptHandler.introStep++;
            // Step 9 switches to facing down. Without reviving the sequence ends here; with it,
            // reviveHold keeps the sequence running until ScriptHandler clears it.
            if(ScriptHandler.introStep == 9)
            {
                if(reviving)
                {
                    currentAnim = faceDownAnim;
                    ScriptHandler.reviveHold = true;
                    ScriptHandler.reviveTimer = 0;
                } else
                {
                    ScriptHandler.introStarted = false;
                    currentAnim = faceDownAnim;
                }
            }
            if(ScriptHandler.introStep > 9)
            {
                if(!ScriptHandler.reviveHold)
                {
                    ScriptHandler.introStarted = false;
                }
                // Past step 9 the sprite is drawn in place but not advanced, so it holds one frame
                // while the revive pause lasts.
                currentAnim.draw(screenX, screenY, 20, 2, -1);
            }
            return;
        }
        

        
        // While flying, the sprite is drawn 15 pixels higher and shifted 2 pixels during the first
        // three of every seven ticks, which gives a hovering bob. A single npcData tile is used
        // per direction, not the walk animation.
        if(flying)
       {
           screenY -= 15;
           walkFrame++;
           if(walkFrame > 6)
               walkFrame = 0;
            if(walkFrame < 3)
               screenY += 2;
            switch(dir)
            {
            case 0:
                npcData.getTile(4);
                break;

            case 1:
                npcData.getTile(0);
                break;

            case 2:
                npcData.getTile(8);
                break;

            case 3:
                npcData.getTile(8);
                break;
            }
            // Flag 2 mirrors the side tile so that facing right reuses the left-facing picture.
            if(dir == 3)
                npcData.draw(screenX - (npcData.getWidth() - npcData.getPivotX()), (screenY - 5) - npcData.getPivotY(), 2);
            else
                npcData.draw(screenX - (npcData.getWidth() - npcData.getPivotX()), (screenY - 5) - npcData.getPivotY(), 0);
            getBin(3, 27).getTileImage(2);
            // The shadow uses the unshifted ground y, so it stays put while the sprite bobs.
            getBin(3, 27).drawFrame(screenX, MapRenderer.toScreenY(y) + 3, 33);
            effectBin.getTileImage(8);
            effectBin.drawFrame(screenX, screenY + 5, 33);
            // The flying branch draws the fade frames itself at the same rate as drawEffect,
            // because drawEffect is not called here.
            if(fading)
            {
                BinData bd = getBin(3, 0);
                bd.getTileImage(66 + (animFrame / 2) % 3);
                bd.drawFrame(screenX, screenY - 15, 3);
                animFrame++;
            }
            drawBubble(screenX, screenY);
        } else
        {
            getBin(3, 27).getTileImage(2);
            getBin(3, 27).drawFrame(screenX, MapRenderer.toScreenY(y) + 3, 33);
            // Rear effect layer, shadow and sprite are drawn in back-to-front order. The animation
            // is not advanced during auto-walk, which freezes the walk frames.
            drawEffect(1);
            if(dir == 3)
            {
                currentAnim.draw(screenX, screenY, 20, 2, -1);
                if(!GameController.autoWalk)
                    currentAnim.nextFrame();
            } else
            {
                currentAnim.draw(screenX, screenY, 20, 0, -1);
                if(!GameController.autoWalk)
                    currentAnim.nextFrame();
            }
            drawBubble(screenX, screenY);
            drawEffect(0);
        }
        // When a laser animation has played through, it is stepped once more and replaced with the
        // facing pose for the current dir.
        if((currentAnim == laserUpAnim || currentAnim == laserDownAnim || currentAnim == laserSideAnim) && currentAnim.isFinished())
        {
            if(!GameController.autoWalk)
                currentAnim.nextFrame();
            switch(dir)
            {
            case 0:
                currentAnim = faceUpAnim;
                break;

            case 1:
                currentAnim = faceDownAnim;
                break;

            case 2:
                currentAnim = faceSideAnim;
                break;

            case 3:
                currentAnim = faceSideAnim;
                break;
            }
        }
        // The shield is drawn over everything else while any charge remains.
        if(shieldHits > 0)
        {
            shieldAnim.draw(screenX, screenY, 20, 0, -1);
            shieldAnim.nextFrame();
        }
    }

    // sets fire on the tiles of the beam's two edges and hits everything inside the beam
    private void markArea(int from, int to)
   {
        Rect r = null;
        
       int start = from;
       int end = to;
       switch(dir)
       {
       case 0:
       {
           int colA = from / game.map.tileMap.cellWidth;
           int colB = to / game.map.tileMap.cellWidth;
           
           for(int row = 0; row < y / game.map.tileMap.cellHeight; row++)
           {
               if(tileAt(colA + 1, row + 1) == 1)
               {
                   GridUnit.flames[row * game.map.tileMap.cols + colA] = 1;
                   GameScreen.gameState.randomizeTile(row * game.map.tileMap.cols + colA);
               }
               if(tileAt(colB + 1, row + 1) == 1)
               {
                   GridUnit.flames[row * game.map.tileMap.cols + colB] = 1;
                   GameScreen.gameState.randomizeTile(row * game.map.tileMap.cols + colB);
               }
           }

           // The hit rectangle runs from the map edge to the player along the beam, with the width
           // of the span passed in.
           r = new Rect(start, 0, end - start, y);
           break;
       }

       case 1:
       {
           int colA = from / game.map.tileMap.cellWidth;
           int colB = to / game.map.tileMap.cellWidth;
           for(int row = y / game.map.tileMap.cellHeight; row < game.map.tileMap.rows; row++)
           {
               if(tileAt(colA + 1, row + 1) == 1)
               {
                   GridUnit.flames[row * game.map.tileMap.cols + colA] = 1;
                   GameScreen.gameState.randomizeTile(row * game.map.tileMap.cols + colA);
               }
               if(tileAt(colB + 1, row + 1) == 1)
               {
                   GridUnit.flames[row * game.map.tileMap.cols + colB] = 1;
                   GameScreen.gameState.randomizeTile(row * game.map.tileMap.cols + colB);
               }
           }

           // The downward beam runs from the player to the bottom of the map.
           r = new Rect(start, y, end - start, game.map.tileMap.getHeight() - y);
           break;
       }

       case 2:
       {
           int rowA = from / game.map.tileMap.cellHeight;
           int rowB = to / game.map.tileMap.cellHeight;
           for(int col = 0; col < x / game.map.tileMap.cellHeight; col++)
           {
               if(tileAt(col + 1, rowA + 1) == 1)
               {
                   GridUnit.flames[rowA * game.map.tileMap.cols + col] = 1;
                   GameScreen.gameState.randomizeTile(rowA * game.map.tileMap.cols + col);
               }
               if(tileAt(col + 1, rowB + 1) == 1)
               {
                   GridUnit.flames[rowB * game.map.tileMap.cols + col] = 1;
                   GameScreen.gameState.randomizeTile(rowB * game.map.tileMap.cols + col);
               }
           }

           r = new Rect(0, start, x, end - start);
           break;
       }

       case 3:
       {
           int rowA = from / game.map.tileMap.cellHeight;
           int rowB = to / game.map.tileMap.cellHeight;
           for(int col = x / game.map.tileMap.cellHeight; col < game.map.tileMap.cols; col++)
           {
               if(tileAt(col + 1, rowA + 1) == 1)
               {
                   GridUnit.flames[rowA * game.map.tileMap.cols + col] = 1;
                   GameScreen.gameState.randomizeTile(rowA * game.map.tileMap.cols + col);
               }
               if(tileAt(col + 1, rowB + 1) == 1)
               {
                   GridUnit.flames[rowB * game.map.tileMap.cols + col] = 1;
                   GameScreen.gameState.randomizeTile(rowB * game.map.tileMap.cols + col);
               }
           }

           r = new Rect(x, start, game.map.tileMap.getWidth() - x, end - start);
           break;
       }
       }
       // Enemies and summons each have 15 slots. The killed flag lets each one die and score only
       // once, even though the beam covers five frames.
       for(int k = 0; k < 15; k++)
       {
           if(BulletManager.enemies[k] != null && Enemy.overlaps(BulletManager.enemies[k].bounds, r) && !BulletManager.enemies[k].killed)
           {
               BulletManager.enemies[k].killed = true;
               BulletManager.enemies[k].sprite = BulletManager.enemies[k].deathSprite;
               GameMenuScreen.recordKill();
               GameMenuScreen.score += BulletManager.enemies[k].points;
           }
           if(BulletManager.summons[k] != null && Enemy.overlaps(BulletManager.summons[k].bounds, r) && !BulletManager.summons[k].killed)
           {
               BulletManager.summons[k].killed = true;
               BulletManager.summons[k].sprite = BulletManager.summons[k].deathSprite;
               GameMenuScreen.recordKill();
               GameMenuScreen.score += BulletManager.summons[k].points;
           }
       }

       // Ghosts have 6 slots. They lose 5 life on each call that overlaps them, so a ghost in the
       // beam can be hit on every frame of the laser.
       for(int k = 0; k < 6; k++)
       {
           if(EffectPool.ghosts[k] != null && !EffectPool.ghosts[k].invincible && Enemy.overlaps(EffectPool.ghosts[k].hitBox, r))
           {
               EffectPool.ghosts[k].hurt(5);
               if(EffectPool.ghosts[k].life <= 0)
               {
                   EffectPool.ghosts[k].dying = true;
                   // Killing the kind-0 ghost on level 1 clears all entities and stops enemies
                   // from waking.
                   if(EffectPool.ghosts[k].kind == 0 && GameController.level == 1)
                   {
                       GameController.clearEntities();
                       game.wakeEnemies = false;
                   }
               }
           }
       }
   }

    /**
     * Draws the laser only on frames 6 to 10 of a laser animation and calls markArea on each of
     * them. The beam pulses: frames 6 and 10 are narrow, 7 and 9 medium, and 8 widest. Facing up
     * these span x-8..x-2, x-12..x+2 and x-17..x+7, which are 6, 14 and 24 pixels.
     */
    public final void playSkillEffect()
    {
        if((currentAnim == laserUpAnim || currentAnim == laserDownAnim || currentAnim == laserSideAnim) && frameIndex > 5 && frameIndex < 11)
        {
            switch(dir)
            {
            case 0:
                if(frameIndex == 6 || frameIndex == 10)
                {
                    effectBin.getTileImage(12);
                    slashOffset = 44;
                    markArea(x - 8, x - 2);
                } else
                if(frameIndex == 7 || frameIndex == 9)
                {
                    effectBin.getTileImage(13);
                    slashOffset = 44;
                    markArea(x - 12, x + 2);
                } else
                {
                    effectBin.getTileImage(15);
                    slashOffset = 48;
                    markArea(x - 17, x + 7);
                }
                // The beam body repeats from the player to the top edge, one image width per
                // piece. The head piece is then drawn at the player with its own tile and offset.
                for(int drawY = y; drawY > 0; drawY -= effectBin.getWidth(effectBin.getCurrentIndex()))
                    effectBin.drawFrameAt(MapRenderer.toScreenX(x - 5), MapRenderer.toScreenY(drawY - slashOffset), 33, 5);

                if(frameIndex == 6 || frameIndex == 10)
                {
                    effectBin.getTileImage(11);
                    slashOffset = 29;
                } else
                if(frameIndex == 7 || frameIndex == 9)
                {
                    effectBin.getTileImage(14);
                    slashOffset = 29;
                } else
                {
                    effectBin.getTileImage(16);
                    slashOffset = 31;
                }
                effectBin.drawFrameAt(MapRenderer.toScreenX(x - 5), MapRenderer.toScreenY(y - slashOffset), 33, 5);
                break;

            case 1:
                if(frameIndex == 6 || frameIndex == 10)
                {
                    effectBin.getTileImage(12);
                    slashOffset = 9;
                    markArea(x + 2, x + 8);
                } else
                if(frameIndex == 7 || frameIndex == 9)
                {
                    effectBin.getTileImage(13);
                    slashOffset = 9;
                    markArea(x - 2, x + 12);
                } else
                {
                    effectBin.getTileImage(15);
                    slashOffset = 10;
                    markArea(x - 7, x + 17);
                }
                // Going down, the body repeats until the map height is reached.
                for(int drawY = y; drawY < game.map.tileMap.getHeight(); drawY += effectBin.getWidth(effectBin.getCurrentIndex()))
                    effectBin.drawFrameAt(MapRenderer.toScreenX(x + 5), MapRenderer.toScreenY(drawY + slashOffset), 17, 6);

                if(frameIndex == 6 || frameIndex == 10)
                {
                    effectBin.getTileImage(11);
                    slashOffset = -6;
                } else
                if(frameIndex == 7 || frameIndex == 9)
                {
                    effectBin.getTileImage(14);
                    slashOffset = -6;
                } else
                {
                    effectBin.getTileImage(16);
                    slashOffset = -8;
                }
                effectBin.drawFrameAt(MapRenderer.toScreenX(x + 6), MapRenderer.toScreenY(y + slashOffset), 17, 6);
                break;

            case 2:
                if(frameIndex == 6 || frameIndex == 10)
                {
                    effectBin.getTileImage(12);
                    slashOffset = -24;
                    markArea(y - 19, y - 13);
                } else
                if(frameIndex == 7 || frameIndex == 9)
                {
                    effectBin.getTileImage(13);
                    slashOffset = -26;
                    markArea(y - 23, y - 9);
                } else
                {
                    effectBin.getTileImage(15);
                    slashOffset = -22;
                    markArea(y - 28, y - 4);
                }
                // Horizontal beams use the same y spans for left and right, centred 16 pixels
                // above the player's feet.
                for(int drawX = x; drawX > 0; drawX -= effectBin.getWidth(effectBin.getCurrentIndex()))
                    effectBin.drawFrameAt(MapRenderer.toScreenX(drawX + slashOffset), MapRenderer.toScreenY(y - 16), 10, 0);

                if(frameIndex == 6 || frameIndex == 10)
                {
                    effectBin.getTileImage(11);
                    slashOffset = -10;
                } else
                if(frameIndex == 7 || frameIndex == 9)
                {
                    effectBin.getTileImage(14);
                    slashOffset = -12;
                } else
                {
                    effectBin.getTileImage(16);
                    slashOffset = -12;
                }
                effectBin.drawFrameAt(MapRenderer.toScreenX(x + slashOffset), MapRenderer.toScreenY(y - 16), 10, 0);
                break;

            case 3:
                if(frameIndex == 6 || frameIndex == 10)
                {
                    effectBin.getTileImage(12);
                    slashOffset = 10;
                    markArea(y - 19, y - 13);
                } else
                if(frameIndex == 7 || frameIndex == 9)
                {
                    effectBin.getTileImage(13);
                    slashOffset = 10;
                    markArea(y - 23, y - 9);
                } else
                {
                    effectBin.getTileImage(15);
                    slashOffset = 14;
                    markArea(y - 28, y - 4);
                }
                for(int drawX = x; drawX < game.map.tileMap.getWidth(); drawX += effectBin.getWidth(effectBin.getCurrentIndex()))
                    effectBin.drawFrameAt(MapRenderer.toScreenX(drawX + slashOffset), MapRenderer.toScreenY(y - 16), 6, 0);

                if(frameIndex == 6 || frameIndex == 10)
                {
                    effectBin.getTileImage(11);
                    slashOffset = 10;
                } else
                if(frameIndex == 7 || frameIndex == 9)
                {
                    effectBin.getTileImage(14);
                    slashOffset = 10;
                } else
                {
                    effectBin.getTileImage(16);
                    slashOffset = 12;
                }
                effectBin.drawFrameAt(MapRenderer.toScreenX(x + slashOffset), MapRenderer.toScreenY(y - 16), 6, 2);
                break;
            }
        }
    }

    /**
     * Set from outside, for example to 1, which makes walk() ignore input; move() also changes
     * this field when a hop or trap starts or ends.
     */
    public final void setState(int i)
    {
        state = i;
    }

   
    
    /**
     * Per-tick update. It first runs the level and tutorial checks, then settles the grid cell,
     * applies fire, traps and the tile underfoot, advances a hop, sets the idle pose, and finally
     * scrolls the map and counts down the blink window.
     */
    public final void move()
    {        
        if(GameController.state == 1 && !dead && !ScriptHandler.introStarted)
        {
            // When idle, reaching column 5 opens a dialog once.
            if(ScriptHandler.idle && tileX == 5)
            {
                ScriptHandler.startDialog(1, 9, 1);
                ScriptHandler.idle = false;
            }
            // On level 1 the first script fires once the player is above y 229. elapsedTime is in
            // milliseconds, so the second script fires more than five whole seconds later.
            if(GameScreen.tutorialStep < 3 &&  GameController.level == 1 && y < 229)
            {
                ScriptHandler.runScript("seeBossFirst()");
                GameScreen.tutorialStep = 3;
                lastSeenTime = ScriptHandler.elapsedTime();
            } else
            if(GameScreen.tutorialStep == 3 && GameController.level == 1 && (ScriptHandler.elapsedTime() - lastSeenTime) / 1000L > 5L)
            {
                ScriptHandler.runScript("bossAngry()");
                GameScreen.tutorialStep = 4;
            }
            // After the first mission is done on level 1 without hasProgress, move() stops here,
            // before any position or tile handling.
            if(GameController.menu.missionDone[0] && GameController.level == 1 && !GameMenuScreen.hasProgress)
            {
                return;
            }
            GameController.menu.updateMissions();
            if(GameController.menu.missionDone[0])
            {
                // Clearing the mission raises difficultyLevel only when it matches the current
                // level, and never past 29.
                if(GameMenuScreen.difficultyLevel == GameController.level && GameMenuScreen.difficultyLevel < 29)
                {
                    GameMenuScreen.difficultyLevel++;
                    GameMenuScreen.startFlash();
                }
                game.requestState(11);
                GameController.menu.updateMissions();
                if(GameScreen.tutorialStep == 0)
                    GameScreen.tutorialStep++;
            }
            // The player dies when the lives run out or when remainingSeconds reaches -1 or lower.
            if(GameController.lives <= 0 || GameController.menu.remainingSeconds + 1 <= 0) 
            {                
                kill();
            } 
        }  

        
         
        // Rounds the pixel position to the nearest cell. With cellWidth 16, x = 40 gives 48 / 16 =
        // 3 with remainder 0, so tileX is 3. x = 49 gives 57 / 16 = 3 with remainder 9, which is
        // more than 8, so tileX becomes 4. tileY rounds the same way from y.
        tileX = (x + game.map.tileMap.cellWidth / 2) / game.map.tileMap.cellWidth;
        tileY = y / game.map.tileMap.cellHeight;
        if((x + game.map.tileMap.cellWidth / 2) % game.map.tileMap.cellWidth > game.map.tileMap.cellWidth / 2)
            tileX++;
        if(y % game.map.tileMap.cellHeight > game.map.tileMap.cellHeight / 2)
            tileY++;
        
        boolean hurt = false;  

        // A cell whose flame value is exactly 1, as markArea writes it, costs one life through
        // takeDamage, which also applies its blink window.
        if(GridUnit.flames[GameScreen.gameState.map.tileMap.cols * (tileY -1)  + (tileX -1)]  < 2 && GridUnit.flames[GameScreen.gameState.map.tileMap.cols * (tileY -1)  + (tileX -1)]  !=0  )

            hurt = true;

            if(hurt) takeDamage(1); 
         

        
       
       // A trap holds the player for 15 ticks. At tick 15 state returns to -1 and the facing pose
       // comes back. At tick 50 trapActive clears, and only then can tile 22 catch the player
       // again.
       if(trapActive)
       {
           trapTimer++;
           if(trapTimer == 15)
           {
               state = -1;
               switch(dir)
               {
               case 0:
                   currentAnim = faceUpAnim;
                   break;

               case 1:
                   currentAnim = faceDownAnim;
                   break;

               case 2:
                   currentAnim = faceSideAnim;
                   break;

               case 3:
                   currentAnim = faceSideAnim;
                   break;
               }
           }
           if(trapTimer == 50)
           {
               trapTimer = 0;
               trapActive = false;
           }
       }
       // This index equals the one tileAt(tileX, tileY) would read, done inline here.
       int tile = game.map.tileMap.cellExtras[((tileY - 1) * GameScreen.gameState.map.tileMap.cols + tileX) - 1];
       int tileType = tile;
       // portals are armed again once the player stands off them
       if(tileType < 30 || tileType > 35)
           triggerReady = true;

       int unitIndex = -1;
       switch(tile)
       {
       // An empty cell resets state to -1 unless a hop is in progress.
       case -1: 
           if(moveCount == 0)
               state = -1;  
           break;

       case 20:
           if(state == -1)
           {
           }
           break;

       case 21:
           if(state == -1)
           {
           }
           break;

       case 22:
           // Catching the player sets state 4, which makes walk() refuse input until the trap
           // releases it.
           if(!trapActive && state == -1)
           {
               trapActive = true;
               state = 4;
               currentAnim = trapAnim;
               takeDamage(1); 
           }
           break;

       case 25:
           if(state == -1 && !currentAnim.equals(walkDownAnim) && !currentAnim.equals(walkUpAnim) && currentAnim.equals(walkSideAnim))
           {
           }
           break;

       // Portals come in pairs (30 and 31, 32 and 33, 34 and 35), and each one jumps to the
       // other's stored cell. centerCamera then scrolls by the jump, and the trigger stays
       // disarmed until the player steps off portal tiles.
       case 30: 
           if(triggerReady)
           {                      
                   setTile(Actor.portalX[1], Actor.portalY[1]);
                   centerCamera();
                   triggerReady = false;
           }
           break;

       case 31: 
           if(triggerReady)
           {
                   setTile(Actor.portalX[0], Actor.portalY[0]);
                   centerCamera();
                   triggerReady = false;
           }
           break;

       case 32: 
           if(triggerReady)
           {
                   setTile(Actor.portalX[3], Actor.portalY[3]);
                   centerCamera();
                   triggerReady = false;
           }
           break;

       case 33: 
           if(triggerReady)
           {
                   setTile(Actor.portalX[2], Actor.portalY[2]);
                   centerCamera();
                   triggerReady = false;
           }
           break;

       case 34: 
           if(triggerReady)
           {
                   setTile(Actor.portalX[5], Actor.portalY[5]);
                   centerCamera();
                   triggerReady = false;
           }
           break;

       case 35: 
           if(triggerReady)
           {
                   setTile(Actor.portalX[4], Actor.portalY[4]);
                   centerCamera();
                   triggerReady = false;
           }
           break;

       // For each pickup, the bubble shows only once its tip has been seen and while the stat is
       // under the cap in the condition, but the stat itself is raised every time. The cell is set
       // to -1, so each pickup is collected once.
       case 40:
           GameController.menu.progressMission(8);
           System.out.println("GridUnit.range="+GridUnit.baseRange+"  "+ ScriptHandler.tipSeen[0]);
           if(GridUnit.baseRange < 9 && ScriptHandler.tipSeen[0] == 1)
               ScriptHandler.addBubble(Tables.itemNames[0].substring(0, 2) + "+1");
           GridUnit.baseRange++;
           game.map.tileMap.cellExtras[((tileY - 1) * GameScreen.gameState.map.tileMap.cols + tileX) - 1] = -1;
           ScriptHandler.showTip(tile);
           break;

       case 41:
           System.out.println(" GameMain.myui.updateMission(myUI.M_nouse_bomb); ");
           GameController.menu.progressMission(9);
           
           if(GameController.maxBombs < 9 && ScriptHandler.tipSeen[1] == 1)
               ScriptHandler.addBubble(Tables.itemNames[1].substring(0, 2) + "+1");
           GameController.maxBombs++;
           game.map.tileMap.cellExtras[((tileY - 1) * GameScreen.gameState.map.tileMap.cols + tileX) - 1] = -1;
           ScriptHandler.showTip(tile);
           break;

       case 42:
           GameController.menu.progressMission(10);
           if(GameController.speedIndex < 3 && ScriptHandler.tipSeen[2] == 1)
               ScriptHandler.addBubble(Tables.itemNames[2].substring(0, 2) + "+1");
           GameController.speedIndex++;
           // Speed is the one stat passed through clampStats right after it is raised.
           GameMenuScreen.clampStats();
           game.map.tileMap.cellExtras[((tileY - 1) * GameScreen.gameState.map.tileMap.cols + tileX) - 1] = -1;
           ScriptHandler.showTip(tile);
           break;

       case 43:
           GameController.menu.progressMission(11);
           if(GameController.lives < 15 && ScriptHandler.tipSeen[3] == 1)
               ScriptHandler.addBubble(Tables.itemNames[3].substring(0, 2) + "+1");
           GameController.setLives(GameController.lives + 1);
           game.map.tileMap.cellExtras[((tileY - 1) * GameScreen.gameState.map.tileMap.cols + tileX) - 1] = -1;
           ScriptHandler.showTip(tile);
           break;

       case 44:
           canKick = true;
           game.map.tileMap.cellExtras[((tileY - 1) * GameScreen.gameState.map.tileMap.cols + tileX) - 1] = -1;
           ScriptHandler.showTip(tile);
           break;

       case 45:
           // Mine mode turns on only when the count was zero, and each pickup adds three mines.
           if(GameController.mineCount == 0)
               game.mineMode = true;
           if(ScriptHandler.tipSeen[5] == 1)
               ScriptHandler.addBubble(Tables.itemNames[5] + "+3");
           GameController.mineCount += 3;
           game.map.tileMap.cellExtras[((tileY - 1) * GameScreen.gameState.map.tileMap.cols + tileX) - 1] = -1;
           ScriptHandler.showTip(tile);
           break;

       case 46:
           // Searches the actors for the one whose 0-based cell index matches this cell, then adds
           // its dropValue to the score and shows it in the bubble text.
           for(int k = 0; k < game.actorCount; k++)
           {
               if(game.actors[k].tileIndex != (tileY - 1) * GameScreen.gameState.map.tileMap.cols + tileX - 1)
                   continue;
               unitIndex = k;
               break;
           }

           GameController.score += game.actors[unitIndex].dropValue;
           game.map.tileMap.cellExtras[((tileY - 1) * GameScreen.gameState.map.tileMap.cols + tileX) - 1] = -1;
           ScriptHandler.addBubble((new StringBuffer()).append("星之碎片+").append(game.actors[unitIndex].dropValue).toString());
           ScriptHandler.showTip(tile);
           break;

       case 47: {
        game.map.tileMap.cellExtras[((tileY - 1) * GameScreen.gameState.map.tileMap.cols + tileX) - 1] = -1;
        ScriptHandler.runScript("Unlock()");
        break;
        }

       case 48: {
           game.map.tileMap.cellExtras[((tileY - 1) * GameScreen.gameState.map.tileMap.cols + tileX) - 1] = -1;
           ScriptHandler.runScript("skill()");
           break;
           }
        
       case 49:
        game.map.tileMap.cellExtras[((tileY - 1) * GameScreen.gameState.map.tileMap.cols + tileX) - 1] = -1;
        ScriptHandler.runScript("skill01()");
         break;
       }
         // The boxes are created on the first move() and only repositioned after that. The hitbox
         // is 18 by 18, spans x-9 to x+9 and ends at the feet; the health box sits 12 pixels above
         // y.
         if(hitbox == null)
         {
           hitbox = new Rect(x, y, 18, 18);
           healthRect = new Rect(x, y - 12, game.map.tileMap.cellWidth, 12);
        }
          
        healthRect.y = y - 12;
        healthRect.x = hitbox.x = x - 9;
        hitbox.y = y - 18;
        // Touching any type-21 actor while free starts a hop (state 3). Two boxes overlap when
        // their centres are closer than half the sum of their widths and half the sum of their
        // heights.
        if(state == -1 && hitbox != null)
        {
           for(int k = 0; k < game.actorCount; k++)
            {
                if(game.actors[k] == null || game.actors[k].type != 21)
                    continue;
                Rect rect = game.actors[k].hitBox;
                Rect rec = hitbox ;
                Rect rec2 = rect;
                
                if( Math.abs(rect.centerX() - rec.centerX()) < (rec2.width / 2 + rec.width / 2) &&Math.abs(rec2.centerY() - rec.centerY()) < (rec.height / 2 + rec2.height / 2)  
                    )
                {
                    state = 3;
                    break;
                }
        
           }
        }
        

        GameController.menu.updateMissions();
        // Hop movement, one step per tick. Up and down move 8 pixels for three ticks, then land at
        // savedY ∓ 5 * cellHeight / 2, which is 40 pixels with cellHeight 16. Left and right move
        // 2 * cellWidth / 3 per tick (10 with cellWidth 16) for five ticks, rising cellHeight / 3
        // on the first two and falling on the last three. They then land at savedX ∓ 40 with y
        // restored to savedY.
        switch(state)
        {
            case 3:
            {
                switch(dir)
                {
                case 0:
                    if(savedY == 0)
                        savedY = y;
                    y -= 8;
                    moveCount++;
                    if(moveCount == 3)
                    {
                        y = (savedY - (5 * game.map.tileMap.cellHeight) / 2);
                        moveCount = 0;
                        savedX = 0;
                        savedY = 0;
                        state =-1;
                    }
                    break;

                case 1:
                    if(savedY == 0)
                        savedY = y;
                    y += 8;
                    moveCount++;
                    if(moveCount == 3)
                    {
                        y = (savedY + (5 * game.map.tileMap.cellHeight) / 2);
                        moveCount = 0;
                        savedX = 0;
                        savedY = 0;
                        state =-1;
                    }
                    break;

                case 2:
                    if(savedY == 0)
                        savedY = y;
                    if(savedX == 0)
                        savedX = x;
                    x -= (game.map.tileMap.cellWidth << 1) / 3;
                    moveCount++;
                    if(moveCount <= 2)
                        y -= game.map.tileMap.cellHeight / 3;
                    else
                        y += game.map.tileMap.cellHeight / 3;
                    if(moveCount == 5)
                    {
                        x = (savedX - (5 * game.map.tileMap.cellWidth) / 2);
                        y = savedY;
                        moveCount = 0;
                        savedX = 0;
                        savedY = 0;
                        state =-1;
                    }
                    break;

                case 3:
                    if(savedY == 0)
                        savedY = y;
                    if(savedX == 0)
                        savedX = x;
                    x += (game.map.tileMap.cellWidth << 1) / 3;
                    moveCount++;
                    if(moveCount <= 2)
                        y -= game.map.tileMap.cellHeight / 3;
                    else
                        y += game.map.tileMap.cellHeight / 3;
                    if(moveCount == 5)
                    {
                        x = (savedX + (5 * game.map.tileMap.cellWidth) / 2);
                        moveCount = 0;
                        y = savedY;
                        savedX = 0;
                        savedY = 0;
                        state =-1;
                    }
                    break;
                }
                break;
            }

        }
         

        // Unless a laser, trap or auto-walk owns the animation, no movement since the previous
        // tick switches to the facing pose. walk() changes x and y between ticks, so this detects
        // input that stopped.
        if(currentAnim != laserUpAnim && currentAnim != laserDownAnim && currentAnim != laserSideAnim && !GameController.autoWalk && currentAnim != trapAnim && prevX == x
            && prevY == y)
        {
            switch(dir)
            {
            case 0:
               currentAnim = faceUpAnim;
                break;

            case 1:
                currentAnim = faceDownAnim;
                break;

            default:
                currentAnim = faceSideAnim;
                break;
            }
        }
        prevX = x;
        prevY = y;
        if(hitbox == null)
        {
        	hitbox = new Rect(x, y, 18, 18);
            healthRect = new Rect(x, y - 12, game.map.tileMap.cellWidth, 12);
        }
        healthRect.y = y - 12;
        healthRect.x = hitbox.x = x - 9;
        hitbox.y = y - 18;
        // Keeps the player inside a screen box of 80 to 160 horizontally and 120 to 200
        // vertically, scrolling by the move speed. Nothing scrolls while a script is moving the
        // camera.
        if(!ScriptHandler.cameraMoving)
        {
            if(MapRenderer.toScreenX(x) > 160)
                game.map.scrollX(GameController.getMoveSpeed());
            else
            if(MapRenderer.toScreenX(x) < 80)
                game.map.scrollX(-GameController.getMoveSpeed());
            if(MapRenderer.toScreenY(y) > 200)
            {
                game.map.scrollY(GameController.getMoveSpeed());
            } else
            {
                if(MapRenderer.toScreenY(y) < 120)
                    game.map.scrollY(-GameController.getMoveSpeed());
            }
        }
        // takeDamage starts the count at 1, and it rises each tick until it passes 30 and returns
        // to 0. Hits are ignored while it is nonzero.
        if(blinkTimer > 0)
            blinkTimer++;
        if(blinkTimer > 30)
            blinkTimer = 0;
    }

    /**
     * Scrolls by the distance from the position before setTile to the new one, so the player keeps
     * the same place on screen after a portal jump.
     */
    private void centerCamera()
    {
        if(camPrevX < x)
            game.map.scrollX(x - camPrevX);
        else
            game.map.scrollX(-(camPrevX - x));
        if(camPrevY < y)
            game.map.scrollY(y - camPrevY);
        else
            game.map.scrollY(-(camPrevY - y));
    }

    
    /**
     * Gives the first bomb found at the 0-based grid cell the push direction; later bombs in that
     * cell are not changed.
     */
    private static void kickBombAt(int col, int row, int direction)
    {
        for(int i = 0; i < GameController.bombCount; i++)
        {
            if(GameController.bombs[i].gridX != col || GameController.bombs[i].gridY != row)
                continue;
            GameController.bombs[i].pendingDirection = direction;
            break;
        }
    }

    /**
     * Moves one step in newDir on input. It does nothing during a script without input, in states
     * 1, 3 and 4, or while a laser plays. It slides the player round corners when only one of two
     * straddled cells is open, and stops the player at the edge of a blocked cell.
     */
    public final void walk(int newDir)
    {
        if(ScriptHandler.scriptRunning && !ScriptHandler.inputEnabled)
        {
            return;
        }
        int x_before = x;
        int y_before = y;
        switch(state)
        {
        case 1:
            return;
        case 3:
            return;
        case 4:
            return;
        default:
        {
        	if( ( currentAnim == laserUpAnim )||( currentAnim == laserDownAnim )||( currentAnim == laserSideAnim ) ) return;
            int tX = 0;
            int tY = 0;
            dir = newDir;
            // State 2 keeps the current animation instead of picking a walk animation.
            if(state == 2)
            {
            	System.out.println("hua xing ......");
            } else
            {
                switch(dir)
                {
                case 0:
                    currentAnim = walkUpAnim;
                    break;

                case 1:
                    currentAnim = walkDownAnim;
                    break;

                case 2:
                    currentAnim = walkSideAnim;
                    break;

                case 3:
                    currentAnim = walkSideAnim;
                    break;
                }
            }
            // Kicking is checked only when the player is exactly on a cell, for example x = 40
            // with cellWidth 16 (48 % 16 = 0) and y a multiple of cellHeight. The neighbour cell
            // in newDir is then checked with 0-based indices.
            if(canKick && (x + game.map.tileMap.cellWidth / 2) % game.map.tileMap.cellWidth == 0 && y % game.map.tileMap.cellHeight == 0)
            {
                int col = (x + game.map.tileMap.cellWidth / 2) / game.map.tileMap.cellWidth;
                int row = y / game.map.tileMap.cellHeight;
                col--;
                row--;
                switch(newDir)
                {
                case 0:
                    if(GridUnit.occupied[(row - 1) * game.map.tileMap.cols + col])
                        kickBombAt(col, row - 1, newDir);
                    break;

                case 1:
                    if(GridUnit.occupied[(row + 1) * game.map.tileMap.cols + col])
                        kickBombAt(col, row + 1, newDir);
                    break;

                case 2:
                    if(GridUnit.occupied[row * game.map.tileMap.cols + col - 1])
                        kickBombAt(col - 1, row, newDir);
                    break;

                case 3:
                    if(GridUnit.occupied[row * game.map.tileMap.cols + col + 1])
                        kickBombAt(col + 1, row, newDir);
                    break;
                }
            }
            {
                switch(newDir)
                {
                case 0:
                {
                    // When x is off the cell grid the player straddles col and col + 1, so both
                    // cells ahead are checked. If only one is open, x slides toward it by the move
                    // speed, but not past the middle of the next column. This lets a walker round
                    // a corner it is slightly off.
                    int col = (x + game.map.tileMap.cellWidth / 2) / game.map.tileMap.cellWidth;
                    int row = y / game.map.tileMap.cellHeight - 1;
                    boolean walkable;
                    walkable = Enemy.isWalkable(col, row);
                    boolean walkableNext = true;
                    if((x + game.map.tileMap.cellWidth / 2) % game.map.tileMap.cellWidth != 0)
                    {                	
                    	 walkableNext = Enemy.isWalkable(tX = col + 1, row);                        
                        if(!flying)
                            if(walkableNext && !walkable)
                            {
                                if(y == (row + 1) * game.map.tileMap.cellHeight)
                                {
                                    x += GameController.getMoveSpeed();
                                    if(x > (col + 1) * game.map.tileMap.cellWidth - game.map.tileMap.cellWidth / 2)
                                        x = (col + 1) * game.map.tileMap.cellWidth - game.map.tileMap.cellWidth / 2;
                                }
                            } else
                            if(!walkableNext && walkable && y == (row + 1) * game.map.tileMap.cellHeight)
                            {
                                x -= GameController.getMoveSpeed();
                                if(x < (col - 1) * game.map.tileMap.cellWidth - game.map.tileMap.cellWidth / 2)
                                    x = (col - 1) * game.map.tileMap.cellWidth - game.map.tileMap.cellWidth / 2;
                            }
                    }
                    y -= GameController.getMoveSpeed();
                    // A blocked cell ahead stops y at the cell edge. A flyer passes over blocked
                    // cells unless one of them reads 3 in tileAt.
                    if((!walkable || !walkableNext) && y < (row + 1) * game.map.tileMap.cellHeight && (!flying || tileAt(col, row) == 3 || tileAt(tX, row) == 3))
                        y = (row + 1) * game.map.tileMap.cellHeight;
                    break;
                }

                case 1:
                {
                    int col = (x + game.map.tileMap.cellWidth / 2) / game.map.tileMap.cellWidth;
                    int row = y / game.map.tileMap.cellHeight + 1;
                    boolean walkable;
                    walkable = Enemy.isWalkable(col, row);
                    boolean walkableNext = true;
                    if((x + game.map.tileMap.cellWidth / 2) % game.map.tileMap.cellWidth != 0)
                    {
                        walkableNext = Enemy.isWalkable(tX = col + 1, row);                        
                        if(!flying)
                            if(walkableNext && !walkable)
                            {
                                x += GameController.getMoveSpeed();
                                if(x > (col + 1) * game.map.tileMap.cellWidth - game.map.tileMap.cellWidth / 2)
                                    x = (col + 1) * game.map.tileMap.cellWidth - game.map.tileMap.cellWidth / 2;
                            } else
                            if(!walkableNext && walkable)
                            {
                                x -= GameController.getMoveSpeed();
                                if(x < (col - 1) * game.map.tileMap.cellWidth - game.map.tileMap.cellWidth / 2)
                                    x = (col - 1) * game.map.tileMap.cellWidth - game.map.tileMap.cellWidth / 2;
                            }
                    }
                    y += GameController.getMoveSpeed();
                    // Going down, a blocked cell does not stop a player who already stands past
                    // the edge on an occupied cell. This lets the player walk off an occupied cell
                    // instead of being held inside it.
                    if((!walkable || !walkableNext) && y > (row - 1) * game.map.tileMap.cellHeight && (y - GameController.getMoveSpeed() <= (row - 1) * game.map.tileMap.cellHeight || !GridUnit.occupied[((tileY - 1) * GameScreen.gameState.map.tileMap.cols + tileX) - 1]) && (!flying || tileAt(col, row) == 3 || tileAt(tX, row) == 3))
                        y = (row - 1) * game.map.tileMap.cellHeight;
                    break;
                }

                case 2:
                {
                    int col = (x - game.map.tileMap.cellWidth / 2) / game.map.tileMap.cellWidth;
                    int row = y / game.map.tileMap.cellHeight;
                    boolean walkable;
                    walkable = Enemy.isWalkable(col, row);
                    boolean walkableNext = true;
                    if(y % game.map.tileMap.cellHeight != 0)
                    {
                        tY = row + 1;
                        walkableNext = Enemy.isWalkable(col, tY);
                        if(!flying)
                            if(walkableNext && !walkable)
                            {
                                if(x == col * game.map.tileMap.cellWidth + game.map.tileMap.cellWidth / 2)
                                {
                                    y += GameController.getMoveSpeed();
                                    if(y > tY * game.map.tileMap.cellHeight)
                                        y = tY * game.map.tileMap.cellHeight;
                                }
                            } else
                            if(!walkableNext && walkable && x == col * game.map.tileMap.cellWidth + game.map.tileMap.cellWidth / 2)
                            {
                                y -= GameController.getMoveSpeed();
                                if(y < row * game.map.tileMap.cellHeight)
                                    y = row * game.map.tileMap.cellHeight;
                            }
                    }
                    // Left and right mirror the vertical cases, sliding y round corners when y is
                    // off the cell grid.
                    x -= GameController.getMoveSpeed();
                    if((!walkable || !walkableNext) && x < col * game.map.tileMap.cellWidth + game.map.tileMap.cellWidth / 2 && (!flying || tileAt(col, row) == 3 || tileAt(col, tY) == 3))
                        x = col * game.map.tileMap.cellWidth + game.map.tileMap.cellWidth / 2;
                    break;
                }

                case 3:
                {
                    int col = (x + game.map.tileMap.cellWidth / 2) / game.map.tileMap.cellWidth + 1;
                    int row = y / game.map.tileMap.cellHeight;
                    boolean walkableNext;
                    boolean walkable;
                    walkable = Enemy.isWalkable(col, row);
                    walkableNext = true;
                    
                    if(y % game.map.tileMap.cellHeight != 0)
                    {
                        tY = row + 1;
                        walkableNext = Enemy.isWalkable(col, tY);
                        if(!flying)
                            if(walkableNext && !walkable)
                            {
                                y += GameController.getMoveSpeed();
                                if(y > tY * game.map.tileMap.cellHeight)
                                    y = tY * game.map.tileMap.cellHeight;
                            } else
                            if(!walkableNext && walkable)
                            {
                                y -= GameController.getMoveSpeed();
                                if(y < row * game.map.tileMap.cellHeight)
                                    y = row * game.map.tileMap.cellHeight;
                            }
                    }
                    x += GameController.getMoveSpeed();
                    // As with the downward case, the clamp is skipped when the player is already
                    // past the edge on an occupied cell.
                    if((!walkable || !walkableNext) && x > (col - 1) * game.map.tileMap.cellWidth - game.map.tileMap.cellWidth / 2 && (x - GameController.getMoveSpeed() <= (col - 1) * game.map.tileMap.cellWidth - game.map.tileMap.cellWidth / 2 || !GridUnit.occupied[((tileY - 1) * GameScreen.gameState.map.tileMap.cols + tileX) - 1]) && (!flying || tileAt(col, row) == 3 || tileAt(col, tY) == 3))
                        x = (col - 1) * game.map.tileMap.cellWidth - game.map.tileMap.cellWidth / 2;
                    break;
                }

                default:
                    break;
                }
            }
            int col = x / game.map.tileMap.cellHeight;
            int row = y / game.map.tileMap.cellHeight;
            // Tile 99 just past the player's column advances mission 2 and ends the call, leaving
            // autoWalk as it was.
            if(tileAt(col + 1, row) == 99)
            {
                GameController.menu.progressMission(2);
                return;
            }
            // On tile 25, walking turns on autoWalk; the next walk that fails to move the player
            // turns it off and sets the facing pose. Any other tile, or flying, clears autoWalk.
            if(tileAt(col + 1, row) == 25 && !flying)
            {
                if(currentAnim.equals(walkDownAnim) || currentAnim.equals(walkUpAnim) || currentAnim.equals(walkSideAnim))
                {
                    if(!GameController.autoWalk)
                    {
                        GameController.autoWalk = true;
                    } else
                    if(x_before == x && y_before == y)
                    {
                        GameController.autoWalk = false;
                        switch(dir)
                        {
                        case 0:
                            currentAnim = faceUpAnim;
                            break;

                        case 1:
                            currentAnim = faceDownAnim;
                            break;

                        default:
                            currentAnim = faceSideAnim;
                            break;
                        }
                    }
                } else
                {
                    GameController.autoWalk = false;
                }
            } else
            {
                GameController.autoWalk = false;
            }
            return;
        }
        }
    }

    
    /**
     * A hit lands only when there is no fade, death, intro or blink window. A shield charge
     * absorbs the hit; otherwise the player loses damage lives, the combo breaks and mission 15
     * advances. In both cases the blink window starts, which move() then counts up.
     */
    public final void takeDamage(int damage)
   {
       if(fading || dead || ScriptHandler.introStarted)
           return;
       if(blinkTimer == 0)
       {
           if(shieldHits > 0)
           {
               shieldHits--;
           } else
           {
               GameController.setLives(GameController.lives - damage);
               GameController.breakCombo();
               GameController.menu.progressMission(15);
           }
           blinkTimer++;
       }
   }
    

    /**
     * Only source 3 is served; any other source returns null. Index 31 returns the shared UI bank
     * and is not cached. Indexes 13 to 16 load map00 to map03, and every other index loads npc
     * plus a two-digit number (3 gives npc03). A failed load is printed and leaves the slot null,
     * so the next call tries again.
     */
    public final BinData getBin(int source, int index)
    {
        if(bins == null)
            bins = new BinData[40];
        switch(source)
        {
        case 3:
            if(bins[index] == null)
            {
                if(index == 31)
                    return GameMenuScreen.uiPicBank;
                try
                {
                    // slots 13 to 16 hold map pictures
                    if(index >= 13 && index <= 16)
                    {
                        try
                        {
                            index -= 13;
                            bins[index + 13] = BinData.load(new StringBuffer().append("map").append(index < 10 ? (new StringBuffer().append("0").append(index)).toString() : (new StringBuffer().append(index).append("")).toString()).toString(), -1);
                        }
                        catch(Exception e)
                        {
                            System.out.println((new StringBuffer().append("create bin map pic : ").append(index)).toString());
                            e.printStackTrace();
                        }
                        return bins[index + 13];
                    }
                    bins[index] = BinData.load((new StringBuffer().append("npc").append(index < 10 ? (new StringBuffer().append("0").append(index)).toString() : (new StringBuffer().append(index).append("")).toString())).toString(), -1);
                }
                catch(Exception e)
                {
                    System.out.println((new StringBuffer().append("create bin npc pic : ").append(index)).toString());
                    e.printStackTrace();
                }
            }
            return bins[index];
        }
        return null;
    }

    /**
     * While hopping, the reported y is 100 below the real one; in every other state it is the true
     * y.
     */
    public final int getY()
    {
        if(state == 3)
            return y + 100;
        else
            return y;
    }

    /**
     * Unloads every loaded bank and clears its slot, so getBin reloads it on the next request. The
     * array itself is kept.
     */
    public static void releasePics()
    {
        if(bins != null)
        {
            for(int i = 0; i < bins.length; i++)
            {
                if(bins[i] != null)
                {
                    bins[i].unload(true);
                    bins[i] = null;
                }
            }

        }
    }

    /**
     * Loads the UI cache and four UI animations. It needs seqData, so it may be called only after
     * the constructor has run.
     */
    public final void initUi()
    {
        uiCache = new TileCache(this, "uidata", 10);
        uiAnimA = new Animation(uiCache, 191, 85);
        uiAnimA.load(seqData.getData(), seqData.getOffset(191));
        uiAnimC = new Animation(uiCache, 192, 85);
        uiAnimC.load(seqData.getData(), seqData.getOffset(192));
        uiAnimB = new Animation(uiCache, 189, 85);
        uiAnimB.load(seqData.getData(), seqData.getOffset(189));
        uiAnimD = new Animation(uiCache, 190, 85);
        uiAnimD.load(seqData.getData(), seqData.getOffset(190));
        
    }

    /**
     * Nonzero while the player is in the blink window after a hit.
     */
    public final int getBlinkTimer()
    {
        return blinkTimer;
    }
    
}
