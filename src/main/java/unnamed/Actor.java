/*
 * Represents one special map cell whose integer type selects its behaviour: spawning enemies
 * through BulletManager, playing a loaded animation, recording its tile into the shared
 * playerStart, bossSpawn, goalTile or portal arrays, bouncing a pickup image, or sliding across
 * the map and hurting the player on contact. setType places the actor at (spawnX, spawnY) and
 * builds its hit box and per-type state, move runs the per-update logic, and draw renders it
 * through MapRenderer's camera conversion. setType and move do their per-type work only while the
 * map tile at the spawn point still equals the type, or when the type is one of the enemy-spawning
 * types. draw re-reads that tile every frame and re-initialises the actor when it has turned into
 * a block type. Tile caches, the sequence bank and the controller live in static fields, so every
 * actor shares them.
 */
package unnamed;

public final class Actor implements BinProvider, Drawable
{
  
  
  public int      tileIndex;
  /**
   * Behaviour code set by setType or switchSequence; the map stores the same codes, which is how
   * draw and move detect that the cell has changed.
   */
  public int      type;
  
  
  /**
   * Collision box in map pixels, rebuilt by setType; only type 23 moves it afterwards, in move.
   */
  public Rect      hitBox;
  /**
   * Movement direction for type 23, read from how move changes the anchor: 0 up, 1 down, 2 left, 3
   * right.
   */
  private int      direction;
  /**
   * Pixels moved per update: 1 by default, 8 for type 23.
   */
  private int      moveStep;
  
  /**
   * Amount passed to takeDamage when type 23 or 24 touches the player.
   */
  private int      damage;
  public int      dropValue;
  
  /**
   * Frame counter for the hand-drawn types; each increment is masked with 1048575 (2^20 - 1), so
   * it wraps to 0 and never overflows.
   */
  private int      animTick;
  /**
   * True while a block type (40-46) is still in its hop; setType starts the hop with animTick at
   * 1.
   */
  private boolean    bouncing;

  
    /**
     * Tile caches shared by all actors, created on first need with the actor that needed them
     * passed as first argument.
     */
    public static TileCache
    
      organData;
      private static TileCache bossData;
      private static TileCache cjData;
           
    /**
     * Tile coordinates recorded by setType: each two-slot array holds x then y, and
     * portalX/portalY hold one slot per type 30 to 35, at index type - 30.
     */
    public static int[]
    
      playerStart,
      bossSpawn,
      goalTile,
      portalX,
      portalY;
      
    /**
     * Counts setType calls that spawned an enemy; nothing in this class resets it.
     */
    public static int
    
      spawnCount;
          
    /**
     * primarySequence and secondarySequence are built per type; currentSequence points at one of
     * them and is what draw and move use, so it must be set before they run for the animated
     * types.
     */
    private Animation
    
      currentSequence,
      primarySequence,
      secondarySequence;
    
    /**
     * Current tile of the actor; equals the spawn tile until type 23 moves, and move recomputes it
     * from the pixel anchor.
     */
    private int
    
      tileX, tileY;

    /**
     * spawnX/spawnY must be set by the caller before setType; pixelX/pixelY is the anchor in map
     * pixels, x = tile * cellWidth - cellWidth / 2 and y = tile * cellHeight, with the hit box
     * extending up from it.
     */
    public int

      spawnX, spawnY,
      pixelX, pixelY;
      
    /**
     * Image indices into uiPicBank1 for types 40 to 45, picked by type - 40; type 46 is drawn from
     * teachBank instead.
     */
    private int[]
    
      glyphs;

    /**
     * While true, a spawner type plays its sequence; move spawns one enemy when it finishes and
     * clears the flag.
     */
    public boolean
    
      animating;
    
    /**
     * Controller of the most recently constructed actor; being static, every actor reads the same
     * map and cursor through it.
     */
    private static GameController
    
      game;
      /**
       * Sequence bank copied from Player2.seqData on the first setType or switchSequence;
       * createSequence reads it, so it must be non-null by then.
       */
      public static BinData
    
      seqData;
    
  
  /**
   * Static defaults; the tile caches and seqData stay null until first needed.
   */
  static
  {

    organData  = null;
    bossData   = null;
    cjData     = null;
    
    playerStart    = new int[2];
    bossSpawn    = new int[2];
    goalTile    = new int[2];

    spawnCount = 0;
    
        seqData   = null;
        
        portalX = new int[6];
        portalY = new int[6];
  }

  /**
   * Stores the controller in the static game field, so constructing an actor retargets all
   * existing ones, and builds organData if no actor has yet.
   */
  public Actor(GameController controller)
  {
    direction   = 0;
    moveStep    = 1;
    
    damage = 1;
    dropValue   = 10;
    animTick    = 0;
    bouncing    = false;

    animating   = false;

  glyphs = new int[] { 145, 142, 157, 150, 156, 144 };

  
    game = controller;
    
    if (organData == null)
    {
      organData = new TileCache(this, "organdata", 40);
    }
  }
  
    /**
     * Turns this actor into the given type at its spawn tile: resets tile and pixel position from
     * spawnX/spawnY, rebuilds hitBox, then sets up per-type state; game must be set because cell
     * sizes come from game.map.
     */
    public final void setType(int newType) {
        type = newType;
        
        // Copied before any createSequence call below, which reads from seqData.
        if(seqData == null) {
            seqData = Player2.seqData;
        }
        
        tileX = spawnX;
        tileY = spawnY;
        // With cellWidth 16 and spawnX 3, pixelX = 48 - 8 = 40; move later turns this back into
        // tile (40 + 8) / 16 = 3.
        pixelX = tileX * game.map.tileMap.cellWidth - game.map.tileMap.cellWidth / 2;
        pixelY = tileY * game.map.tileMap.cellHeight;
        
        // Type 24 gets a fixed 16-pixel box centred on pixelX; types 21, 23 and 24 are two thirds
        // of a cell high (16 for a 24-pixel cell), all others a full cell.
        hitBox = new Rect(pixelX - (type == 24 ? 8 : game.map.tileMap.cellWidth >> 1),
                pixelY - game.map.tileMap.cellHeight,
                type == 24 ? 16 : game.map.tileMap.cellWidth,
                (type == 24 || type == 23 || type == 21) ? (game.map.tileMap.cellHeight << 1) / 3 : game.map.tileMap.cellHeight );


        // Per-type setup runs only while the map still holds this type at the spawn tile, or for
        // the enemy-spawning types, which are set up regardless; otherwise the actor keeps just
        // its new position and box.
        if ((newType == Player2.tileAt(spawnX, spawnY)) || (GameCanvas.inRange(this.type, 5, 19)))
        {
          // Spawners start idle; the first enemy is spawned right here, later ones by move each
          // time an animation run ends.
          this.animating = false;
          switch (this.type) {
          // Each spawner type maps to a fixed BulletManager enemy id; move repeats the same table,
          // so both must change together.
          case 5:
            spawnCount += 1;
            BulletManager.spawnEnemy(15, this.tileX, this.tileY);
            break;
          case 6:
            spawnCount += 1;
            BulletManager.spawnEnemy(9, this.tileX, this.tileY);
            break;
          case 7:
            spawnCount += 1;
            BulletManager.spawnEnemy(14, this.tileX, this.tileY);
            break;
          case 9:
            spawnCount += 1;
            BulletManager.spawnEnemy(11, this.tileX, this.tileY);
            break;
          case 10:
            spawnCount += 1;
            BulletManager.spawnEnemy(10, this.tileX, this.tileY);
            break;
          case 11:
            spawnCount += 1;
            BulletManager.spawnEnemy(4, this.tileX, this.tileY);
            break;
          case 12:
            spawnCount += 1;
            BulletManager.spawnEnemy(7, this.tileX, this.tileY);
            break;
          case 13:
            spawnCount += 1;
            BulletManager.spawnEnemy(2, this.tileX, this.tileY);
            break;
          case 14:
            spawnCount += 1;
            BulletManager.spawnEnemy(6, this.tileX, this.tileY);
            break;
          case 15:
            spawnCount += 1;
            BulletManager.spawnEnemy(12, this.tileX, this.tileY);
            break;
          case 16:
            spawnCount += 1;
            BulletManager.spawnEnemy(13, this.tileX, this.tileY);
            break;
          case 17:
            spawnCount += 1;
            BulletManager.spawnEnemy(5, this.tileX, this.tileY);
            break;
          case 18:
            spawnCount += 1;
            BulletManager.spawnEnemy(1, this.tileX, this.tileY);
            break;
          case 19:
            spawnCount += 1;
            BulletManager.spawnEnemy(3, this.tileX, this.tileY);
            break;
          case 8:
            spawnCount += 1;
            BulletManager.spawnEnemy(8, this.tileX, this.tileY);
            break;
          case 20:
            // Cases 20, 21, 23 and 24 match switchSequence, so a change to one belongs in the
            // other too.
            if (bossData == null) {
                bossData = new TileCache(this, "bossdata", 40);
            }
            this.primarySequence = createBossSequence(136);
            this.currentSequence = this.primarySequence;

            break;
          case 21:
            if (organData == null) {
              organData = new TileCache(this, "organdata", 40);
            }

            this.primarySequence = createSequence(187, organData);
            this.secondarySequence = createSequence(186, organData);
            // Type 21 starts on its secondary sequence; move swaps to the primary one when the
            // cursor reaches this tile.
            this.currentSequence = this.secondarySequence;

            break;
          case 23:
            // Starts moving horizontally at 8 pixels per update.
            this.direction = GameCanvas.randomInt(2, 3);
            this.moveStep = 8;

            break;
          case 24:
            if (organData == null) {
              organData = new TileCache(this, "organdata", 40);
            }

            this.primarySequence = createSequence(179, organData);
            this.currentSequence = this.primarySequence;

            break;
          case 30:
            // Each of types 30-35 owns one slot, so a second actor of the same type overwrites the
            // first one's coordinates.
            portalX[0] = this.tileX;
            portalY[0] = this.tileY;

            break;
          case 31:
            portalX[1] = this.tileX;
            portalY[1] = this.tileY;

            break;
          case 32:
            portalX[2] = this.tileX;
            portalY[2] = this.tileY;

            break;
          case 33:
            portalX[3] = this.tileX;
            portalY[3] = this.tileY;

            break;
          case 34:
            portalX[4] = this.tileX;
            portalY[4] = this.tileY;

            break;
          case 35:
            portalX[5] = this.tileX;
            portalY[5] = this.tileY;

            break;
          case 40:
          case 41:
          case 42:
          case 43:
          case 44:
          case 45:
          case 46:
            // Restarting animTick at 1 makes draw's lift curve begin from its first step.
            this.bouncing = true;
            this.animTick = 1;

            break;

          case 47:
          case 48:
          case 49:

            // Types 47-49 share sequence 147; draw adds a per-type image under it.
            if (cjData == null) {
              cjData = new TileCache(this, "cjdata", 40);
            }

            this.primarySequence = createSequence(147, cjData);
            this.currentSequence = this.primarySequence;

            break;
          case 97:
            bossSpawn[0] = this.tileX;
            bossSpawn[1] = this.tileY;

            break;
          case 98:
            playerStart[0] = this.tileX;
            playerStart[1] = this.tileY;

            break;
          case 99:
            if (cjData == null) {
              cjData = new TileCache(this, "cjdata", 40);
            }

            this.primarySequence = createSequence(146, cjData);
            this.currentSequence = this.primarySequence;

            goalTile[0] = this.tileX;
            goalTile[1] = this.tileY;
          }



          

          // Spawner types all load sequence 184 after the switch; only their enemy ids differ.
          if( (this.type >= 5) && (this.type <= 19))
          {
          

      if(organData == null)
      {
        organData = new TileCache(this, "organdata", 40);
      }
      this.primarySequence = createSequence(184, organData);
      this.currentSequence = this.primarySequence;
    }
  }
  }
  
    /**
     * Changes the type and reloads the sequences for types 20, 21, 23 and 24 without moving the
     * actor, rebuilding hitBox or checking the map tile; other types only get the new type value.
     */
    public final void switchSequence(int newType)
  {
    this.type = newType;

    if (seqData == null) {
      seqData = Player2.seqData;
    }

    switch (this.type)
    {
    case 20:
      if (bossData == null) {
        bossData = new TileCache(this, "bossdata", 40);
      }
      this.primarySequence = createBossSequence(136);
      this.currentSequence = this.primarySequence;
      System.out.println(" curSeq==" + (this.currentSequence == null));
      break;
    case 21:
      if (organData == null) {
        organData = new TileCache(this, "organdata", 40);
      }

      this.primarySequence = createSequence(187, organData);
      this.secondarySequence = createSequence(186, organData);
      this.currentSequence = this.secondarySequence;

      break;
    case 23:
      this.direction = GameCanvas.randomInt(2, 3);
      this.moveStep = 8;

      break;
    case 24:
      if (organData == null) {
        organData = new TileCache(this, "organdata", 40);
      }

      this.primarySequence = createSequence(179, organData);
      this.currentSequence = this.primarySequence;

      break;
    case 22:
    }
  }
  
    /**
     * Builds an animation over the given tile cache and loads its frames from the shared seqData
     * bank at that sequence's offset; seqData must already be set.
     */
    private static Animation createSequence(int sequenceId, TileCache tiles)
    {
        Animation anim = new Animation(tiles, sequenceId, 0);
        anim.load(seqData.getData(), seqData.getOffset(sequenceId));

        return anim;
    }

    /**
     * Boss variant reading from bossData, which must exist first; setType and switchSequence
     * create it for type 20.
     */
    private static Animation createBossSequence(int sequenceId) {
        Animation anim = new Animation(bossData, 136, 0);
        anim.load(seqData.getData(), seqData.getOffset(136));

        return anim;
    }
  
  /**
   * Returns one pixel above spawnY * cellHeight, 5 more for type 20, and -1 for type 21; with
   * cellHeight 24 and spawnY 5 that is 119, or 114 for the boss.
   */
  public final int getY()
  {
    switch (this.type)
    {
    case 20:
      return this.spawnY * GameScreen.gameState.map.tileMap.cellHeight - 1 - 5;
    case 21:
      return -1;
    }
    return this.spawnY * GameScreen.gameState.map.tileMap.cellHeight - 1;
  }
  
    /**
     * Draws the actor relative to the camera once per frame and advances its animation or
     * animTick.
     */
    public final void draw()
    {
        // when the map tile under the spawn point no longer matches, only a block tile (40-46) is taken over
        if ((this.type != Player2.tileAt(this.spawnX, this.spawnY)) && !GameCanvas.inRange(this.type, 5, 19)) {
            if (!GameCanvas.inRange(Player2.tileAt(this.spawnX, this.spawnY), 40, 46)) {
                return;
            }
            // setType resets position, bouncing and animTick, so the new block starts with a fresh
            // hop.
            setType(Player2.tileAt(this.spawnX, this.spawnY));
        }

        // Screen position of the current anchor; types drawn at the spawn tile convert
        // spawnX/spawnY instead.
        int screenX = MapRenderer.toScreenX(this.pixelX);
        int screenY = MapRenderer.toScreenY(this.pixelY);

        switch (this.type) {
        case 1:
            // Draws frame 5 of bin (2, 13) twice, at the spawn tile and at the current tile, then
            // returns.
            if (MapRenderer.isVisible(this.pixelX, this.pixelY, 24, 24)) {
                BinData brickBin = GameScreen.gameState.map.getBin(2, 13);
                brickBin.getTileImage(5);
                brickBin.drawFrameAt(
                        MapRenderer.toScreenX(this.spawnX
                                * GameScreen.gameState.map.tileMap.cellWidth
                                - GameScreen.gameState.map.tileMap.cellWidth / 2),
                        MapRenderer.toScreenY(this.spawnY
                                * GameScreen.gameState.map.tileMap.cellHeight), 33, 0);

                brickBin.drawFrameAt(
                        MapRenderer.toScreenX(this.tileX
                                * GameScreen.gameState.map.tileMap.cellWidth
                                - GameScreen.gameState.map.tileMap.cellWidth / 2),
                        MapRenderer.toScreenY(this.tileY
                                * GameScreen.gameState.map.tileMap.cellHeight), 33, 0);
                return;
            }

            break;
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            // Spawners are drawn only during a run; the frame is held while a MessageBox is
            // showing, which also delays move's isFinished check.
            if (this.animating) {
                if (MapRenderer.isVisible(this.pixelX, this.pixelY, 24, 24)) {
                    this.currentSequence.draw(MapRenderer.toScreenX(this.spawnX * GameScreen.gameState.map.tileMap.cellWidth - GameScreen.gameState.map.tileMap.cellWidth / 2),
                            MapRenderer.toScreenY(this.spawnY * GameScreen.gameState.map.tileMap.cellHeight),
                            20, 2, -1);
                }

                if (!MessageBox.isVisible()) {
                    this.currentSequence.nextFrame();
                }

            }

            break;
        case 20:
            if (MapRenderer.isVisible(this.pixelX, this.pixelY, 24, 24)) {
                this.currentSequence.draw(MapRenderer.toScreenX(this.spawnX * GameScreen.gameState.map.tileMap.cellWidth - GameScreen.gameState.map.tileMap.cellWidth / 2),
                        MapRenderer.toScreenY(this.spawnY * GameScreen.gameState.map.tileMap.cellHeight),
                        20, 2, -1);
            }

            if (!MessageBox.isVisible()) {
                this.currentSequence.nextFrame();
                return;
            }

            break;
        case 21:
            if (MapRenderer.isVisible(this.pixelX, this.pixelY, 24, 24)) {
                this.currentSequence.draw(MapRenderer.toScreenX(this.spawnX * GameScreen.gameState.map.tileMap.cellWidth - GameScreen.gameState.map.tileMap.cellWidth / 2),
                        MapRenderer.toScreenY(this.spawnY * GameScreen.gameState.map.tileMap.cellHeight) - 12,
                        20, 2, -1);
            }

            // Types 21 and 24 advance even while a MessageBox is showing, so their frames keep
            // cycling.
            this.currentSequence.nextFrame();
            break;
        case 24:
            if (MapRenderer.isVisible(this.pixelX, this.pixelY, 24, 24)) {
                this.currentSequence.draw(MapRenderer.toScreenX(this.spawnX * GameScreen.gameState.map.tileMap.cellWidth - GameScreen.gameState.map.tileMap.cellWidth / 2),
                        MapRenderer.toScreenY(this.spawnY * GameScreen.gameState.map.tileMap.cellHeight) - 12,
                        20, 2, -1);
            }

            this.currentSequence.nextFrame();
            break;
        case 23:
            if (MapRenderer.isVisible(this.pixelX, this.pixelY, 24, 24)) {
                BinData logBin = GameScreen.gameState.map.getBin(2, 15);

                logBin.getTileImage(1);
                logBin.drawFrameAt(screenX, screenY, 33, 0);
            }

            break;
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
            BinData portalBin = GameMenuScreen.teachBank;
            // Cycles images 20, 21, 22, two ticks each: animTick 5 gives 5 / 2 % 3 = 2, image 22.
            portalBin.getTileImage(20 + this.animTick / 2 % 3);
            portalBin.drawFrameAt(screenX, screenY - 12, 3, 0);
            this.animTick += 1;
            this.animTick &= 1048575;
            break;

        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
            if (this.type == 46) {
                int lift = 0;

                if (this.bouncing == true) {
                    // Parabolic lift 8t - t^2 gives 7, 12, 15, 16, 15, 12, 7 for t = 1 to 7 and 0
                    // at t = 8.
                    lift = 8 * this.animTick - this.animTick
                            * this.animTick;

                    // short wobble after the jump
                    if (GameCanvas.inRange(this.animTick, 9, 14)) {
                        // (t - 9) / 2 % 2 gives -1 for t 9-10, +1 for 11-12 and -1 again for
                        // 13-14.
                        lift = (this.animTick - 9) / 2 % 2 == 0 ? -1 : 1;
                    }

                    // Past t 14 the hop is over; lift stays 0 until setType restarts it.
                    if (this.animTick > 14) {
                        this.bouncing = false;
                        lift = 0;
                    }
                }

                if (MapRenderer.isVisible(this.pixelX, this.pixelY, 24, 24)) {
                    BinData shardBin = GameMenuScreen.teachBank;
                    shardBin.getTileImage(32);
                    shardBin.drawFrameAt(screenX, screenY - lift - 8, 3, 0);
                    // The overlay is image 28 most of the time; in the last six ticks of every 26
                    // it steps 28, 28, 29, 29, 30, 30.
                    shardBin.getTileImage(28 + (this.animTick % 26 >= 20
                            ? (this.animTick % 26 - 20) / 2 % 4
                            : 0));
                    shardBin.drawFrameAt(screenX, screenY - lift - 12, 3, 0);
                }

                this.animTick += 1;
                this.animTick &= 1048575;
            } else {
                int lift = 0;

                if (this.bouncing == true) {
                    lift = 8 * this.animTick - this.animTick
                            * this.animTick;

                    // Other blocks stop at t = 8, where 8t - t^2 first reaches 0, with no wobble.
                    if (lift <= 0) {
                        lift = 0;
                        this.bouncing = false;
                    }
                }

                if (MapRenderer.isVisible(this.pixelX, this.pixelY, 24, 24)) {
                    BinData itemBin = GameMenuScreen.uiPicBank1;
                    itemBin.getTileImage(143);
                    itemBin.drawFrameAt(screenX, screenY - lift - 12, 3, 0);

                    // type - 40 indexes glyphs, valid for 40 to 45 because 46 takes the branch
                    // above.
                    itemBin.getTileImage(this.glyphs[(this.type - 40)]);
                    itemBin.drawFrameAt(screenX, screenY - lift - 12, 3, 0);
                }

                this.animTick += 1;
                this.animTick &= 1048575;
            }

            break;
        case 47:
        case 48:
        case 49:

            if (MapRenderer.isVisible(this.pixelX, this.pixelY, 24, 24)) {
                BinData skillBin = GameMenuScreen.teachBank;
                skillBin.getTileImage(9 + (this.type - 47));
                // wobbleOffsets is indexed by animTick / 2 wrapped to its length, so each offset
                // holds for two ticks.
                skillBin.drawFrameAt(screenX, screenY - 12
                        + GameMenuScreen.wobbleOffsets[(this.animTick / 2 % GameMenuScreen.wobbleOffsets.length)],
                        3, 0);

                // The shared sequence 147 is drawn at the spawn tile over the per-type image.
                this.currentSequence.draw(MapRenderer.toScreenX(this.spawnX * GameScreen.gameState.map.tileMap.cellWidth - GameScreen.gameState.map.tileMap.cellWidth / 2),
                        MapRenderer.toScreenY(this.spawnY * GameScreen.gameState.map.tileMap.cellHeight),
                        20, 0, -1);
            }

            if (!MessageBox.isVisible()) {
                this.currentSequence.nextFrame();
            }

            this.animTick += 1;
            this.animTick &= 1048575;

            break;
        case 99:

            if (MapRenderer.isVisible(this.pixelX, this.pixelY, 24, 24)) {
                this.currentSequence.draw(MapRenderer.toScreenX(this.spawnX * GameScreen.gameState.map.tileMap.cellWidth - GameScreen.gameState.map.tileMap.cellWidth / 2),
                        MapRenderer.toScreenY(this.spawnY * GameScreen.gameState.map.tileMap.cellHeight),
                        20, 0, -1);
            }

            if (!MessageBox.isVisible()) {
                this.currentSequence.nextFrame();
            }
            break;
        }
    }
    
  /**
   * Draws the actor at given screen coordinates rather than its map position, for types 20 to 25
   * and 46 only; animated types still advance their sequence and type 46 its animTick, so drawing
   * both ways in one frame runs them twice as fast.
   */
  public final void draw(int x, int y)
  {
    switch (this.type)
    {
    case 20:
      this.currentSequence.draw(x, y + 30, 17, 2, -1);
      this.currentSequence.nextFrame();
      break;
    case 21:
    case 24:
      this.currentSequence.draw(x, y + 20, 17, 2, -1);

      this.currentSequence.nextFrame();

      break;
    case 22:
      BinData spikeBin = GameScreen.gameState.map.getBin(2, 14);

      spikeBin.getTileImage(7);
      spikeBin.drawFrameAt(x, y, 17, 0);
      break;
    case 25:
      BinData iceBin = GameScreen.gameState.map.getBin(2, 14);

      iceBin.getTileImage(1);
      iceBin.drawFrameAt(x, y, 17, 0);
      break;
    case 23:
      BinData logBin = GameScreen.gameState.map.getBin(2, 15);
      logBin.getTileImage(1);
      logBin.drawFrameAt(x, y, 17, 0);

      GameCanvas.graphics.setColor(16711731);

      break;
    case 46:
      BinData shardBin = GameMenuScreen.teachBank;
      shardBin.getTileImage(32);
      shardBin.drawFrameAt(x, y + 12, 3, 0);
      shardBin.getTileImage(28 + (this.animTick % 26 >= 20
        ? (this.animTick % 26 - 20) / 2 % 4
        : 0));
      shardBin.drawFrameAt(x, y + 8, 3, 0);
      this.animTick += 1;
      this.animTick &= 1048575;
    }
  }

    /**
     * Per-update logic behind the same map-tile gate as setType; every type that passes it ends by
     * recomputing tileX/tileY from the pixel anchor.
     */
    public final void move()
    {
        if ((this.type == Player2.tileAt(this.spawnX, this.spawnY)) ||
                (GameCanvas.inRange(this.type, 5, 19))) {
            switch (this.type) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // Fires only when a run started by setting animating has finished; clearing
                // animating makes each run spawn exactly one enemy.
                if ((this.animating) && (this.currentSequence.isFinished())) {
                    switch (this.type) {
                    case 5:
                        BulletManager.spawnEnemy(15, this.tileX, this.tileY);
                        break;
                    case 6:
                        BulletManager.spawnEnemy(9, this.tileX, this.tileY);
                        break;
                    case 7:
                        BulletManager.spawnEnemy(14, this.tileX, this.tileY);
                        break;
                    case 8:
                        BulletManager.spawnEnemy(8, this.tileX, this.tileY);
                        break;
                    case 9:
                        BulletManager.spawnEnemy(11, this.tileX, this.tileY);
                        break;
                    case 10:
                        BulletManager.spawnEnemy(10, this.tileX, this.tileY);
                        break;
                    case 11:
                        BulletManager.spawnEnemy(4, this.tileX, this.tileY);
                        break;
                    case 12:
                        BulletManager.spawnEnemy(7, this.tileX, this.tileY);
                        break;
                    case 13:
                        BulletManager.spawnEnemy(2, this.tileX, this.tileY);
                        break;
                    case 14:
                        BulletManager.spawnEnemy(6, this.tileX, this.tileY);
                        break;
                    case 15:
                        BulletManager.spawnEnemy(12, this.tileX, this.tileY);
                        break;
                    case 16:
                        BulletManager.spawnEnemy(13, this.tileX, this.tileY);
                        break;
                    case 17:
                        BulletManager.spawnEnemy(5, this.tileX, this.tileY);
                        break;
                    case 18:
                        BulletManager.spawnEnemy(1, this.tileX, this.tileY);
                        break;
                    case 19:
                        BulletManager.spawnEnemy(3, this.tileX, this.tileY);
                    }

                    this.animating = false;
                }

                break;
            case 20:
                // Type 20 acts only while the player is not flying and the cursor stands on this
                // tile.
                if ((Player2.flying) || (this.tileX != this.game.cursor.tileX) ||
                        (this.tileY != this.game.cursor.tileY)) {
                    break;
                }
                // Frames 2 to 5 set cursor state 1, any other frame -1.
                if ((this.currentSequence.frameIndex < 2) || (this.currentSequence.frameIndex > 5)) {
                    this.game.cursor.setState(-1);
                } else {
                    this.game.cursor.setState(1);
                }

                break;
            case 21:
                // Stepping onto the tile starts the primary sequence; once it finishes the
                // secondary one resumes, so each re-entry replays it.
                if ((this.tileX == this.game.cursor.tileX) && (this.tileY == this.game.cursor.tileY) &&
                    (this.currentSequence != this.primarySequence)) {
                    this.currentSequence = this.primarySequence;
                }

                if ((this.currentSequence == this.primarySequence) && (this.currentSequence.isFinished()))
                {
                    this.currentSequence = this.secondarySequence;
                }
                break;
            case 24:
                // Hurts the player during frames 1 to 5 of the sequence, and only while the boxes
                // overlap.
                if ((this.currentSequence.frameIndex >= 1) && (this.currentSequence.frameIndex <= 5) &&
                    (Enemy.overlaps(this.hitBox, Player2.hitbox)))
                {
                    this.game.cursor.takeDamage(this.damage);
                }

                break;
            case 23:
                // Moves only while no MessageBox is up and game.state is 1.
                if (!MessageBox.isVisible() & this.game.state == 1) {
                    // a vertical step ends the update; horizontal movers bounce off blocks
                    switch (this.direction) {
                    case 0:
                        // Tile code 3 blocks movement; a blocked vertical mover simply stays put.
                        if (Player2.tileAt(this.tileX, this.tileY - 1) != 3) {
                            this.pixelY -= this.moveStep;
                            return;
                        }

                        break;
                    case 1:
                        if (Player2.tileAt(this.tileX, this.tileY + 1) != 3) {
                            this.pixelY += this.moveStep;
                            return;
                        }

                        break;
                    case 2:
                        int leftTile = Player2.tileAt(this.tileX - 1, this.tileY);

                        // Horizontal movers reverse direction on tile code 3 instead of stopping.
                        if (leftTile != 3) {
                            this.pixelX -= this.moveStep;
                        } else {
                            this.direction = 3;
                        }

                        break;
                    case 3:
                        int rightTile = Player2.tileAt(this.tileX + 1, this.tileY);

                        if (rightTile != 3) {
                            this.pixelX += this.moveStep;
                        } else {
                            this.direction = 2;
                        }

                        break;
                    }
                }
                // The box follows the moved anchor before the contact test.
                this.hitBox.x = (this.pixelX - (this.game.map.tileMap.cellWidth >> 1));
                this.hitBox.y = (this.pixelY - this.game.map.tileMap.cellHeight);

                // Guards the contact test when no cursor or player hitbox exists yet.
                if ((this.game.cursor != null) && (Player2.hitbox != null) &&
                    (Enemy.overlaps(this.hitBox, Player2.hitbox))) {
                    this.game.cursor.takeDamage(this.damage);
                }
            }

            // Inverse of setType's pixel formula: pixelX 40 with cellWidth 16 gives (40 + 8) / 16
            // = 3.
            this.tileX = ((this.pixelX + this.game.map.tileMap.cellWidth / 2) / this.game.map.tileMap.cellWidth);
            this.tileY = (this.pixelY / this.game.map.tileMap.cellHeight);
        }
    }
    
    /**
     * Passes bank requests through to the shared controller's cursor; the tile caches are
     * constructed with this actor as first argument.
     */
    public final BinData getBin(int bankNum, int offset) {
        return this.game.cursor.getBin(bankNum, offset);
    }
}
