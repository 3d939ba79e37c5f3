package game.sprite;

/**
 * A guard that walks along a fixed waypoint path.
 * <ul>
 * <li>the guard moves at double speed while the player is close
 * <li>when the player falls too far behind, the guard stops and sounds an alarm
 * <li>when the alarm count runs out, the game is over
 * </ul>
 */
public final class GuardActor extends Actor {
	/** The game screen this guard belongs to */
	public GameScreen			level;
	/** Which waypoint in the list this guard is currently aiming for */
	public int					waypointIndex	= 0;
	/** Run once on first think call */
	public boolean				firstRun		= true;
	/**
	 * Guard waypoint/path data. For each waypoint, the following fields are used:
	 * <ul>
	 * <li>0 - facing flag (0 = horizontally flipped sprite)</li>
	 * <li>1 - position X, in pixels
	 * <li>2 - position Y, in pixels
	 * <li>3 - velocity X, with direction
	 * <li>4 - velocity Y, with direction
	 * </ul>
	 * <p>
	 * Values are shifted left by 10 bits when used.
	 */
	public int[][]				waypoints		= {
		// flip, x, y, vx, vy
		{ 0, 45, 905, 5, -3 },
		{ 0, 85, 877, 4, -2 },
		{ 0, 129, 857, 4, -2 },
		{ 0, 173, 834, 4, -4 },
		{ 0, 201, 803, 4, 0 },
		{ 1, 340, 803, 0, 4 },
		{ 1, 340, 872, -4, 0 },
		{ 0, 252, 872, 0, 4 },
		{ 0, 252, 938, 4, 0 },
		{ 0, 374, 938, 4, -2 },
		{ 0, 438, 911, 4, 0 },
		{ 0, 499, 911, 6, -2 },
		{ 0, 558, 892, 4, 0 },
		{ 0, 660, 892, 0, -4 },
		{ 0, 660, 750, 4, 0 },
		{ 0, 758, 750, 4, -2 },
		{ 0, 825, 721, 4, -2 },
		{ 0, 892, 696, 4, -4 },
		{ 0, 931, 649, 4, 0 },
		{ 1, 1009, 649, 0, 4 },
		{ 1, 1009, 843, -4, 0 },
		{ 0, 765, 843, 0, 4 },
		{ 0, 765, 951, 4, 0 },
		{ 0, 895, 951, 4, 0 },
		{ 0, 1023, 951, 4, 0 },
		{ 0, 1111, 951, 4, 0 },
		{ 0, 1150, 951, 0, -4 },
		{ 0, 1150, 795, 3, -4 },
		{ 1, 1169, 770, 0, -4 },
		{ 1, 1169, 651, -4, -4 },
		{ 1, 1141, 626, 0, -4 },
		{ 1, 1141, 540, -6, -2 },
		{ 1, 1011, 498, -4, 0 },
		{ 1, 944, 498, -4, 0 },
		{ 1, 858, 498, -4, 0 },
		{ 1, 795, 498, -5, 2 },
		{ 1, 696, 539, -5, 0 },
		{ 0, 520, 539, 0, 6 },
		{ 0, 520, 600, 5, 0 },
		{ 1, 639, 600, 0, 5 },
		{ 1, 639, 651, -4, 0 },
		{ 1, 465, 651, -4, 0 },
		{ 1, 228, 651, 0, -4 },
		{ 1, 228, 466, -4, 0 },
		{ 1, 145, 466, -2, 5 },
		{ 1, 62, 652, 0, -4 },
		{ 0, 62, 409, 2, -5 },
		{ 1, 87, 340, -2, -6 },
		{ 0, 52, 240, 0, -4 },
		{ 0, 52, 147, 4, 0 },
		{ 0, 161, 147, 1, 4 },
		{ 0, 223, 335, 4, -2 },
		{ 0, 284, 307, 4, -4 },
		{ 0, 335, 259, 4, -1 },
		{ 0, 391, 245, 4, 0 },
		{ 0, 493, 245, 0, -4 },
		{ 0, 493, 189, 4, -3 },
		{ 0, 535, 159, 0, -4 },
		{ 0, 535, 79, 4, 0 },
		{ 0, 662, 79, 0, 4 },
		{ 0, 662, 238, 0, 4 },
		{ 0, 662, 351, 4, 0 },
		{ 0, 805, 351, 4, -2 },
		{ 0, 906, 305, 4, -2 },
		{ 0, 968, 275, 5, -2 },
		{ 1, 1035, 251, -2, -4 },
		{ 0, 998, 203, 6, -2 },
		{ 0, 1067, 180, 3, -5 },
		{ 0, 1120, 104, 0, 0 } };

	/**
	 * Guard state: 0 = walking, 1 = player close (double speed), 2 = player too far away (guard stops, alarm runs)
	 */
	public int					state;
	/** Number of alarm sounds left before game over */
	public int					alertCount		= 5;
	/** true while the alarm countdown is running */
	public boolean				alerted			= false;

	//#region - distances -
	/** Distance within which the player counts as close */
	public int					detectX			= 0x6000;
	public int					detectY			= 0x6000;
	/** Distance beyond which the alarm starts */
	public int					loseX			= 0x113B8;
	/**
	 * The alarm starts beyond about 68.9 px on either axis (0x113B8 = 70584 / 1024). It ends only
	 * within chaseRange, 0xC6B0 or about 49.7 px, on both axes, so the guard does not flicker
	 * between states at one distance. detect range 0x6000 is 24 px (24 << 10).
	 */
	public int					loseY			= 0x113B8;
	/** Distance within which the alarm stops again */
	public int					chaseRange		= 0xC6B0;

	/** Velocity to restore when the alarm stops */
	public int					savedVelX;
	public int					savedVelY;
	//#endregion - distances -
	/** true while any guard's alarm is running */
	public static boolean		alarmOn			= false;

	/**
	 * Create guard and register it with the game screen
	 */
	public GuardActor(int type, SpriteSheet anim, GameScreen level) {
		super(type, anim);
		this.level = level;
		level.optionScreen = this;
	}

	/**
	 * Check distance to the player and update state and alarm
	 */
	public final void think() {
		if (firstRun) {
			// start moving on the first update
			this.velX = 1;
			firstRun = false;
			state = 0;
		}

		switch (state) {
		case 1:
			// Leaving state 1 needs the player beyond detect range on both axes; one close axis
			// keeps the double speed.
			if (Math.abs(level.gameScene.posX - posX) > detectX
					&& Math.abs(level.gameScene.posY - posY) > detectY) {
				state = 0;
			}
			break;
		case 2:
			// The saved path velocity is restored here, which is why it must be stored before
			// being zeroed below.
			if (Math.abs(level.gameScene.posX - posX) < chaseRange
					&& Math.abs(level.gameScene.posY - posY) < chaseRange) {
				state = 0;
				alerted = false;
				alarmOn = false;
				velX = savedVelX;
				velY = savedVelY;
			}
			break;
		default:
		}

		// player close by?
		if (state != 1 && Math.abs(level.gameScene.posX - posX) < detectX
				&& Math.abs(level.gameScene.posY - posY) < detectY) {
			state = 1;
		} else
			// sound alarm if player is too far away
			if (state != 2 && (Math.abs(level.gameScene.posX - posX) > loseX || Math
					.abs(level.gameScene.posY - posY) > loseY)) {
				state = 2;
				alerted = true;
				// The timer restarts so the first alarm sound plays only after more than one
				// second.
				this.lastTickMs = System.currentTimeMillis();
				alertCount = 5;

				savedVelX = velX;
				savedVelY = velY;
				velX = 0;
				velY = 0;
				alarmOn = true;
			}

		if (alerted) {
			// alertCount starts at 5 and game over comes when it drops below zero. That is the
			// sixth sound, just over six seconds after the alarm starts, unless the player comes
			// back first.
			if (System.currentTimeMillis() - this.lastTickMs > 1000) {
				this.lastTickMs = System.currentTimeMillis();
				GameScreen.playSound(4, 255);
				alertCount--;
				if (alertCount < 0) {
					Game.gameOver = true;
					// Clearing alerted stops further sounds. state stays 2, so the guard no longer
					// moves.
					alarmOn = false;
					alerted = false;
				}
			}
		}

	}

	/**
	 * Advance guard and check waypoint arrival
	 */
	public final void advance() {
		advanceFrame();

		// Guard stands still while the alarm is on
		if (state == 2) {
			return;
		}

		// Advance toward next waypoint
		int realvx;
		int realvy;
		// Guard moves at double speed while the player is close.
		if (state == 1) {
			realvx = velX << 1;
			realvy = velY << 1;
		} else {
			realvx = velX;
			realvy = velY;
		}

		// Arrival uses the sign of velX but the possibly doubled step, so a double-speed guard
		// snaps onto the waypoint instead of passing it. An X arrival returns before Y moves that
		// tick.
		if (velX > 0) {
			// horizontal gone beyond?
			if ((posX + realvx) >= waypoints[waypointIndex][1] << 10) {
				posX = waypoints[waypointIndex][1] << 10;
				advanceWaypoint();
				return;
			}
		} else if (velX < 0) {
			if ((posX + realvx) <= waypoints[waypointIndex][1] << 10) {
				posX = waypoints[waypointIndex][1] << 10;
				advanceWaypoint();
				return;
			}
		}
		if (velY > 0) {
			if ((posY + realvy) >= waypoints[waypointIndex][2] << 10) {
				posY = waypoints[waypointIndex][2] << 10;
				advanceWaypoint();
				return;
			}
		} else if (velY < 0) {
			if ((posY + realvy) <= waypoints[waypointIndex][2] << 10) {
				posY = waypoints[waypointIndex][2] << 10;
				advanceWaypoint();
				return;
			}
		}
		posX += realvx;
		posY += realvy;
	}

	/**
	 * advance to next way point
	 */
	public final void advanceWaypoint() {
		// set up flips
		if (waypoints[waypointIndex][0] == 0)
			setFrameFlags(0x80000000);
		else
			setFrameFlags(0x00000000);

		// the velocity
		velX = waypoints[waypointIndex][3] << 10;
		velY = waypoints[waypointIndex][4] << 10;
		// An entry's velocity applies when leaving that entry toward the next one. Table values
		// are whole pixels per tick: 4 << 10 = 4096 is 4 px. The clamp at 0x3000 (12 px) leaves
		// values within ±12 unchanged. setFrameFlags replaces all flags, so the frame number
		// resets to 0.
		if (velX > (0x03000)) {
			velX = 0x03000;
		}
		if (velX < -(0x03000)) {
			velX = -0x03000;
		}
		if (velY > (0x03000)) {
			velY = 0x03000;
		}
		if (velY < -(0x03000)) {
			velY = -0x03000;
		}

		// The last entry has zero velocity, so advance never calls this again and the index never
		// runs past the table.
		waypointIndex++;
	}
}
