/*
 * Runs one boss enemy of six kinds, picked by index, on the tile map of the shared game
 * controller. The constructor loads sprites for the kind, places the boss on a one-based grid cell
 * and sets its hit box and movement mode. Each frame, update handles damage from flames, the death
 * sequence, timed attack choices, the teleport sequence, the end of attacks, and walking from cell
 * to cell toward the player. draw paints the shadow, the entry drop, the current animation and the
 * explosion, and it advances the animations that update waits on. Position lives both as grid
 * cells (gridX, gridY, targetX, targetY) and as pixels (pixelX, pixelY), and every move keeps the
 * two in step.
 */
package unnamed;

public final class Ghost
    implements BinProvider, Drawable
{

    /**
     * kindIndex selects a row in every per-kind table below, so it must be 0 to 5 or those lookups
     * throw. col and row are one-based grid coordinates, the same convention setPosition and
     * getCellValue use.
     */
    public Ghost(int kindIndex, int col, int row)
    {
        invincible = false;
        // Each new boss points the shared static controller at the current game state. The calls
        // after this read controller.map, so this assignment has to come first.
        controller = GameScreen.gameState;
        kind = kindIndex;
        dying = false;
        life = maxLifeByKind[kindIndex];
        // The tile caches and sequence data are static and built only by the first boss. Later
        // bosses reuse them, so every boss reads its frames from the same two caches.
        if(bossCache == null)
            bossCache = new TileCache(this, "bossdata", 40);
        if(baozhaCache == null)
            baozhaCache = new TileCache(this, "baozhadata", 40);
        if(seqData == null)
            seqData = Player2.seqData;
        // Must follow the kind assignment, because setPosition fills neighborCells for kind 0. It
        // must also come before the switch, because the hit boxes are measured from pixelX and
        // pixelY.
        setPosition(col, row);
        // Each boss gets its own effect manager. The static counters are then reset, so bosses
        // built one after another share one count.
        effects = new EffectManager(controller);
        EffectManager.resetCounts();
        // Per-kind speed, movement mode, contact damage and resting hit box. For kind 0 with 16 px
        // cells and pixelX 40, pixelY 48, the box is x = 40 - 8 - 16 = 16, width 48, which covers
        // three columns centred on the boss. It is y = 32, height 32, from the top of its row down
        // through the row below. Kinds 3 and 5 have no AI mode set (0), so canEnter and turnTo
        // fall through to their final rule for them.
        switch(kindIndex)
        {
        case 0:
            speed = 4;
            aiMode = idleMode;
            contactDamage = 1;
            dir = 1;
            setHitBox(pixelX - (controller.map.tileMap.cellWidth >> 1) - controller.map.tileMap.cellWidth, pixelY - controller.map.tileMap.cellHeight, controller.map.tileMap.cellWidth * 3, controller.map.tileMap.cellHeight << 1);
            break;

        case 1:
            speed = 4;
            aiMode = followMode;
            contactDamage = 2;
            setHitBox(pixelX - (controller.map.tileMap.cellWidth >> 1) - controller.map.tileMap.cellWidth, pixelY - 24, controller.map.tileMap.cellWidth * 3, controller.map.tileMap.cellHeight);
            break;

        case 2:
            speed = 4;
            aiMode = wanderMode;
            contactDamage = 2;
            setHitBox(pixelX - (controller.map.tileMap.cellWidth >> 1) - controller.map.tileMap.cellWidth, pixelY - (controller.map.tileMap.cellHeight >> 1), controller.map.tileMap.cellWidth * 3, controller.map.tileMap.cellHeight);
            break;

        case 3:
            speed = 4;
            aiMode = 0;
            contactDamage = 2;
            setHitBox(pixelX - (controller.map.tileMap.cellWidth >> 1), pixelY - (controller.map.tileMap.cellHeight >> 1), controller.map.tileMap.cellWidth, controller.map.tileMap.cellHeight);
            break;

        case 4:
            // Damage is not blocked by this flag in this class. It is read only when the death
            // animation ends, where it starts a dialog.
            if(GameController.level == 29)
                invincible = true;
            speed = 4;
            aiMode = idleMode;
            contactDamage = 3;
            setHitBox(pixelX - (controller.map.tileMap.cellWidth >> 1) - controller.map.tileMap.cellWidth, pixelY - (controller.map.tileMap.cellHeight >> 1), controller.map.tileMap.cellWidth * 3, controller.map.tileMap.cellHeight);
            break;

        case 5:
            speed = 4;
            aiMode = 0;
            contactDamage = 3;
            setHitBox(pixelX - (controller.map.tileMap.cellWidth >> 1), pixelY - (controller.map.tileMap.cellHeight >> 1), controller.map.tileMap.cellWidth, controller.map.tileMap.cellHeight);
            break;

        default:
            break;
        }
        // Each table maps a kind to a sequence index in seqData. The vanish and appear tables hold
        // 0 for kinds 0 to 4, so only kind 5 gets distinct teleport frames, and kind 5 is the only
        // kind that teleports.
        idleDownAnim = makeAnim(kindIndex, idleDownFrameIds[kindIndex]);
        idleUpAnim = makeAnim(kindIndex, idleUpFrameIds[kindIndex]);
        idleSideAnim = makeAnim(kindIndex, idleSideFrameIds[kindIndex]);
        downAnim = makeAnim(kindIndex, downFrameIds[kindIndex]);
        upAnim = makeAnim(kindIndex, upFrameIds[kindIndex]);
        sideAnim = makeAnim(kindIndex, sideFrameIds[kindIndex]);
        attackDownAnim = makeAnim(kindIndex, attackDownFrameIds[kindIndex]);
        attackUpAnim = makeAnim(kindIndex, attackUpFrameIds[kindIndex]);
        attackSideAnim = makeAnim(kindIndex, attackSideFrameIds[kindIndex]);
        vanishDownAnim = makeAnim(kindIndex, vanishDownFrameIds[kindIndex]);
        vanishUpAnim = makeAnim(kindIndex, vanishUpFrameIds[kindIndex]);
        vanishSideAnim = makeAnim(kindIndex, vanishSideFrameIds[kindIndex]);
        appearDownAnim = makeAnim(kindIndex, appearDownFrameIds[kindIndex]);
        appearUpAnim = makeAnim(kindIndex, appearUpFrameIds[kindIndex]);
        appearSideAnim = makeAnim(kindIndex, appearSideFrameIds[kindIndex]);
        makeAnim(kindIndex, attackFrameIds[kindIndex]);
        stunAnim = makeAnim(kindIndex, 117);
        makeAnim(kindIndex, 117);
        (deadAnim = new Animation(baozhaCache, 0, 0)).load(seqData.getData(), seqData.getOffset(0));
        currentAnim = downAnim;
        // The movement switch at the end of update acts only when aiState is 1, 2 or 3.
        aiState = 1;
        // Replaces the field initializer. For example, kind 0 thinks every 50 frames on level 1
        // and every 100 elsewhere, kind 1 every 30, and kinds 2 to 5 every 150. Kind 1 re-rolls
        // its interval after each attack.
        thinkInterval = kindIndex == 1 ? 30 : kindIndex == 0 ? GameController.level != 1 ? 100 : 50 : 150;
    }

    private void setHitBox(int x, int y, int width, int height)
    {
        hitBox = new Rect(x, y, width, height);
    }

    /**
     * Static, so it depends on bossCache and seqData having been set by the constructor before the
     * first call. The Animation is drawn from the shared boss cache and loaded from the sequence
     * found at offset frameId.
     */
    private static Animation loadAnim(int frameId)
    {
        Animation anim;
        (anim = new Animation(bossCache, frameId, 0)).load(seqData.getData(), seqData.getOffset(frameId));
        return anim;
    }

    /**
     * Moves the existing box and keeps its size. Used to follow the boss each frame without
     * allocating a new Rect.
     */
    private void setHitPos(int x, int y)
    {
        hitBox.x = x;
        hitBox.y = y;
    }

    private void setHitSize(int width, int height)
    {
        hitBox.width = width;
        hitBox.height = height;
    }

    /**
     * Every branch adds 0 to frameId, so the result does not depend on kindIndex. All per-kind
     * choice happens in the frame id tables passed in.
     */
    private Animation makeAnim(int kindIndex, int frameId)
    {
        switch(kindIndex)
        {
        case 0:
            return loadAnim(frameId + 0);

        case 1:
            return loadAnim(frameId + 0);

        case 2:
            return loadAnim(frameId + 0);

        case 3:
            return loadAnim(frameId + 0);

        case 4:
            return loadAnim(frameId + 0);

        case 5:
            return loadAnim(frameId + 0);

        default:
            return loadAnim(frameId + 0);
        }
    }

    /**
     * Picks the cell kind 5 teleports to. A new target is drawn only while teleportCol is 0.
     * Update clears it after each arrival, so every teleport starts from a fresh choice. The
     * method always resets teleportPhase, which makes update start with the vanish animation.
     */
    private void pickTarget()
    {
        if(teleportCol == 0)
        {
            teleportCol = 0;
            teleportRow = 0;
            int i = 0;
            // Walks cells in index order and stops at the first free cell (cellExtras -1) whose
            // random roll comes up 0. That cell is remembered as the fallback. If the scan passes
            // the end without a pick, homeCol and homeRow keep their earlier values.
            do
            {
                if(i >= controller.map.tileMap.cellCount)
                    break;
                if(controller.map.tileMap.cellExtras[i] != -1)
                {
                    i++;
                    continue;
                }
                switch(GameCanvas.randomInt(0, 5))
                {
                case 0:
                    // Column and row come from the flat index by dividing by cols. For example,
                    // with cols 15 and i 47 this gives column 2 and row 3.
                    homeCol = i % controller.map.tileMap.cols;
                    homeRow = i / controller.map.tileMap.cols;
                    break;

                default:
                    i++;
                    continue;
                }
                break;
            } while(true);
            // Up to four tries at a random free cell. The first try that lands on cellExtras -1
            // wins and ends the loop early.
            int attempt = 0;
            do
            {
                if(attempt >= 4)
                    break;
                teleportCol = GameCanvas.randomInt(2, controller.map.tileMap.cols - 2);
                teleportRow = GameCanvas.randomInt(2, controller.map.tileMap.rows - 2);
                // Draws a cell index across the whole map, and the index is then tested for being
                // free.
                int cell = GameCanvas.randomInt(0, controller.map.tileMap.cellCount - 1);
                if(controller.map.tileMap.cellExtras[cell] == -1)
                {
                    teleportCol = cell % controller.map.tileMap.cols;
                    teleportRow = cell / controller.map.tileMap.cols;
                    break;
                }
                // last attempt falls back to the remembered free cell
                if(attempt == 3)
                {
                    teleportCol = homeCol;
                    teleportRow = homeRow;
                }
                attempt++;
            } while(true);
        }
        teleportPhase = 0;
    }

    /**
     * Fills waypointX and waypointY with attackCounts[kind] pixel points spread over the map. The
     * range from the first to the last free cell is split into equal bands, and point n is drawn
     * from band n. For example, first 10, last 110 and count 5 give bands of 20. Point 0 is drawn
     * from 11..30 and point 1 from 31..50.
     */
    private void spawnPoints(int kindIndex)
    {
        int cells[] = new int[attackCounts[kindIndex]];
        waypointX = new int[attackCounts[kindIndex]];
        waypointY = new int[attackCounts[kindIndex]];
        int first = 0;
        int last = 0;
        // With no free cell at all, first and last both stay 0 and every band collapses to zero
        // width.
        for(int i = 0; i < controller.map.tileMap.cellCount; i++)
            if(controller.map.tileMap.cellExtras[i] == -1)
            {
                first = i;
                break;
            }

        for(int i = first; i < controller.map.tileMap.cellCount; i++)
            if(controller.map.tileMap.cellExtras[i] == -1)
                last = i;

        for(int n = 0; n < attackCounts[kindIndex]; n++)
        {
            cells[n] = GameCanvas.randomInt(n * ((last - first) / attackCounts[kindIndex]) + first + 1, (n + 1) * ((last - first) / attackCounts[kindIndex]) + first);
            // Keeps the index below the final cell.
            if(cells[n] >= controller.map.tileMap.cellCount - 1)
                cells[n]--;
            // Pixel centre of the chosen cell, measured with zero-based column and row. For
            // example, with cols 15, 16 px cells and cell 47, x = 2*16 + 8 = 40 and y = 3*16 + 8 =
            // 56.
            int x = cells[n] % controller.map.tileMap.cols * controller.map.tileMap.cellWidth + controller.map.tileMap.cellWidth / 2;
            int y = cells[n] / controller.map.tileMap.cols * controller.map.tileMap.cellHeight + controller.map.tileMap.cellHeight / 2;
            // reroll until the cell is free and not right next to the boss
            while(controller.map.tileMap.cellExtras[cells[n]] != -1 || Math.abs(x - pixelX) <= controller.map.tileMap.cellWidth << 1 && Math.abs(pixelY - y) <= controller.map.tileMap.cellHeight << 1)
            {
                cells[n] = GameCanvas.randomInt(n * ((last - first) / attackCounts[kindIndex]) + first + 1, (n + 1) * ((last - first) / attackCounts[kindIndex]) + first);
                if(cells[n] >= controller.map.tileMap.cellCount - 1)
                    cells[n]--;
                x = cells[n] % controller.map.tileMap.cols * controller.map.tileMap.cellWidth + controller.map.tileMap.cellWidth / 2;
                y = cells[n] / controller.map.tileMap.cols * controller.map.tileMap.cellHeight + controller.map.tileMap.cellHeight / 2;
            }

            // Recomputed from the final cell after the reroll loop, so it matches x and y from the
            // last pass.
            waypointX[n] = cells[n] % controller.map.tileMap.cols * controller.map.tileMap.cellWidth + controller.map.tileMap.cellWidth / 2;
            waypointY[n] = cells[n] / controller.map.tileMap.cols * controller.map.tileMap.cellHeight + controller.map.tileMap.cellHeight / 2;
        }

    }

    /**
     * Starts the attack pose for the current facing and spawns the effects for attackMode. Facings
     * 2 and 3 share the side animation, and draw mirrors it for 3. With dir -1, as kind 1 sets it,
     * no branch matches, so the current animation is just restarted.
     */
    private void playAttackAnim()
    {
        switch(dir)
        {
        case 0:
            currentAnim = attackUpAnim;
            break;

        case 1:
            currentAnim = attackDownAnim;
            break;

        case 2:
            currentAnim = attackSideAnim;
            break;

        case 3:
            currentAnim = attackSideAnim;
            break;

        default:
            break;
        }
        // Restarts the chosen animation from its first frame, so isFinished reports this attack
        // and not an earlier one.
        currentAnim.reset();
        switch(attackMode)
        {
        // Spread attack. spawnPoints always fills the waypoints, but only kind 0 places effects at
        // them. Other kinds drop every effect on the player's cursor position.
        case 0:
            spawnPoints(kind);
            effects.typeFiveCount = 0;
            for(int i = 0; i < attackCounts[kind]; i++)
                if(kind == 0)
                    effects.spawn(kind, waypointX[i], waypointY[i], dir, attackMode);
                else
                    effects.spawn(kind, GameController.cursor.x, GameController.cursor.y, dir, attackMode);

            return;

        // Places each effect one cell left of the boss when facing 2 and one cell right when
        // facing 3. For other facings it places them at the boss.
        case 1:
            waypointX = new int[attackCounts[kind]];
            waypointY = new int[attackCounts[kind]];
            for(int i = 0; i < attackCounts[kind]; i++)
            {
                waypointX[i] = pixelX;
                waypointY[i] = pixelY;
                switch(dir)
                {
                case 2:
                    waypointX[i] = pixelX - controller.map.tileMap.cellWidth;
                    break;

                case 3:
                    waypointX[i] = pixelX + controller.map.tileMap.cellWidth;
                    break;

                default:
                    break;
                }
            }

            for(int i = 0; i < attackCounts[kind]; i++)
                effects.spawn(kind, waypointX[i], waypointY[i], dir, attackMode);

            return;

        // Every effect starts at the boss and is spawned with direction 1 whatever the facing.
        case 2:
            waypointX = new int[attackCounts[kind]];
            waypointY = new int[attackCounts[kind]];
            for(int i = 0; i < attackCounts[kind]; i++)
            {
                waypointX[i] = pixelX;
                waypointY[i] = pixelY;
            }

            for(int i = 0; i < attackCounts[kind]; i++)
                effects.spawn(kind, waypointX[i], waypointY[i], 1, attackMode);

            return;

        // All effects start at the boss. For kind 5, index 4 of its nine is skipped, so eight are
        // spawned.
        case 3:
            waypointX = new int[attackCounts[kind]];
            waypointY = new int[attackCounts[kind]];
            for(int i = 0; i < attackCounts[kind]; i++)
            {
                waypointX[i] = pixelX;
                waypointY[i] = pixelY;
            }

            effects.typeFiveCount = 0;
            for(int i = 0; i < attackCounts[kind]; i++)
                if(i != 4 || kind != 5)
                    effects.spawn(kind, waypointX[i], waypointY[i], dir, attackMode);

            break;

        // Like mode 0, but every kind uses the spread points.
        case 5:
            spawnPoints(kind);
            effects.typeFiveCount = 0;
            for(int i = 0; i < attackCounts[kind]; i++)
                effects.spawn(kind, waypointX[i], waypointY[i], dir, attackMode);

            return;

        default:
            break;
        }
    }

    /**
     * Counts the non-null entries among the first 15 slots of the summon array. Kind 0 uses this
     * to hold back its mode 5 attack once five are present.
     */
    private static int countOccupied()
    {
        int count = 0;
        for(int i = 0; i < 15; i++)
            if(BulletManager.summons[i] != null)
                count++;

        return count;
    }

    /**
     * Forces an attack choice at once, separate from the timer in update. It mostly mirrors that
     * timed logic, but some kinds use other modes here. Kinds 0, 1 and 4 reach the final
     * setAttack(true). Kinds 2 and 3 set it inside their branch and return. Kind 5 only starts a
     * teleport and never sets attacking.
     */
    public final void think()
    {
        int roll = GameCanvas.randomInt(0, 9);
        switch(kind)
        {
        case 0:
            // With five or more summons present, kind 0 returns without attacking or changing
            // state.
            if(countOccupied() < 5)
            {
                attackMode = 5;
                playAttackAnim();
                break;
            }
            return;

        case 1:
            attackMode = 2;
            dir = -1;
            playAttackAnim();
            break;

        case 2:
            // Either result of the coin flip leads to mode 1, so kind 2 always does the
            // side-offset attack here.
            switch(GameCanvas.randomInt(0, 1))
            {
            case 0:
            case 1:
                attackMode = 1;
                playAttackAnim();
                setAttack(true);
                break;

            default:
                break;
            }
            return;

        case 3:
            // Grows the hit box to three cells by three for the slam.
            setHitPos(pixelX - controller.map.tileMap.cellWidth * 3 / 2, 0 - controller.map.tileMap.cellHeight * 3 / 2);
            setHitSize(controller.map.tileMap.cellWidth * 3, controller.map.tileMap.cellHeight * 3);
            // The roll is folded to 1 or 0, and both values share one branch. So every roll from 0
            // to 9 makes kind 3 attack in mode 4, which spawns no effects when the animation ends.
            if(roll >= 0 && roll <= 5)
                roll = 1;
            if(roll > 5 && roll <= 9)
                roll = 0;
            switch(roll)
            {
            case 0:
            case 1:
                switch(dir)
                {
                case 0:
                    currentAnim = attackUpAnim;
                    break;

                case 1:
                    currentAnim = attackDownAnim;
                    break;

                case 2:
                    currentAnim = attackSideAnim;
                    break;

                case 3:
                    currentAnim = attackSideAnim;
                    break;

                default:
                    break;
                }
                attackMode = 4;
                setAttack(true);
                break;

            default:
                break;
            }
            return;

        case 4:
            // Kind 4 faces down and shows the stun pose in mode 4. No effects are spawned, and the
            // attack ends when the stun animation finishes.
            dir = 1;
            attackMode = 4;
            switch(dir)
            {
            case 0:
                currentAnim = stunAnim;
                break;

            case 1:
                currentAnim = stunAnim;
                break;

            case 2:
                currentAnim = stunAnim;
                break;

            case 3:
                currentAnim = stunAnim;
                break;

            default:
                break;
            }
            break;

        case 5:
            // Only sets teleporting and picks the target. update then runs the vanish and appear
            // phases.
            teleporting = true;
            pickTarget();
            return;

        default:
            return;
        }
        setAttack(true);
    }

    /**
     * Picks the walking animation for dir. It does not reset the frame. For dir -1 the current
     * animation is left in place.
     */
    private void chooseAnim()
    {
        switch(dir)
        {
        case 0:
            currentAnim = upAnim;
            break;

        case 1:
            currentAnim = downAnim;
            return;

        case 2:
            currentAnim = sideAnim;
            return;

        case 3:
            currentAnim = sideAnim;
            return;

        default:
            break;
        }
    }

    /**
     * Restores the resting hit box for the kind, with the same sizes the constructor uses. Attack
     * handling calls it after a slam has enlarged the box.
     */
    private void setHitBoxFromAnim()
    {
        switch(kind)
        {
        case 0:
            setHitBox(pixelX - (controller.map.tileMap.cellWidth >> 1) - controller.map.tileMap.cellWidth, pixelY - controller.map.tileMap.cellHeight, controller.map.tileMap.cellWidth * 3, controller.map.tileMap.cellHeight << 1);
            return;

        case 1:
            setHitBox(pixelX - controller.map.tileMap.cellWidth * 3 / 2, pixelY - 24, controller.map.tileMap.cellWidth * 3, controller.map.tileMap.cellHeight);
            return;

        case 2:
            setHitBox(pixelX - (controller.map.tileMap.cellWidth >> 1) - controller.map.tileMap.cellWidth, pixelY - (controller.map.tileMap.cellHeight >> 1), controller.map.tileMap.cellWidth * 3, controller.map.tileMap.cellHeight);
            return;

        case 3:
            setHitBox(pixelX - (controller.map.tileMap.cellWidth >> 1), pixelY - (controller.map.tileMap.cellHeight >> 1), controller.map.tileMap.cellWidth, controller.map.tileMap.cellHeight);
            return;

        case 4:
            setHitBox(pixelX - (controller.map.tileMap.cellWidth >> 1) - controller.map.tileMap.cellWidth, pixelY - (controller.map.tileMap.cellHeight >> 1), controller.map.tileMap.cellWidth * 3, controller.map.tileMap.cellHeight);
            return;

        case 5:
            setHitBox(pixelX - (controller.map.tileMap.cellWidth >> 1), pixelY - (controller.map.tileMap.cellHeight >> 1), controller.map.tileMap.cellWidth, controller.map.tileMap.cellHeight);
            break;

        default:
            break;
        }
    }

    /**
     * Moves the resting box onto the boss without changing its size. This is right only while the
     * box has its resting size, which is why it runs outside the attacking branch.
     */
    private void setHitPosFromAnim()
    {
        switch(kind)
        {
        case 0:
            setHitPos(pixelX - (controller.map.tileMap.cellWidth >> 1) - controller.map.tileMap.cellWidth, pixelY - controller.map.tileMap.cellHeight);
            return;

        case 1:
            setHitPos(pixelX - controller.map.tileMap.cellWidth * 3 / 2, pixelY - 24);
            return;

        case 2:
            setHitPos(pixelX - (controller.map.tileMap.cellWidth >> 1) - controller.map.tileMap.cellWidth, pixelY - (controller.map.tileMap.cellHeight >> 1));
            return;

        case 3:
            setHitPos(pixelX - (controller.map.tileMap.cellWidth >> 1), pixelY - (controller.map.tileMap.cellHeight >> 1));
            return;

        case 4:
            setHitPos(pixelX - (controller.map.tileMap.cellWidth >> 1) - controller.map.tileMap.cellWidth, pixelY - (controller.map.tileMap.cellHeight >> 1));
            return;

        case 5:
            setHitPos(pixelX - (controller.map.tileMap.cellWidth >> 1), pixelY - (controller.map.tileMap.cellHeight >> 1));
            break;

        default:
            break;
        }
    }

    /**
     * Per-frame logic. Checks run in a fixed order, and most end the frame early: game over,
     * script pause, hit cooldown, flame damage, death, the attack timer, kind 0's close hit,
     * effects, teleport, attack progress, and finally walking and turning.
     */
    public final void update()
    {
        // After the boss is over it stops every activity and marks all 20 global effect slots
        // finished, so its projectiles end too. This repeats on every later frame.
        if(over)
        {
            setAttack(false);
            teleporting = false;
            for(int i = 0; i < 20; i++)
            {
                if(EffectManager.effects[i] != null)
                    EffectManager.effects[i].finished = true;
            }

            return;
        }
        // Everything freezes, the hit cooldown included, while the camera is off or a dialog is
        // open.
        if(!ScriptHandler.cameraEnabled)
            return;
        if(ScriptHandler.dialogActive)
            return;
        // The cooldown starts at 1 when hurt lands and climbs once per frame. When it passes 20 it
        // returns to 0, so a boss hit at frame 0 can be damaged again at frame 20. draw uses the
        // odd values to blink.
        if(hitCooldown > 0)
            hitCooldown++;
        if(hitCooldown > 20)
            hitCooldown = 0;
        // One flame point per frame, but only when the cooldown is 0, so standing in fire costs
        // about one point every 20 frames. The frame ends here, so a burning boss neither attacks
        // nor moves.
        if(isInFlame() && !dying)
        {
            hurt(1);
            if(life <= 0)
            {
                dying = true;
                // On level 1 the kind 0 boss clears all other entities at the moment its life runs
                // out and stops enemies from waking.
                if(kind == 0 && GameController.level == 1)
                {
                    GameController.clearEntities();
                    controller.wakeEnemies = false;
                }
            }
            return;
        }
        if(dying)
        {
            // Waits on the explosion, which only draw advances. The end of the death therefore
            // depends on draw being called.
            if(deadAnim.isFinished())
            {
                if(invincible)
                    ScriptHandler.startDialog(1, 8, 1);
                over = true;
                // Finishing the level 1 kind 0 fight runs the round script, clears entities again
                // and advances the tutorial step.
                if(kind == 0 && GameController.level == 1)
                {
                    ScriptHandler.runScript("RoundByBoss()");
                    GameController.clearEntities();
                    GameScreen.tutorialStep++;
                }
            }
            return;
        }
        // The timer pauses during an attack. For example, with an interval of 100 and a 30-frame
        // attack, the next choice comes about 130 frames after the last one.
        if(!attacking)
            thinkTimer++;
        if(thinkTimer >= thinkInterval)
        {
            thinkTimer = 0;
            // Before tutorial step 3 the timer still resets at each interval, but no attack is
            // chosen.
            if(GameScreen.tutorialStep >= 3)
            {
                int roll = GameCanvas.randomInt(0, 9);
                switch(kind)
                {
                // A roll of 0 to 5 gives the spread attack (mode 0) and 6 to 9 gives mode 5. Five
                // or more summons force mode 0.
                case 0:
                    if(roll >= 0 && roll <= 5)
                        roll = 0;
                    if(roll > 5 && roll <= 9)
                        roll = 1;
                    if(countOccupied() >= 5)
                        roll = 0;
                    switch(roll)
                    {
                    case 0:
                        attackMode = 0;
                        playAttackAnim();
                        setAttack(true);
                        break;

                    case 1:
                        attackMode = 5;
                        playAttackAnim();
                        setAttack(true);
                        break;

                    default:
                        break;
                    }
                    break;

                // dir -1 leaves the current animation to restart in playAttackAnim. When the
                // attack finishes, a side facing is chosen again.
                case 1:
                    attackMode = 2;
                    dir = -1;
                    playAttackAnim();
                    setAttack(true);
                    break;

                // Coin flip between the side-offset attack (mode 1) and effects at the boss (mode
                // 2).
                case 2:
                    switch(GameCanvas.randomInt(0, 1))
                    {
                    case 0:
                        attackMode = 1;
                        playAttackAnim();
                        setAttack(true);
                        break;

                    case 1:
                        attackMode = 2;
                        playAttackAnim();
                        setAttack(true);
                        break;

                    default:
                        break;
                    }
                    break;

                // Kind 3 does not call playAttackAnim here. The animation is chosen directly. In
                // mode 0 the effects are spawned only when that animation finishes, in the
                // attacking branch below.
                case 3:
                    setHitPos(pixelX - controller.map.tileMap.cellWidth * 3 / 2, 0 - controller.map.tileMap.cellHeight * 3 / 2);
                    setHitSize(controller.map.tileMap.cellWidth * 3, controller.map.tileMap.cellHeight * 3);
                    if(roll >= 0 && roll <= 5)
                        roll = 1;
                    if(roll > 5 && roll <= 9)
                        roll = 0;
                    // A roll of 0 to 5 gives mode 4, a slam with no effects. A roll of 6 to 9
                    // gives mode 0, which adds the delayed spread attack.
                    switch(roll)
                    {
                    case 0:
                        attackMode = 0;
                        switch(dir)
                        {
                        case 0:
                            currentAnim = attackUpAnim;
                            break;

                        case 1:
                            currentAnim = attackDownAnim;
                            break;

                        case 2:
                            currentAnim = attackSideAnim;
                            break;

                        case 3:
                            currentAnim = attackSideAnim;
                            break;

                        default:
                            break;
                        }
                        setAttack(true);
                        break;

                    case 1:
                        switch(dir)
                        {
                        case 0:
                            currentAnim = attackUpAnim;
                            break;

                        case 1:
                            currentAnim = attackDownAnim;
                            break;

                        case 2:
                            currentAnim = attackSideAnim;
                            break;

                        case 3:
                            currentAnim = attackSideAnim;
                            break;

                        default:
                            break;
                        }
                        attackMode = 4;
                        setAttack(true);
                        break;

                    default:
                        break;
                    }
                    break;

                // Kind 4 always faces down and uses mode 0, so the spread attack is spawned when
                // the animation ends.
                case 4:
                    dir = 1;
                    attackMode = 0;
                    switch(dir)
                    {
                    case 0:
                        currentAnim = attackUpAnim;
                        break;

                    case 1:
                        currentAnim = attackDownAnim;
                        break;

                    case 2:
                        currentAnim = attackSideAnim;
                        break;

                    case 3:
                        currentAnim = attackSideAnim;
                        break;

                    default:
                        break;
                    }
                    setAttack(true);
                    break;

                // A roll of 0 to 5 starts a teleport and 6 to 9 the ring attack (mode 3). Neither
                // sets attacking, so the timer keeps counting while the effects fly.
                case 5:
                    if(roll >= 0 && roll <= 5)
                        roll = 0;
                    if(roll > 5 && roll <= 9)
                        roll = 1;
                    switch(roll)
                    {
                    case 0:
                        teleporting = true;
                        pickTarget();
                        break;

                    case 1:
                        attackMode = 3;
                        playAttackAnim();
                        break;

                    default:
                        break;
                    }
                    break;

                default:
                    break;
                }
            }
        }
        // Kind 0 has no contact damage while walking. It only hurts the player during its downward
        // attack, within 80 px sideways. The player must be less than 30 px above the boss point
        // or less than 10 px below it.
        if(kind == 0 && currentAnim.equals(attackDownAnim) && Math.abs(GameController.cursor.x - pixelX) < 80)
            if(pixelY > GameController.cursor.y)
            {
                if(pixelY - GameController.cursor.y < 30)
                    GameController.cursor.takeDamage(1);
            } else
            if(GameController.cursor.y - pixelY < 10)
                GameController.cursor.takeDamage(1);
        // Effects advance every live frame, before the teleport or attack early returns, so
        // projectiles keep moving during both.
        effects.updateEffects();
        // Teleport sequence over three phases. Each frame returns before attack and movement code,
        // so the boss stands still and deals no contact damage until it has reappeared.
        if(teleporting)
        {
            switch(teleportPhase)
            {
            case 0:
                switch(dir)
                {
                case 0:
                    currentAnim = vanishUpAnim;
                    break;

                case 1:
                    currentAnim = vanishDownAnim;
                    break;

                case 2:
                    currentAnim = vanishSideAnim;
                    break;

                case 3:
                    currentAnim = vanishSideAnim;
                    break;

                default:
                    break;
                }
                teleportPhase = 1;
                return;

            case 1:
                // The jump happens only after the vanish animation ends. Clearing teleportCol lets
                // pickTarget choose a fresh cell next time.
                if(currentAnim.isFinished())
                {
                    teleportPhase = 2;
                    setPosition(teleportCol, teleportRow);
                    teleportCol = 0;
                    teleportRow = 0;
                    switch(dir)
                    {
                    case 0:
                        currentAnim = appearUpAnim;
                        break;

                    case 1:
                        currentAnim = appearDownAnim;
                        return;

                    case 2:
                        currentAnim = appearSideAnim;
                        return;

                    case 3:
                        currentAnim = appearSideAnim;
                        return;

                    default:
                        break;
                    }
                    return;
                }
                break;

            case 2:
                // When the appear animation ends, the walking pose returns and normal logic
                // resumes on the next frame.
                if(currentAnim.isFinished())
                {
                    switch(dir)
                    {
                    case 0:
                        currentAnim = upAnim;
                        break;

                    case 1:
                        currentAnim = downAnim;
                        break;

                    case 2:
                        currentAnim = sideAnim;
                        break;

                    case 3:
                        currentAnim = sideAnim;
                        break;

                    default:
                        break;
                    }
                    teleporting = false;
                }
                break;

            default:
                break;
            }
            return;
        }
        // Kinds 3 and 4 shake the screen while their attack animation shows a set frame. The flag
        // is set on each update spent on that frame.
        if(attacking)
        {
            switch(kind)
            {
            case 3:
                if(currentAnim.frameIndex == 2)
                    controller.shaking = true;
                break;

            case 4:
                if(currentAnim.frameIndex == 5)
                    controller.shaking = true;
                break;

            default:
                break;
            }
            // Wind-down once the attack animation is over. The kinds share steps through the
            // fall-through cases.
            if(currentAnim.isFinished())
            {
                switch(kind)
                {
                // For kind 4, mode 0 spawns the spread effects now, and mode is set to -1. The hit
                // box and walking pose are then restored in the same frame, which replaces the
                // attack pose that playAttackAnim just started.
                case 4:
                    if(attackMode == 0)
                    {
                        playAttackAnim();
                        attackMode = -1;
                    }
                    dir = GameCanvas.randomInt(2, 3);
                    // fall through

                case 0:
                    setHitBoxFromAnim();
                    chooseAnim();
                    setAttack(false);
                    break;

                // Kind 1 turns to a random side and draws a new think interval between 30 and 50
                // frames.
                case 1:
                    dir = GameCanvas.randomInt(2, 3);
                    chooseAnim();
                    setAttack(false);
                    thinkInterval = GameCanvas.randomInt(30, 50);
                    return;

                // Falls into the kind 2 steps, so kind 5 runs chooseAnim and setAttack(false)
                // twice, with the same result as running them once.
                case 5:
                    setAttack(false);
                    chooseAnim();
                    // fall through

                case 2:
                    chooseAnim();
                    setAttack(false);
                    return;

                // Like kind 4, but kind 3 keeps its facing and returns before the next case.
                case 3:
                    if(attackMode == 0)
                    {
                        playAttackAnim();
                        attackMode = -1;
                    }
                    chooseAnim();
                    setHitBoxFromAnim();
                    setAttack(false);
                    return;

                default:
                    break;
                }
                return;
            }
            // While the attack plays, kind 3's box is three cells by three centred on the boss.
            // Kind 4's box is five cells wide and two tall. For example, with 16 px cells, kind
            // 4's box starts at pixelX - 40 and is 80 px wide.
            switch(kind)
            {
            case 3:
                setHitPos(pixelX - controller.map.tileMap.cellWidth * 3 / 2, pixelY - controller.map.tileMap.cellHeight * 3 / 2);
                setHitSize(controller.map.tileMap.cellWidth * 3, controller.map.tileMap.cellHeight * 3);
                return;

            case 4:
                setHitPos(pixelX - controller.map.tileMap.cellWidth * 5 / 2, pixelY - controller.map.tileMap.cellHeight / 2);
                setHitSize(controller.map.tileMap.cellWidth * 5, controller.map.tileMap.cellHeight << 1);
                break;

            default:
                break;
            }
            return;
        }
        // Normal walking from here on. The box follows the boss, and touching the player deals
        // contactDamage, except for kind 0, which uses its attack check above.
        setHitPosFromAnim();
        if(intersects(hitBox, Player2.hitbox) && kind != 0)
            GameController.cursor.takeDamage(contactDamage);
        // Idle-mode kinds (0 and 4) never walk. They only stand and attack.
        if(aiMode == idleMode)
            return;
        // dir 0 is up, 1 down, 2 left and 3 right. The boss steps speed pixels toward the target
        // cell's point and does not step once it has reached or passed it.
        switch(dir)
        {
        case 0:
            if(pixelY > targetY * controller.map.tileMap.cellHeight)
                pixelY -= speed;
            break;

        case 1:
            if(pixelY < targetY * controller.map.tileMap.cellHeight)
                pixelY += speed;
            break;

        case 2:
            if(pixelX > targetX * controller.map.tileMap.cellWidth - controller.map.tileMap.cellWidth / 2)
                pixelX -= speed;
            break;

        case 3:
            if(pixelX < targetX * controller.map.tileMap.cellWidth - controller.map.tileMap.cellWidth / 2)
                pixelX += speed;
            break;

        default:
            break;
        }
        // Rounds the pixel point to a one-based cell. For example, with 16 px cells, pixelX 40
        // gives 48 / 16 = 3 with remainder 0, so column 3. pixelX 52 gives 60 / 16 = 3 with
        // remainder 12, which is over 8, so column 4. gridY rounds pixelY the same way.
        gridX = (pixelX + controller.map.tileMap.cellWidth / 2) / controller.map.tileMap.cellWidth;
        gridY = pixelY / controller.map.tileMap.cellHeight;
        if((pixelX + controller.map.tileMap.cellWidth / 2) % controller.map.tileMap.cellWidth > controller.map.tileMap.cellWidth / 2)
            gridX++;
        if(pixelY % controller.map.tileMap.cellHeight > controller.map.tileMap.cellHeight / 2)
            gridY++;
        // Standing exactly on the target point shows the idle pose. A turn made later in this
        // frame replaces it with a walking pose.
        if(pixelX == targetX * controller.map.tileMap.cellWidth - controller.map.tileMap.cellWidth / 2 && pixelY == targetY * controller.map.tileMap.cellHeight)
            switch(dir)
            {
            case 0:
                currentAnim = idleUpAnim;
                break;

            case 1:
                currentAnim = idleDownAnim;
                break;

            case 2:
            case 3:
                currentAnim = idleSideAnim;
                break;

            default:
                break;
            }
        switch(aiState)
        {
        case 1:
        case 2:
        case 3:
            // Kind 1 moves only sideways. At its target it keeps going in its current side
            // direction while the next cell is passable, and it never runs the search code below.
            if(kind == 1)
            {
                if(hasReachedCenter())
                {
                    switch(dir)
                    {
                    case 2:
                        if(canEnter(gridX - 1, gridY))
                        {
                            turnTo(dir);
                            return;
                        }
                        break;

                    case 3:
                        if(canEnter(gridX + 1, gridY))
                            turnTo(dir);
                        break;

                    default:
                        break;
                    }
                }
                return;
            }
            if(hasReachedCenter())
            {
                // On a danger cell, each neighbour is marked allowed only if it can be entered and
                // is not dangerous. Random directions are then tried until an allowed one turns
                // up.
                if(isDangerCell(gridX, gridY))
                {
                    dirAllowed[0] = canEnter(gridX, gridY - 1) && !isDangerCell(gridX, gridY - 1);
                    dirAllowed[1] = canEnter(gridX, gridY + 1) && !isDangerCell(gridX, gridY + 1);
                    dirAllowed[2] = canEnter(gridX - 1, gridY) && !isDangerCell(gridX - 1, gridY);
                    dirAllowed[3] = canEnter(gridX + 1, gridY) && !isDangerCell(gridX + 1, gridY);
                    // dirAllowed is a static array shared by all bosses. It is rebuilt just before
                    // each use. If no neighbour is allowed, the loop ends after one random pick,
                    // and the boss still tries to move that way below.
                    while(!dirAllowed[dir])
                    {
                        dir = GameCanvas.randomInt(0, 3);
                        if(dirAllowed[0] || dirAllowed[1] || dirAllowed[2] || dirAllowed[3])
                            continue;
                        if(!isDangerCell(gridX, gridY))
                            return;
                        break;
                    }
                    // Follow mode swaps any vertical choice for a random side, keeping those
                    // bosses on horizontal lines.
                    if(aiMode == followMode && (dir == 0 || dir == 1))
                        dir = GameCanvas.randomInt(2, 3);
                    // Here only passability is checked. If the move fails, control drops to the
                    // chasing and wandering steps below.
                    switch(dir)
                    {
                    case 0:
                        if(canEnter(gridX, gridY - 1))
                        {
                            turnTo(dir);
                            return;
                        }
                        break;

                    case 1:
                        if(canEnter(gridX, gridY + 1))
                        {
                            turnTo(dir);
                            return;
                        }
                        break;

                    case 2:
                        if(canEnter(gridX - 1, gridY))
                        {
                            turnTo(dir);
                            return;
                        }
                        break;

                    case 3:
                        if(canEnter(gridX + 1, gridY))
                        {
                            turnTo(dir);
                            return;
                        }
                        break;

                    default:
                        break;
                    }
                }
                if(kind == 1)
                {
                    if(dir == 0 || dir == 1)
                        dir = GameCanvas.randomInt(2, 3);
                    switch(dir)
                    {
                    case 2:
                        if(canEnter(gridX - 1, gridY))
                        {
                            turnTo(dir);
                            return;
                        }
                        break;

                    case 3:
                        if(canEnter(gridX + 1, gridY))
                        {
                            turnTo(dir);
                            return;
                        }
                        break;

                    default:
                        break;
                    }
                    return;
                }
                // player close by: chase along a computed path
                if(Math.abs(GameController.cursor.tileX - gridX) < 5 && Math.abs(GameController.cursor.tileY - gridY) < 5)
                {
                    // The path is rebuilt only when the player and the boss stand on different
                    // cells. On the same cell, the previous PathFinder result is reused.
                    if(GameController.cursor.tileX != gridX || GameController.cursor.tileY != gridY)
                    {
                        // Fills the shared zero-indexed search grid: 2 marks cells this boss may
                        // enter and 3 marks blocked cells. Each cell is checked with this boss's
                        // own canEnter rules.
                        for(int row = 0; row < controller.map.tileMap.rows; row++)
                        {
                            for(int col = 0; col < controller.map.tileMap.cols; col++)
                                if(canEnter(col + 1, row + 1))
                                    PathFinder.grid[row][col] = 2;
                                else
                                    PathFinder.grid[row][col] = 3;

                        }

                        // Start (0) and goal (1) are written after the fill, shifted from
                        // one-based cells to zero-based indices.
                        PathFinder.grid[gridY - 1][gridX - 1] = 0;
                        PathFinder.grid[GameController.cursor.tileY - 1][GameController.cursor.tileX - 1] = 1;
                        GameController.grid.findPath();
                    }
                    // path holds the next step as zero-based column and row, so 1 is added before
                    // comparing with the grid cell. A column of -1 means no step was found.
                    if(PathFinder.path.col != -1)
                    {
                        int step = -1;
                        if(PathFinder.path.col + 1 < gridX)
                            step = 2;
                        else
                        if(PathFinder.path.col + 1 > gridX)
                            step = 3;
                        // A vertical step overrides a horizontal one. For example, with the next
                        // step at column 4, row 2 and the boss at gridX 4, gridY 5, the column
                        // test gives right (5 > 4), but row 3 < 5 turns it into up.
                        if(PathFinder.path.row + 1 < gridY)
                            step = 0;
                        else
                        if(PathFinder.path.row + 1 > gridY)
                            step = 1;
                        // The step is taken only into a cell that is passable and not dangerous.
                        // Otherwise the boss stops and waits for a later frame.
                        switch(step)
                        {
                        case 0:
                            if(canEnter(gridX, gridY - 1) && !isDangerCell(gridX, gridY - 1))
                            {
                                turnTo(step);
                                return;
                            }
                            break;

                        case 1:
                            if(canEnter(gridX, gridY + 1) && !isDangerCell(gridX, gridY + 1))
                            {
                                turnTo(step);
                                return;
                            }
                            break;

                        case 2:
                            if(canEnter(gridX - 1, gridY) && !isDangerCell(gridX - 1, gridY))
                            {
                                turnTo(step);
                                return;
                            }
                            break;

                        case 3:
                            if(canEnter(gridX + 1, gridY) && !isDangerCell(gridX + 1, gridY))
                            {
                                turnTo(step);
                                return;
                            }
                            break;

                        default:
                            break;
                        }
                        return;
                    }
                    // With the player close but no path, this leaves the whole movement switch, so
                    // no wandering happens this frame.
                    break;
                }
                // Wandering: at the target the boss keeps its direction while the next cell is
                // passable and not dangerous. Otherwise it picks a random allowed neighbour the
                // same way as the danger case above.
                if(hasReachedCenter())
                {
                    switch(dir)
                    {
                    case 0:
                        if(canEnter(gridX, gridY - 1) && !isDangerCell(gridX, gridY - 1))
                        {
                            turnTo(dir);
                            return;
                        }
                        break;

                    case 1:
                        if(canEnter(gridX, gridY + 1) && !isDangerCell(gridX, gridY + 1))
                        {
                            turnTo(dir);
                            return;
                        }
                        break;

                    case 2:
                        if(canEnter(gridX - 1, gridY) && !isDangerCell(gridX - 1, gridY))
                        {
                            turnTo(dir);
                            return;
                        }
                        break;

                    case 3:
                        if(canEnter(gridX + 1, gridY) && !isDangerCell(gridX + 1, gridY))
                        {
                            turnTo(dir);
                            return;
                        }
                        break;

                    default:
                        break;
                    }
                    dirAllowed[0] = canEnter(gridX, gridY - 1) && !isDangerCell(gridX, gridY - 1);
                    dirAllowed[1] = canEnter(gridX, gridY + 1) && !isDangerCell(gridX, gridY + 1);
                    dirAllowed[2] = canEnter(gridX - 1, gridY) && !isDangerCell(gridX - 1, gridY);
                    dirAllowed[3] = canEnter(gridX + 1, gridY) && !isDangerCell(gridX + 1, gridY);
                    while(!dirAllowed[dir])
                    {
                        dir = GameCanvas.randomInt(0, 3);
                        if(dirAllowed[0] || dirAllowed[1] || dirAllowed[2] || dirAllowed[3])
                            continue;
                        if(!isDangerCell(gridX, gridY))
                            return;
                        break;
                    }
                    if(aiMode == followMode && (dir == 0 || dir == 1))
                        dir = GameCanvas.randomInt(2, 3);
                    switch(dir)
                    {
                    case 0:
                        if(canEnter(gridX, gridY - 1))
                        {
                            turnTo(dir);
                            return;
                        }
                        break;

                    case 1:
                        if(canEnter(gridX, gridY + 1))
                        {
                            turnTo(dir);
                            return;
                        }
                        break;

                    case 2:
                        if(canEnter(gridX - 1, gridY))
                        {
                            turnTo(dir);
                            return;
                        }
                        break;

                    case 3:
                        if(canEnter(gridX + 1, gridY))
                            turnTo(dir);
                        break;

                    default:
                        break;
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Runs only effect updates and the attack wind-down. There is no thinking, walking, flame
     * damage or contact damage. When an attack ends it also switches to the idle pose for the
     * final facing, so the boss stands still afterwards.
     */
    public final void updateDead()
    {
        effects.updateEffects();
        if(attacking)
        {
            switch(kind)
            {
            case 3:
                if(currentAnim.frameIndex == 2)
                    controller.shaking = true;
                break;

            case 4:
                if(currentAnim.frameIndex == 5)
                    controller.shaking = true;
                break;

            default:
                break;
            }
            if(currentAnim.isFinished())
            {
                switch(kind)
                {
                case 4:
                    if(attackMode == 0)
                    {
                        playAttackAnim();
                        attackMode = -1;
                    }
                    dir = GameCanvas.randomInt(2, 3);
                    // fall through

                case 0:
                    setHitBoxFromAnim();
                    chooseAnim();
                    setAttack(false);
                    break;

                case 1:
                    dir = GameCanvas.randomInt(2, 3);
                    chooseAnim();
                    setAttack(false);
                    thinkInterval = GameCanvas.randomInt(30, 50);
                    break;

                case 5:
                    setAttack(false);
                    chooseAnim();
                    // fall through

                case 2:
                    chooseAnim();
                    setAttack(false);
                    break;

                case 3:
                    if(attackMode == 0)
                    {
                        playAttackAnim();
                        attackMode = -1;
                    }
                    chooseAnim();
                    setHitBoxFromAnim();
                    setAttack(false);
                    break;

                default:
                    break;
                }
                // dir is read after the wind-down, which may have just set a random side facing
                // for kinds 1 and 4.
                switch(dir)
                {
                case 0:
                    currentAnim = idleUpAnim;
                    return;

                case 1:
                    currentAnim = idleDownAnim;
                    return;

                case 2:
                case 3:
                    currentAnim = idleSideAnim;
                    break;

                default:
                    break;
                }
                return;
            }
            switch(kind)
            {
            case 3:
                setHitPos(pixelX - controller.map.tileMap.cellWidth * 3 / 2, pixelY - controller.map.tileMap.cellHeight * 3 / 2);
                setHitSize(controller.map.tileMap.cellWidth * 3, controller.map.tileMap.cellHeight * 3);
                return;

            case 4:
                setHitPos(pixelX - controller.map.tileMap.cellWidth * 5 / 2, pixelY - controller.map.tileMap.cellHeight / 2);
                setHitSize(controller.map.tileMap.cellWidth * 5, controller.map.tileMap.cellHeight << 1);
                break;

            default:
                break;
            }
            return;
        }
        // Outside an attack, only the hit box position follows the boss.
        setHitPosFromAnim();
    }

    /**
     * A cell counts as burning when its flame value is nonzero and below 4. The boss's own cell is
     * checked, and a box three cells wide or more also checks the cells to its left and right.
     */
    private boolean isInFlame()
    {
        boolean flag = false;
        try
        {
            // Cells are one-based, so column gridX - 1 is the boss's own zero-based column and
            // gridX - 2 and gridX are its neighbours.
            if(GridUnit.flames[(gridY - 1) * GameScreen.gameState.map.tileMap.cols + (gridX - 1)] < 4 && GridUnit.flames[(gridY - 1) * GameScreen.gameState.map.tileMap.cols + (gridX - 1)] != 0)
                flag = true;
            if(hitBox.width >= controller.map.tileMap.cellWidth * 3)
            {
                if(GridUnit.flames[(gridY - 1) * GameScreen.gameState.map.tileMap.cols + (gridX - 2)] < 4 && GridUnit.flames[(gridY - 1) * GameScreen.gameState.map.tileMap.cols + (gridX - 2)] != 0)
                    flag = true;
                if(GridUnit.flames[(gridY - 1) * GameScreen.gameState.map.tileMap.cols + gridX] < 4 && GridUnit.flames[(gridY - 1) * GameScreen.gameState.map.tileMap.cols + gridX] != 0)
                    flag = true;
            }
        }
        catch(Exception exception)
        {
            // An out-of-range index, for example at the map edge, is printed and swallowed. Any
            // burning cell found before it still counts.
            System.out.println((new StringBuffer()).append("eeeee:").append(exception.toString()).toString());
        }
        return flag;
    }

    /**
     * Sprite data comes from the player object's provider, so boss shadows and flashes use the
     * player's bins.
     */
    public final BinData getBin(int i, int j)
    {
        return GameController.cursor.getBin(i, j);
    }

    /**
     * Takes one-based column and row. Setting the target to the same cell leaves the boss standing
     * until turnTo picks a neighbour.
     */
    public final void setPosition(int col, int row)
    {
        gridX = col;
        gridY = row;
        setTarget(col, row);
        // For example, with 16 px cells, column 3 and row 2 give pixelX = 48 - 8 = 40, the centre
        // of zero-based column 2, and pixelY = 32, the bottom of zero-based row 1.
        pixelX = gridX * controller.map.tileMap.cellWidth - controller.map.tileMap.cellWidth / 2;
        pixelY = gridY * controller.map.tileMap.cellHeight;
        // Kind 0 records the zero-based indices of its cell and of the cells either side. With
        // cols 15, column 3 and row 2 give 17, so {16, 17, 18}. The array is static, so the last
        // kind 0 boss placed sets it.
        if(kind == 0)
        {
            int cell = (row - 1) * controller.map.tileMap.cols + col - 1;
            neighborCells = (new int[] {
                cell - 1, cell, cell + 1
            });
        }
    }

    private void setTarget(int col, int row)
    {
        targetX = col;
        targetY = row;
    }

    public final int getY()
    {
        return pixelY;
    }

    /**
     * Ignored while the cooldown runs. A hit starts the cooldown and adds to the combo even when a
     * shield point absorbs it. life can drop below zero.
     */
    public final void hurt(int damage)
    {
        if(hitCooldown == 0)
        {
            // A shield point absorbs a whole hit of any size. shieldCount is static, so all bosses
            // draw on one shared pool.
            if(shieldCount > 0)
                shieldCount--;
            else
                life -= damage;
            hitCooldown++;
            GameController.addCombo();
        }
    }

    /**
     * Starts the entry drop in draw. After the drop the flash shows and the screen shakes.
     */
    public final void startFlash()
    {
        flashing = true;
        flashFrame = 0;
    }

    public final void draw()
    {
        // blink while recovering from a hit
        if(hitCooldown % 2 != 0 && GameController.state == 1 && !ScriptHandler.scriptRunning)
            return;
        // A boss that is over draws nothing, not even its shadow.
        if(over)
            return;
        showFlash = false;
        int screenX = MapRenderer.toScreenX(pixelX);
        int screenY = MapRenderer.toScreenY(pixelY);
        // Shadow from the player's bin, drawn 3 px below the boss point, before the body so the
        // body covers it.
        getBin(3, 27).getTileImage(2);
        getBin(3, 27).drawFrame(screenX, MapRenderer.toScreenY(pixelY) + 3, 33);
        if(flashing)
        {
            // During frames 0 to 5 the boss slides down from the top of the screen. For example,
            // with a target screenY of 100, frame 0 draws at 0, frame 1 at 20 and frame 5 at 100.
            if(flashFrame <= 5)
                screenY = MapRenderer.toScreenY(pixelY) * flashFrame / 5;
            flashFrame++;
            if(flashFrame > 5)
                showFlash = true;
            // The drop runs for eight frames, 0 to 7. Frames 6 and 7 show the flash sprite, and
            // the screen shakes when the drop ends.
            if(flashFrame > 7)
            {
                flashing = false;
                controller.shaking = true;
            }
        }
        if(showFlash)
        {
            BinData flash;
            (flash = getBin(3, 8)).getTileImage(17);
            flash.drawFrame(screenX, screenY, 3);
        }
        // Kind 1's sprite is raised 12 px. Its hit box is also placed 24 px above its point
        // instead of half a cell.
        screenY += kind != 1 ? 0 : -12;
        // Facing 3 draws the side animation with transform 2, the mirror of facing 2.
        if(MapRenderer.isVisible(pixelX, pixelY, currentAnim.getTileWidth(), currentAnim.getTileWidth()))
            if(dir == 3)
                currentAnim.draw(screenX, screenY, 20, 2, -1);
            else
                currentAnim.draw(screenX, screenY, 20, 0, -1);
        // Advanced even when off screen, so isFinished, which attacks and teleports wait on, does
        // not depend on visibility.
        currentAnim.nextFrame();
        // The explosion is drawn over the body at the boss's unshifted screen point, and only draw
        // advances it.
        if(dying)
        {
            screenX = MapRenderer.toScreenX(pixelX);
            screenY = MapRenderer.toScreenY(pixelY);
            if(MapRenderer.isVisible(pixelX, pixelY, currentAnim.getTileWidth(), currentAnim.getTileWidth()))
                deadAnim.draw(screenX, screenY, 20, 2, -1);
            deadAnim.nextFrame();
        }
    }

    /**
     * One-based cell. Dangerous if a blast will reach it or if it is burning now (flame nonzero
     * and below 4).
     */
    private static boolean isDangerCell(int col, int row)
    {
        return GridUnit.blastReach[(row - 1) * controller.map.tileMap.cols + (col - 1)] || GridUnit.flames[(row - 1) * controller.map.tileMap.cols + (col - 1)] < 4 && GridUnit.flames[(row - 1) * controller.map.tileMap.cols + (col - 1)] != 0;
    }

    /**
     * Entry rules depend on the AI mode. Follow mode refuses only value 3 and ignores other
     * bosses. Wander mode refuses 2 and 3 and occupied cells. Any other mode accepts only free
     * cells (-1) or values above 4 that are not occupied.
     */
    private boolean canEnter(int col, int row)
    {
        int value = getCellValue(col, row);
        if(aiMode == followMode)
        {
            if(value != 3)
                return true;
        } else
        if(aiMode == wanderMode)
        {
            if((value != 3 && value != 2) && !GridUnit.occupied[(row - 1) * GameScreen.gameState.map.tileMap.cols + col - 1])
                return true;
        } else
        if((value == -1 || value > 4) && !GridUnit.occupied[(row - 1) * GameScreen.gameState.map.tileMap.cols + col - 1])
            return true;
        return false;
    }

    /**
     * Shifts the one-based cell to zero-based and reads the map's extra layer, where -1 marks a
     * free cell. Column 0 or row 0 gives a negative index.
     */
    public static int getCellValue(int col, int row)
    {
        col--;
        row--;
        return controller.map.tileMap.cellExtras[row * controller.map.tileMap.cols + col];
    }

    /**
     * Edges are inclusive, so touching boxes count as overlapping. For example, a box at x 0 width
     * 10 and one at x 10 intersect. Each axis tests which box starts first, then whether that box
     * reaches the other's start.
     */
    public static boolean intersects(Rect first, Rect second)
    {
        if(first.x <= second.x && first.x + first.width >= second.x)
        {
            if(first.y <= second.y && first.y + first.height >= second.y)
                return true;
            if(second.y <= first.y && second.y + second.height >= first.y)
                return true;
        }
        if(second.x <= first.x && second.x + second.width >= first.x)
        {
            if(first.y <= second.y && first.y + first.height >= second.y)
                return true;
            if(second.y <= first.y && second.y + second.height >= first.y)
                return true;
        }
        return false;
    }

    /**
     * True once the pixel point has reached or passed the target along the current direction. Any
     * dir outside 0 to 3, such as -1, counts as arrived.
     */
    private boolean hasReachedCenter()
    {
        boolean flag = true;
        switch(dir)
        {
        case 0:
            if(pixelY > targetY * controller.map.tileMap.cellHeight)
                flag = false;
            break;

        case 1:
            if(pixelY < targetY * controller.map.tileMap.cellHeight)
                flag = false;
            break;

        case 2:
            if(pixelX > targetX * controller.map.tileMap.cellWidth - controller.map.tileMap.cellWidth / 2)
                flag = false;
            break;

        case 3:
            if(pixelX < targetX * controller.map.tileMap.cellWidth - controller.map.tileMap.cellWidth / 2)
                flag = false;
            break;

        default:
            break;
        }
        return flag;
    }

    /**
     * Turns and chooses the next cell only while the boss stands on its target cell. The facing
     * and walking pose change even when the next cell is refused. In that case the target stays
     * the same and the boss stays put.
     */
    private void turnTo(int newDir)
    {
        if(gridX == targetX && gridY == targetY)
        {
            dir = newDir;
            int nextCol;
            int nextRow;
            switch(newDir)
            {
            case 0:
                currentAnim = upAnim;
                nextCol = gridX;
                nextRow = gridY - 1;
                // Wander mode turns to face up or down but keeps its row, so it never walks
                // vertically.
                if(aiMode == wanderMode)
                    nextRow = gridY;
                break;

            case 1:
                currentAnim = downAnim;
                nextCol = gridX;
                nextRow = gridY + 1;
                if(aiMode == wanderMode)
                    nextRow = gridY;
                break;

            case 2:
                currentAnim = sideAnim;
                nextCol = gridX - 1;
                nextRow = gridY;
                break;

            case 3:
                currentAnim = sideAnim;
                nextCol = gridX + 1;
                nextRow = gridY;
                break;

            default:
                nextCol = 0;
                nextRow = 0;
                break;
            }
            // Follow mode accepts any cell but value 3. Wander mode accepts -1, 1 or 99 when not
            // occupied. Other modes accept any cell that is not occupied.
            int value = getCellValue(nextCol, nextRow);
            if(aiMode == followMode)
            {
                if(value != 3)
                {
                    setTarget(nextCol, nextRow);
                    return;
                }
            } else
            if(aiMode == wanderMode)
            {
                if((value == -1 || value == 1 || value == 99) && !GridUnit.occupied[(nextRow - 1) * GameScreen.gameState.map.tileMap.cols + nextCol - 1])
                {
                    setTarget(nextCol, nextRow);
                    return;
                }
            } else
            if((value != 1 || value != 2 || value != 3) && !GridUnit.occupied[(nextRow - 1) * GameScreen.gameState.map.tileMap.cols + nextCol - 1])
                setTarget(nextCol, nextRow);
        }
    }

    /**
     * Ending an attack during a script snaps to the idle pose for the facing and resumes the
     * script, which lets a script wait on a boss attack.
     */
    private void setAttack(boolean flag)
    {
        attacking = flag;
        if(ScriptHandler.scriptRunning && !flag)
        {
            System.out.println((new StringBuffer()).append(" id=").append(kind).append(" setIsAtt ").toString());
            switch(dir)
            {
            case 0:
                currentAnim = idleUpAnim;
                break;

            case 1:
                currentAnim = idleDownAnim;
                break;

            case 2:
            case 3:
                currentAnim = idleSideAnim;
                break;

            default:
                break;
            }
            ScriptHandler.resume();
        }
    }

    private static TileCache bossCache = null;
    private static TileCache baozhaCache = null;
    /**
     * Static and reassigned by each constructor, so every boss reads the map of the most recently
     * built boss's game state.
     */
    private static GameController controller;
    private static BinData seqData = null;
    public int kind;
    private Animation currentAnim;
    private Animation downAnim;
    private Animation upAnim;
    private Animation sideAnim;
    private Animation idleDownAnim;
    private Animation idleUpAnim;
    private Animation idleSideAnim;
    private Animation deadAnim;
    private Animation attackDownAnim;
    private Animation attackUpAnim;
    private Animation attackSideAnim;
    private Animation vanishDownAnim;
    private Animation vanishUpAnim;
    private Animation vanishSideAnim;
    private Animation appearDownAnim;
    private Animation appearUpAnim;
    private Animation appearSideAnim;
    private Animation stunAnim;
    /**
     * One-based cell containing the boss point, rounded from pixels after each step.
     */
    public int gridX;
    public int gridY;
    /**
     * One-based cell the boss is walking toward. Equal to gridX and gridY while it stands still.
     */
    private int targetX;
    private int targetY;
    /**
     * Pixel point of the boss: the horizontal centre and the bottom edge of its cell.
     */
    private int pixelX;
    private int pixelY;
    /**
     * 0 up, 1 down, 2 left, 3 right. Set to -1 by kind 1 while attacking.
     */
    public int dir = 0;
    public boolean over;
    private int speed = 1;
    private int contactDamage = 1;
    public Rect hitBox;
    /**
     * Only values 1 to 3 let the movement switch run. The constructor sets 1.
     */
    private int aiState;
    /**
     * pickTarget sets 0 before each teleport, so this starting value is not used to begin one.
     */
    private int teleportPhase = 1;
    /**
     * Starting life, indexed by kind.
     */
    public static final int maxLifeByKind[] = {
        10, 12, 15, 20, 20, 30
    };
    public int life = 0;
    private boolean flashing = false;
    public EffectManager effects;
    public boolean invincible = false;
    /**
     * kind is still 0 when this runs, so the initial value is 30. The constructor overwrites it.
     */
    private int thinkInterval = kind == 1 ? 20 : kind == 0 ? 30 : 200;
    /**
     * Sequence indices for each pose, indexed by kind. All six idle and walking entries for a kind
     * may be the same index, which gives that kind a single animation for every direction.
     */
    private static int idleDownFrameIds[] = {
        0 + 137, 0 + 113, 0 + 122, 0 + 103, 0 + 116, 0 + 86
    };
    private static int idleUpFrameIds[] = {
        0 + 137, 0 + 113, 0 + 122, 0 + 104, 0 + 116, 0 + 87
    };
    private static int idleSideFrameIds[] = {
        0 + 137, 0 + 113, 0 + 123, 0 + 105, 0 + 116, 0 + 88
    };
    private static int downFrameIds[] = {
        0 + 137, 0 + 113, 0 + 122, 0 + 110, 0 + 116, 0 + 100
    };
    private static int upFrameIds[] = {
        0 + 137, 0 + 113, 0 + 122, 0 + 111, 0 + 116, 0 + 101
    };
    private static int sideFrameIds[] = {
        0 + 137, 0 + 113, 0 + 123, 0 + 112, 0 + 116, 0 + 102
    };
    /**
     * Zero for kinds 0 to 4, which never teleport.
     */
    private static int vanishDownFrameIds[] = {
        0, 0, 0, 0, 0, 0 + 94
    };
    private static int appearDownFrameIds[] = {
        0, 0, 0, 0, 0, 0 + 95
    };
    private static int vanishUpFrameIds[] = {
        0, 0, 0, 0, 0, 0 + 96
    };
    private static int appearUpFrameIds[] = {
        0, 0, 0, 0, 0, 0 + 97
    };
    private static int vanishSideFrameIds[] = {
        0, 0, 0, 0, 0, 0 + 98
    };
    private static int appearSideFrameIds[] = {
        0, 0, 0, 0, 0, 0 + 99
    };
    private static int attackDownFrameIds[] = {
        0 + 133, 0 + 114, 0 + 127, 0 + 106, 0 + 118, 0 + 90
    };
    private static int attackUpFrameIds[] = {
        0 + 133, 0 + 114, 0 + 127, 0 + 107, 0 + 118, 0 + 91
    };
    private static int attackSideFrameIds[] = {
        0 + 133, 0 + 114, 0 + 128, 0 + 108, 0 + 118, 0 + 92
    };
    private static int attackFrameIds[] = {
        0 + 2, 0, 0, 0, 0, 0 + 3
    };
    /**
     * Current movement mode, compared against the mode fields below. The mode fields are instance
     * fields but are never changed, so they act as constants.
     */
    private int aiMode = -1;
    private int stopMode = 0;
    private int followMode = 1;
    private int wanderMode = 2;
    private int idleMode = 3;
    private boolean teleporting = false;
    public boolean attacking = false;
    private int teleportCol = 0;
    private int teleportRow = 0;
    private int homeCol = 0;
    private int homeRow = 0;
    private int attackMode = -1;
    /**
     * Effects per attack, by kind. This also sets how many waypoints spawnPoints draws.
     */
    private static int attackCounts[] = {
        5, 1, 1, 5, 5, 9
    };
    /**
     * Waypoint pixels for the current attack, reallocated by each attack that uses them.
     */
    private int waypointX[];
    private int waypointY[];
    private int thinkTimer = 0;
    public boolean dying = false;
    /**
     * Shared by every boss. hurt uses up these points before any life is lost.
     */
    private static int shieldCount = 0;
    /**
     * 0 means the boss can be hit. Otherwise it counts 1 to 20 frames of immunity.
     */
    private int hitCooldown = 0;
    /**
     * Zero-based cell indices beside the last kind 0 boss, readable from other classes.
     */
    public static int neighborCells[];
    private int flashFrame = 0;
    private boolean showFlash = false;
    /**
     * Scratch flags for up, down, left and right. Static, so all bosses share them, and each use
     * rebuilds all four first.
     */
    private static boolean dirAllowed[] = {
        true, true, true, true
    };

}
