/*
 * Holds one game object's state: position and motion in fixed point with 10 fractional bits (1024
 * units per pixel), a current animation sequence with its collision box, and a millisecond timer.
 * load parses a byte record into position, flags, palette and trailing data, then setFlags picks
 * the sequence and mirrors its box by the two top flag bits. Each frame, update steps the
 * animation and adds velocity to position, draw culls against the screen and paints through the
 * Animation, and overlaps and collidesWith test boxes in pixels. register and unregister add and
 * remove the actor in the shared Scene.sprites table by slot.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class Actor {

   /**
    * Type code that selects the per-kind branches in load and unregister; 0 is cast to MainActor
    * and 26 to 30 to EnemyActor.
    */
   protected int kind;
   public int layer;
   protected Animation frames;
   public boolean active;
   protected boolean looping;
   /**
    * Low 16 bits select the animation sequence; bit 31 mirrors horizontally and bit 30 vertically.
    */
   protected int flags;
   public int timer;
   protected boolean finished;
   protected int frameIndex;
   protected short frameCount;
   /**
    * Collision box in pixels relative to the position, copied from the current sequence by
    * setFlags and already mirrored.
    */
   protected int boxLeft;
   protected int boxRight;
   protected int boxTop;
   protected int boxBottom;

   public int slot;
   /**
    * Position in fixed point; posX >> 10 is the pixel, so posX 102400 is pixel 100.
    */
   public int posX;
   public int posY;
   /**
    * Displacement for the current step; update copies it from velocity before acceleration is
    * added.
    */
   public int deltaX;
   public int deltaY;
   public int velocityX;
   public int velocityY;
   public int accelerationX;
   public int accelerationY;

   public int capX;
   public int capY;
   public int palette;
   public static int lastSlot;
   public int[] data;
   protected int originX;
   protected int originY;

   /**
    * Lifetime in milliseconds for isTimedOut, 2000 unless changed.
    */
   protected long timeoutMillis;
   protected long lastTickTime;
   
   /*!
    * 构造函数
    */
   public Actor(int id, Animation anim) {
      timer = 0;
      timeoutMillis = 2000;
      kind = id;
      frames = anim;
      // Not active until register places the actor in Scene.sprites.
      active = false;
      looping = true;
   }

   /*!
    * 读取精灵的静态数据
    */
   public final boolean load(byte[] input) {
      // Returns false when the slot is already marked loaded, or when a parse exception is
      // printed.
      try {
         // A slot already marked in Scene.spriteLoaded is skipped, so slot must be set before load
         // is called.
         if (Scene.spriteLoaded[slot]) {
            return false;
         }
         // Bytes 1-2 and 3-4 hold the pixel coordinates; originX and originY keep the starting
         // position.
         int x = GameMIDlet.bytesToInt(input, 1, 2);
         int y = GameMIDlet.bytesToInt(input, 3, 2);
         posX = x << 10;
         posY = y << 10;
         originX = posX;
         originY = posY;
         if (kind == 24 || kind == 17
            || kind == 14 || kind == 12
            || kind == 11 || kind == 13
            || kind == 18) {
            timer = 0;
         }
         // Byte 5 packs the sequence index in its low 6 bits and two flip bits on top, which are
         // moved up to bits 31 and 30; 0xC3 gives index 3 mirrored both ways.
         int startFlags = input[5] & 0x3F;
         if ((input[5] & 0x80) != 0) {
            startFlags |= 0x80000000;
         }
         if ((input[5] & 0x40) != 0) {
            startFlags |= 0x40000000;
         }
         setFlags(startFlags);
         palette = input[6];
         layer = 0;
         // Everything after byte 6 is kept as signed ints, so data[0] is input[7].
         data = new int[input.length - 7];
         for (int i = 0; i < data.length; ++i) {
            data[i] = input[i + 7];
         }
         deltaY = 0;
         deltaX = 0;
         velocityY = 0;
         velocityX = 0;
         accelerationX = 0;
         accelerationY = 0;
         capX = 0;
         capY = 0;
         if (kind == 0) {
            capY = capX = 16384;// 主角的速度上限限制为 16 px 每帧
            ((MainActor)this).goalSlot = input[13];
            return true;
         }
         if (kind >= 26 && kind <= 30) {
            EnemyActor enemy = (EnemyActor)this;
            // input[7] is a signed byte; values from -128 to -2 are shifted into 128 to 254, while
            // -1 stays as no link.
            enemy.linkedSlot = input[7];
            if (enemy.linkedSlot < -1) {
               enemy.linkedSlot += 256;
            }
            // With no link, or with the linked slot already loaded, the enemy starts on sequence
            // 1, otherwise on sequence 0.
            if(enemy.linkedSlot==-1){
               setFlags(1);
               return true;
            }
            if (Scene.spriteLoaded[enemy.linkedSlot]) {
               setFlags(1);
               return true;
            }
            setFlags(0);
         }
      } catch (Exception ex) {
         System.out.println(" Actor init err:" + ex);
         return false;
      }
      return true;
   }

   public final void register(int i) {
      slot = i;

      active = true; 
      Scene.sprites[slot] = this;
   }

   /*!
    * 注销精灵
    */
   public final void unregister() {
      // A kind 25 actor is also held as Scene.timerActor, and that reference is dropped.
      if (kind == 25) {
         Scene.timerActor = null;
      }
      if (slot != -1 && active) {
         active = false;
         Scene.sprites[slot] = null;
         // The slot number is cleared to -1 only when it lies within 0 to lastSlot and is not
         // marked loaded.
         if (slot >= 0 && slot <= Actor.lastSlot && !Scene.spriteLoaded[slot]) {
            slot = -1;
         }
      }
   }

   /*!
    * 设置动画序列部件
    */
   public final void setFlags(int flags) {
      this.flags = flags;
      // An index outside the animation's sequences stores the flags but leaves the box and frame
      // state as they were.
      int index = flags & 0xFFFF;
      if (index < 0 || index >= this.frames.getFrameCount()) {
         return;
      }
      if ((this.flags & 0x80000000) == 0) {
         this.boxLeft = this.frames.frameLeft[index];
         this.boxRight = this.frames.frameRight[index];
      } else {
         this.boxLeft = -this.frames.frameRight[index];
         this.boxRight = -this.frames.frameLeft[index];
      }
      if ((this.flags & 0x40000000) == 0) {
         this.boxTop = this.frames.frameTop[index];
         this.boxBottom = this.frames.frameBottom[index];
      } else {
         this.boxTop = -this.frames.frameBottom[index];
         this.boxBottom = -this.frames.frameTop[index];
      }
      // Restarts the sequence at its first part and clears finished.
      this.frameCount = this.frames.getFramePartCount(index);
      this.frameIndex = 0;
      this.finished = false;
   }

   public final void advanceFrame() {
      ++this.frameIndex;
      // With frameCount 3 the index runs 0, 1, 2, then returns to 0 when looping or stays at 2;
      // finished is set in both cases and only setFlags clears it.
      if (this.frameIndex >= this.frameCount) {
         if (this.looping) {
            this.frameIndex = 0;
         } else {
            --this.frameIndex;
         }
         this.finished = true;
      }
   }

   public final boolean isFinished() {
      return this.finished;
   }

   public void update() {
      advanceFrame();
      deltaX = velocityX;
      deltaY = velocityY;
      velocityX += accelerationX;//为速度加上加速度
      posX += deltaX;
      posY += deltaY;
   }

   public void think() {
   }

   /**
    * cameraX and cameraY are the camera offset. The frame bounds are mirrored with the flags, and
    * frames wholly off screen are not painted.
    */
   public void draw(Graphics g, int cameraX, int cameraY) {
      if (!active) {
         return;
      }
      // Pixel position on screen after removing the camera offset.
      int screenX = (this.posX >> 10) - cameraX;
      int screenY = (this.posY >> 10) - cameraY;
      int flipX = this.flags & 0x80000000;
      int flipY = this.flags & 0x40000000;
      int minEdge;
      int maxEdge;
      // The animation's overall bounds are mirrored like the box in setFlags, and the actor is
      // skipped when its whole extent lies left of 0 or past screenWidth; screenX -40 with a right
      // bound of 30 is culled.
      if (flipX != 0) {
         minEdge = -this.frames.boundRight;
         maxEdge = -this.frames.boundLeft;
      } else {
         minEdge = this.frames.boundLeft;
         maxEdge = this.frames.boundRight;
      }
      if (screenX + maxEdge < 0 || screenX + minEdge > GameScreen.screenWidth) {
         return;
      }
      if (flipY != 0) {
         minEdge = -this.frames.boundBottom;
         maxEdge = -this.frames.boundTop;
      } else {
         minEdge = this.frames.boundTop;
         maxEdge = this.frames.boundBottom;
      }
      if (screenY + maxEdge < 0 || screenY + minEdge > GameScreen.screenHeight) {
         return;
      }
      this.frames.paint(g, screenX, screenY, this.flags, this.frameIndex, this.palette, this.layer);
   }

   /*!
    * 边界框重叠检测
    */
   public final boolean overlaps(int left, int top, int right, int bottom) {
      // Arguments are in pixels. Edges are inclusive, so boxes that only touch count as
      // overlapping.
      int minX = (this.posX >> 10) + this.boxLeft;
      int maxX = (this.posX >> 10) + this.boxRight;
      int minY = (this.posY >> 10) + this.boxTop;
      int maxY = (this.posY >> 10) + this.boxBottom;
      return maxX >= left && minX <= right && maxY >= top && minY <= bottom;
   }

   /**
    * Takes a rectangle as x, y, width and height in pixels.
    */
   public final boolean overlapsRect(int x, int y, int w, int h) {
      return overlaps(x, y, x + w, y + h);
   }

   /*!
    * 碰撞检测
    * 只有有效的边界框才进行碰撞
    */
   public final boolean collidesWith(Actor other) {
      // A zero-width or zero-height box on either actor never collides.
      if (boxLeft == boxRight || boxTop == boxBottom || other.boxLeft == other.boxRight || other.boxTop == other.boxBottom) {
         return false;
      }
      int left = (other.posX >> 10) + other.boxLeft;
      int right = (other.posX >> 10) + other.boxRight;
      int top = (other.posY >> 10) + other.boxTop;
      int bottom = (other.posY >> 10) + other.boxBottom;
      return this.overlaps(left, top, right, bottom);
   }

   public final void resetTimer() {
      // Starts the timeout; lastTickTime begins at 0, so before the first reset isTimedOut is
      // already true.
      this.lastTickTime = System.currentTimeMillis();
   }

   public final boolean isTimedOut() {
      // True once strictly more than timeoutMillis have passed since the last resetTimer.
      return System.currentTimeMillis() - this.lastTickTime > this.timeoutMillis;
   }

   public final void applyFlags(int flags) {
      // Skips setFlags when the flags are unchanged, so the running sequence keeps its frame
      // instead of restarting.
      if (this.flags != flags) {
         this.setFlags(flags);
      }
   }

    public final int getFlags() {
        return this.flags;
    }
}
