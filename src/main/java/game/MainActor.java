/*
 * Drives the player character. think reads the key held in world.lastKey and chooses a pose and a
 * velocity from the stateFlags bits. update then moves the sprite through the tile map in fixed
 * point, at 1024 units per pixel. Each frame's motion is split into one sub-step per tile column
 * or row crossed, so checkWallLeft, checkWallRight, checkHead and moveVertical each probe only the
 * next tile boundary and can stop the player, start a ledge hang or land them there. Tile codes
 * decide the outcome: 1 is solid, 2 lands unless stacked, 3 and 5 are half-pitch slopes, 4 is a
 * grabbable edge and 6 hurts through hitBlock. Most of the state is static, so every instance
 * shares it; the health, lives and score counters feed the death sequence in think and checkScore.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class MainActor extends Actor {

    /**
     * Kept within 1 to 4 by updateTimers. Reaching 0 sets losingLife.
     */
    public int health = 4;
    /**
     * lives holds the ones digit of the life count and livesTens the tens digit. think borrows
     * from livesTens when lives drops below 0, and it ends the game only when both digits are
     * spent.
     */
    public int lives = 3;
    public int livesTens = 0;
    /**
     * The score is kept as three decimal digits. updateTimers carries any overflow upward each
     * frame and caps scoreHundreds at 9, so the total tops out at 999. checkScore compares the
     * digit sum with scoreGoal.
     */
    public int scoreUnits = 0;
    public int scoreTens = 0;
    public int scoreHundreds = 0;
    public static boolean hurt = false;
    public static boolean invincible = false;
    public static boolean losingLife = false;
    /**
     * Frame countdowns that go back to these starting values each time their phase ends: hurtTimer
     * and invincibleTimer in updateTimers, and lifeTimer when the death sequence in think
     * completes.
     */
    public static int hurtTimer = 2;
    public static int invincibleTimer = 30;
    public static int lifeTimer = 15;
    /**
     * Three entries each, indexed by switchIndex. In this class only switchOn is changed, when
     * checkTimeout turns the current switch off.
     */
    public static boolean[] switchDone = {false, false, false};
    public static boolean[] switchOn = {false, false, false};
    public static boolean[] switchTouched = {false, false, false};
    public static boolean exitOpen = false;
    public static boolean inControl = true;
    public static int switchIndex = 0;
    public static int panX = 0;
    public static int panY = 0;
    public static int panSpeed = 0;
    public static int panSteps = 0;
    public static int switchSeconds = 0;
    public static boolean flagActive = false;
    /**
     * The float the player is near or riding. checkFloatRoof lands the player on it while hasFloat
     * is set, and it clears activeFloat, hasFloat and onFloat together whenever the player
     * detaches.
     */
    public static EnemyActor activeFloat = null;
    public static boolean hasFloat = false;
    public static boolean onFloat = false;
    /**
     * lastTimeMs records the last jump takeoff. isRespawnReady measures elapsedMs against delayMs
     * (400 ms) to gate the mid-air moves on keys 128 and 512 and on the up keys.
     */
    private long lastTimeMs = 0L;
    private long elapsedMs = 0L;
    private int delayMs = 400;
    /**
     * Fixed-point x of the grab point, chosen when a tile-4 edge is caught. handleFallInput places
     * posX 8 pixels to either side of it, and checkHead and checkCeiling probe its column.
     */
    private int ledgePosX;
    /**
     * Allows one stop per hang. checkHead and checkCeiling halt upward motion against an open
     * ledge column only while this is false, and then they set it.
     */
    private boolean wallHit = false;
    public int extraCount;
    /** Sprite slot of the goal pickup, byte 13 of the hero's record. */
    public int goalSlot;
    public static int scoreGoal = 66;
    public static boolean debugMode = false;
    GameScreen world;
    /**
     * Bit set that selects the movement state. Bit 1 is set by landOn and routes input to
     * handleJumpInput. Bit 2 marks a hang on a tile-4 edge. Bit 4 blocks all input. Bit 8 is set
     * on landing and spent by releaseWall. Bit 16 is set by skid and bit 32 by fall. Bit 64 stays
     * set while the crouch animation plays, and bit 128 selects slide.
     */
    public static int stateFlags;
    /**
     * Code of the tile found under the feet on the last moveVertical pass. moveVertical reads it
     * back as previousType so that it can follow a slope or leave one.
     */
    int tileType;
    /**
     * Bits 16384 and 32768 of the animation flags, captured each update so that jump, crouch and
     * releaseWall keep them when they change the pose.
     */
    int directionBits;
    public static boolean facingRight = true;
    public boolean turning = false;
    /**
     * tilesCrossedX and tilesCrossedY count the tile boundaries spanned this frame, plus one.
     * crossStepX and crossStepY count down the sub-steps still owed on each axis, and they drop to
     * 0 early when a probe blocks the motion.
     */
    public int tilesCrossedX;
    public int tilesCrossedY;
    public int crossStepX;
    public int crossStepY;
    public int slopeOffsetX;
    public int slopeOffsetY;
    public boolean wasRespawning = false;
    /**
     * Frames of the pose-16 spawn animation after a respawn. think decrements it while ignoring
     * input until it falls below 0, which takes 11 frames when it starts at 10.
     */
    public int respawnTimer = 10;
    /**
     * bonusDelay counts the frames spent skidding with no key, while a help scene exists, before
     * showingBonus starts. bonusCount then counts the frames of pose 17.
     */
    public int bonusDelay = 20;
    public int bonusCount = 6;
    public boolean showingBonus = false;
    /**
     * Frames of standing still in the bit-1 state before idleTriggered switches to the pose-14
     * idle animation.
     */
    public int idleTimer = 30;
    public boolean idleTriggered = false;
    /**
     * Set to 4 when the player jumps out of a hang and decremented in updateTimers. While it is
     * nonzero the wall probes cannot catch another tile-4 edge, so the player does not grab the
     * same ledge again at once.
     */
    private int stunTimer = 0;
    /**
     * Set by moveVertical when a leftward move on a type-5 slope produced no motion. It makes the
     * next pass treat the tile as a slope, and it makes update probe vertically even when no rows
     * remain.
     */
    private boolean slopeStuck = false;
    private long lastTickMs;
    private long tickDeltaMs;

    public MainActor(int id, Animation animation, GameScreen world) {
        super(id, animation);
        this.world = world;
        // Registers this actor as world.board, which think reads back to check scoreUnits before
        // resuming sound.
        world.board = this;
        tileType = 1;
        // stateFlags is static, so construction overwrites whatever a previous instance left
        // there. Bit 1 starts the player in the grounded input state.
        stateFlags = 1;
    }

    public final void update() {
        // Captured before advanceFrame so that the pose helpers can carry these bits into the new
        // pose.
        directionBits = flags & 49152;
        advanceFrame();
        // During the death sequence only the animation advances. think moves the body itself, so
        // no collision runs.
        if (losingLife) {
            return;
        }
        int count = 0;
        deltaX = velocityX;
        deltaY = velocityY;
        if (deltaX > 0) {
            // Counts the columns spanned by the leading right edge. With 8-pixel tiles, an edge at
            // 110 px and a deltaX of 20480 (20 px), the edge ends at 130, giving 130/8 - 110/8 + 1
            // = 16 - 13 + 1 = 4 sub-steps.
            tilesCrossedX = ((posX + deltaX >> 10) + boxRight) / world.tileMap.tileWidth - ((posX >> 10) + boxRight) / world.tileMap.tileWidth + 1;
            if (tilesCrossedX >= 2) {
                // Offset of the leading edge inside its final tile, in fixed point. The last
                // sub-step in checkWallRight uses it. It is only refreshed when two or more columns
                // are crossed; otherwise it keeps its previous value.
                slopeOffsetX = ((posX + deltaX >> 10) + boxRight) % world.tileMap.tileWidth << 10;
            }
        } else if (deltaX < 0) {
            // The same count for the left edge moving left. The old column is taken first so that
            // the result stays positive.
            tilesCrossedX = ((posX >> 10) + boxLeft) / world.tileMap.tileWidth - ((posX + deltaX >> 10) + boxLeft) / world.tileMap.tileWidth + 1;
            if (tilesCrossedX >= 2) {
                // Negative distance from the destination left edge up to the right boundary of its
                // tile, in fixed point. checkWallLeft uses it to aim the last of several
                // sub-steps.
                slopeOffsetX = -(world.tileMap.tileWidth - ((posX + deltaX >> 10) + boxLeft) % world.tileMap.tileWidth) << 10;
            }
        } else {
            crossStepX = 0;
        }
        // A deltaY of 0 still counts as one row, so moveVertical runs every frame; that keeps a
        // standing player grounded, or lets the player start falling once the ground is gone.
        if (deltaY >= 0) {
            tilesCrossedY = (posY + deltaY >> 10) / world.tileMap.tileWidth - (posY >> 10) / world.tileMap.tileWidth + 1;
            if (tilesCrossedY >= 2) {
                slopeOffsetY = (posY + deltaY >> 10) % world.tileMap.tileHeight << 10;
            }
        } else {
            tilesCrossedY = ((posY >> 10) + boxTop) / world.tileMap.tileWidth - ((posY + deltaY >> 10) + boxTop) / world.tileMap.tileWidth + 1;
            if (tilesCrossedY >= 2) {
                slopeOffsetY = -(world.tileMap.tileHeight - ((posY + deltaY >> 10) + boxTop) % world.tileMap.tileHeight << 10);
            }
        }
        int steps;
        // The longer axis sets the number of passes. The shorter axis drops out once its own
        // counter reaches 0.
        if (tilesCrossedY >= tilesCrossedX) {
            steps = tilesCrossedY;
        } else {
            steps = tilesCrossedX;
        }
        crossStepX = tilesCrossedX;
        crossStepY = tilesCrossedY;
        // On each pass the probes set deltaX and deltaY to the distance to the next boundary, or
        // to a stopping point, and the position then advances by those amounts.
        for (int step = 0; step < steps; step++) {
            if (crossStepX != 0) {
                if (velocityX > 0) {
                    // checkWallRight probes the right edge (boxRight) and is used for rightward
                    // motion. checkWallLeft probes the left edge.
                    checkWallRight(world.tileMap, boxTop, boxBottom);
                }
                if (velocityX < 0) {
                    checkWallLeft(world.tileMap, boxTop, boxBottom);
                }
            }
            // slopeStuck keeps the vertical probe running even when no rows remain, so a stalled
            // walk up a slope is examined again.
            if (crossStepY != 0 || slopeStuck) {
                if (velocityY < 0) {
                    checkHead(world.tileMap, boxLeft, boxRight, boxTop);
                }
                // Downward probing is skipped while standing on a float or while stateFlags bit 2
                // is set, because those states set the vertical position themselves.
                if (velocityY >= 0 && !onFloat && (stateFlags & 2) == 0) {
                    moveVertical(world.tileMap);
                }
            }
            posX += deltaX;
            posY += deltaY;
            // Checked after every sub-step. Landing on a float zeroes the deltas and crossSteps, so
            // the remaining passes move nothing.
            checkFloatRoof();
            // Once an axis has no sub-steps left, its delta is zeroed so that later passes of the
            // longer axis do not repeat its last move.
            if (crossStepX == 0) {
                deltaX = 0;
            }
            if (crossStepY == 0) {
                deltaY = 0;
            }
        }
        // While the player hangs, checkHeadroom clears bits 2 and 8 if no tile-4 edge remains
        // beside the hand, which drops the player out of the hang.
        if ((stateFlags & 2) != 0) {
            checkHeadroom(world.tileMap);
        }
        // Velocity is integrated after the move, so this frame used the old value. The cap test
        // follows the sign of the acceleration: if capY were 20480 and velocityY were 19456,
        // adding 2560 would give 22016, which is clamped back to 20480.
        velocityX += accelerationX;
        if (accelerationX > 0 && velocityX > capX) {
            velocityX = capX;
        }
        if (accelerationX < 0 && velocityX < capX) {
            velocityX = capX;
        }
        velocityY += accelerationY;
        if (accelerationY > 0 && velocityY > capY) {
            velocityY = capY;
        }
        if (accelerationY < 0 && velocityY < capY) {
            velocityY = capY;
        }
    }

    public final void think() {
        // Death sequence. Every frame it detaches any float and sinks the player 6144 (6 pixels)
        // for lifeTimer frames, 15 frames or 90 pixels in all.
        if (losingLife) {
            GameScreen.playSound(7, 255);
            activeFloat = null;
            hasFloat = false;
            onFloat = false;
            // An unfinished crouch animation is set back to looping. Bit 64 itself is cleared at
            // respawn, when stateFlags becomes 9.
            if ((stateFlags & 64) != 0) {
                looping = true;
                finished = false;
            }
            if ((stateFlags & 128) != 0) {
                stateFlags &= -129;
            }
            // Pose 10 is applied on every frame of the sequence. Throughout this class,
            // Integer.MIN_VALUE ORed into a pose selects its left-facing version.
            if (facingRight) {
                applyFlags(10);
            } else {
                applyFlags(Integer.MIN_VALUE | 10);
            }
            lifeTimer--;
            velocityX = 0;
            velocityY = 0;
            accelerationX = 0;
            accelerationY = 0;
            posY += 6144;
            // After the last frame a life is spent, and the player respawns at the origin even
            // when that life was the last one.
            if (lifeTimer == 0) {
                lives--;
                if (lives > 9) {
                    livesTens++;
                    lives -= 10;
                }
                // Borrow from the tens digit: with livesTens 1 and lives 0, the decrement gives
                // -1, which becomes lives 9 and livesTens 0.
                if (lives < 0 && livesTens > 0) {
                    lives = 9;
                    livesTens--;
                }
                // Only when both digits are spent does the screen switch to state 18 with
                // menuCount 6, which is the game-over menu set up here.
                if (livesTens == 0 && lives < 0) {
                    world.state = 18;
                    world.menuCount = 6;
                    world.menuOrder[0] = 5;
                    world.menuOrder[1] = 6;
                    world.menuOrder[2] = 0;
                    world.menuOrder[3] = 1;
                    world.menuOrder[4] = 2;
                    world.needsRedraw = true;
                    world.failed = false;
                }
                health = 4;
                lifeTimer = 15;
                losingLife = false;
                // data[5] of the actor's record picks the spawn facing: 0 faces right and any
                // other value faces left.
                if (data[5] == 0) {
                    facingRight = true;
                } else {
                    facingRight = false;
                }
                posX = originX;
                posY = originY;
                // The value 9 sets bits 1 and 8, so the player starts grounded with the
                // releaseWall boost available, and every other movement bit is cleared.
                stateFlags = 9;
                hurtTimer = 2;
                hurt = false;
                invincibleTimer = 30;
                invincible = false;
                wasRespawning = true;
                respawnTimer = 10;
                // When the spawn point matches one of three fixed positions, the result scene is
                // moved back to waypoint 0, 16 or 32 with that waypoint's position and velocity.
                // At any spawn point the scene is then re-armed with state 0, no chase and 5
                // retries.
                if (world.resultScene!=null) {
                    if (posX == 14336 && posY == 1263616) {
                        world.resultScene.posX = world.resultScene.waypoints[0][1] << 10;
                        world.resultScene.posY = world.resultScene.waypoints[0][2] << 10;
                        world.resultScene.velocityX = world.resultScene.waypoints[0][3] << 10;
                        world.resultScene.velocityY = world.resultScene.waypoints[0][4] << 10;
                        world.resultScene.waypoint = 0;
                    } else if (posX == 1045504 && posY == 1325056) {
                        world.resultScene.posX = world.resultScene.waypoints[16][1] << 10;
                        world.resultScene.posY = world.resultScene.waypoints[16][2] << 10;
                        world.resultScene.velocityX = world.resultScene.waypoints[16][3] << 10;
                        world.resultScene.velocityY = world.resultScene.waypoints[16][4] << 10;
                        world.resultScene.waypoint = 16;
                    } else if (posX == 253952 && posY == 670720) {
                        world.resultScene.posX = world.resultScene.waypoints[32][1] << 10;
                        world.resultScene.posY = world.resultScene.waypoints[32][2] << 10;
                        world.resultScene.velocityX = world.resultScene.waypoints[32][3] << 10;
                        world.resultScene.velocityY = world.resultScene.waypoints[32][4] << 10;
                        world.resultScene.waypoint = 32;
                    }
                    world.resultScene.state = 0;
                    world.resultScene.chasing = false;
                    world.resultScene.retries = 5;
                }
                // Horizontally the camera subtracts half of viewWidth from posX. Vertically it
                // subtracts two thirds of viewHeight plus a further 16384, dividing by 3 before
                // multiplying by 2.
                Scene.cameraX = posX - Scene.viewWidth / 2;
                Scene.cameraY = posY - Scene.viewHeight / 3 * 2 - 16384;
                if (world.helpScene!=null) {
                    world.helpScene.paused = false;
                }
                for (int index = 0; index < world.currentLevel.captorDone.length; index++) {
                    world.currentLevel.captorDone[index] = false;
                }
                world.tileMap.reset();
                // Sound that updateTimers paused at death resumes only when scoreUnits is above 0.
                // Both paths return.
                if (world.board.scoreUnits > 0) {
                    GameScreen.resumeSound();
                    return;
                }
                return;
            }
        } else {
            // With control taken away, the player stands in pose 0 facing the current way with no
            // horizontal motion. Vertical motion still runs in update.
            if (!inControl) {
                velocityX = 0;
                accelerationX = 0;
                if (facingRight) {
                    applyFlags(0);
                    return;
                }
                applyFlags(Integer.MIN_VALUE);
                return;
            }
            // During the spawn pose, updateState and updateTimers are skipped, so keys are ignored
            // and no timer or health check runs.
            if (wasRespawning) {
                if (facingRight) {
                    applyFlags(16);
                } else {
                    applyFlags(Integer.MIN_VALUE | 16);
                }
                respawnTimer--;
                if (respawnTimer < 0) {
                    wasRespawning = false;
                    return;
                }
            } else {
                // Input is handled first and timers second, so updateTimers can override the pose
                // chosen by updateState with the hurt, bonus or idle pose.
                updateState();
                updateTimers();
            }
        }
    }

    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        super.draw(graphics, offsetX, offsetY);
    }

    /**
     * Probes one column at the player's left side for the current sub-step. It returns true when
     * the move is blocked or turned into a ledge hang, and false on a clear path. Either way it
     * leaves in deltaX the move that update applies. Rows are checked from the head down, one tile
     * height apart.
     */
    public final boolean checkWallLeft(TileMap tileMap, int top, int bottom) {
        int columnX;
        // First sub-step: for a single column the probe sits at the destination edge, and for
        // several columns it sits at the left boundary of the tile holding the edge.
        if (crossStepX == tilesCrossedX) {
            if (tilesCrossedX == 1) {
                columnX = (posX >> 10) + (deltaX >> 10) % tileMap.tileWidth + boxLeft;
            } else {
                columnX = -(((posX >> 10) + boxLeft) % tileMap.tileWidth) + ((posX >> 10) + boxLeft);
            }
        } else if (crossStepX == 1 && tilesCrossedX >= 2) {
            // Last of several sub-steps: the probe sits at the destination edge, found through
            // slopeOffsetX.
            columnX = (posX + slopeOffsetX >> 10) + boxLeft;
        } else {
            // Every sub-step between the first and the last advances one full tile.
            columnX = (posX >> 10) - tileMap.tileWidth + boxLeft;
        }
        int startY = (posY >> 10) + top;
        int endY;
        // In the bit-1 state the bottom tile row is skipped, so the floor under the feet is not
        // taken for a wall.
        if ((stateFlags & 1) != 0) {
            endY = (posY >> 10) + bottom - tileMap.tileHeight;
        } else {
            endY = (posY >> 10) + bottom;
        }
        int rowY = startY;
        while (rowY <= endY) {
            int tile;
            if ((tile = tileMap.tileAt(columnX, rowY)) != 1) {
                if (tile == 4) {
                    // A tile-4 edge is caught only when no regrab delay is running and
                    // checkHeadroom finds an edge tile near the hand. checkHeadroom clears bits 2
                    // and 8 when it returns true, so a miss here also ends any hang already in
                    // progress.
                    if (stunTimer == 0 && !checkHeadroom(tileMap)) {
                        velocityY = 0;
                        velocityX = 0;
                        accelerationY = 0;
                        accelerationX = 0;
                        deltaY = 0;
                        crossStepX = 0;
                        // The left edge snaps to one pixel inside the tile-4 column, and all
                        // motion is frozen so that the hang starts from there.
                        deltaX = (columnX / tileMap.tileWidth * tileMap.tileWidth + 1 - boxLeft << 10) - posX;
                        // ledgePosX goes to the column start when the next tile outward is also
                        // tile 4, and to the column's last pixel otherwise.
                        if (tileMap.tileAt(columnX - tileMap.tileWidth, rowY) == 4) {
                            ledgePosX = columnX / tileMap.tileWidth * tileMap.tileWidth + 1 << 10;
                        } else {
                            ledgePosX = (columnX / tileMap.tileWidth + 1) * tileMap.tileWidth - 1 << 10;
                        }
                        // The mask -50 clears bits 1, 16 and 32. Setting bit 2 then routes input
                        // to handleFallInput.
                        stateFlags &= -50;
                        stateFlags |= 2;
                        return true;
                    }
                } else if (tile == 6) {
                    hitBlock();
                }
                rowY += tileMap.tileHeight;
            } else {
                // A solid tile blocks the move unless the tile one column to its right is type 3.
                // In that case crossStepX is cleared and the move still carries the edge to the
                // probed column.
                if (tileMap.tileAt(columnX + tileMap.tileWidth, rowY) != 3) {
                    if ((stateFlags & 16) != 0) {
                        stateFlags &= -17;
                    }
                    velocityX = 0;
                    crossStepX = 0;
                    // Example with 8-pixel tiles: a solid tile probed at x 37 gives (37/8 + 1) * 8
                    // + 1 = 41, so the left edge rests at 41, just right of that column.
                    deltaX = ((columnX / tileMap.tileWidth + 1) * tileMap.tileWidth + 1 - boxLeft << 10) - posX;
                    return true;
                }
                crossStepX = 0;
                break;
            }
        }
        // On a clear path, deltaX carries the left edge to the probed column for update to apply.
        deltaX = (columnX - boxLeft << 10) - posX;
        if (crossStepX > 0) {
            crossStepX--;
        }
        return false;
    }

    /**
     * Mirror of checkWallLeft for the right edge. Tile 5 on the left side of a solid column lets it
     * through.
     */
    public final boolean checkWallRight(TileMap tileMap, int top, int bottom) {
        int columnX;
        if (crossStepX == tilesCrossedX) {
            if (tilesCrossedX == 1) {
                // For a single column the probe is simply the destination right edge, without the
                // modulo used on the left side.
                columnX = (posX + deltaX >> 10) + boxRight;
            } else {
                // With several columns, the first probe sits at the start of the next tile to the
                // right.
                columnX = (posX >> 10) + boxRight + tileMap.tileWidth - ((posX >> 10) + boxRight) % tileMap.tileWidth;
            }
        } else if (crossStepX == 1 && tilesCrossedX >= 2) {
            columnX = (posX + slopeOffsetX >> 10) + boxRight;
        } else {
            columnX = (posX >> 10) + tileMap.tileWidth + boxRight;
        }
        int startY = (posY >> 10) + top;
        int endY;
        if ((stateFlags & 1) != 0) {
            endY = (posY >> 10) + bottom - tileMap.tileHeight;
        } else {
            endY = (posY >> 10) + bottom;
        }
        int rowY = startY;
        while (rowY <= endY) {
            int tile;
            if ((tile = tileMap.tileAt(columnX, rowY)) != 1) {
                if (tile == 4) {
                    // As on the left, an edge is caught only when no regrab delay is running.
                    // Here, though, a tile-4 column returns true whether or not the hang starts.
                    if (stunTimer == 0 && !checkHeadroom(tileMap)) {
                        velocityY = 0;
                        velocityX = 0;
                        accelerationY = 0;
                        accelerationX = 0;
                        deltaY = 0;
                        crossStepX = 0;
                        // The right edge snaps to the last pixel of the tile-4 column: with
                        // 8-pixel tiles and columnX 45, (45/8 + 1) * 8 - 1 = 47.
                        deltaX = ((columnX / tileMap.tileWidth + 1) * tileMap.tileWidth - 1 - boxRight << 10) - posX;
                        if (tileMap.tileAt(columnX + tileMap.tileWidth, rowY) == 4) {
                            ledgePosX = (columnX / tileMap.tileWidth + 1) * tileMap.tileWidth + 1 << 10;
                        } else {
                            ledgePosX = columnX / tileMap.tileWidth * tileMap.tileWidth + 1 << 10;
                        }
                        stateFlags &= -50;
                        stateFlags |= 2;
                    }
                    return true;
                }
                if (tile == 6) {
                    hitBlock();
                }
                rowY += tileMap.tileHeight;
            } else {
                // A type-5 tile just left of the solid column lets the move through. The
                // horizontal sub-steps end there without blocking.
                if (tileMap.tileAt(columnX - tileMap.tileWidth, rowY) != 5) {
                    if ((stateFlags & 16) != 0) {
                        stateFlags &= -17;
                    }
                    // The right edge stops one pixel left of the solid column: with 8-pixel tiles
                    // and columnX 48, 48/8 * 8 - 1 = 47.
                    deltaX = (columnX / tileMap.tileWidth * tileMap.tileWidth - 1 - boxRight << 10) - posX;
                    velocityX = 0;
                    crossStepX = 0;
                    return true;
                }
                crossStepX = 0;
                break;
            }
        }
        deltaX = (columnX - boxRight << 10) - posX;
        if (crossStepX > 0) {
            crossStepX--;
        }
        return false;
    }

    /**
     * Upward sub-step probe across the top edge. It returns true when the head meets a solid tile
     * or, during a hang, when the ledge column opens for the first time. On a clear path deltaY
     * carries the top edge to the probed row.
     */
    public final boolean checkHead(TileMap tileMap, int left, int right, int top) {
        int rowY;
        if (crossStepY == tilesCrossedY) {
            if (tilesCrossedY == 1) {
                rowY = (posY + deltaY >> 10) + boxTop;
            } else {
                rowY = (posY >> 10) + boxTop - ((posY >> 10) + boxTop) % world.tileMap.tileHeight;
            }
        } else if (crossStepY == 1 && tilesCrossedY >= 2) {
            rowY = (posY + slopeOffsetY >> 10) + boxTop;
        } else {
            rowY = (posY >> 10) - tileMap.tileHeight + boxTop;
        }
        // The span is inset 5 pixels at each side, so a tile touched only by a corner does not
        // stop the rise.
        int startX = (posX >> 10) + left + 5;
        int endX = (posX >> 10) + right - 5;
        int columnX = startX;
        while (columnX <= endX) {
            int tile;
            if ((tile = tileMap.tileAt(columnX, rowY)) == 1) {
                velocityY = 0;
                crossStepY = 0;
                // Puts the top edge one pixel below the blocking tile. Row 30 with 8-pixel tiles
                // gives (30/8 + 1) * 8 + 1 = 33, and subtracting top turns that into posY.
                deltaY = ((rowY / tileMap.tileHeight + 1) * tileMap.tileHeight + 1 - top << 10) - posY;
                return true;
            }
            // During a hang the climb stops once, when the ledge column at this row is empty (0)
            // or type 2. wallHit then lets later probes pass until handleFallInput re-arms it.
            if ((stateFlags & 2) != 0 && !wallHit && (tileMap.tileAt(ledgePosX >> 10, rowY) == 0 || tileMap.tileAt(ledgePosX >> 10, rowY) == 2)) {
                velocityY = 0;
                crossStepY = 0;
                deltaY = ((rowY / tileMap.tileHeight + 1) * tileMap.tileHeight + 1 - top << 10) - posY;
                wallHit = true;
                return true;
            }
            if (tile == 6) {
                hitBlock();
            }
            columnX += tileMap.tileWidth;
        }
        deltaY = (rowY - boxTop << 10) - posY;
        if (crossStepY > 0) {
            crossStepY--;
        }
        return false;
    }

    /**
     * Looks for a solid tile over twice the distance in deltaY without moving the player.
     * canStandUp calls it with a 12-pixel rise, so 24 pixels are scanned. A hit zeroes velocityY
     * and leaves the snap distance in deltaY.
     */
    public final boolean checkCeiling(TileMap tileMap, int left, int right, int top) {
        if (deltaY >= 0) {
            return false;
        }
        // lastRow and firstRow are the bottom pixel rows of the tiles that hold the top edge now
        // and after the doubled move. With 8-pixel tiles, a top edge at 80 and a deltaY of -12288
        // give firstRow 80/8*8 + 7 = 87 and lastRow 56/8*8 + 7 = 63, so rows 87, 79, 71 and 63 are
        // checked.
        int lastRow = ((posY + (deltaY << 1) >> 10) + top) / tileMap.tileHeight * tileMap.tileHeight + tileMap.tileHeight - 1;
        int firstRow = ((posY >> 10) + top) / tileMap.tileHeight * tileMap.tileHeight + tileMap.tileHeight - 1;
        int startX = (posX + deltaX >> 10) + left + 2;
        int endX = (posX + deltaX >> 10) + right - 2;
        // When both rows fall in the same tile, the scan still reaches one tile higher.
        if (lastRow == firstRow) {
            lastRow -= tileMap.tileHeight;
        }
        for (int rowY = firstRow; rowY >= lastRow; rowY -= tileMap.tileWidth) {
            for (int columnX = startX; columnX <= endX; columnX += tileMap.tileWidth) {
                if (tileMap.tileAt(columnX, rowY) == 1) {
                    velocityY = 0;
                    deltaY = ((rowY / tileMap.tileHeight + 1) * tileMap.tileHeight + 1 - top << 10) - posY;
                    return true;
                }
                if ((stateFlags & 2) != 0 && !wallHit && (tileMap.tileAt(ledgePosX >> 10, rowY) == 0 || tileMap.tileAt(ledgePosX >> 10, rowY) == 2)) {
                    velocityY = 0;
                    deltaY = ((rowY / tileMap.tileHeight + 1) * tileMap.tileHeight + 1 - top << 10) - posY;
                    // Snaps of less than 7 pixels in either direction are discarded, so the player
                    // stays where they are.
                    if (deltaY >> 10 > -7 && deltaY >> 10 < 7) {
                        deltaY = 0;
                    }
                    wallHit = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Downward or resting sub-step. It finds the tile at the feet after this sub-step's move, then
     * either lands the player and returns true, or leaves them airborne with gravity restored and
     * returns false. On slopes it ties deltaY to deltaX, and it stores tileType for the next pass.
     */
    public final boolean moveVertical(TileMap tileMap) {
        // deltaY for this sub-step: the frame's own delta when only one row is crossed, the
        // distance to the next row boundary on the first of several, slopeOffsetY on the last, and
        // a full tile in between.
        if (crossStepY == tilesCrossedY) {
            if (tilesCrossedY == 1) {
                deltaY = deltaY;
            } else {
                deltaY = tileMap.tileHeight - (posY >> 10) % tileMap.tileHeight << 10;
            }
        } else if (crossStepY == 1 && tilesCrossedY >= 2) {
            deltaY = slopeOffsetY;
        } else {
            deltaY = tileMap.tileHeight << 10;
        }
        if (slopeStuck) {
            tileType = 5;
        }
        // on a slope the vertical step follows half of the horizontal step
        if (tileType == 5) {
            deltaY = -deltaX >> 1;
        } else if (tileType == 3) {
            deltaY = deltaX >> 1;
        }
        int previousType = tileType;
        // The probe point is the foot position after this sub-step, in pixels. rowTop is the top
        // pixel of the tile row that holds it.
        int tileX = posX + deltaX >> 10;
        int tileY;
        int rowTop = (tileY = posY + deltaY >> 10) / world.tileMap.tileHeight * world.tileMap.tileHeight;
        // A leftward walk that produced no motion while on a type-5 slope marks the player as
        // stuck. The mark is kept only while the probe finds solid ground.
        if (velocityX < 0 && deltaX == 0 && deltaY == 0 && previousType == 5) {
            slopeStuck = true;
        } else {
            slopeStuck = false;
        }
        tileType = world.tileMap.tileAt(tileX, tileY);
        if (slopeStuck && tileType != 1) {
            slopeStuck = false;
        }
        // Over an empty tile, either bottom corner that rests on solid ground with empty space
        // above counts as standing, so the player does not drop while only half over an edge.
        if (tileType == 0) {
            int leftX = tileX + boxLeft;
            int rightX = tileX + boxRight;
            int leftTile = world.tileMap.tileAt(leftX, tileY);
            int leftAbove = world.tileMap.tileAt(leftX, tileY - tileMap.tileHeight);
            int rightTile = world.tileMap.tileAt(rightX, tileY);
            int rightAbove = world.tileMap.tileAt(rightX, tileY - tileMap.tileHeight);
            if (leftTile == 1 && leftAbove == 0) {
                tileType = leftTile;
            }
            if (rightTile == 1 && rightAbove == 0) {
                tileType = rightTile;
            }
        }
        if (tileType != 1 && tileType != 2) {
            if (tileType == 5) {
                landSlopeUp(tileX, rowTop);
                return true;
            }
            if (tileType == 3) {
                landSlopeDown(tileX, rowTop);
                return true;
            }
            if (tileType == 6) {
                hitBlock();
            } else if (previousType == 5) {
                if (deltaX < 0) {
                    deltaY = -deltaX >> 1;
                } else {
                    deltaY = 0;
                }
                int nextX = posX + deltaX >> 10;
                int nextY;
                int nextRow = (nextY = posY + deltaY >> 10) / world.tileMap.tileHeight * world.tileMap.tileHeight;
                tileType = world.tileMap.tileAt(nextX, nextY);
                if (tileType == 1 || tileType == 2) {
                    landOn(nextRow);
                    return true;
                }
            } else if (previousType == 3) {
                if (deltaX < 0) {
                    deltaY = 0;
                } else {
                    deltaY = deltaX >> 1;
                }
                int nextX = posX + deltaX >> 10;
                int nextY;
                int nextRow = (nextY = posY + deltaY >> 10) / world.tileMap.tileHeight * world.tileMap.tileHeight;
                tileType = world.tileMap.tileAt(nextX, nextY);
                if (tileType == 1 || tileType == 2) {
                    landOn(nextRow);
                    return true;
                }
            }
            // No ground was found. Gravity is restored and bits 1 and 32 are cleared, so
            // updateState dispatches to handleGroundInput unless bit 2, 4 or 128 is set.
            clearJumpFlags();
            if (crossStepY > 0) {
                crossStepY--;
            }
            return false;
        } else {
            // A type-2 tile with another type-2 tile 4 pixels into the row above it is passed
            // through instead of landed on.
            if (tileType == 2 && world.tileMap.tileAt(tileX, (tileY / world.tileMap.tileHeight - 1) * world.tileMap.tileHeight + 4) == 2) {
                clearJumpFlags();
                return false;
            }
            // A type-6 tile directly above the landing tile hurts the player.
            if (world.tileMap.tileAt(tileX, tileY - tileMap.tileHeight) == 6) {
                hitBlock();
            }
            landOn(rowTop);
            // When landing while moving sideways, the probe looks half a step upward at the next x
            // for either direction. If that point is a slope tile, the player is landed on the
            // slope surface instead.
            if (deltaX == 0) {
                crossStepY = 0;
                return true;
            }
            int slopeDelta;
            if (deltaX > 0) {
                slopeDelta = -deltaX >> 1;
            } else {
                slopeDelta = deltaX >> 1;
            }
            int nextX = posX + deltaX >> 10;
            int nextY;
            int nextRow = (nextY = posY + slopeDelta >> 10) / world.tileMap.tileHeight * world.tileMap.tileHeight;
            int nextTile;
            if ((nextTile = world.tileMap.tileAt(nextX, nextY)) == 5) {
                tileType = nextTile;
                landSlopeUp(nextX, nextRow);
                return true;
            }
            if (nextTile == 3) {
                tileType = nextTile;
                landSlopeDown(nextX, nextRow);
                return true;
            }
            crossStepY = 0;
            return true;
        }
    }

    /**
     * Reads the key through consumeInput, then dispatches on stateFlags in a fixed priority order:
     * bit 1, then bit 2, then bit 4, which takes no input at all, then bit 128.
     */
    public final void updateState() {
        int key = consumeInput();
        if ((stateFlags & 1) != 0) {
            handleJumpInput(key);
            return;
        }
        if ((stateFlags & 2) != 0) {
            handleFallInput(key);
            return;
        }
        if ((stateFlags & 4) != 0) {
            return;
        }
        if ((stateFlags & 128) != 0) {
            slide();
            return;
        }
        handleGroundInput(key);
    }

    /**
     * Runs in the bit-1 state. With bit 32 clear, keys map to turning, jumping, fall, crouch, skid
     * and the diagonal jumps. With bit 32 set, standing moves first need canStandUp. While bit 64
     * marks a crouch in progress, input waits for the animation to end.
     */
    public final void handleJumpInput(int key) {
        if ((stateFlags & 64) == 0) {
            if ((stateFlags & 32) == 0) {
                if (key == 1 || key == 1024) {
                    turnLeft();
                    return;
                }
                if (key == 2 || key == 4096) {
                    turnRight();
                    return;
                }
                if (key == 4 || key == 256) {
                    jump();
                    return;
                }
                if (key == 8 || key == 16384) {
                    fall();
                    return;
                }
                if (key == 2048 || key == 16) {
                    crouch();
                    return;
                }
                if (key == 32768) {
                    skid();
                    return;
                }
                if (key == 128) {
                    jumpLeft();
                    return;
                }
                if (key == 512) {
                    jumpRight();
                    return;
                }
                // No key pressed. Without bit 16 the player stops and idleTimer counts 30 frames
                // toward the idle pose. With bit 16 the skid continues and, if a help scene
                // exists, bonusDelay counts 20 frames toward showingBonus.
                if ((stateFlags & 16) == 0) {
                    if (!idleTriggered) {
                        stop();
                        idleTimer--;
                        if (idleTimer == 0) {
                            idleTimer = 30;
                            idleTriggered = true;
                            return;
                        }
                    }
                } else {
                    if (!showingBonus) {
                        skid();
                    }
                    if (world.helpScene!=null && !showingBonus) {
                        bonusDelay--;
                        if (bonusDelay == 0) {
                            showingBonus = true;
                            bonusDelay = 20;
                            bonusCount = 6;
                            return;
                        }
                    }
                }
            } else {
                if (key == 1 || key == 1024) {
                    runLeft();
                    return;
                }
                if (key == 2 || key == 4096) {
                    runRight();
                    return;
                }
                // Standing moves from the bit-32 pose need headroom. canStandUp fails when a solid
                // tile lies within 24 pixels above, and the key is then ignored for this frame.
                if (key != 4 && key != 256) {
                    if (key != 8 && key != 16384) {
                        if (key != 2048 && key != 16) {
                            if (key == 32768) {
                                skid();
                                return;
                            }
                            if (key == 128) {
                                if (canStandUp()) {
                                    jumpLeft();
                                    return;
                                }
                            } else if (key == 512) {
                                if (canStandUp()) {
                                    jumpRight();
                                    return;
                                }
                            } else {
                                // No key in the bit-32 state: without bit 16, fall re-applies pose
                                // 6; with bit 16, the skid carries on in pose 8.
                                if ((stateFlags & 16) == 0) {
                                    fall();
                                    return;
                                }
                                if (facingRight) {
                                    if (flags != 8) {
                                        setFlags(8);
                                    }
                                } else if (flags != (Integer.MIN_VALUE | 8)) {
                                    setFlags(Integer.MIN_VALUE | 8);
                                }
                                skid();
                                return;
                            }
                        } else if (canStandUp()) {
                            crouch();
                            return;
                        }
                    } else if (canStandUp()) {
                        stateFlags &= -33;
                        return;
                    }
                } else if (canStandUp()) {
                    jump();
                    return;
                }
            }
        } else if (isFinished()) {
            stateFlags &= -65;
            looping = true;
            finished = false;
        }
    }

    /**
     * Handles the bit-2 hang state. Most branches move posX 8 pixels (8192) away from ledgePosX
     * and choose a hang pose: 15 to hold, or 9 to slide along the edge with velocityY -4096 or
     * 4096.
     */
    public final void handleFallInput(int key) {
        switch (key) {
            case 1:
            case 1024:
                // Pressing toward the side the player is not facing moves them across to the other
                // side of the ledge point and turns them around.
                if (facingRight) {
                    posX = ledgePosX + 8192;
                    applyFlags(15);
                }
                facingRight = false;
                return;
            case 2:
            case 4096:
                if (!facingRight) {
                    posX = ledgePosX - 8192;
                    applyFlags(Integer.MIN_VALUE | 15);
                }
                facingRight = true;
                return;
            case 4:
            case 256:
                // Once wallHit has stopped the climb, up leaves the hang only if a type-2 tile
                // sits in the ledge column beside the head or one tile above it. That jump is
                // launched at -17408, stronger than a normal jump. Otherwise the break ends the
                // switch and nothing happens this frame.
                if (wallHit) {
                    if (world.tileMap.tileAt(ledgePosX >> 10, (posY >> 10) + boxTop - world.tileMap.tileHeight) != 2 && world.tileMap.tileAt(ledgePosX >> 10, (posY >> 10) + boxTop) != 2) {
                        break;
                    }
                    stateFlags &= -3;
                    stunTimer = 4;
                    wallHit = false;
                    jump();
                    velocityY = -17408;
                    return;
                }
                if (facingRight) {
                    applyFlags(9);
                    posX = ledgePosX - 8192;
                } else {
                    applyFlags(Integer.MIN_VALUE | 9);
                    posX = ledgePosX + 8192;
                }
                velocityY = -4096;
                return;
            case 8:
            case 16384:
                if (facingRight) {
                    applyFlags(9);
                    posX = ledgePosX - 8192;
                } else {
                    applyFlags(Integer.MIN_VALUE | 9);
                    posX = ledgePosX + 8192;
                }
                velocityY = 4096;
                // Re-arms the one-time stop in checkHead and checkCeiling.
                wallHit = false;
                return;
            // A diagonal key leaves the hang with a side jump. Bit 8 is set again so that a
            // releaseWall boost is available in the air, and stunTimer blocks an immediate regrab
            // for 4 frames.
            case 128:
                stateFlags &= -3;
                stunTimer = 4;
                wallHit = false;
                jumpLeft();
                stateFlags |= 8;
                return;
            case 512:
                stateFlags &= -3;
                stunTimer = 4;
                wallHit = false;
                jumpRight();
                stateFlags |= 8;
                return;
            // No key pressed: the player holds pose 15 with no vertical motion.
            default:
                velocityY = 0;
                if (facingRight) {
                    applyFlags(15);
                    posX = ledgePosX - 8192;
                    return;
                }
                applyFlags(Integer.MIN_VALUE | 15);
                posX = ledgePosX + 8192;
                break;
        }
    }

    /**
     * Runs when none of bits 1, 2, 4 and 128 is set, which is while airborne. Left and right steer
     * with a pose chosen from velocityY. Keys 128 and 512 and the up keys only act once
     * isRespawnReady reports more than 400 ms since the last takeoff.
     */
    public final void handleGroundInput(int key) {
        if ((stateFlags & 64) == 0) {
            if (key == 1 || key == 1024) {
                // The pose follows vertical speed: rising faster than 2560 shows pose 3, and only
                // while bit 8 is still set; within ±2560 shows pose 4; falling faster shows pose
                // 5.
                if (velocityY < -2560) {
                    if ((stateFlags & 8) != 0) {
                        setFlags(Integer.MIN_VALUE | 3);
                    }
                } else if (velocityY >= -2560 && velocityY <= 2560) {
                    setFlags(Integer.MIN_VALUE | 4);
                } else {
                    setFlags(Integer.MIN_VALUE | 5);
                }
                // Reversing direction first zeroes velocityX for one frame. Otherwise the speed is
                // 6144 with bit 16, or 4096 without it.
                if (velocityX > 0) {
                    velocityX = 0;
                } else if ((stateFlags & 16) != 0) {
                    velocityX = -6144;
                } else {
                    velocityX = -4096;
                }
                facingRight = false;
                return;
            } else if (key == 2 || key == 4096) {
                if (velocityY < -2560) {
                    if ((stateFlags & 8) != 0) {
                        setFlags(3);
                    }
                } else if (velocityY >= -2560 && velocityY <= 2560) {
                    setFlags(4);
                } else {
                    setFlags(5);
                }
                if (velocityX < 0) {
                    velocityX = 0;
                } else if ((stateFlags & 16) != 0) {
                    velocityX = 6144;
                } else {
                    velocityX = 4096;
                }
                facingRight = true;
                return;
            } else if (key != 4 && key != 256) {
                if (key == 2048 || key == 16) {
                    crouch();
                    return;
                } else if (key == 128) {
                    if (isRespawnReady()) {
                        turning = true;
                        facingRight = false;
                        releaseWall();
                        if ((stateFlags & 16) != 0) {
                            velocityX = -8192;
                            return;
                        }
                        velocityX = -6144;
                        return;
                    }
                } else if (key == 512) {
                    if (isRespawnReady()) {
                        turning = true;
                        facingRight = true;
                        releaseWall();
                        if ((stateFlags & 16) != 0) {
                            velocityX = 8192;
                            return;
                        }
                        velocityX = 6144;
                        return;
                    }
                } else {
                    // With no key, horizontal speed is kept only with bit 16 or after a directed
                    // jump has set turning.
                    if ((stateFlags & 16) == 0 && !turning) {
                        velocityX = 0;
                    }
                    if (facingRight) {
                        if (velocityY >= -2560) {
                            if (velocityY >= -2560 && velocityY <= 2560) {
                                setFlags(4);
                                return;
                            }
                            setFlags(5);
                            return;
                        }
                        if ((stateFlags & 8) != 0) {
                            setFlags(3);
                            return;
                        }
                    } else {
                        if (velocityY >= -2560) {
                            if (velocityY >= -2560 && velocityY <= 2560) {
                                setFlags(Integer.MIN_VALUE | 4);
                                return;
                            }
                            setFlags(Integer.MIN_VALUE | 5);
                            return;
                        }
                        if ((stateFlags & 8) != 0) {
                            setFlags(Integer.MIN_VALUE | 3);
                            return;
                        }
                    }
                }
            } else if (isRespawnReady()) {
                releaseWall();
                velocityX = 0;
                return;
            }
        } else if (isFinished()) {
            stateFlags &= -65;
            looping = true;
            finished = false;
        }
    }

    /**
     * Returns world.lastKey and clears its bit for keys that act once: 128, 512 and 2048 always;
     * 4, 8, 256 and 16384 in every state but the hang; 1, 2, 1024 and 4096 only in the hang. A key
     * left set is seen again next frame. The switch matches only when lastKey equals exactly one
     * of these values.
     */
    public final int consumeInput() {
        int key = world.lastKey;
        switch (world.lastKey) {
            case 1:
                if ((stateFlags & 2) != 0) {
                    world.lastKey &= -2;
                }
                break;
            case 2:
                if ((stateFlags & 2) != 0) {
                    world.lastKey &= -3;
                }
                break;
            case 4:
                if ((stateFlags & 2) == 0) {
                    world.lastKey &= -5;
                }
                break;
            case 8:
                if ((stateFlags & 2) == 0) {
                    world.lastKey &= -9;
                }
                break;
            case 128:
                world.lastKey &= -129;
                break;
            case 256:
                if ((stateFlags & 2) == 0) {
                    world.lastKey &= -257;
                }
                break;
            case 512:
                world.lastKey &= -513;
                break;
            case 1024:
                if ((stateFlags & 2) != 0) {
                    world.lastKey &= -1025;
                }
                break;
            case 2048:
                world.lastKey &= -2049;
                break;
            case 4096:
                if ((stateFlags & 2) != 0) {
                    world.lastKey &= -4097;
                }
                break;
            case 16384:
                if ((stateFlags & 2) == 0) {
                    world.lastKey &= -16385;
                }
            default:
        }
        return key;
    }

    /**
     * Shows stand pose 0, or its left-facing form, and sets it only when the pose differs. It
     * always zeroes velocityX.
     */
    public final void stop() {
        if (facingRight) {
            if (flags != 0) {
                setFlags(0);
            }
        } else if (flags != Integer.MIN_VALUE) {
            setFlags(Integer.MIN_VALUE);
        }
        velocityX = 0;
    }

    /**
     * With bit 16 set, pressing against the facing clears bit 16 and stops, while pressing the
     * same way keeps pose 2. Otherwise, a turn from facing right spends one frame at velocityX 0
     * before later calls move at -4096.
     */
    public final void turnLeft() {
        if (facingRight && (stateFlags & 16) != 0) {
            stateFlags &= -17;
            stop();
            return;
        }
        if (!facingRight && (stateFlags & 16) != 0) {
            applyFlags(Integer.MIN_VALUE | 2);
            return;
        }
        if (flags != (Integer.MIN_VALUE | 1) && (stateFlags & 16) == 0) {
            setFlags(Integer.MIN_VALUE | 1);
        }
        if (facingRight) {
            velocityX = 0;
        } else {
            velocityX = -4096;
        }
        facingRight = false;
    }

    /**
     * Mirror of turnLeft: a turn from facing left spends one frame at 0, and later calls move at
     * 4096.
     */
    public final void turnRight() {
        if (!facingRight && (stateFlags & 16) != 0) {
            stateFlags &= -17;
            stop();
            return;
        }
        if (facingRight && (stateFlags & 16) != 0) {
            applyFlags(2);
            return;
        }
        if (flags != 1 && (stateFlags & 16) == 0) {
            setFlags(1);
        }
        if (!facingRight) {
            velocityX = 0;
        } else {
            velocityX = 4096;
        }
        facingRight = true;
    }

    /**
     * Straight jump at 12 px per frame upward (-12288) with gravity 2560, so velocityY turns
     * positive on the fifth frame (-12288 + 5 * 2560 = 512). Clearing bits 1 and 32 leaves the
     * grounded state, and lastTimeMs starts the 400 ms delay for air moves.
     */
    public final void jump() {
        if (facingRight) {
            setFlags(3 | directionBits);
        } else {
            setFlags(Integer.MIN_VALUE | 3 | directionBits);
        }
        velocityX = 0;
        velocityY = -12288;
        accelerationY = 2560;
        stateFlags &= -34;
        lastTimeMs = System.currentTimeMillis();
    }

    /**
     * Diagonal jump with the same lift as jump, and 6144 sideways, or 8192 with bit 16. turning
     * lets handleGroundInput keep that speed while no key is held.
     */
    public final void jumpLeft() {
        if (flags != (Integer.MIN_VALUE | 3)) {
            setFlags(Integer.MIN_VALUE | 3);
        }
        stateFlags &= -34;
        if ((stateFlags & 16) != 0) {
            velocityX = -8192;
        } else {
            velocityX = -6144;
        }
        velocityY = -12288;
        accelerationY = 2560;
        lastTimeMs = System.currentTimeMillis();
        facingRight = false;
        turning = true;
    }

    public final void jumpRight() {
        if (flags != 3) {
            setFlags(3);
        }
        stateFlags &= -34;
        if ((stateFlags & 16) != 0) {
            velocityX = 8192;
        } else {
            velocityX = 6144;
        }
        velocityY = -12288;
        accelerationY = 2560;
        lastTimeMs = System.currentTimeMillis();
        facingRight = true;
        turning = true;
    }

    /**
     * Shows pose 6 and sets bit 32, so the bit-1 handler then checks canStandUp before any
     * standing move. Sideways speed survives only with bit 16.
     */
    public final void fall() {
        if (facingRight) {
            if (flags != 6) {
                setFlags(6);
            }
        } else if (flags != (Integer.MIN_VALUE | 6)) {
            setFlags(Integer.MIN_VALUE | 6);
        }
        if ((stateFlags & 16) == 0) {
            velocityX = 0;
        }
        stateFlags |= 32;
    }

    /**
     * Used in the bit-32 state. With bit 16 set against the facing, it clears bit 16 and calls
     * fall again. Otherwise it shows pose 7, with the same one-frame turn as turnLeft.
     */
    public final void runLeft() {
        if (facingRight && (stateFlags & 16) != 0) {
            stateFlags &= -17;
            fall();
            return;
        }
        if (flags != (Integer.MIN_VALUE | 7) && (stateFlags & 16) == 0) {
            setFlags(Integer.MIN_VALUE | 7);
        }
        if (facingRight) {
            velocityX = 0;
        } else {
            velocityX = -4096;
        }
        facingRight = false;
    }

    public final void runRight() {
        if (!facingRight && (stateFlags & 16) != 0) {
            stateFlags &= -17;
            fall();
            return;
        }
        if (flags != 7 && (stateFlags & 16) == 0) {
            setFlags(7);
        }
        if (!facingRight) {
            velocityX = 0;
        } else {
            velocityX = 4096;
        }
        facingRight = true;
    }

    /**
     * Stops vertical motion and sets deltaY so that posY ends at groundY + 1 pixels. Bit 1 enters
     * the grounded state and bit 8 re-arms the releaseWall boost.
     */
    public final void landOn(int groundY) {
        velocityY = 0;
        accelerationY = 0;
        deltaY = (groundY + 1 << 10) - posY;
        stateFlags |= 1;
        stateFlags |= 8;
        turning = false;
    }

    /**
     * The surface offset repeats every 16 pixels, going from 8 at the start of each run down to 1
     * at its end. For example, x 21 (an even half, 21 % 8 = 5) gives rowY + 8 - 2 = rowY + 6, and
     * x 13 (an odd half) gives rowY + 4 - 2 = rowY + 2.
     */
    public final void landSlopeUp(int x, int rowY) {
        if (x / 8 % 2 == 0) {
            rowY += 8 - x % 8 / 2;
        } else {
            rowY += 4 - x % 8 / 2;
        }
        landOn(rowY);
    }

    /**
     * The offset runs the other way, from 0 up to 7 across each 16-pixel run. For example, x 21
     * gives rowY + 2, and x 13 gives rowY + 4 + 2 = rowY + 6.
     */
    public final void landSlopeDown(int x, int rowY) {
        if (x / 8 % 2 == 0) {
            rowY += x % 8 / 2;
        } else {
            rowY += 4 + x % 8 / 2;
        }
        landOn(rowY);
    }

    /**
     * Restores gravity and leaves the grounded and bit-32 states, since -34 clears bits 1 and 32.
     */
    public final void clearJumpFlags() {
        accelerationY = 2560;
        stateFlags &= -34;
    }

    /**
     * Plays pose 13 once. Bit 64 makes the input handlers wait until isFinished reports the end of
     * the animation. Any bit-32 state is dropped.
     */
    public final void crouch() {
        if (facingRight) {
            if (flags != 13) {
                setFlags(13 | directionBits);
                stateFlags |= 64;
                looping = false;
                finished = false;
            }
        } else if (flags != (Integer.MIN_VALUE | 13)) {
            setFlags(Integer.MIN_VALUE | 13 | directionBits);
            stateFlags |= 64;
            looping = false;
            finished = false;
        }
        if ((stateFlags & 32) != 0) {
            stateFlags &= -33;
        }
    }

    /**
     * Sets bit 16 with 6144 in the facing direction. It uses pose 2 normally and pose 8 in the
     * bit-32 state.
     */
    public final void skid() {
        if (facingRight) {
            if ((stateFlags & 32) == 0) {
                if (flags != 2) {
                    setFlags(2);
                }
                velocityX = 6144;
                stateFlags |= 16;
                return;
            }
            if (flags != 8) {
                setFlags(8);
            }
            velocityX = 6144;
            stateFlags |= 16;
            return;
        }
        if ((stateFlags & 32) == 0) {
            if (flags != (Integer.MIN_VALUE | 2)) {
                setFlags(Integer.MIN_VALUE | 2);
            }
            velocityX = -6144;
            stateFlags |= 16;
            return;
        }
        if (flags != (Integer.MIN_VALUE | 8)) {
            setFlags(Integer.MIN_VALUE | 8);
        }
        velocityX = -6144;
        stateFlags |= 16;
    }

    /**
     * Mid-air boost that works only while bit 8 is set, so once per landing or ledge jump. It
     * shows pose 11 and sets 7 px per frame upward (-7168).
     */
    public final void releaseWall() {
        if ((stateFlags & 8) != 0) {
            if (facingRight) {
                setFlags(11 | directionBits);
            } else {
                setFlags(Integer.MIN_VALUE | 11 | directionBits);
            }
            velocityY = -7168;
            stateFlags &= -9;
        }
    }

    /**
     * True once more than delayMs (400 ms) has passed since a jump set lastTimeMs. The start time
     * is not moved here, so later calls keep returning true until the next jump.
     */
    public final boolean isRespawnReady() {
        elapsedMs = System.currentTimeMillis() - lastTimeMs;
        if (elapsedMs > delayMs) {
            elapsedMs = 0L;
            return true;
        }
        return false;
    }

    /**
     * Always moves left: -12288 with bit 16, otherwise -8192.
     */
    public final void slide() {
        if ((stateFlags & 16) != 0) {
            velocityX = -12288;
            return;
        }
        velocityX = -8192;
    }

    /**
     * hurt freezes motion for hurtTimer frames (2), then invincibility lasts 30 frames.
     */
    public final void updateTimers() {
        // Counts down the regrab delay set when the player jumps out of a hang.
        if (stunTimer > 0) {
            stunTimer--;
        }
        if (hurt) {
            hurtTimer--;
            if (facingRight) {
                applyFlags(12);
            } else {
                applyFlags(Integer.MIN_VALUE | 12);
            }
            velocityX = 0;
            velocityY = 0;
            if (hurtTimer <= 0) {
                hurtTimer = 2;
                hurt = false;
                invincible = true;
            }
        }
        if (invincible) {
            invincibleTimer--;
            if (invincibleTimer == 0) {
                invincibleTimer = 30;
                invincible = false;
            }
        }
        // The score digits carry upward. Units 23 with tens 9 gives tens 11 and units 3, and then
        // hundreds goes up by 1 with tens left at 1.
        if (scoreUnits > 9) {
            scoreTens += scoreUnits / 10;
            scoreUnits %= 10;
        }
        if (scoreTens > 9) {
            scoreHundreds += scoreTens / 10;
            scoreTens %= 10;
        }
        if (scoreHundreds > 9) {
            scoreHundreds = 9;
        }
        // Death: health is refilled at once, and losingLife hands the following frames to the
        // sequence in think. Sound stays paused until the respawn.
        if (health <= 0) {
            health = 4;
            hurtTimer = 2;
            hurt = false;
            losingLife = true;
            GameScreen.pauseSound();
            velocityX = 0;
            velocityY = 0;
            accelerationX = 0;
            accelerationY = 0;
            if (facingRight) {
                applyFlags(10);
            } else {
                applyFlags(Integer.MIN_VALUE | 10);
            }
        }
        if (health > 4) {
            health = 4;
        }
        // While the scene is paused for a switch, checkTimeout runs its once-per-second countdown.
        if (Scene.paused) {
            checkTimeout();
        }
        // The bonus pose 17 plays for bonusCount frames, and it ends early if any pose other than
        // 17 or 2 takes over.
        if (showingBonus) {
            if (flags != 17 && flags != 2) {
                showingBonus = false;
            } else {
                applyFlags(17);
                bonusCount--;
                if (bonusCount == 0) {
                    showingBonus = false;
                }
            }
        }
        // The idle pose 14 holds while the player remains in pose 0 or 14. Any other pose ends the
        // idle and resets idleTimer to 30.
        if (idleTriggered) {
            if (flags != 0 && flags != Integer.MIN_VALUE && flags != 14 && flags != (Integer.MIN_VALUE | 14)) {
                idleTriggered = false;
                idleTimer = 30;
                return;
            }
            if (facingRight) {
                applyFlags(14);
                return;
            }
            applyFlags(Integer.MIN_VALUE | 14);
        }
    }

    /**
     * Returns false when a tile-4 edge lies within 4 pixels of the leading edge, 16 pixels above
     * posY. Otherwise it clears bits 2 and 8, which ends a hang and removes the releaseWall boost,
     * and returns true. The wall probes start a hang only on false.
     */
    public final boolean checkHeadroom(TileMap tileMap) {
        int edgeX;
        if (facingRight) {
            edgeX = (posX >> 10) + boxRight;
        } else {
            edgeX = (posX >> 10) + boxLeft;
        }
        for (int offset = -4; offset <= 4; offset++) {
            if (world.tileMap.tileAt(edgeX + offset, (posY >> 10) - 16) == 4) {
                return false;
            }
        }
        stateFlags &= -3;
        stateFlags &= -9;
        return true;
    }

    /**
     * Tests a 12-pixel rise through checkCeiling over the box narrowed by 2 pixels per side, plus
     * checkCeiling's own 2-pixel inset. deltaY is reset to 0 either way, but a hit also leaves
     * velocityY at 0.
     */
    public final boolean canStandUp() {
        deltaY = -12288;
        if (checkCeiling(world.tileMap, boxLeft + 2, boxRight - 2, boxTop)) {
            deltaY = 0;
            return false;
        }
        deltaY = 0;
        return true;
    }

    /**
     * Fires after more than 1000 ms since lastTickMs, which starts at 0. switchSeconds counts down
     * once per firing, and switchOn is indexed by switchIndex, so switchIndex must be 0 to 2.
     */
    public final void checkTimeout() {
        tickDeltaMs = System.currentTimeMillis() - lastTickMs;
        // One tick per elapsed second: sound 4 plays and switchSeconds drops by one. Below 0, the
        // current switch turns off and the pause ends, which stops updateTimers from calling this
        // method.
        if (tickDeltaMs > 1000L) {
            resetTickTimer();
            GameScreen.playSound(4, 200);
            switchSeconds--;
            if (switchSeconds < 0) {
                switchOn[switchIndex] = false;
                Scene.paused = false;
            }
        }
    }

    public final void resetTickTimer() {
        // Starts a new one-second window for checkTimeout.
        lastTickMs = System.currentTimeMillis();
    }

    /**
     * activeFloat must be non-null whenever hasFloat or onFloat is set. Exceptions are only printed.
     */
    public final void checkFloatRoof() {
        try {
            if (!onFloat && hasFloat) {
                // The player can land only while the float contains the player and its timer is 0.
                // A float that fails either test is dropped.
                if (activeFloat.containsPlayer(activeFloat) && activeFloat.timer == 0) {
                    int count = 0;
                    // Landing needs the player at or below the float top and not rising.
                    if (posY >= activeFloat.posY + (activeFloat.boxTop << 10) && velocityY >= 0) {
                        // Kind 17 bounces the player at -18432 and sets the float timer to 1, and
                        // the timer == 0 check above then blocks another landing.
                        if (activeFloat.kind == 17) {
                            posY = activeFloat.posY + (activeFloat.boxTop << 10);
                            velocityY = -18432;
                            accelerationY = 2560;
                            stateFlags &= -2;
                            stateFlags |= 8;
                            activeFloat.setFlags(1);
                            activeFloat.looping = false;
                            activeFloat.timer = 1;
                            if (facingRight) {
                                applyFlags(3);
                            } else {
                                applyFlags(Integer.MIN_VALUE | 3);
                            }
                            activeFloat = null;
                            hasFloat = false;
                            onFloat = false;
                            return;
                        }
                        // A kind-14 float plays its pose 1 when the player lands on it.
                        if (activeFloat.kind == 14) {
                            activeFloat.applyFlags(1);
                        }
                        posY = activeFloat.posY + (activeFloat.boxTop << 10);
                        onFloat = true;
                        // The value 9 puts the player in the grounded state with the boost armed,
                        // and onFloat stops update from calling moveVertical while the player
                        // rides.
                        stateFlags = 9;
                        deltaY = 0;
                        velocityY = 0;
                        accelerationY = 0;
                        deltaX = 0;
                        velocityX = 0;
                        accelerationX = 0;
                        crossStepX = 0;
                        crossStepY = 0;
                        return;
                    }
                } else {
                    activeFloat = null;
                    hasFloat = false;
                    onFloat = false;
                }
            }
            if (onFloat) {
                // Leaving the grounded state, for instance by jumping, drops the float.
                if ((stateFlags & 1) == 0) {
                    activeFloat = null;
                    hasFloat = false;
                    onFloat = false;
                    return;
                }
                // A kind-24 float carries the player vertically, because posY snaps to the float's
                // top on every pass.
                if (activeFloat.kind == 24) {
                    posY = activeFloat.posY + (activeFloat.boxTop << 10);
                }
                // Leaving the float's x range or moving up detaches it.
                if (posX > activeFloat.posX + (activeFloat.boxRight << 10) || posX < activeFloat.posX + (activeFloat.boxLeft << 10) || velocityY < 0) {
                    activeFloat = null;
                    hasFloat = false;
                    onFloat = false;
                    return;
                }
            }
            return;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append(" MainActor checkActiveFloatRoof():").append(ex).toString());
        }
    }

    /**
     * Only one health loss per hit: hurt blocks repeats until updateTimers makes the player
     * invincible.
     */
    public final void hitBlock() {
        // Has no effect while invincible or during the death sequence. The first hit plays sound
        // 6.
        if (!invincible && !losingLife) {
            if (!hurt) {
                hurt = true;
                GameScreen.playSound(6, 255);
                health--;
            }
            return;
        }
    }

    /**
     * Compares the digit total with scoreGoal: hundreds 0, tens 6 and units 6 give 66 and end the
     * level. It then plays sound 5, sets state 24, copies the lives digits into GameScreen's saved
     * fields, saves and returns true.
     */
    public final boolean checkScore() {
        int total;
        if ((total = scoreHundreds * 100 + scoreTens * 10 + scoreUnits) >= scoreGoal) {
            GameScreen.playSound(5, 255);
            exitOpen = false;
            world.state = 24;
            GameScreen.restoreSavedLevel = true;
            GameScreen.savedUnits = lives;
            GameScreen.savedTens = livesTens;
            world.saveLevelSelect();
            world.saveContinue();
            return true;
        }
        return false;
    }
}
