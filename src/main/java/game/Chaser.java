/*
 * Moves an actor along a fixed route of waypoints and reacts to its distance from world.board.
 * think runs a three-state machine: in state 0 it patrols, in state 1 it moves at double speed
 * while the board is close, and in state 2 it stops and counts down once the board falls too far
 * away. update then moves the actor toward the current waypoint, and advanceWaypoint sets the
 * facing and speed for the next leg. Positions and speeds are fixed point with 10 fractional bits,
 * so table values are shifted left by 10.
 */
package game;

public final class Chaser extends Actor {

	public GameScreen world;
	public int waypoint = 0;
	public boolean firstThink = true;

	// each entry: { facing, x, y, velocityX, velocityY }
	public int[][] waypoints = {
			{ 0, 49, 1208, 6, -4 },
			{ 0, 276, 1059, 6, 0 },
			{ 0, 459, 1059, 0, 6 },
			{ 1, 459, 1157, -6, 0},
			{ 1, 302, 1157, 0, 6},
			{ 0, 302, 1225, 6, 0 },
			{ 0, 493, 1225, 8, -1 },
			{ 0, 624, 1208, 9, -2 },
			{ 0, 783, 1174, 8, -1 },
			{ 0, 888, 1160, 0, -6 },
			{ 0, 888, 992, 6, 0 },
			{ 0, 1015, 992, 6, -3 },
			{ 0, 1248, 865, 6, 0 },
			{ 0, 1334, 865, 0, 6 },
			{ 1, 1344, 1126, -6, 0 },
			{ 1, 1017, 1126, 0, 6 },
			{ 0, 1017, 1253, 6, 0 },
			{ 0, 1530, 1253, 0, -6},
			{ 1, 1530, 1064, 0, -6},
			{ 1, 1530, 863, 0, -6 },
			{ 1, 1530, 729, -5, -2},
			{ 1, 1336, 649, -6, 0 },
			{ 1, 1061, 649, -6, 2 },
			{ 1, 878, 707, -6, 0 },
			{ 0, 705, 707, 0, 6 },
			{ 0, 705, 796, 6, 0 },
			{ 1, 868, 796, 0, 6 },
			{ 1, 868, 870, -6, 0 },
			{ 1, 616, 870, -6, 0 },
			{ 1, 528, 870, -6, 0 },
			{ 1, 294, 870, 0, -6 },
			{ 1, 294, 642, -6, 0 },
			{ 1, 211, 642, -3, 6 },
			{ 1, 74, 879, 0, -6 },
			{ 1, 74, 740, 0, -6 },
			{ 0, 74, 553, 3, -6 },
			{ 1, 121, 455, -4, -1},
			{ 1, 72, 442, 0, -6 },
			{ 0, 72, 326, 2, -7 },
			{ 0, 91, 258, 0, -6 },
			{ 0, 91, 165, 6, 0 },
			{ 0, 204, 165, 0, 6 },
			{ 0, 204, 289, 6, 0 },
			{ 0, 238, 289, 0, 6 },
			{ 0, 238, 448, 9, -4 },
			{ 0, 530, 319, 6, 0 },
			{ 0, 641, 319, 0, -6 },
			{ 0, 641, 229, 6, 0 },
			{ 0, 729, 229, 0, -6 },
			{ 0, 729, 98, 6, 0 },
			{ 0, 858, 98, 6, 3 },
			{ 0, 915, 123, -1, 9 },
			{ 0, 907, 199, -2, 6 },
			{ 0, 884, 264, 2, 9 },
			{ 0, 910, 386, 0, 6 },
			{ 0, 910, 462, 6, 0 },
			{ 0, 1034, 462, 6, 0 },
			{ 0, 1172, 462, 3, 3 },
			{ 0, 1230, 407, 6, 0 },
			{ 0, 1305, 407, 6, -2},
			{ 1, 1395, 371, -4, -6},
			{ 0, 1334, 310, 6, -3 },
			{ 0, 1436, 259, 6, 0 },
			{ 0, 1497, 259, 0, -6 },
			{ 0, 1497, 128, 0, 0 },
			{ 0, 0, 0, 0, 0 }

	};
	
	public int state;
	public int retries = 5;
	public boolean chasing = false;
	/**
	 * In world units, the chase range is 32, loseRangeX is 88, loseRangeY is about 121.3 and
	 * catchRange is 64. Because catchRange is wider than the chase range, a stopped chaser resumes
	 * before it could switch to double speed.
	 */
	public int chaseRangeX = 1 << 15;
	public int chaseRangeY = 1 << 15;
	public int loseRangeX = 88 << 10;
	public int loseRangeY = 124245;
	public int catchRange = 1 << 16;
	
	public int savedSpeedX, savedSpeedY;
	
	public Chaser(int kind, Animation anim, GameScreen world) {
		super(kind, anim);
		this.world = world;
		world.resultScene = this;
	}

	public final void think() {
		
		// A velocityX of 1 is 1/1024 of a unit per tick; it gives update's x check toward waypoint
		// 0 a direction before any leg speed has been loaded.
		if (this.firstThink) {
			this.velocityX = 1;
			this.firstThink = false;
			this.state = 0;
		}
		
		switch (this.state) {
		case 1:
			if (Math.abs(this.world.board.posX - this.posX) > this.chaseRangeX && Math.abs(this.world.board.posY - this.posY) > this.chaseRangeY)
				this.state = 0;
			break;
		case 2:
			// Resuming restores the speed saved on entry to state 2 and clears chasing so the
			// countdown stops.
			if (Math.abs(this.world.board.posX - this.posX) < this.catchRange && Math.abs(this.world.board.posY - this.posY) < this.catchRange) {
				this.state = 0;
				this.chasing = false;
				this.velocityX = savedSpeedX;
				this.velocityY = savedSpeedY;
			}
			break;
		}
		
		// State 1 needs the board within range on both axes, while state 2 needs it beyond the
		// lose range on either axis. The state guards stop each transition from repeating every
		// tick, which would overwrite the saved speed with zero.
		if (this.state != 1 && Math.abs(this.world.board.posX - this.posX) < this.chaseRangeX && Math.abs(this.world.board.posY - this.posY) < this.chaseRangeY) {
			this.state = 1;
		} else if (this.state != 2 && (Math.abs(this.world.board.posX - this.posX) > this.loseRangeX || Math.abs(this.world.board.posY - this.posY) > this.loseRangeY)) {
			this.state = 2;
			this.chasing = true;
			this.lastTickTime = System.currentTimeMillis();
			this.retries = 5;
			
			this.savedSpeedX = this.velocityX;
			this.savedSpeedY = this.velocityY;
			this.velocityX = 0;
			this.velocityY = 0;
		}
		
		// Once per second this plays sound 4 and decrements retries. Starting from 5, retries goes
		// below zero on the sixth tick. state stays 2 afterwards, so the actor keeps waiting for
		// the board.
		if (this.chasing && System.currentTimeMillis() - this.lastTickTime > 1000) {
			this.lastTickTime = System.currentTimeMillis();
			GameScreen.playSound(4, 255);
			this.retries--;
			if (this.retries < 0) {
				MainActor.losingLife = true;
				this.chasing = false;
			}
		}
		
	}
	
	public final void update() {
		advanceFrame();
		if (this.state == 2)
			return;
		int dx, dy;
		if (this.state == 1) {
			dx = velocityX << 1;
			dy = velocityY << 1;
		} else {
			dx = velocityX;
			dy = velocityY;
		}
		// Reaching the target snaps to it, switches legs and returns, so the other axis does not
		// move that tick. For example, at x 270 with speed 6 toward 276, 270 + 6 >= 276, so x
		// snaps to 276 << 10.
		if (velocityX > 0) {
			if (posX + dx >= (waypoints[waypoint][1] << 10)) {
				posX = waypoints[waypoint][1] << 10; 
				advanceWaypoint();
				return;
			}
		} else if (velocityX < 0) {
			if (posX + dx <= (waypoints[waypoint][1] << 10)) {
				posX = waypoints[waypoint][1] << 10; 
				advanceWaypoint();
				return;
			}
		}
		if (velocityY > 0) {
			if (posY + dy >= (waypoints[waypoint][2] << 10)) {
				posY = waypoints[waypoint][2] << 10; 
				advanceWaypoint();
				return;
			}
		} else if (velocityY < 0) {
			if (posY + dy <= (waypoints[waypoint][2] << 10)) {
				posY = waypoints[waypoint][2] << 10; 
				advanceWaypoint();
				return;
			}
		}	
		this.posX += dx;
		this.posY += dy;
	}

	/**
	 * Each row gives both the point to reach and the speed to leave it with, because the row's
	 * velocity is read before waypoint is incremented. Reaching row 0 at (49, 1208) sets speed (6,
	 * -4) toward row 1. The second-last row has zero speed, so no check in update fires again and
	 * the all-zero last row is never passed.
	 */
	public final void advanceWaypoint() {
		// Facing 0 passes only bit 31, which Animation.paint treats as a horizontal flip in its
		// animId argument.
		if (waypoints[waypoint][0] == 0) {
			this.applyFlags(Integer.MIN_VALUE);
		} else {
			this.applyFlags(0);
		}
		this.velocityX = waypoints[waypoint][3] << 10;
		this.velocityY = waypoints[waypoint][4] << 10;
		
		// No row's speed exceeds 9 units (9216), so this 16-unit clamp never changes the current
		// table.
		if (velocityX > (1 << 14))
			velocityX = 1 << 14;
		if (velocityX < -(1 << 14))
			velocityX = -(1 << 14);
		if (velocityY > (1 << 14))
			velocityY = 1 << 14;
		if (velocityY < -(1 << 14))
			velocityY = -(1 << 14);			
		

		
		this.waypoint++;
	}

}
