/*
 * Models one enemy on the tile map: the constructor picks stats and a behaviour mode from a kind
 * table, loads its animations from shared caches and places it on a tile. Each frame update()
 * first slides the pixel position toward a target tile and rounds it back to tile coordinates. It
 * then checks mines and flames, picks the next target tile for the current mode, and hurts the
 * player on overlap. draw() renders the current animation and drops an item once the death
 * animation ends. Tiles are 1-based, so cell arrays are indexed (tileY - 1) * cols + tileX - 1;
 * the static dirOpen array is scratch shared by every enemy.
 */
package unnamed;

public final class Enemy implements BinProvider, Drawable {
   /**
    * Built lazily by the first enemy constructed, which is also passed to them as the bin
    * provider; later enemies reuse the same caches.
    */
   private static TileCache enemySprites = null, enemyIcons = null, npcSprites = null;
   public Animation sprite;
   private Animation spriteDown, spriteUp, spriteSide, spriteFront, spriteBack, spriteStandSide;
   public Animation deathSprite;
   /**
    * Tile coordinates are 1-based; the target tile equals the current tile when the enemy is at
    * rest and is one tile further along the direction while it moves.
    */
   public int tileX, tileY, targetTileX, targetTileY;
   /**
    * Direction codes: 0 moves up (pixelY falls), 1 down, 2 left (pixelX falls), 3 right.
    */
   public int direction = 1;
   public boolean killed;
   /**
    * pixelX is the horizontal centre of a tile and pixelY its bottom edge, as set by setTile.
    */
   private int pixelX, pixelY;
   /**
    * Pixels moved per acting update; arrival checks use > and <, so a step that passes the target
    * still counts as arrived.
    */
   private int stepSize = 1;
   private int damage = 1;
   private int dropValue = 10;
   public int points = 100;
   public Rect bounds;
   /**
    * Behaviour: 1 keeps going straight and picks a random open side when stopped, 2 wanders (or
    * escapes above level 10), 3 chases the cursor within detectRange.
    */
   private int mode;
   private int detectRange = 4;
   /**
    * Shared by all enemies; each use refills all four entries before reading them.
    */
   private static boolean[] dirOpen = {true, true, true, true};
   /**
    * Starts high so canAct() is true from the first update; resetting it to 0 makes the enemy wait
    * 31 updates.
    */
   private int timer = 1000;
   /**
    * Reassigned by every constructor; setTile and the movement math read cell sizes through it.
    */
   private static GameController mapHolder = null;
   private static BinData imageSource = null;
   
   /**
    * creates enemy from provided id
    * @param kind id of enemy
    */
   public Enemy(int kind, int tx, int ty) {
      // Each kind sets speed, contact damage, drop value, score and mode; e.g. kind 4 moves 3
      // pixels a step, does 3 damage and keeps going straight (mode 1).
      switch(kind) {
         case 1: stepSize = 3; damage = 5; dropValue = 270; points = 27; mode=2; break;
         case 2: stepSize = 2; damage = 3; dropValue = 135; points = 13; mode=3; break;
         case 3: stepSize = 2; damage = 5; dropValue = 300; points = 30; mode=3; break;
         case 4: stepSize = 3; damage = 3; dropValue = 95; points = 9; mode=1; break;
         case 5: stepSize = 2; damage = 5; dropValue = 240; points = 24; mode=1; break;
         case 6: stepSize = 1; damage = 4; dropValue = 160; points = 16; mode=2; break;
         case 7: stepSize = 2; damage = 3; dropValue = 115; points = 11; mode=2; break;
         case 8: stepSize = 3; damage = 2; dropValue = 45; points = 4; mode=1; break;
         case 9: stepSize = 3; damage = 1; dropValue = 20; points = 2; mode=2; break;
         case 10: stepSize = 3; damage = 2; dropValue = 75; points = 7; mode=2; break;
         case 11: stepSize = 1; damage = 2; dropValue = 60; points = 6; mode=2; break;
         case 12: stepSize = 1; damage = 4; dropValue = 185; points = 18; mode=1; break;
         case 13: stepSize = 2; damage = 4; dropValue = 210; points = 21; mode=3; break;
         case 14: stepSize = 1; damage = 1; dropValue = 30; points = 3; mode=3; break;
         case 15: stepSize = 1; damage = 1; dropValue = 30; points = 3; mode=2; break;
         // Unknown kinds fall back to kind 1 sprites, since kind is reassigned before loadSprite
         // uses it, but keep their own stats.
         default: System.out.println("error:enemy id " + kind); kind = 1; stepSize = 2; damage = 1; dropValue = 10; points = 1; mode=2; break;
      }
      // The table values are scaled down; kind 1 drops 270 / 5 = 54 and the default drops 10 / 5 =
      // 2.
      dropValue /= 5;
      // Checked on each axis separately, so the chase zone is a square: within 3 tiles up to level
      // 10, within 4 above.
      detectRange = GameController.level > 10 ? 5 : 4;
      mapHolder = Player2.game;
      
      killed = false;
      // The caches and imageSource must exist before loadSprite and createSprite run below.
      if(npcSprites == null) npcSprites = new TileCache(this, "npcdata", 40);
      if(enemySprites == null) enemySprites = new TileCache(this, "enemydata", 40);
      if(enemyIcons == null) enemyIcons = new TileCache(this, "enemydata", 40);
      if(imageSource == null) imageSource = Player2.seqData;

      // Offsets 0 to 5 pick the six poses: front, back, side standing, then down, up and side
      // walking.
      spriteFront = loadSprite(kind, 0);
      spriteBack = loadSprite(kind, 1);
      spriteStandSide = loadSprite(kind, 2);
      spriteDown = loadSprite(kind, 3);
      spriteUp = loadSprite(kind, 4);
      spriteSide = loadSprite(kind, 5);
      {
         // The death animation comes from its own cache, read at index 85 of the shared image
         // data.
         Animation icon = new Animation(enemyIcons, 85, 0);
         icon.load(imageSource.getData(), imageSource.getOffset(85));
         deathSprite = icon;
      }

      // setTile reads cell sizes through mapHolder, so mapHolder must be assigned first; bounds
      // below depends on the pixelX it computes.
      setTile(tx, ty);
      sprite = spriteFront;
      bounds = new Rect(pixelX - (mapHolder.map.tileMap.cellWidth >> 2), pixelY - 12, 18, 12);
   }

   /**
    * Kinds 1 to 14 own six consecutive images starting at 1 + 6 * (kind - 1); kind 3 walking
    * sideways (offset 5) resolves to 5 + 13 = 18.
    */
   private Animation loadSprite(int id, int offset) {
      switch(id) {
         case 1: return createSprite(offset + 1);
         case 2: return createSprite(offset + 7);
         case 3: return createSprite(offset + 13);
         case 4: return createSprite(offset + 19);
         case 5: return createSprite(offset + 25);
         case 6: return createSprite(offset + 31);
         case 7: return createSprite(offset + 37);
         case 8: return createSprite(offset + 43);
         case 9: return createSprite(offset + 49);
         case 10: return createSprite(offset + 55);
         case 11: return createSprite(offset + 61);
         case 12: return createSprite(offset + 67);
         case 13: return createSprite(offset + 73);
         case 14: return createSprite(offset + 79);
         // Kind 15 takes one image at index 174 from the npc cache for every pose, whatever the
         // offset.
         case 15: {
            Animation npc = new Animation(npcSprites, 174, 0);
            npc.load(imageSource.getData(), imageSource.getOffset(174));
            return npc;
         }
      }
      return createSprite(offset + 7);
   }
   
   /**
    * Serves the BinProvider role for the tile caches by delegating to GameController.cursor.
    */
   public final BinData getBin(int binType, int subIndex) {
      return GameController.cursor.getBin(binType, subIndex);
   }

   /**
    * Builds an animation at the given index from the enemy cache and loads its frames from
    * imageSource.
    */
   private static Animation createSprite(int index) {
      Animation obj = new Animation(enemySprites, index, 0);
      obj.load(imageSource.getData(), imageSource.getOffset(index));
      return obj;
   }
   
   /**
    * Puts the enemy at rest on a tile; with cellWidth 16, tile (3, 3) gives pixelX 3 * 16 - 8 = 40
    * and pixelY 48.
    */
   public final void setTile(int f_tx, int f_ty) {
      tileX = f_tx;
      tileY = f_ty;
      setTilePos(tileX, tileY);
      pixelX = (tileX * mapHolder.map.tileMap.cellWidth) - (mapHolder.map.tileMap.cellWidth / 2);
      pixelY = tileY * mapHolder.map.tileMap.cellHeight;
   }
   
   /**
    * Sets only the target; update() then moves the pixel position toward it.
    */
   public final void setTilePos(int tx, int ty) {
      targetTileX = tx;
      targetTileY = ty;
   }
   
   /**
    * Returns the pixel y, which lies on a tile's bottom edge once the enemy is aligned.
    */
   public final int getY() {
      return pixelY;
   }
   
   public final void draw() {
      int dx = MapRenderer.toScreenX(pixelX);
      int dy = MapRenderer.toScreenY(pixelY);

      // The visibility test passes the tile width for both size arguments.
      if(MapRenderer.isVisible(pixelX, pixelY, sprite.getTileWidth(), sprite.getTileWidth())) {
         // Left and right share spriteSide, so right-facing differs only in the fourth argument, 2
         // instead of 0.
         if(direction == 3) sprite.draw(dx, dy, 20, 2, -1);
         else sprite.draw(dx, dy, 20, 0, -1);
      }
      // Once the death animation has finished, every draw passes the enemy's cell index and
      // dropValue to the menu's map items.
      if(sprite == deathSprite && sprite.isFinished()) {
         GameController.menu.addMapItem((((tileY - 1) * GameScreen.gameState.map.tileMap.cols) + tileX) - 1, dropValue);
      }

      // Frames advance only while no message box is shown and the game state is not 13, so
      // animations freeze during those.
      if(!MessageBox.isVisible() && GameController.state != 13) sprite.nextFrame();
   }
   
   /**
    * Runs once a frame: movement, tile rounding, death checks, choice of the next target by mode,
    * then player contact damage.
    */
   public final void update() {
      if(killed)
         return;
      // While the camera is off or a dialog runs, the enemy neither moves nor hurts the player.
      if(!ScriptHandler.cameraEnabled)
         return;
      if(ScriptHandler.dialogActive)
         return;
      // A mine on the enemy's own cell is consumed, turned into a flame value of 1 and kills the
      // enemy at once with score credit.
      if(GridUnit.mines[(((tileY - 1) * GameScreen.gameState.map.tileMap.cols) + tileX) - 1]) {
         GridUnit.mines[(((tileY - 1) * GameScreen.gameState.map.tileMap.cols) + tileX) - 1] = false;
         GridUnit.flames[(((tileY - 1) * GameScreen.gameState.map.tileMap.cols) + tileX) - 1] = 1;
         GameMenuScreen.recordKill();
         GameMenuScreen.score += points;
         killed = true;
         sprite = deathSprite;
         return;
      }
      // Movement uses the timer value from the previous update, since timer is only incremented
      // further down.
      if(canAct()) {
         switch(direction) {
            case 0:
               // Moving up: if the target cell is occupied, snap back to the tile below and
               // retarget it; if the cell being left is occupied, snap onto the target; otherwise
               // step.
               if(pixelY > targetTileY * mapHolder.map.tileMap.cellHeight) {
                  if(GridUnit.isOccupied(targetTileX, targetTileY)) { pixelY = (targetTileY + 1) * mapHolder.map.tileMap.cellHeight; targetTileY++; tileY = targetTileY; }
                  else if(GridUnit.isOccupied(targetTileX, targetTileY + 1)) { pixelY = targetTileY * mapHolder.map.tileMap.cellHeight; tileY = targetTileY; }
                  else { pixelY -= stepSize; }
               }
               break;
            case 1:
               if(pixelY < targetTileY * mapHolder.map.tileMap.cellHeight) {
                  if(GridUnit.isOccupied(targetTileX, targetTileY)) { pixelY = (targetTileY - 1) * mapHolder.map.tileMap.cellHeight; targetTileY--; tileY = targetTileY; }
                  else if(GridUnit.isOccupied(targetTileX, targetTileY - 1)) { pixelY = targetTileY * mapHolder.map.tileMap.cellHeight; tileY = targetTileY; }
                  else { pixelY += stepSize; }
               }
               break;
            case 3:
               // Moving right: the same three-way rule on x, comparing against the target tile's
               // horizontal centre.
               if(pixelX < targetTileX * mapHolder.map.tileMap.cellWidth - (mapHolder.map.tileMap.cellWidth / 2)) {
                  if(GridUnit.isOccupied(targetTileX, targetTileY)) { pixelX = (targetTileX - 1) * mapHolder.map.tileMap.cellWidth - (mapHolder.map.tileMap.cellWidth / 2); targetTileX--; tileX = targetTileX; }
                  else if(GridUnit.isOccupied(targetTileX - 1, tileY)) { pixelX = targetTileX * mapHolder.map.tileMap.cellWidth - (mapHolder.map.tileMap.cellWidth / 2); tileX = targetTileX; }
                  else { pixelX += stepSize; }
               }
               break;
            case 2:
               if(pixelX > targetTileX * mapHolder.map.tileMap.cellWidth - (mapHolder.map.tileMap.cellWidth / 2)) {
                  if(GridUnit.isOccupied(targetTileX, targetTileY)) { pixelX = (targetTileX + 1) * mapHolder.map.tileMap.cellWidth - (mapHolder.map.tileMap.cellWidth / 2); targetTileX++; tileX = targetTileX; }
                  else if(GridUnit.isOccupied(targetTileX + 1, tileY)) { pixelX = targetTileX * mapHolder.map.tileMap.cellWidth - (mapHolder.map.tileMap.cellWidth / 2); tileX = targetTileX; }
                  else { pixelX -= stepSize; }
               }
               break;
         }
      }
      // Rounds the pixel position to the nearest tile; with cellWidth 16, pixelX 50 gives (50 + 8)
      // / 16 = 3 with remainder 10 > 8, so tileX becomes 4.
      tileX = (pixelX + (mapHolder.map.tileMap.cellWidth / 2)) / mapHolder.map.tileMap.cellWidth;
      tileY = pixelY / mapHolder.map.tileMap.cellHeight;
      if(((pixelX + (mapHolder.map.tileMap.cellWidth / 2)) % mapHolder.map.tileMap.cellWidth) > (mapHolder.map.tileMap.cellWidth / 2)) tileX++;
      if(pixelY % mapHolder.map.tileMap.cellHeight > (mapHolder.map.tileMap.cellHeight / 2)) tileY++;
      // Exact alignment with the target switches to a standing pose; overshooting stepSize misses
      // this match and keeps the walking pose.
      if(pixelX == targetTileX * mapHolder.map.tileMap.cellWidth - (mapHolder.map.tileMap.cellWidth / 2) && pixelY == targetTileY * mapHolder.map.tileMap.cellHeight) {
         switch(direction) {
            case 0: sprite = spriteBack; break;
            case 1: sprite = spriteFront; break;
            case 2:
            case 3: sprite = spriteStandSide; break;
         }
      }
      // Centres the 18-pixel-wide box on pixelX and places its 12-pixel height just above pixelY.
      bounds.x = pixelX - 9;
      bounds.y = pixelY - 12;
      boolean overlap = false;
      // A flame value below 2 other than 0 on the enemy's cell kills it.
      if(GridUnit.flames[(((tileY - 1) * GameScreen.gameState.map.tileMap.cols) + tileX) - 1] < 2 && GridUnit.flames[(((tileY - 1) * GameScreen.gameState.map.tileMap.cols) + tileX) - 1] != 0)
         overlap = true;
      if(overlap && !killed) {
         GameMenuScreen.recordKill();
         GameMenuScreen.score += points;
         killed = true;
         sprite = deathSprite;
         return;
      }
      
      timer++;

      // The labelled switch lets nested branches leave all target selection with break modeSwitch;
      // contact damage below still runs.
      if(canAct()) { modeSwitch: switch(mode) {
      case 3:
         // Above level 10 this branch uses isWalkable and isBlocked and ends at the break below;
         // otherwise control falls through to the isFree and isCrowded version after it.
         if(GameController.level > 10) {
         if(atTileCenter()) {
         // When standing in a blocked cell, a random open neighbour is chosen and taken before any
         // chasing.
         if(isBlocked(tileX, tileY)) {
            dirOpen[0] = isWalkable(tileX, tileY - 1) && !isBlocked(tileX, tileY - 1);
            dirOpen[1] = isWalkable(tileX, tileY + 1) && !isBlocked(tileX, tileY + 1);
            dirOpen[2] = isWalkable(tileX - 1, tileY) && !isBlocked(tileX - 1, tileY);
            dirOpen[3] = isWalkable(tileX + 1, tileY) && !isBlocked(tileX + 1, tileY);
            // Draws random directions until one is open; with no open side the loop is left with
            // the current direction.
            while(!dirOpen[direction]) {
               direction = GameCanvas.randomInt(0, 3);
               if(dirOpen[0] || dirOpen[1] || dirOpen[2] || dirOpen[3]) continue;
               if(!isBlocked(tileX, tileY)) break modeSwitch;
               break;
            }
            switch(direction) {
               case 0: if(isWalkable(tileX, tileY - 1)) { turnTo(direction);  break modeSwitch; } break;
               case 1: if(isWalkable(tileX, tileY + 1)) { turnTo(direction);  break modeSwitch; } break;
               case 2: if(isWalkable(tileX - 1, tileY)) { turnTo(direction);  break modeSwitch; } break;
               case 3: if(isWalkable(tileX + 1, tileY)) { turnTo(direction);  break modeSwitch; } break;
            }
         }
         // The cursor counts as near when both tile distances are below detectRange.
         if(Math.abs(GameController.cursor.tileX - tileX) < detectRange && Math.abs(GameController.cursor.tileY - tileY) < detectRange) {
            // Rebuilds the grid and reruns the path search only when the cursor is on another
            // tile.
            if(GameController.cursor.tileX != tileX || GameController.cursor.tileY != tileY) {
               updateGrid();
               GameController.grid.findPath();
            }
            // A column of -1 means no path step; path coordinates are 0-based, hence the + 1 when
            // comparing with tiles.
            if(PathFinder.path.col != -1) {
               int nextDirection = -1;
               // The vertical test runs after the horizontal one and overrides it, so the enemy
               // closes the row gap first; path step (4, 2) from tile (5, 5) gives 0, up.
               if(PathFinder.path.col + 1 < tileX) {
                  nextDirection = 2;
               } else if(PathFinder.path.col + 1 > tileX) {
                  nextDirection = 3;
               }
               if(PathFinder.path.row + 1 < tileY) {
                  nextDirection = 0;
               } else if(PathFinder.path.row + 1 > tileY) {
                  nextDirection = 1;
               }
               // The enemy turns only if that neighbour is open; otherwise it keeps its current
               // course.
               switch(nextDirection) {
                  case 0: if(isWalkable(tileX, tileY - 1) && !isBlocked(tileX, tileY - 1)) turnTo(nextDirection); break;
                  case 1: if(isWalkable(tileX, tileY + 1) && !isBlocked(tileX, tileY + 1)) turnTo(nextDirection); break;
                  case 2: if(isWalkable(tileX - 1, tileY) && !isBlocked(tileX - 1, tileY)) turnTo(nextDirection); break;
                  case 3: if(isWalkable(tileX + 1, tileY) && !isBlocked(tileX + 1, tileY)) turnTo(nextDirection); break;
               }
            }
         } else {
            // Outside detection range at high levels the enemy roams with escapeStep.
            escapeStep();
         }
         
         }
         break;
         }
         // Up to level 10, mode 3 repeats the same rules using isFree and bomb-aware isCrowded,
         // and roams with wanderStep when the cursor is far.
         if(atTileCenter()) {
         if(isCrowded(tileX, tileY)) {
            dirOpen[0] = isFree(tileX, tileY - 1) && !isCrowded(tileX, tileY - 1);
            dirOpen[1] = isFree(tileX, tileY + 1) && !isCrowded(tileX, tileY + 1);
            dirOpen[2] = isFree(tileX - 1, tileY) && !isCrowded(tileX - 1, tileY);
            dirOpen[3] = isFree(tileX + 1, tileY) && !isCrowded(tileX + 1, tileY);
            while(!dirOpen[direction]) {
               direction = GameCanvas.randomInt(0, 3);
               if(dirOpen[0] || dirOpen[1] || dirOpen[2] || dirOpen[3]) continue;
               if(!isBlocked(tileX, tileY)) break modeSwitch;
               break;
            }
            switch(direction) {
               case 0: if(isFree(tileX, tileY - 1)) { turnTo(direction);  break modeSwitch; } break;
               case 1: if(isFree(tileX, tileY + 1)) { turnTo(direction);  break modeSwitch; } break;
               case 2: if(isFree(tileX - 1, tileY)) { turnTo(direction);  break modeSwitch; } break;
               case 3: if(isFree(tileX + 1, tileY)) { turnTo(direction);  break modeSwitch; } break;
            }
         }
         if(Math.abs(GameController.cursor.tileX - tileX) < detectRange && Math.abs(GameController.cursor.tileY - tileY) < detectRange) {
            if(GameController.cursor.tileX != tileX || GameController.cursor.tileY != tileY) {
               updateGrid();
               GameController.grid.findPath();
            }
            if(PathFinder.path.col != -1) {
               int nextDirection = -1;
               if(PathFinder.path.col + 1 < tileX) {
                  nextDirection = 2;
               } else if(PathFinder.path.col + 1 > tileX) {
                  nextDirection = 3;
               }
               if(PathFinder.path.row + 1 < tileY) {
                  nextDirection = 0;
               } else if(PathFinder.path.row + 1 > tileY) {
                  nextDirection = 1;
               }
               switch(nextDirection) {
                  case 0: if(isFree(tileX, tileY - 1) && !isCrowded(tileX, tileY - 1)) turnTo(nextDirection); break;
                  case 1: if(isFree(tileX, tileY + 1) && !isCrowded(tileX, tileY + 1)) turnTo(nextDirection); break;
                  case 2: if(isFree(tileX - 1, tileY) && !isCrowded(tileX - 1, tileY)) turnTo(nextDirection); break;
                  case 3: if(isFree(tileX + 1, tileY) && !isCrowded(tileX + 1, tileY)) turnTo(nextDirection); break;
               }
            }
         } else {
            wanderStep();
         }
         }
         break;
      // Mode 1 keeps going while the cell ahead is free and never looks at the cursor.
      case 1:
         if(atTileCenter()) {
            switch(direction) {
               case 0: if(isFree(tileX, tileY - 1)) {           turnTo(direction);  break modeSwitch; } break;
               case 1: if(isFree(tileX, tileY + 1)) {           turnTo(direction);  break modeSwitch; } break;
               case 2: if(isFree(tileX - 1, tileY)) {           turnTo(direction);  break modeSwitch; } break;
               case 3: if(isFree(tileX + 1, tileY)) {           turnTo(direction);  break modeSwitch; } break;
            }
            // Facing a wall pauses the enemy for 31 updates before it can move again.
            timer = 0;
            dirOpen[0] = isFree(tileX, tileY - 1);
            dirOpen[1] = isFree(tileX, tileY + 1);
            dirOpen[2] = isFree(tileX - 1, tileY);
            dirOpen[3] = isFree(tileX + 1, tileY);
            // Random choice among free sides; if all four are shut the loop ends and the turn
            // below fails.
            while(!dirOpen[direction]) {
               direction = GameCanvas.randomInt(0, 3);
               if(!dirOpen[0] && !dirOpen[1] && !dirOpen[2] && !dirOpen[3]) break;
            }
            switch(direction) {
               case 0: if(isFree(tileX, tileY - 1)) turnTo(direction); break;
               case 1: if(isFree(tileX, tileY + 1)) turnTo(direction); break;
               case 2: if(isFree(tileX - 1, tileY)) turnTo(direction); break;
               case 3: if(isFree(tileX + 1, tileY)) turnTo(direction); break;
            }
         }
         break;
      // Mode 2 only roams: escapeStep above level 10, wanderStep otherwise.
      case 2:
         if(GameController.level > 10)
            escapeStep();
         else
            wanderStep();
         break;
      }}
      
      // Runs even while canAct() is false, so a waiting enemy still deals damage each update it
      // overlaps the player's hitbox.
      if(overlaps(bounds, Player2.hitbox)) {
         GameController.cursor.takeDamage(damage);
      }
   }

   /**
    * Acts only once the rounded tile equals the target, so mid-step calls do nothing. Direction
    * and walking sprite change first; the new target is set only if that cell passes isFree, so a
    * cell accepted by isWalkable alone leaves the enemy facing it without moving.
    */
   private void turnTo(int dir) {
      int nextTX = 0, nextTY = 0;
      if(this.tileX == targetTileX && tileY == targetTileY) {
         direction = dir;
         switch(dir) {
            case 0: sprite = spriteUp; nextTX = tileX; nextTY = tileY - 1; break;
            case 1: sprite = spriteDown; nextTX = tileX; nextTY = tileY + 1; break;
            case 2: sprite = spriteSide; nextTX = tileX - 1; nextTY = tileY; break;
            case 3: sprite = spriteSide; nextTX = tileX + 1; nextTY = tileY; break;
         }
         if(isFree(nextTX, nextTY))
            this.setTilePos(nextTX, nextTY);
      }
   }

   /**
    * True once timer exceeds 30.
    */
   private boolean canAct() {
      if(timer > 30) return true;
      return false;
   }

   /**
    * Keeps the current direction while the cell ahead is free and not in a bomb line. Otherwise it
    * pauses via the timer and turns to a random side that is free and not crowded; if none is, it
    * tries the current direction on isFree alone.
    */
   private void wanderStep() {
      if(!atTileCenter())
         return;
      switch(direction) {
         case 0: if(isFree(tileX, tileY - 1) && !isCrowded(tileX, tileY - 1)) { turnTo(direction);  return; } break;
         case 1: if(isFree(tileX, tileY + 1) && !isCrowded(tileX, tileY + 1)) { turnTo(direction);  return; } break;
         case 2: if(isFree(tileX - 1, tileY) && !isCrowded(tileX - 1, tileY)) { turnTo(direction);  return; } break;
         case 3: if(isFree(tileX + 1, tileY) && !isCrowded(tileX + 1, tileY)) { turnTo(direction);  return; } break;
      }
      // The timer reset happens only when the straight path is closed.
      timer = 0;
      dirOpen[0] = isFree(tileX, tileY - 1) && !isCrowded(tileX, tileY - 1);
      dirOpen[1] = isFree(tileX, tileY + 1) && !isCrowded(tileX, tileY + 1);
      dirOpen[2] = isFree(tileX - 1, tileY) && !isCrowded(tileX - 1, tileY);
      dirOpen[3] = isFree(tileX + 1, tileY) && !isCrowded(tileX + 1, tileY);
      while(!dirOpen[direction]) {
         direction = GameCanvas.randomInt(0, 3);
         if(dirOpen[0] || dirOpen[1] || dirOpen[2] || dirOpen[3]) continue;
         if(!isBlocked(tileX, tileY)) return;
         break;
      }
      switch(direction) {
         case 0: if(isFree(tileX, tileY - 1)) { turnTo(direction);  return; } break;
         case 1: if(isFree(tileX, tileY + 1)) { turnTo(direction);  return; } break;
         case 2: if(isFree(tileX - 1, tileY)) { turnTo(direction);  return; } break;
         case 3: if(isFree(tileX + 1, tileY)) { turnTo(direction);  return; } break;
      }
   }

   /**
    * Like wanderStep but checks isWalkable and isBlocked instead of isFree and isCrowded, and
    * never resets the timer, so turns cause no pause.
    */
   private void escapeStep() {
      if(!atTileCenter())
         return;
      switch(direction) {
         case 0: if(isWalkable(tileX, tileY - 1) && !isBlocked(tileX, tileY - 1)) { turnTo(direction);  return; } break;
         case 1: if(isWalkable(tileX, tileY + 1) && !isBlocked(tileX, tileY + 1)) { turnTo(direction);  return; } break;
         case 2: if(isWalkable(tileX - 1, tileY) && !isBlocked(tileX - 1, tileY)) { turnTo(direction);  return; } break;
         case 3: if(isWalkable(tileX + 1, tileY) && !isBlocked(tileX + 1, tileY)) { turnTo(direction);  return; } break;
      }
      dirOpen[0] = isWalkable(tileX, tileY - 1) && !isBlocked(tileX, tileY - 1);
      dirOpen[1] = isWalkable(tileX, tileY + 1) && !isBlocked(tileX, tileY + 1);
      dirOpen[2] = isWalkable(tileX - 1, tileY) && !isBlocked(tileX - 1, tileY);
      dirOpen[3] = isWalkable(tileX + 1, tileY) && !isBlocked(tileX + 1, tileY);
      while(!dirOpen[direction]) {
         direction = GameCanvas.randomInt(0, 3);
         if(dirOpen[0] || dirOpen[1] || dirOpen[2] || dirOpen[3]) continue;
         if(!isBlocked(tileX, tileY)) return;
         break;
      }
      switch(direction) {
         case 0: if(isWalkable(tileX, tileY - 1)) { turnTo(direction);  return; } break;
         case 1: if(isWalkable(tileX, tileY + 1)) { turnTo(direction);  return; } break;
         case 2: if(isWalkable(tileX - 1, tileY)) { turnTo(direction);  return; } break;
         case 3: if(isWalkable(tileX + 1, tileY)) { turnTo(direction);  return; } break;
      }
   }

   /**
    * True when the pixel position has reached or passed the target along the current direction;
    * the other axis is not checked.
    */
   private boolean atTileCenter() {
      boolean verdict = true;
      switch(direction) {
         case 0: if(pixelY > targetTileY * mapHolder.map.tileMap.cellHeight) {            verdict = false;  } break;
         case 1: if(pixelY < targetTileY * mapHolder.map.tileMap.cellHeight) {            verdict = false;  } break;
         case 2: if(pixelX > targetTileX * mapHolder.map.tileMap.cellWidth - (mapHolder.map.tileMap.cellWidth / 2)) { verdict = false;  } break;
         case 3: if(pixelX < targetTileX * mapHolder.map.tileMap.cellWidth - (mapHolder.map.tileMap.cellWidth / 2)) { verdict = false;  } break;
      }
      return verdict;
   }

   /**
    * Fills PathFinder.grid with 2 for free cells and 3 for others, converting each 0-based index
    * to the 1-based tiles isFree expects.
    */
   private void updateGrid() {
      for(int i = 0; i < mapHolder.map.tileMap.rows; i++) {
         for(int j = 0; j < mapHolder.map.tileMap.cols; j++) {
            if(isFree(j + 1, i + 1)) PathFinder.grid[i][j] = 2;
            else                     PathFinder.grid[i][j] = 3;
         }
      }
      // These marks come after the fill so they overwrite it: 0 at the enemy's cell, 1 at the
      // cursor's.
      PathFinder.grid[tileY - 1][tileX - 1]                                       = 0;
      PathFinder.grid[GameController.cursor.tileY - 1][GameController.cursor.tileX - 1] = 1;
   }

   /**
    * True when the cell is within blast reach or holds a flame value of at most 3 other than 0.
    */
   private static boolean isBlocked(int f_x, int f_y) {
      boolean verdict = false;
      if(GridUnit.blastReach[((f_y - 1) * mapHolder.map.tileMap.cols) + (f_x - 1)]) verdict = true;
      else if(GridUnit.flames[((f_y - 1) * mapHolder.map.tileMap.cols) + (f_x - 1)] <= 3
            && GridUnit.flames[((f_y - 1) * mapHolder.map.tileMap.cols) + (f_x - 1)] != 0) verdict = true;
      return verdict;
   }

   /**
    * Narrows isBlocked to cells that a bomb's line reaches. The early return skips the bomb scan
    * for cells that are not blocked at all.
    */
   private boolean isCrowded(int f_x, int f_y) {
      if(!isBlocked(f_x, f_y)) return false;
      int tile;
      for(int k = 0; k < GameController.bombCount; k++) {
         if(GameController.bombs[k] == null)
            continue;
         boolean isBlind = false;
         // A bomb in line with the enemy's own tile counts directly. Otherwise it counts only if
         // the cells next to the bomb toward the enemy, in both x and y, are unoccupied.
         if(!(GameController.bombs[k].gridX == tileX || GameController.bombs[k].gridY == tileY)) {
            int tx = GameController.bombs[k].gridX + (GameController.bombs[k].gridX < tileX ? -1 : 1);
            int ty = GameController.bombs[k].gridY + (GameController.bombs[k].gridY < tileY ? -1 : 1);
            // Bomb grid coordinates are used here as 0-based indexes without the - 1 applied to
            // tiles.
            isBlind = !GridUnit.occupied[((GameController.bombs[k].gridY * GameScreen.gameState.map.tileMap.cols) + tx)]
                   && !GridUnit.occupied[((ty * GameScreen.gameState.map.tileMap.cols) + GameController.bombs[k].gridX)];
         } else isBlind = true;
         // Bombs that do not count are skipped.
         if(!isBlind)
            continue;
         boolean blocked = false;
         GridUnit j = GameController.bombs[k];
         int cellX = f_x - 1;
         int cellY = f_y - 1;
         if(j.gridX != cellX && j.gridY == cellY) blocked = false;
         else if(j.gridX == cellX) {
            // With getRange() at 5, a bomb more than 3 rows from the cell is ignored; e.g. rows 2
            // and 6 are 4 apart.
            if(Math.abs(cellY - j.gridY) > GridUnit.getRange() - 2) continue;
            blocked = true;
            // Scans the column between bomb and cell inclusive; any tile value at most 4 other
            // than -1, including the -100 that tileAt returns off the grid, cancels the block.
            for(int i = ((j.gridY < cellY) ? j.gridY : cellY); i <= (((j.gridY < cellY) ? j.gridY : cellY) + Math.abs(cellY - j.gridY)); i++) {
               if((tile = tileAt(cellX, i)) != -1 && tile <= 4) { blocked = false;  break; }
            }
         } else if(j.gridY == cellY) {
            if(Math.abs(cellX - j.gridX) > GridUnit.getRange() - 2) continue;
            blocked = true;
            for(int i = ((j.gridX < cellX) ? j.gridX : cellX); i <= (((j.gridX < cellX) ? j.gridX : cellX) + Math.abs(cellX - j.gridX)); i++) {
               if((tile = tileAt(i, cellY)) != -1 && tile <= 4) { blocked = false;  break; }
            }
         } else blocked = true;
         // The first bomb found to block the cell decides; with none the cell is not crowded.
         if(blocked)
            return true;
      }
      return false;
   }

   /**
    * Rejects cells past the last column or row, cells in Ghost.neighborCells, tiles
    * GameCanvas.inRange reports between 40 and 45, tiles valued at most 4 other than -1, and
    * occupied cells.
    */
   private static boolean isFree(int f_x, int f_y) {
      int tile;
      if(f_x > GameScreen.gameState.map.tileMap.cols || f_y > GameScreen.gameState.map.tileMap.rows) return false;
      if(Ghost.neighborCells != null) if(GameScreen.contains(Ghost.neighborCells, (((f_y - 1) * GameScreen.gameState.map.tileMap.cols) + f_x) - 1)) return false;
      if(GameCanvas.inRange(tile = tileAt(f_x, f_y), 40, 45)) return false;
      // Column or row 0 is also rejected here, because tileAt returns -100 for it.
      if(tile != -1 && tile <= 4) return false;
      else if(GridUnit.occupied[(((f_y - 1) * GameScreen.gameState.map.tileMap.cols) + f_x) - 1]) return false;
      return true;
   }

   /**
    * Same checks as isFree except the 40 to 45 tile test, so those tiles count as walkable here.
    */
   public static boolean isWalkable(int f_x, int f_y) {
      int tile;
      if(f_x > GameScreen.gameState.map.tileMap.cols || f_y > GameScreen.gameState.map.tileMap.rows) return false;
      if(Ghost.neighborCells != null) if(GameScreen.contains(Ghost.neighborCells, (((f_y - 1) * GameScreen.gameState.map.tileMap.cols) + f_x) - 1)) return false;
      if((tile = tileAt(f_x, f_y)) != -1 && tile <= 4) return false;
      else if(GridUnit.occupied[(((f_y - 1) * GameScreen.gameState.map.tileMap.cols) + f_x) - 1]) return false;
      return true;
   }

   /**
    * Converts 1-based tiles to a 0-based index into cellExtras; a negative coordinate returns
    * -100, which every caller's check of at most 4 other than -1 rejects.
    */
   private static int tileAt(int f_tx, int f_ty) {
      f_tx--;
      f_ty--;
      if(f_tx < 0 || f_ty < 0) return -100;
      return GameScreen.gameState.map.tileMap.cellExtras[(f_ty * GameScreen.gameState.map.tileMap.cols) + f_tx];
   }

   /**
    * Centre-distance test: + binds tighter than >>, so each limit is half the summed sizes. An
    * 18-wide box at x 0 and a 10-wide box at x 20 have centres 16 apart, not below 14, so they do
    * not overlap.
    */
   public static boolean overlaps(Rect f_rA, Rect f_rB) {
      int distX = Math.abs(f_rA.x + (f_rA.width >> 1) - (f_rB.x + (f_rB.width >> 1)));
      int distY = Math.abs(f_rA.y + (f_rA.height >> 1) - (f_rB.y + (f_rB.height >> 1)));
      if(distX < (f_rA.width + f_rB.width >> 1) && distY < (f_rA.height + f_rB.height >> 1)) return true;
      else return false;
   }
}
