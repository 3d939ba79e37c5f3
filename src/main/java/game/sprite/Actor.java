package game.sprite;

import javax.microedition.lcdui.Graphics;

/**
 * Actors are animated game entities. Actor is the base class, that can only be animated and set to loop or stop in
 * the last frame. Positions and velocities are fixed point values with 10 fractional bits.
 */
public class Actor {
	/** Actor type ID, as written into the level data files */
	protected int					type;
	/** Is the actor currently in a game slot */
	public boolean				active;
	/** Actor slot */
	public int					slot;
	/** What sheet to use when animating */
	protected SpriteSheet		sheet;
	/** Will the animation loop? */
	protected boolean			looping;
	/** Draw flags */
	protected int				flags;
	/** set to true when the animation reaches its end */
	protected boolean			animDone;
	/** what step of the animation to draw */
	protected int				frameIndex;
	/** no. of steps in animation */
	protected short				frameLimit;
	/** Hitbox, as offsets from origin (unshifted) */
	protected int					hitLeft, hitRight, hitTop, hitBottom;

	//#region -- momentum --
	/** Actor position on stage, fixed point 22.10 */
	public int					posX, posY;
	/** Previous move (x,y), set at every advance */
	public int					prevVelX, prevVelY;
	/** Current velocity (x,y), fixed point 22.10 */
	public int					velX, velY;
	/** Accelleration (if used), fixed point 22.10 */
	public int					accelX, accelY;
	/** Max movement speed per frame, if used */
	public int					maxVelX, maxVelY;
	//#endregion -- momentum --

	/** sprite tint, if at all */
	public int					tint;
	/** what color map to use */
	public int					palette;
	/** timeout duration in milliseconds */
	protected long				timeoutMs	= 2000;
	/** time the timer was last reset, from currentTimeMillis() */
	protected long				lastTickMs;
	/**
	 * Extra actor data from the level record
	 */
	public int []			frameData;
	/** what is the original position of this actor (spawn point)? */
	protected int					startX;
	protected int					startY;

	public int	lifeCounter = 0;

	public static int maxSlot;

	public Actor(int type, SpriteSheet sheet) {
		this.type = type;
		this.sheet = sheet;
		this.active = false;
		this.looping = true;
	}

	/**
	 * Initializes the actor from its level data record.
	 * 
	 * @param actorData
	 *            the raw data read from the level.
	 * @return false if the actor's slot is locked or its record cannot be read, true otherwise.
	 */
	public final boolean init(byte[] actorData) {
		try {
			// A locked slot leaves the actor untouched and reports false.
			if (GameState.slotLocked[slot]) {
				return false;
			}

			// x and y spawn positions (shifted to facilitate movement)
			int x = GameMIDlet.readUnsigned(actorData, 1, 2);
			int y = GameMIDlet.readUnsigned(actorData, 3, 2);
			// Spawn coordinates are whole pixels shifted into 22.10 fixed point; 100 becomes
			// 102400.
			posX = x << 10;
			posY = y << 10;
			startX = posX;
			startY = posY;

			// reset life counter for these actor types
			if (type == 0x18
					|| type == 0x11
					|| type == 0x0E
					|| type == 0x0C
					|| type == 0x0B
					|| type == 0x0D
					|| type == 0x12
			) {
				lifeCounter = 0;
			}

			// create packed sprite flags
			int spriteFlags = ((int) actorData[5] & 0x3F);
			// In byte 5, bit 7 is the horizontal flip, bit 6 the vertical flip and the low six
			// bits the frame (0..63). For example, 0xC5 gives frame 5 flipped both ways.
			if ((actorData[5] & 0x80) != 0)
				spriteFlags |= 0x80000000;
			if ((actorData[5] & 0x40) != 0)
				spriteFlags |= 0x40000000;
			setFrame(spriteFlags); // draw flags

			// color map ID
			palette = actorData[6];

			// tint defaults to zero (no tint)
			tint = 0;

			// transfer extra level data to actor
			frameData = new int[actorData.length - 7];
			// Bytes from index 7 on are copied as signed values, so 0xFF becomes -1.
			for (int i = 0; i < frameData.length; i++) {
				frameData[i] = actorData[i + 7];
			}

			prevVelX = prevVelY = 0;
			velX = velY = 0;
			accelX = accelY = 0;
			maxVelX = maxVelY = 0;
			// speed limit for type 0
			if (type == 0x00) {
				// 0x3000 is 12 px per tick.
				maxVelX = 0x3000;
				maxVelY = 0x3000;
			}

			return true;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append(" Actor init err:").append(e).toString());
		}
		return false;
	}

	/**
	 * Sets the actor to a particular slot. Sets the actor slot and the actor reference in GameState.actors
	 * 
	 * @param slot
	 *            the actor slot ID to use
	 */
	public final void setSlot(int slot) {
		this.slot = slot;
		active = true;
		GameState.actors[slot] = this;
	}

	/**
	 * Removes an actor from the game
	 */
	public final void release() {
		// boss is cleared before the active check, so releasing a type 0x19 actor always clears
		// it, even when the actor is already inactive.
		if (type == 0x19) {
			GameState.boss = null;
		}

		if ((slot == -1 || !active)) {
			return;
		}

		active = false;
		GameState.actors[slot] = null;

		if (slot < 0 || slot > maxSlot)
			return;

		// release slot if not locked
		if (!GameState.slotLocked[slot]) {
			// A locked slot keeps its number, so the actor stays bound to that slot.
			slot = -1;
		}
	}

	/**
	 * Changes the frame data to reflect a new animation frame (or reinitialize the same frame).
	 * 
	 * @param flags
	 *            packed sprite flags
	 */
	public final void setFrame(int flags) {
		this.flags = flags;
		// Only the low 16 bits select the frame; bits 31 and 30 stay in flags for drawing.
		int frame = flags & 0xFFFF;

		// ignore frames outside the sheet
		if (frame < 0 || frame >= sheet.getFrameCount())
			return;

		if ((this.flags & 0x80000000) == 0) {
			hitLeft = sheet.hitLeft[frame];
			hitRight = sheet.hitRight[frame];
		} else {
			// horizontal flip: turn hitbox
			hitLeft = -sheet.hitRight[frame];
			// A flip mirrors the box about the origin and swaps its edges, so -4..10 becomes
			// -10..4.
			hitRight = -sheet.hitLeft[frame];
		}
		if ((this.flags & 0x40000000) == 0) {
			hitTop = sheet.hitTop[frame];
			hitBottom = sheet.hitBottom[frame];
		} else {
			// vertical flip: turn hitbox
			hitTop = -sheet.hitBottom[frame];
			hitBottom = -sheet.hitTop[frame];
		}
		frameLimit = (short) sheet.getFrameTicks(frame);
		// Every call restarts the animation at step 0.
		frameIndex = 0;
		animDone = false;
	}

	/**
	 * increments animation step for this actor. If this is a looping animation and the step is out of bounds, this
	 * will set the step back to 0. Stopped animations will always show the last step.
	 */
	public final void advanceFrame() {
		// A looping animation returns to step 0; a stopped one stays on its last step. animDone
		// stays true until the next setFrame, looping or not.
		if (++frameIndex >= frameLimit) {
			if (looping)
				frameIndex = 0;
			else
				frameIndex--;

			// animation has come to an end
			animDone = true;
		}
	}

	/**
	 * @return true if the animation has reached its end
	 */
	public final boolean isAnimDone() {
		return animDone;
	}

	/**
	 * Advances the actor by one step, including one animation step. Acceleration is applied to the horizontal
	 * velocity only.
	 */
	public void advance() {
		advanceFrame();
		// Position moves by the velocity from before acceleration. With velX 1024 and accelX 512,
		// the actor moves 1 px this tick and 1.5 px the next. Y is never accelerated.
		prevVelX = velX;
		prevVelY = velY;
		velX += accelX;
		posX += prevVelX;
		posY += prevVelY;
	}

	/**
	 * Executes logic code and changes the frame flags.
	 */
	public void think() {

	}

	/**
	 * paints actor to screen
	 * 
	 * @param g
	 *            graphic context
	 * @param offsetX
	 *            current screen, upper left
	 * @param offsetY
	 *            ditto
	 */
	public void paint(Graphics g, int offsetX, int offsetY) {
		if (!active)
			return;

		// Actor posX and posY are in fixed point, convert to integer
		int x = posX >> 10;
		int y = posY >> 10;
		x -= offsetX;
		y -= offsetY;

		// Check if actor is on-screen
		int flipH = flags & 0x80000000;
		int flipV = flags & 0x40000000;
		int qx;
		int qy;
		if (flipH != 0) {
			// qx is the near edge and qy the far edge. A horizontal flip mirrors the sheet box, so
			// -8..20 becomes -20..8.
			qx = -sheet.boxRight;
			qy = -sheet.boxLeft;
		} else {
			qx = sheet.boxLeft;
			qy = sheet.boxRight;
		}
		// The actor is drawn while any part of its box lies within 0..screenWidth, edges included.
		if (x + qy < 0 || x + qx > GameScreen.screenWidth)
			return;
		if (flipV != 0) {
			qx = -sheet.boxBottom;
			qy = -sheet.boxTop;
		} else {
			qx = sheet.boxTop;
			qy = sheet.boxBottom;
		}
		if (y + qy < 0 || y + qx > GameScreen.screenHeight)
			return;

		// default draw call
		sheet.draw(g, x, y, flags, frameIndex, palette, tint);
	}

	/**
	 * check that hitboxes overlap.
	 * 
	 * @param qx
	 *            left edge
	 * @param qy
	 *            top edge
	 * @param qw
	 *            right edge
	 * @param qh
	 *            bottom edge, all in pixels
	 * @return true if the passed values overlap the current hitbox.
	 */
	public final boolean overlaps(int qx, int qy, int qw, int qh) {
		int x = (posX >> 10) + hitLeft; // shift 10 bits right
		int w = (posX >> 10) + hitRight;
		int y = (posY >> 10) + hitTop;
		int h = (posY >> 10) + hitBottom;

		// overlaps target?
		if (!(w < qx || x > qw || h < qy || y > qh)) {
			return true;
		}
		return false;
	}

	/**
	 * Check if this actor collides with another.
	 * 
	 * @param q
	 *            the other actor
	 * @return true if this actor's collision area overlaps the other's.
	 */
	public final boolean collidesWith(Actor q) {
		// no hitbox?
		if ((hitLeft == hitRight) || (hitTop == hitBottom)
				|| (q.hitLeft == q.hitRight) || (q.hitTop == q.hitBottom)) {
			return false;
		}

		int qx = (q.posX >> 10) + q.hitLeft;
		int qw = (q.posX >> 10) + q.hitRight;
		int qy = (q.posY >> 10) + q.hitTop;
		int qh = (q.posY >> 10) + q.hitBottom;

		return overlaps(qx, qy, qw, qh);
	}

	/**
	 * Resets actor timer to the current time in milliseconds
	 */
	public final void resetTimer() {
		lastTickMs = System.currentTimeMillis();
	}

	/**
	 * Check if the actor timed out
	 * 
	 * @return true if more than timeoutMs passed since the last timer reset
	 */
	public final boolean timedOut() {
		// Strictly greater: exactly timeoutMs elapsed is not yet a timeout.
		if (System.currentTimeMillis() - lastTickMs > timeoutMs)
			return true;
		return false;
	}

	/**
	 * @see Actor#setFrame
	 * @param newFlags
	 *            frame flags
	 */
	public final void setFrameFlags(int newFlags) {
		// setFrame restarts the animation, so calling it every tick with the same flags would hold
		// it on step 0.
		if (flags != newFlags)
			setFrame(newFlags);
	}

	/**
	 * @return draw flags
	 */
	public final int getFlags() {
		return flags;
	}
}
