/*
 * Moves an actor rightward across the tile map, splitting each frame's motion into tile-sized
 * steps so that walls, floors and slopes are not skipped. Its movement mode lives in the static
 * stateFlags shared by all walkers: 32 stopped, 1 walking, 8 rising at a wall, 16 falling, and 64
 * once a slope tile has been met ahead. think sets velocity from the mode and stops everything
 * when the walker touches world.board. update then alternates checkAhead for the horizontal step
 * and moveAndCollide for the vertical one, landing on solid tiles 1 and 2 or on the slope tiles 5
 * and 3.
 */
package game;

public final class Walker extends Actor {

   public GameScreen world;
   /**
    * Tile code at the last vertical probe; 5 and 3 are slopes, 1 and 2 solid.
    */
   public int moveState;
   /**
    * Pixels past a wall tile's left edge that checkAhead moves the right edge to before switching
    * to rising.
    */
   public int jumpSpeed;
   public boolean nearPlayer;
   public boolean paused;
   public static int stateFlags;
   /**
    * Tile columns and rows the current motion crosses, counting the start tile; kept from the last
    * update when the motion is not rightward or is upward.
    */
   public int tilesWide;
   public int tilesTall;
   /**
    * Steps still to take on each axis; set to 0 early when a wall, slope or landing ends that
    * axis.
    */
   public int remainingX;
   public int remainingY;
   /**
    * Fixed-point distance into the last tile, used for the final step of a multi-tile move.
    */
   public int offsetX;
   public int offsetY;

   /*!
    * Walker构造函数,关联当前关卡地图
    */
   public Walker(int kind, Animation anim, GameScreen world) {
      super(kind, anim);
      jumpSpeed = 10;
      nearPlayer = false;
      paused = false;
      this.world = world;
      // The screen keeps this walker as helpScene. The shared flags are reset to stopped only.
      world.helpScene = this;
      moveState = 1;
      Walker.stateFlags = 0;
      Walker.stateFlags |= 32;// 标志 (1 << 5)：停止移动
   }

   public final void think() {
      if (!paused) {
         active = false;
      }
      // Speeds are pixels per frame times 1024: walking is 5 px, or 10 when nearPlayer is set;
      // rising adds -6 px (or -12) and falling 8 px (or 16). The flags are tested in order, so
      // stopped overrides the rest.
      if ((Walker.stateFlags & 32) != 0) {
         velocityX = 0;
         velocityY = 0;
         accelerationY = 0;
         accelerationX = 0;
      } else if ((Walker.stateFlags & 1) != 0) {
         if (!nearPlayer) {
            velocityX = 5 * 1024;
            velocityY = 0;
         } else {
            velocityX = 10 * 1024;
            velocityY = 0;
         }
      } else if ((Walker.stateFlags & 8) != 0) {
         if (!nearPlayer) {
            velocityX = 5 * 1024;
            velocityY = -6 * 1024;
         } else {
            velocityX = 10 * 1024;
            velocityY = -12 * 1024;
         }
      } else if ((Walker.stateFlags & 16) != 0) {
         if (!nearPlayer) {
            velocityX = 5 * 1024;
            velocityY = 8 * 1024;
         } else {
            velocityX = 10 * 1024;
            velocityY = 16 * 1024;
         }
      }
      // Walker离玩家很远时加速
      if (world.board.posX - posX > (Scene.viewWidth >> 2) * 2) {
         nearPlayer = true;
      } else {
         nearPlayer = false;
      }
      // Touching the board stops this walker through the shared stopped flag, marks the main actor
      // as losing a life and pauses sound.
      if (collidesWith(this.world.board)) {
         velocityX = 0;
         velocityY = 0;
         accelerationY = 0;
         accelerationX = 0;
         Walker.stateFlags |= 32;
         MainActor.losingLife = true;
         GameScreen.pauseSound();
      }
   }

   public final void update() {
      advanceFrame();
      int remainingActive = 0;
      deltaX = velocityX;
      deltaY = velocityY;
      // 按瓦片大小拆分位移，逐步检测碰撞

      if (deltaX > 0) {
         // Counts tile columns from the right edge now to the right edge after the move: with
         // tileWidth 16, an edge at 35 moving 20 px to 55 gives 3 - 2 + 1 = 2, and offsetX holds
         // 55 % 16 = 7 px.
         tilesWide = ((posX + deltaX >> 10) + boxRight) / this.world.tileMap.tileWidth - ((posX >> 10) + boxRight) / this.world.tileMap.tileWidth + 1;
         if (tilesWide >= 2) {
            offsetX = ((posX + deltaX >> 10) + boxRight) % this.world.tileMap.tileWidth << 10;
         }
      }
      if (deltaY >= 0) {
         // Rows are counted the same way but from posY itself, without a box edge.
         tilesTall = (posY + deltaY >> 10) / this.world.tileMap.tileHeight - (posY >> 10) / this.world.tileMap.tileHeight + 1;
         if (tilesTall >= 2) {
            offsetY = (posY + deltaY >> 10) % this.world.tileMap.tileHeight << 10;
         }
      }
      // The loop runs for the larger count; the shorter axis drops to zero displacement once its
      // steps are used.
      if (tilesTall >= tilesWide) {
         remainingActive = tilesTall;
      } else {
         remainingActive = tilesWide;
      }
      // 循环中减少分开的数量
      remainingX = tilesWide;
      remainingY = tilesTall;
      // Wider分开的同时应用x轴和y轴的移动
      for (int i = 0; i < remainingActive; ++i) {
         // checkAhead rewrites deltaX to this step's distance and moveAndCollide rewrites deltaY,
         // so both run before the position moves.
         if (remainingX != 0) {
            // 只有在向前移动时才检测
            if (velocityX > 0) {
               this.checkAhead(this.world.tileMap, boxTop, boxBottom);
            }
         }
         if (remainingY != 0) {
            this.moveAndCollide(this.world.tileMap);
         }
         posX += deltaX;
         posY += deltaY;

         // Zeroing after the move keeps a finished axis still in later iterations.
         if (remainingX == 0) {
            deltaX = 0;
         }
         if (remainingY == 0) {
            deltaY = 0;
         }
      }
      // capX and capY act as a ceiling when the acceleration is positive and as a floor when it is
      // negative.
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

   public final boolean checkAhead(TileMap tileMap, int top, int bottom) {
      int probeX;
      int scanEnd;
      int rowY;
      // The probe x is the edge tested this step: on a one-tile move, the final right edge; on the
      // first of several, the next tile boundary (edge 35 with tileWidth 16 gives 48); on the
      // last, the edge plus offsetX; in between, one tile ahead.
      if (remainingX == tilesWide) {
         // 第一次迭代匹配总的横向的分开数量
         if (tilesWide == 1) {
            probeX = (posX + deltaX >> 10) + boxRight;
         } else {
            probeX = (posX >> 10) + boxRight + tileMap.tileWidth - ((posX >> 10) + boxRight) % tileMap.tileWidth;
         }
      } else if (remainingX == 1 && tilesWide >= 2) {
         probeX = (posX + offsetX >> 10) + boxRight;
      } else {
         probeX = (posX >> 10) + tileMap.tileWidth + boxRight;
      }
      // Once a slope has been met, the scan stops 20 px above the box bottom instead of 2, so
      // tiles in that lowest band are not tested.
      if ((Walker.stateFlags & 64) != 0) {
         scanEnd = (posY >> 10) + bottom - 20;
      } else {
         scanEnd = (posY >> 10) + bottom - 2;
      }
      // Tiles are tested down the box at one-tile spacing, starting at the box top.
      for (rowY = (posY >> 10) + top; rowY <= scanEnd; rowY += tileMap.tileHeight) {
         int tileAt = tileMap.tileAt(probeX, rowY);
         // The first slope tile seen only sets flag 64 and ends horizontal stepping, leaving
         // deltaX unchanged.
         if ((Walker.stateFlags & 64) == 0 && (tileAt == 5 || tileAt == 3)) {
            Walker.stateFlags |= 64;
            remainingX = 0;
            return true;
         }
         // A wall tile 1 stops the move with the right edge jumpSpeed px past the tile's left
         // edge, and walking is swapped for rising.
         if (tileAt == 1) {
            deltaX = (probeX / tileMap.tileWidth * tileMap.tileWidth + jumpSpeed - boxRight << 10) - posX;
            Walker.stateFlags &= ~1;
            Walker.stateFlags |= 8;
            remainingX = 0;
            return true;
         }
      }
      // With no wall, the walker moves so its right edge reaches probeX, and the mode returns to
      // walking.
      deltaX = (probeX - boxRight << 10) - posX;
      if (remainingX > 0) {
         --remainingX;
      }
      Walker.stateFlags &= ~8;// 取消对于跳跃的检验
      Walker.stateFlags |= 0x1;
      return false;
   }

   public final boolean moveAndCollide(TileMap map) {
      // Picks the vertical step the same way checkAhead picks its probe x.
      if (remainingY == tilesTall) {
         // One row keeps the vertical step as set; the first of several goes down to the next row
         // boundary, the last uses offsetY, and the ones between take a full tile height.
         if (tilesTall == 1) {
            deltaY = deltaY;
         } else {
            deltaY = map.tileHeight - (posY >> 10) % map.tileHeight << 10;
         }
      } else if (remainingY == 1 && tilesTall >= 2) {
         deltaY = offsetY;
      } else {
         deltaY = map.tileHeight << 10;
      }
      // On a slope, the vertical step is replaced by half the horizontal one, upward on tile 5 and
      // downward on tile 3.
      if (moveState == 5) {
         deltaY = -deltaX >> 1;
      } else if (moveState == 3) {
         deltaY = deltaX >> 1;
      }
      int tile = 0;
      int previousMoveState = (moveState);
      int x = (posX + deltaX >> 10);
      int y = (posY + deltaY >> 10);
      // Pixel y of the top of the tile row being entered.
      tile = y / world.tileMap.tileHeight * world.tileMap.tileHeight;

      // The tile at the destination becomes the new moveState; anything other than solid 1 or 2 is
      // handled inside.
      if ((moveState = (world.tileMap.tileAt(x, y))) != 1 && moveState != 2) {
         // 正在向任一一个斜坡靠近的时候
         if (moveState == 5) {
            snapToSlopeUp(x, tile);
            return true;
         }
         if (moveState == 3) {
            snapToSlopeDown(x, tile);
            return true;
         }

         // On leaving a slope, the step is retried with the slope's rise or with no vertical
         // change, and a solid tile there lands the walker.
         if (previousMoveState == 5) {
            if (deltaX < 0) {
               deltaY = -deltaX >> 1;
            } else {
               deltaY = 0;
            }
            x = (posX + deltaX >> 10);
            y = (posY + deltaY >> 10);
            tile = y / world.tileMap.tileHeight * world.tileMap.tileHeight;
            moveState = (world.tileMap.tileAt(x, y));
            if (moveState != 1 && moveState != 2) {
            } else {
               placeOnTile(tile);
               return true;
            }
         } else if (previousMoveState == 3) {
            if (deltaX < 0) {
               deltaY = 0;
            } else {
               deltaY = deltaX >> 1;
            }
            x = (posX + deltaX >> 10);
            y = (posY + deltaY >> 10);
            tile = y / world.tileMap.tileHeight * world.tileMap.tileHeight;
            moveState = (world.tileMap.tileAt(x, y));
            if (moveState == 1 || moveState == 2) {
               placeOnTile(tile);
               return true;
            }
         }
         // Falling starts only when the tiles at both box edges at the current height are empty
         // (code 0).
         if (map.tileAt((posX >> 10) + boxLeft, posY >> 10) == 0 && map.tileAt((posX >> 10) + boxRight, posY >> 10) == 0) {
            setFalling();
         }
         if (remainingY > 0) {
            --remainingY;
         }
         return false;
      }
      // On a solid tile the walker lands one pixel below the top of that tile row.
      placeOnTile(tile);

      if (deltaX == 0) {
         remainingY = 0;
         return true;
      }
      int slopeDeltaY;
      // The probe goes up by half the horizontal step in either direction, to find a slope
      // starting just ahead.
      if (deltaX > 0) {
         slopeDeltaY = -deltaX >> 1;
      } else {
         slopeDeltaY = deltaX >> 1;
      }
      x = (posX + deltaX >> 10);
      y = (posY + slopeDeltaY >> 10);
      tile = y / world.tileMap.tileHeight * world.tileMap.tileHeight;

      // 找到新的瓷砖 - 作为斜坡的一部分
      int nextTile;
      if ((nextTile = (world.tileMap.tileAt(x, y))) == 5) {
         moveState = nextTile;
         snapToSlopeUp(x, tile);
         return true;
      }
      if (nextTile == 3) {
         moveState = nextTile;
         snapToSlopeDown(x, tile);
         return true;
      }
      // Flat ground ends vertical stepping and clears the slope flag.
      remainingY = 0;
      if ((stateFlags & 64) != 0) {
         stateFlags &= ~64;
      }
      return true;
   }

   public final void placeOnTile(int y) {
      // Vertical motion stops, and walking is set unless rising is in progress.
      velocityY = 0;
      accelerationY = 0;
      deltaY = y + 1 << 10;
      deltaY -= posY;
      if ((stateFlags & 8) == 0) {
         stateFlags |= 1;
      }
   }

   public final void snapToSlopeUp(int x, int y) {
      // The offset below the row top falls by 1 px every 2 px of x across each 16 px span: x 3
      // gives 8 - 1 = 7 and x 10 gives 4 - 1 = 3.
      if (x / 8 % 2 == 0) {
         y += 8 - x % 8 / 2;
      } else {
         y += 4 - x % 8 / 2;
      }
      placeOnTile(y);
   }

   public final void snapToSlopeDown(int x, int y) {
      // Mirror of snapToSlopeUp, growing from 0 to 7 across 16 px: x 13 gives 4 + 2 = 6.
      if (x / 8 % 2 == 0) {
         y += 0 + x % 8 / 2;
      } else {
         y += 4 + x % 8 / 2;
      }
      placeOnTile(y);
   }

   public final void setFalling() {
      // The rising flag 8 is left as it is.
      stateFlags &= ~1;
      stateFlags |= 0x10;
   }
}
