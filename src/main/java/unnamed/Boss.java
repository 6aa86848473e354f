/*
 * Simulates and draws one hazard of a boss fight. Each instance picks a hit box, speed, damage and
 * sprites from its type and variant, then the game calls update and draw every tick. update makes
 * the hit box follow the position and hurts the player when the box meets Player2.hitbox. It also
 * clears marked map cells under the box, moves the boss, and marks it finished when it leaves the
 * map, hits a wall or ends its animation. draw plays an optional start delay and warning marker
 * before the animation. The sprite cache, binary data and game reference are static, shared by
 * every instance and filled by the first constructor call.
 */
package unnamed;

/**
 * Acts as the BinProvider for the shared TileCache, passing getBin through to
 * GameController.cursor.
 */
public final class Boss implements BinProvider, Drawable {
    /**
     * Shared animation cache for boss sprites. Loaded lazily in the ctor.
     */
    private static TileCache bossData = null;
    /**
     * Reassigned from Player2.game by every constructor; all cell sizes and map bounds below are
     * read through it.
     */
    private static GameController game;

    /**
     * Shared binary data for boss sprites. Taken from {@link Player2#seqData}.
     */
    private static BinData binData = null;
    /**
     * Pixels moved per update along dir; diagonal dirs use speed - 1 and speed - 2 instead.
     */
    private int speed = 1;
    /**
     * Boss sub-type (0..5), dispatched on by the constructor and {@link #update()}.
     */
    public int type = 0;
    /**
     * Set when the boss is done and can be removed.
     */
    public boolean finished;
    /**
     * Together with moving, makes update look one cell ahead for a wall; in the five-argument
     * constructor only type 2 variant 2 ends up with both set.
     */
    private boolean blocking = false;
    /**
     * Active animation.
     */
    private Animation currentSprite;
    private Animation defaultSprite;
    /**
     * Type 2 role sprites, compared by identity in update: default becomes hit and death becomes
     * deathEnd when they finish, and side or left is chosen on a wall hit.
     */
    private Animation hitSprite;
    private Animation sideSprite;
    private Animation deathSprite;
    private Animation deathEndSprite;
    private Animation leftSprite;
    private Animation dropSprite;
    private Animation rightSprite;
    /**
     * Loaded for every type by the five-argument constructor and not drawn by draw.
     */
    public Animation overlaySprite;
    /**
     * When false, update leaves posX and posY alone.
     */
    private boolean moving = false;
    private int variant = 0;
    /**
     * Number of draw calls skipped before anything is drawn; only type 0 variant 5 sets it above
     * zero.
     */
    private int waitTicks = 0;
    private int waitCounter = 0;
    /**
     * While true, draw shows the warning marker instead of the animation; variant 0 of types 3 and
     * 4 starts it.
     */
    private boolean warning = false;
    private int warningTicks = 0;
    /**
     * Length in ticks of the converging part of the warning; the marker then blinks for 10 more
     * ticks.
     */
    private static int WARNING_TICKS = 10;
    /**
     * Cell of the position: column rounded to the nearest cell centre, row floored; recomputed on
     * every update.
     */
    private int tileX;
    private int tileY;
    public int posX;
    public int posY;
    /**
     * 0 decreases posY, 1 increases posY, 2 decreases posX, 3 increases posX, 4 to 7 move
     * diagonally; any other value leaves the boss in place.
     */
    private int dir;
    /**
     * Area that hurts the player and, for type 2 variant 1, the area whose cells get cleared.
     */
    private Rect hitBox;
    /**
     * Passed to takeDamage on each update where the hit box meets the player while hitTest holds.
     */
    private int damage = 1;

    /**
     * Light constructor that sets only the position and one of three sprites for playback through
     * drawOnce; the type argument picks the sprite without being stored in the type field.
     */
    public Boss(int type, int x, int y) {
        game = Player2.game;
        // The first boss built fills the shared cache; later ones reuse it, and loadSprite relies
        // on both statics being set first.
        if (bossData == null) {
            bossData = new TileCache(this, "bossdata", 40);
        }
        if (binData == null) {
            binData = Player2.seqData;
        }
        finished = false;
        initPosition(x, y);
        switch (type) {
            case 1:
                currentSprite = loadSprite(141);
                break;
            case 2:
                currentSprite = loadSprite(142);
                break;
            case 3:
                currentSprite = loadSprite(143);
                break;
        }
        // Rewinds the chosen sprite so playback starts from its first frame.
        currentSprite.reset();
    } // end Boss(I, I, I)

    /**
     * Plays the sprite once: it is drawn when visible, advanced a frame, and the boss is marked
     * finished when the index reaches the last frame, so a 6-frame sprite finishes on the call
     * that advances to index 5.
     */
    public final void drawOnce() {
        if (finished) {
            return;
        }
        int gx = MapRenderer.toScreenX(posX);
        int gy = MapRenderer.toScreenY(posY);
        if (MapRenderer.isVisible(
                posX, posY, currentSprite.getTileWidth(), currentSprite.getTileWidth())) {
            currentSprite.draw(gx, gy, 20, 2, -1);
        }

        currentSprite.nextFrame();
        if (currentSprite.frameIndex == currentSprite.getFrameCount() - 1) {
            finished = true;
        }
    } // end drawOnce()

    /**
     * Full boss construction. Picks the sprite set + hitbox + speed for the
     * given type/variant combo.
     *
     * @param type    boss sub-type (see {@link #type}).
     * @param x       spawn pixel X.
     * @param y       spawn pixel Y.
     * @param variant variant index for types that support them.
     * @param dir     initial direction, used by types 2 and 5.
     */
    public Boss(int type, int x, int y, int variant, int dir) {
        game = Player2.game;
        if (bossData == null) {
            bossData = new TileCache(this, "bossdata", 40);
        }
        this.variant = variant;
        // Default for types that do not override it; types 3 and 4 stay blocking but not moving,
        // so the wall check in update never runs for them.
        blocking = true;
        if (binData == null) {
            binData = Player2.seqData;
        }

        // Sets posX, posY and the cell first because every hit box below is built around posX and
        // posY.
        initPosition(x, y);
        this.type = type;
        switch (type) {
            case 0:
                moving = false;
                blocking = false;
                speed = 5;
                // One cell wide, centred on posX and ending at posY: with 16-pixel cells, posX 40
                // and posY 64 give x 32 to 48 and y 48 to 64.
                setHitBox(posX - (game.map.tileMap.cellWidth >> 1),
                        posY - game.map.tileMap.cellHeight,
                        game.map.tileMap.cellWidth, game.map.tileMap.cellHeight);

                defaultSprite = null;
                switch (this.variant) {
                    case 0:
                    case 1:
                    case 2:
                        defaultSprite = loadSprite(135);
                        break;
                    case 5: // starts after a random delay
                        waitTicks = GameCanvas.randomInt(0, 10);
                        waitCounter = 0;
                        // This variant takes frames from Actor's data with id 185 instead of the
                        // shared boss cache; when it finishes, update spawns summon 14 on its
                        // cell.
                        defaultSprite = new Animation(Actor.organData, 185, 0);
                        defaultSprite.load(Actor.seqData.getData(), Actor.seqData.getOffset(185));
                        break;
                }

                currentSprite = defaultSprite;
                damage = 1;
                break;
            case 1:
                // One pixel per update while ScriptHandler reports a running script, otherwise 8.
                speed = (ScriptHandler.scriptRunning ? 1 : 8);
                // Half a cell wide around posX and two cells tall, starting one cell above posY;
                // update moves only its origin and keeps this size.
                setHitBox(posX - (game.map.tileMap.cellWidth >> 2),
                        posY - game.map.tileMap.cellHeight,
                        game.map.tileMap.cellWidth / 2, game.map.tileMap.cellHeight << 1);

                blocking = false;
                moving = true;
                // Type 1 always starts moving with increasing posY; the dir argument is not used.
                dir = 1;
                defaultSprite = loadSprite(115);
                currentSprite = defaultSprite;
                damage = 2;
                break;
            case 2:
                speed = 5;
                setHitBox(posX - (game.map.tileMap.cellWidth >> 1),
                        posY - (game.map.tileMap.cellHeight >> 1),
                        game.map.tileMap.cellWidth, game.map.tileMap.cellHeight);
                // All eight role sprites are loaded so update can switch among them.
                defaultSprite = loadSprite(124);
                hitSprite = loadSprite(125);
                sideSprite = loadSprite(126);
                deathSprite = loadSprite(138);
                deathEndSprite = loadSprite(139);
                leftSprite = loadSprite(140);
                dropSprite = loadSprite(129);
                rightSprite = loadSprite(130);
                damage = 2;
                // Variant 1 stays in place and plays its drop or right sprite; variant 2 moves 8
                // pixels per update and stops at walls; other variants keep moving false and
                // blocking true.
                switch (variant) {
                    case 1:
                        blocking = false;
                        moving = false;
                        break;
                    case 2:	// moving boss
                        blocking = true;
                        moving = true;
                        speed = 8;
                        break;
                }
                this.dir = dir;
                // A dir of 0 is replaced by 1, so type 2 starts with increasing posY instead.
                if (this.dir == 0) {
                    this.dir = 1;
                }
                switch (this.dir) {
                    case 0: // /\
                        switch (variant) {
                            case 1:
                                currentSprite = dropSprite;
                                setHitBox(posX - game.map.tileMap.cellWidth, posY,
                                        game.map.tileMap.cellWidth << 1,
                                        (game.map.tileMap.cellHeight * 3));
                                break;
                            case 2:
                                currentSprite = defaultSprite;
                                setHitBox(posX - (game.map.tileMap.cellWidth / 4), posY,
                                        game.map.tileMap.cellWidth / 2,
                                        (game.map.tileMap.cellHeight << 1));
                                break;
                        }
                        break;
                    case 1: // \/
                        switch (variant) {
                            case 1:
                                currentSprite = dropSprite;
                                // Covers three cells across centred on posX and three and a half
                                // cells down from posY, for example 48 by 56 pixels with 16-pixel
                                // cells.
                                setHitBox(posX - (game.map.tileMap.cellWidth * 3 / 2), posY,
                                        (game.map.tileMap.cellWidth * 3),
                                        (game.map.tileMap.cellHeight * 3)
                                        + (game.map.tileMap.cellHeight >> 1));
                                break;
                            case 2:
                                currentSprite = defaultSprite;
                                setHitBox(posX - game.map.tileMap.cellWidth,
                                        posY - (game.map.tileMap.cellHeight << 1),
                                        game.map.tileMap.cellWidth / 2, game.map.tileMap.cellHeight << 1);
                                break;
                        }
                        break;
                    case 2: // <
                        switch (variant) {
                            case 1:
                                currentSprite = rightSprite;
                                // Lies wholly left of posX, three cells wide and two tall, centred
                                // vertically on posY.
                                setHitBox(posX - (game.map.tileMap.cellWidth * 3),
                                        posY - game.map.tileMap.cellHeight,
                                        (game.map.tileMap.cellWidth * 3), (game.map.tileMap.cellHeight << 1));
                                break;
                            case 2:
                                // Facing left or right, variant 2 starts with deathSprite; update
                                // replaces it with deathEndSprite when it finishes.
                                currentSprite = deathSprite;
                                setHitBox(posX - (game.map.tileMap.cellWidth << 1),
                                        posY - (game.map.tileMap.cellHeight / 4),
                                        game.map.tileMap.cellWidth << 1, game.map.tileMap.cellHeight / 2);
                                break;
                        }
                        break;
                    case 3:	// >
                        switch (variant) {
                            case 1:
                                currentSprite = rightSprite;
                                setHitBox(posX + (game.map.tileMap.cellWidth >> 1),
                                        posY - game.map.tileMap.cellHeight,
                                        (game.map.tileMap.cellWidth * 3), (game.map.tileMap.cellHeight << 1));
                                break;
                            case 2:
                                currentSprite = deathSprite;
                                setHitBox(posX + (game.map.tileMap.cellWidth >> 1),
                                        posY - (game.map.tileMap.cellHeight / 4),
                                        game.map.tileMap.cellWidth << 1, game.map.tileMap.cellHeight / 2);
                                break;
                        }
                        break;
                }
                break;
            case 3:
                speed = 5;
                // The 160-pixel upward offset lasts only until the first update, which rebuilds
                // the box centred on the position.
                setHitBox(posX - (game.map.tileMap.cellWidth >> 1),
                        posY - (game.map.tileMap.cellHeight >> 1) - 160,
                        game.map.tileMap.cellWidth, game.map.tileMap.cellHeight);
                // Only variant 0 loads a sprite and shows the warning marker before the strike.
                switch (this.variant) {
                    case 0: // warning marker first
                        startWarning();
                        defaultSprite = loadSprite(142);
                        break;
                }
                damage = 2;
                currentSprite = defaultSprite;
                break;
            case 4:
                speed = 5;
                setHitBox(posX - (game.map.tileMap.cellWidth >> 1),
                        posY - (game.map.tileMap.cellHeight >> 1),
                        game.map.tileMap.cellWidth, game.map.tileMap.cellHeight);
                switch (this.variant) {
                    case 0: // warning marker first
                        startWarning();
                        defaultSprite = loadSprite(143);
                        break;
                }

                damage = 3;
                currentSprite = defaultSprite;
                break;
            case 5:
                blocking = false;
                moving = true;
                speed = 8;
                this.dir = dir;
                damage = 3;
                setHitBox(posX - (game.map.tileMap.cellWidth >> 1),
                        posY - (game.map.tileMap.cellHeight >> 1),
                        game.map.tileMap.cellWidth, game.map.tileMap.cellHeight);

                // Keeps the given dir as is, including 0, and moves 8 pixels per update with no
                // wall check because blocking is false.
                defaultSprite = loadSprite(89);
                currentSprite = defaultSprite;
                break;
        }
        overlaySprite = loadSprite(85);
        finished = false;
        // Repeats what initPosition stored; the cell computed there stays in use until the next
        // update.
        this.posX = x;
        this.posY = y;
    } // end Boss(I, I, I, I, I)

    /**
     * Starts the warning marker, which {@link #draw()} plays for
     * {@code WARNING_TICKS + 10} ticks.
     */
    private void startWarning() {
        warning = true;
        warningTicks = 0;
    } // end startWarning()

    /**
     * Stores spawn position and snaps the integer tile coords.
     */
    private void initPosition(int x, int y) {
        posX = x;
        posY = y;
        // Rounds to the nearest column but floors the row: with 16-pixel cells, posX 40 gives
        // column 3 and posY 40 gives row 2.
        tileX = (posX + game.map.tileMap.cellWidth / 2) / game.map.tileMap.cellWidth;
        tileY = posY / game.map.tileMap.cellHeight;
    } // end initPosition(I, I)

    /**
     * Sets the movement direction.
     *
     * @param newDir new direction code.
     */
    public final void setDir(int newDir) {
        // Takes effect on the next update; hit box and sprite are not chosen again.
        dir = newDir;
    } // end setDir(I)

    /**
     * Creates an animation for the given sprite id from the shared boss data.
     */
    private static Animation loadSprite(int id) {
        // Needs bossData and binData set, which every constructor does before calling here; each
        // call builds a new Animation object.
        Animation anim;
        (anim = new Animation(bossData, id, 0)).load(
                binData.getData(), binData.getOffset(id));
        return anim;
    } // end loadSprite(I)

    /**
     * Replaces the box object; setHitBoxOrigin and setHitBoxSize then change it in place, so a
     * setHitBox call must come first.
     */
    private void setHitBox(int x, int y, int w, int h) {
        hitBox = new Rect(x, y, w, h);
    } // end setHitBox(I, I, I, I)

    private void setHitBoxOrigin(int x, int y) {
        hitBox.x = x;
        hitBox.y = y;
    } // end setHitBoxOrigin(I, I)

    private void setHitBoxSize(int width, int height) {
        hitBox.width = width;
        hitBox.height = height;
    } // end setHitBoxSize(I, I)

    /**
     * BinProvider hook, answered by GameController.cursor for every boss.
     */
    public final BinData getBin(int num1, int num2) {
        return GameController.cursor.getBin(num1, num2);
    } // end getBin(I, I)

    public final int getY() {
        return posY;
    } // end getY()

    /**
     * Does not update tileX and tileY; update recomputes them after its movement step.
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    } // end setPosition(I, I)

    /**
     * Per-frame draw. Waits out the start delay, plays the warning marker,
     * then draws and advances the current animation.
     */
    public final void draw() {
        // The first waitTicks calls draw nothing; this also delays the finished and warning checks
        // below.
        if (waitCounter < waitTicks) { // wait
            ++waitCounter;
            return;
        }
        if (finished) {
            return;
        }
        // The marker runs for ticks 0 to 20. Ticks 0 to 9 draw two copies closing in from 120
        // pixels either side of posX by 12 pixels per tick, so tick 5 draws them 60 pixels out.
        // Odd ticks from 11 to 19 draw one copy at posX, and tick 20 ends the warning so the next
        // call draws the animation.
        if (warning) { // draw the warning marker instead of the animation
            if (warning) {
                if (warningTicks < WARNING_TICKS) {
                    // Selects tile 23 of the bank before each drawFrame call.
                    GameMenuScreen.teachBank.getFrameImageAt(
                            23, (byte) - 1, 50);
                    GameMenuScreen.teachBank.drawFrame(
                            MapRenderer.toScreenX(posX - ((120) - (120 / WARNING_TICKS) * warningTicks)),
                            MapRenderer.toScreenY(posY), 3);
                    GameMenuScreen.teachBank.drawFrame(
                            MapRenderer.toScreenX(posX + (120) - (120 / WARNING_TICKS) * warningTicks),
                            MapRenderer.toScreenY(posY), 3);
                }
                if (warningTicks >= WARNING_TICKS / 1) {
                    if (warningTicks % 2 == 1) {
                        GameMenuScreen.teachBank.getTileImage(23);
                        GameMenuScreen.teachBank.drawFrame(
                                MapRenderer.toScreenX(posX),
                                MapRenderer.toScreenY(posY), 3);
                    }
                }
                if (warningTicks >= (WARNING_TICKS + 10)) {
                    warning = false;
                }
                warningTicks++;
            }
            return;
        }
        // Type 0 variant 0 nulls the sprite when it ends, leaving nothing to play.
        if (currentSprite == null) {
            return;
        }

        int gx = MapRenderer.toScreenX(posX);
        int gy = MapRenderer.toScreenY(posY);
        // For dir 3 the fourth draw argument is 2 instead of 0; both paths draw only when visible
        // but advance a frame regardless.
        if (dir == 3) {
            if (MapRenderer.isVisible(posX, posY,
                    currentSprite.getTileWidth(), currentSprite.getTileWidth())) {
                currentSprite.draw(gx, gy, 20, 2, -1);
            }
            // Frames advance even off screen, so the frame checks in update do not depend on
            // visibility.
            currentSprite.nextFrame();
            return;
        }
        if (MapRenderer.isVisible(posX, posY,
                currentSprite.getTileWidth(), currentSprite.getTileWidth())) {
            currentSprite.draw(gx, gy, 20, 0, -1);
        }
        currentSprite.nextFrame();
    } // end draw()

    /**
     * Per-frame simulation step. Drives type-specific animation swaps,
     * advances position, runs hit-box collision, clears marked cells in the
     * path, and swaps the sprite of moving bosses when they hit a wall.
     */
    public final void update() {
        // A finished boss rewinds and drops its current and default sprites on the next update and
        // does nothing else.
        if (finished) { // release the sprites
            if (currentSprite != null) {
                currentSprite.reset();
                currentSprite = null;
            }
            if (defaultSprite != null) {
                defaultSprite.reset();
                defaultSprite = null;
            }
            return;
        }

        // Types 3 and 4 clear it until their strike frame, so their box only hurts from then on.
        boolean hitTest = true;
        switch (type) {
            case 0:
                switch (variant) {
                    case 0:
                        // Variant 0 ends as soon as its sprite completes and drops the sprite at
                        // once; variants 1 and 2 keep their box one cell left of posX until theirs
                        // completes.
                        if (currentSprite.isFinished()) {
                            finished = true;
                            currentSprite = null;
                        }
                        break;
                    case 1:
                        setHitBoxOrigin(posX - game.map.tileMap.cellWidth, posY);
                        if (currentSprite.isFinished()) {
                            finished = true;
                        }
                        break;
                    case 2:
                        setHitBoxOrigin(posX - game.map.tileMap.cellWidth, posY);
                        if (currentSprite.isFinished()) {
                            finished = true;
                        }
                        break;
                    case 5:
                        if (currentSprite.isFinished()) {
                            finished = true;
                            // Spawns on the boss's own cell, which stays fixed because type 0
                            // never moves.
                            BulletManager.spawnSummon(14, tileX, tileY);
                        }
                        break;
                }
                break;
            case 1:
                // Keeps the constructor's size and moves only the origin with the position.
                setHitBoxOrigin(posX - (game.map.tileMap.cellWidth >> 2),
                        posY - (game.map.tileMap.cellHeight));
                break;
            case 2:
                // Re-anchors the box for the current dir on every update; once variant 2 plays
                // sideSprite or leftSprite after a wall hit, the box widens to four cells, one and
                // a half cells tall, or three for dir 1.
                switch (dir) {
                    case 0: // /\
                        switch (variant) {
                            case 1:
                                setHitBoxOrigin(posX - game.map.tileMap.cellWidth, posY);
                                break;
                            case 2:
                                setHitBoxOrigin(posX - (game.map.tileMap.cellWidth / 4), posY);
                                if ((currentSprite == sideSprite) || currentSprite == leftSprite) {
                                    setHitBoxOrigin(posX - (game.map.tileMap.cellWidth << 1), posY);
                                    setHitBoxSize(game.map.tileMap.cellWidth << 2, ((game.map.tileMap.cellHeight * 3) / 2));
                                }
                                break;
                        }
                        break;
                    case 1: // \/
                        switch (variant) {
                            case 1:
                                setHitBoxOrigin(posX - game.map.tileMap.cellWidth, posY);
                                break;
                            case 2:
                                setHitBoxOrigin(posX - (game.map.tileMap.cellWidth / 4), posY - (game.map.tileMap.cellHeight << 1));
                                if ((currentSprite == sideSprite) || currentSprite == leftSprite) {
                                    setHitBoxOrigin(posX - (game.map.tileMap.cellWidth << 1), posY - ((game.map.tileMap.cellHeight * 3) / 2));
                                    setHitBoxSize(game.map.tileMap.cellWidth << 2, (game.map.tileMap.cellHeight * 3));
                                }
                                break;
                        }
                        break;
                    case 2: // <
                        switch (variant) {
                            case 1:
                                setHitBoxOrigin(posX - (game.map.tileMap.cellWidth * 3), posY - game.map.tileMap.cellHeight);
                                break;
                            case 2:
                                setHitBoxOrigin(posX - (game.map.tileMap.cellWidth << 1), posY - (game.map.tileMap.cellHeight / 4));
                                if ((currentSprite == sideSprite) || currentSprite == leftSprite) {
                                    setHitBoxOrigin(posX - (game.map.tileMap.cellWidth << 2), posY);
                                    setHitBoxSize(game.map.tileMap.cellWidth << 2, ((game.map.tileMap.cellHeight * 3) / 2));
                                }
                                break;
                        }
                        break;
                    case 3: // >
                        switch (variant) {
                            case 1:
                                setHitBoxOrigin(posX + (game.map.tileMap.cellWidth >> 1), posY - game.map.tileMap.cellHeight);
                                break;
                            case 2:
                                setHitBoxOrigin(posX + (game.map.tileMap.cellWidth >> 1), posY - (game.map.tileMap.cellHeight / 4));
                                if ((currentSprite == sideSprite) || currentSprite == leftSprite) {
                                    setHitBoxOrigin(posX + (game.map.tileMap.cellWidth >> 1), posY);
                                    setHitBoxSize(game.map.tileMap.cellWidth << 2, ((game.map.tileMap.cellHeight * 3) / 2));
                                }
                                break;
                        }
                        break;
                }
                break;
            case 3:
                // Rebuilt on every update as one cell centred on the position, which replaces the
                // constructor's raised box.
                hitBox = new Rect(posX - (game.map.tileMap.cellWidth >> 1), posY - (game.map.tileMap.cellHeight >> 1), game.map.tileMap.cellWidth, game.map.tileMap.cellHeight);
                hitTest = false;
                // Only frames 15 onward hurt, so standing in the cell earlier does no damage.
                if (currentSprite.frameIndex >= 15) { // damage time!
                    hitTest = true;
                }
                if (currentSprite.isFinished()) {
                    currentSprite.reset();
                    finished = true;
                }
                break;
            case 4:
                hitBox = new Rect(posX - (game.map.tileMap.cellWidth >> 1), posY - (game.map.tileMap.cellHeight >> 1), game.map.tileMap.cellWidth, game.map.tileMap.cellHeight);
                hitTest = false;
                // Hurts from frame 8 onward and sets game.shaking on any update where the frame
                // index is exactly 8.
                if (currentSprite.frameIndex >= 8) { // damage time!
                    hitTest = true;
                }
                if (currentSprite.frameIndex == 8) {
                    game.shaking = true;
                }
                if (currentSprite.isFinished()) {
                    currentSprite.reset();
                    finished = true;
                }
                break;
            case 5:
                hitBox = new Rect(posX - (game.map.tileMap.cellWidth >> 1), posY - (game.map.tileMap.cellHeight >> 1), game.map.tileMap.cellWidth, game.map.tileMap.cellHeight);
                break;
        }

        // animation swap
        if ((type == 2) && (currentSprite != null) && currentSprite.isFinished()) {
            if (variant == 2) {
                if (currentSprite == defaultSprite) {
                    currentSprite = hitSprite;
                }
                if (currentSprite == deathSprite) {
                    currentSprite = deathEndSprite;
                }
                if ((currentSprite == sideSprite) || currentSprite == leftSprite) {
                    finished = true;
                }
            }
            if ((currentSprite == dropSprite) || currentSprite == rightSprite) {
                finished = true;
            }
        }

        // Offsets are filled only for type 2 variant 2 after a wall hit; the other paths compute
        // their indexes inline.
        int[] ys = new int[15];
        int[] xs = new int[15];
        if (type == 2) {
            if ((variant == 2) && ((currentSprite == sideSprite) || (currentSprite == leftSprite))) {
                // Fifteen fixed offsets spanning two columns left to two right and two rows up to
                // one down; entry 4 keeps the zero defaults, giving index 0, which the > 0 test
                // skips.
                for (int k = 0; k < 15; k++) {
                    switch (k) {
                        case 0:
                            xs[k] = tileX + 1;
                            ys[k] = tileY;
                            break;
                        case 1:
                            xs[k] = tileX + 2;
                            ys[k] = tileY;
                            break;
                        case 2:
                            xs[k] = tileX - 1;
                            ys[k] = tileY;
                            break;
                        case 3:
                            xs[k] = tileX;
                            ys[k] = tileY + 1;
                            break;
                        case 4:
                            break;
                        case 5:
                            xs[k] = tileX + 1;
                            ys[k] = tileY - 2;
                            break;
                        case 6:
                            xs[k] = tileX + 2;
                            ys[k] = tileY - 2;
                            break;
                        case 7:
                            xs[k] = tileX - 1;
                            ys[k] = tileY - 2;
                            break;
                        case 8:
                            xs[k] = tileX + 1;
                            ys[k] = tileY - 1;
                            break;
                        case 9:
                            xs[k] = tileX + 2;
                            ys[k] = tileY - 1;
                            break;
                        case 10:
                            xs[k] = tileX - 1;
                            ys[k] = tileY - 1;
                            break;
                        case 11:
                            xs[k] = tileX;
                            ys[k] = tileY;
                            break;
                        case 12:
                            xs[k] = tileX - 2;
                            ys[k] = tileY;
                            break;
                        case 13:
                            xs[k] = tileX - 2;
                            ys[k] = tileY - 1;
                            break;
                        case 14:
                            xs[k] = tileX - 2;
                            ys[k] = tileY - 2;
                            break;
                    }
                    int tileIndex;
                    // The index is row times cols plus column, and the arrays are read one below
                    // it: with 20 columns, cell (3, 2) gives 43 and touches slot 42. A cell marked
                    // 1 gets a flame and becomes -1, so it is not cleared twice.
                    if (((tileIndex = ys[k] * game.map.tileMap.cols + xs[k]) > 0) && (tileIndex < game.map.tileMap.cellExtras.length)) {
                        if (game.map.tileMap.cellExtras[tileIndex - 1] == 1) { // clear the cell
                            GridUnit.flames[tileIndex - 1] = (byte) 1;
                            game.map.tileMap.cellExtras[tileIndex - 1] = (byte) -1;
                        }
                    }
                }
            } else if (variant == 1) {
                // Walks the box in whole cells, sampling each column at its centre: a 48 by 56 box
                // with 16-pixel cells gives 3 columns and 3 rows.
                for (int i = 0; i < hitBox.width / game.map.tileMap.cellWidth; i++) {
                    for (int j = 0; j < hitBox.height / game.map.tileMap.cellHeight; j++) {
                        int col = ((hitBox.x + (i * game.map.tileMap.cellWidth)) + (game.map.tileMap.cellWidth / 2)) / game.map.tileMap.cellWidth;
                        int row = (hitBox.y + (j * game.map.tileMap.cellHeight)) / game.map.tileMap.cellHeight;
                        int tileIndex;
                        if (((tileIndex = row * game.map.tileMap.cols + col) > 0) && (tileIndex < game.map.tileMap.cellExtras.length)) {
                            if (game.map.tileMap.cellExtras[tileIndex - 1] == 1) {
                                GridUnit.flames[tileIndex - 1] = (byte) 1;
                                game.map.tileMap.cellExtras[tileIndex - 1] = (byte) -1;
                            }
                        }
                    }
                }
            }
        } else {
            // Other types clear only the cell they stand on.
            int tileIndex;
            if (((tileIndex = tileY * game.map.tileMap.cols + tileX) > 0) && (tileIndex < game.map.tileMap.cellExtras.length)) {
                if (game.map.tileMap.cellExtras[tileIndex - 1] == 1) {
                    GridUnit.flames[tileIndex - 1] = (byte) 1;
                    game.map.tileMap.cellExtras[tileIndex - 1] = (byte) -1;
                }
            }
        }

        // collision checks
        if (Ghost.intersects(hitBox, Player2.hitbox) && hitTest) {
            GameController.cursor.takeDamage(damage);
        }

        // movement
        if ((posX < 0) || (posX > game.map.tileMap.getWidth()) || (posY < 0) || (posY > game.map.tileMap.getHeight())) {
            finished = true;
        }
        // Moves only when moving is set and neither wall-hit sprite is playing.
        if (!(currentSprite == sideSprite) && (!(currentSprite == leftSprite) && (moving))) {
            switch (dir) {
                case 0:
                    posY -= speed;
                    break;
                case 1:
                    posY += speed;
                    break;
                case 2:
                    posX -= speed;
                    break;
                case 3:
                    posX += speed;
                    break;
                case 4:
                    // Diagonals use speed - 1 across and speed - 2 vertically, so speed 8 moves 7
                    // and 6 pixels.
                    posX += (speed - 1);
                    posY -= (speed - 2);
                    break;
                case 5:
                    posX += (speed - 1);
                    posY += (speed - 2);
                    break;
                case 6:
                    posX -= (speed - 1);
                    posY -= (speed - 2);
                    break;
                case 7:
                    posX -= (speed - 1);
                    posY += (speed - 2);
                    break;
            }
        }
        // Recomputed after moving, so the wall check below and the next update's cell clearing use
        // the new cell.
        tileX = (posX + game.map.tileMap.cellWidth / 2) / game.map.tileMap.cellWidth;
        tileY = posY / game.map.tileMap.cellHeight;

        // Border cells count as off the map: column or row 0, or at least cols or rows, ends the
        // boss.
        if ((tileX <= 0) || (tileY <= 0) || (tileX >= game.map.tileMap.cols) || (tileY >= game.map.tileMap.rows)) {
            finished = true;
        } else {
            // Looks one cell ahead for dirs 0 to 3; if that cell is blocked, type 2 variant 2
            // switches to its wall-hit sprite, which stops it and starts the burst clearing on the
            // next update.
            if (moving && (blocking)) {
                switch (dir) {
                    case 0: // /\
                        if (isWalkable(tileX, tileY - 1)) {
                            return;
                        }
                        if ((type == 2) && (variant == 2)) {
                            currentSprite = sideSprite;
                        }
                        return;
                    case 1: // \/
                        if (isWalkable(tileX, tileY + 1)) {
                            return;
                        }
                        if ((type == 2) && (variant == 2)) {
                            currentSprite = sideSprite;
                        }
                        return;
                    case 2: // <
                        if (isWalkable(tileX - 1, tileY)) {
                            return;
                        }
                        if ((type == 2) && (variant == 2)) {
                            currentSprite = leftSprite;
                        }
                        return;
                    case 3: // >
                        if (isWalkable(tileX + 1, tileY)) {
                            return;
                        }
                        if ((type == 2) && (variant == 2)) {
                            currentSprite = leftSprite;
                        }
                        return;
                }
            }
        }
    } // end update()

    /**
     * Wall-bump predicate. Returns {@code true} if {@code x,y} does not
     * exceed the map size, is not a wall cell (1, 2 or 3) and is not flagged
     * as occupied.
     *
     * @param x candidate tile column.
     * @param y candidate tile row.
     */
    private static boolean isWalkable(int x, int y) {
        // Accepts columns and rows up to cols and rows inclusive; occupied is read at (y - 1) *
        // cols + x - 1, so x 3 and y 2 with 20 columns read slot 22.
        if ((x <= game.map.tileMap.cols) && (y <= game.map.tileMap.rows)) {
            int c;
            return (((c = Ghost.getCellValue(x, y)) != 1) && (c != 2) && (c != 3))
                    && (!GridUnit.occupied[(y - 1) * game.map.tileMap.cols + x - 1]);
        }
        return false;
    } // end isWalkable(I, I)
}
