/*
 * Runs one loaded level. loadScene reads a level resource into a tile map, actor pools, trigger
 * records (captors), per-area id lists and byte-coded scripts. After that the owning screen calls
 * update and paint each frame, and both dispatch on state. Positions use 10 fractional bits, so
 * 1024 units make one pixel. In play (state 0) captors of the current area are tested, actors are
 * rebuilt and sorted, the camera follows, area changes spawn or drop actors, and the rhythm bar
 * advances. In states 1 to 3 a script issues ops and then waits until allOpsReady reports each of
 * them finished. Most state is static and shared with other game classes.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Scene {
	/**
	 * Viewport size in pixels, used for the clip rectangles set in paintWorld and
	 * drawSpeechBubble.
	 */
	private static final int VIEWPORT_WIDTH = 176;
	private static final int VIEWPORT_HEIGHT = 208;

	public static TileMap tileMap;
	/**
	 * Actor pools indexed by animation id. loadSpritePool fills a pool once, and spawnSprite
	 * reuses the first inactive actor in a pool.
	 */
	public static Actor[][] spritePool = new Actor[32][];
	/**
	 * Slot table: slots below firstFreeSlot match the spriteData records by id; slots from
	 * firstFreeSlot on take dynamically spawned actors.
	 */
	public static Actor[] sprites;
	public static SpriteSet dialogSprites;
	public static SpriteSet hudSprites;
	public static EnemyActor[] actorSlots = new EnemyActor[6];
	public static EnemyActor targetActor;
	public static EnemyActor spawnedActor;
	public static EnemyActor effectActor;
	public static EnemyActor timerActor;
	public GameScreen world;
	/**
	 * Scene state read by paint and update: 0 is play, 1 to 3 run a script (2 means waiting on
	 * ops), 4 draws a text-table bubble, 6 and 7 fade in and out around a respawn, and 10 fades
	 * out and then moves to 11.
	 */
	public int state;
	/**
	 * Set to the sprite record count in loadScene; spawnSprite with a negative id searches for an
	 * empty slot from here.
	 */
	public int firstFreeSlot;
	/**
	 * Size of one area in pixels. The map is cut into a grid of such areas, numbered column plus
	 * row times columns.
	 */
	private int tileWidth;

	private int tileHeight;
	/**
	 * Per area, the captor indices that refreshSprites tests each play frame.
	 */
	private byte[][] tileActiveIds;
	/**
	 * Per area, the sprite ids present in it. updateArea walks two of these lists as a merge, so
	 * each list must be in ascending order.
	 */
	private byte[][] tileLoadIds;
	private int tileCount;
	private int currentTile;
	private int keepCount;
	/**
	 * Ids spawned on every loadArea and skipped when updateArea drops the ids of the area being
	 * left.
	 */
	private byte[] keepIds;
	/**
	 * One record per captor: byte 0 is the type, bytes 2 to 17 hold two-byte fields (the rectangle
	 * sits at 10, 12, 14 and 16), and bytes from 18 on are type-specific parameters.
	 */
	private byte[][] captorData;
	public static boolean[] spriteLoaded;
	public static boolean[] activatedFlags;

	/**
	 * Set by one-shot captor types 5 and 6 so checkCaptor ignores them afterwards;
	 * triggerCaptor(index, false) clears it.
	 */
	public boolean[] captorDone;
	/**
	 * Per-captor step for type 4: 0 initialises the lily chain, 1 keeps spawning. checkCaptor
	 * resets it to 0 when the hero is outside a non-type-6 rectangle.
	 */
	private int[] captorState;
	/**
	 * Per sprite id the raw record; byte 0 is the pool index that spawnSprite uses when it is
	 * given a negative pool.
	 */
	public byte[][] spriteData;
	private String[] labels;
	/**
	 * Indexed by textRow, textCol and textSlot. Bit 12 of each code picks the talker and the low
	 * 12 bits index strings.
	 */
	private short[][][] textTable;
	public int sceneVar;
	private String[] strings;
	private byte[][] script;
	/**
	 * Number of entries in opPositions that allOpsReady checks. At most 10 ops can be waited on
	 * together.
	 */
	private int opCount;
	/**
	 * While set, runOp keeps appending to opPositions instead of restarting the count, so every op
	 * between markers 0 and 1 is waited on as one group.
	 */
	private boolean inBlock;
	private int[] opPositions;
	private int scriptIndex;
	private int scriptPos;
	/**
	 * Counted up by stepScript while waiting and compared with the operand of op 10.
	 */
	private int elapsedFrames;
	private static Actor cameraTarget;
	public static MainActor hero;

	/**
	 * True until moveCameraTo latches a step count; set back to true when that pan completes.
	 */
	public boolean cameraPending;
	/**
	 * Frames left for the scripted camera pan to hold on its target.
	 */
	public int cameraSteps;

	public static boolean cameraArrived;
	/**
	 * Scratch buffer of 50 ids that updateArea fills with ids to spawn.
	 */
	private static byte[] pendingIds;

	/**
	 * Active actors sorted by ascending posY, rebuilt on each refreshSprites call, so lower actors
	 * are drawn later and on top. Capacity is 50.
	 */
	private static Actor[] activeSprites;
	private static int activeCount;

	/**
	 * Text of the open speech bubble. Op 6 waits until it is null again, and showSpeech clears it
	 * on key 16.
	 */
	public static String pendingText;
	public static String defaultLabel;

	public static boolean paused;
	public static boolean toneOn;

	/**
	 * Level index whose tone data is loaded; -1 from the static block, so the first loadTone with
	 * a non-negative level reads the resource.
	 */
	private static int loadedTone;
	private static int toneIndex;
	private static int toneMatchIndex;
	private static int toneCount;
	/**
	 * Rows per note: 0 is the index into toneSprites, 1 the key to press, 2 the x offset on the
	 * bar in fixed point, 3 the hit flag.
	 */
	private static int[][] toneData;
	private static Actor[] toneSprites;

	/**
	 * Map bounds in fixed point, set by computeBounds and used by every camera clamp.
	 */
	public static int minX;
	public static int maxX;
	public static int minY;
	public static int maxY;
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Camera top-left in fixed point. cameraVelX and cameraVelY move it only while cameraTarget is
	 * null.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int spawnTileX;
	public static int spawnTileY;
	public static int cameraVelX;
	public static int cameraVelY;
	public static Font hudFont;

	/**
	 * State of the captor type 4 spawner, which chains actors from pool 24 side by side; filled in
	 * triggerCaptor and advanced by updateLily.
	 */
	public static int lilyStartX;
	public static int lilyOffset;
	public static int lilySpawnGap;
	public static int lilyLayer;
	public static int lilyCount;
	public static int lilyBaseX;
	public static int lilyBaseY;
	public static int lilyBaseZ;
	public static int lilyCycle;
	public static EnemyActor lilyPrev;
	public static EnemyActor lilyCurrent;
	public static boolean lilyFirst;

	public static boolean lilyDirection;
	/**
	 * Index into sprites of the actor whose bubble shows pendingText; textRow, textCol and
	 * textSlot pick an entry of textTable for state 4.
	 */
	public static int talkerIndex;
	public static int textRow;
	public static int textCol;
	public static int textSlot;

	/**
	 * Built only through loadScene. A scriptIndex of -1 means no script is running.
	 */
	private Scene() {
		cameraPending = true;

		scriptIndex = -1;
		opCount = 0;
		opPositions = new int[10];
	}

	/**
	 * Reads the two-byte operand at scriptPos through bytesToInt and moves past it, so each op
	 * must read its operands in the order they are stored.
	 */
	public final int readScriptShort() {
		int v = GameMIDlet.bytesToInt(script[scriptIndex], scriptPos, 2);
		scriptPos += 2;
		return v;
	}

	/**
	 * A negative index means the caller has no script and returns false. Otherwise the script
	 * restarts from byte 0 and its first op runs at once, in the same frame.
	 */
	public final boolean startScript(int index) {
		if (index < 0) {
			return false;
		} else {
			scriptIndex = index;
			scriptPos = opCount = 0;
			state = 1;
			stepScript();
			return true;
		}
	}

	/**
	 * Advances one frame of a script. In state 2 it counts a frame and moves to state 3 once every
	 * recorded op reports ready. Any other state runs the next op. Reaching the end of the bytes
	 * clears scriptIndex and returns to play.
	 */
	public final void stepScript() {
		if (scriptIndex == -1) {
			state = 0;
		} else if (scriptPos >= script[scriptIndex].length) {
			scriptIndex = -1;
			state = 0;
		} else if (state == 2) {
			++elapsedFrames;
			if (allOpsReady()) {
				state = 3;
			}
		} else {
			runOp();
		}
	}

	/**
	 * Executes the op at scriptPos. Each op from 2 to 12 stores its opcode position in opPositions
	 * before moving past it, so isOpReady can decode its operands again while waiting. Most ops
	 * finish by zeroing elapsedFrames and entering state 2.
	 */
	public final void runOp() {
		if (!inBlock) {
			opCount = 0;
		}

		int slot;
		switch (script[scriptIndex][scriptPos]) {
			// Opens a block: ops are run recursively until opcode 1, all of them collect in
			// opPositions, and the block then waits on them together.
			case 0:
				++scriptPos;
				inBlock = true;

				while (script[scriptIndex][scriptPos] != 1) {
					runOp();
				}
				break;
			case 1:
				++scriptPos;
				inBlock = false;
				break;
			// Jumps the camera to the pixel coordinates in the operands, converted to fixed point.
			case 2:
				opPositions[opCount++] = scriptPos++;
				tileMap.reset();
				int x = readScriptShort();
				int y = readScriptShort();
				cameraX = x << 10;
				cameraY = y << 10;
				break;
			// Operands are skipped here. The pan itself is driven by isOpReady while the script
			// waits.
			case 3:
				opPositions[opCount++] = scriptPos++;
				readScriptShort();
				readScriptShort();
				break;
			// Reactivates the actor in the given slot, or spawns it with its pool from spriteData,
			// then places it at the pixel position in the operands.
			case 4:
				opPositions[opCount++] = scriptPos++;
				slot = readScriptShort();
				int spriteX = readScriptShort();
				int spriteY = readScriptShort();
				if (sprites[slot] != null) {
					sprites[slot].active = true;
				} else {
					spawnSprite(-1, slot);
				}

				sprites[slot].posX = spriteX << 10;
				sprites[slot].posY = spriteY << 10;
				break;
			case 5:
				opPositions[opCount++] = scriptPos++;
				readScriptShort();
				readScriptShort();
				readScriptShort();
				break;
			case 6:
				opPositions[opCount++] = scriptPos++;
				int talker = readScriptShort();
				int length = readScriptShort();
				// length is a byte count, two bytes per char, so 10 bytes give 5 chars.
				pendingText = readString(talker, script[scriptIndex], scriptPos, length);
				// Skips the text bytes so scriptPos lands on the next opcode.
				scriptPos += length;
				break;
			case 7:
				opPositions[opCount++] = scriptPos++;
				slot = readScriptShort();
				int operand = readScriptShort();
				// low byte is the flag value, bit 15 is moved to the sign bit
				int spriteFlags = operand & 255;
				if ((operand & 32768) != 0) {
					// For example, operand 0x8003 gives flags 3 with the sign bit set.
					spriteFlags |= Integer.MIN_VALUE;
				}

				sprites[slot].setFlags(spriteFlags);
				break;
			case 8:
				opPositions[opCount++] = scriptPos++;
				readScriptShort();
				// Returns before the wait set-up, so the state stays as it was and the next
				// stepScript runs the following op at once.
				return;
			case 9:
				opPositions[opCount++] = scriptPos++;
				readScriptShort();
				readScriptShort();
				readScriptShort();
				break;
			case 10: // wait frames
				opPositions[opCount++] = scriptPos++;
				// The frame count is read again in isOpReady; zeroing elapsedFrames starts the
				// wait now.
				readScriptShort();
				elapsedFrames = 0;
				break;
			case 11: // focus camera on sprite / release
				opPositions[opCount++] = scriptPos++;
				Actor target;
				// A negative slot clears the target, so followCamera then moves the camera by
				// cameraVelX and cameraVelY.
				if ((slot = readScriptShort()) < 0) {
					target = null;
				} else {
					target = sprites[slot];
				}

				setCameraTarget(target);
				break;
			case 12: // set sceneVar
				opPositions[opCount++] = scriptPos++;
				sceneVar = readScriptShort();
				break;
			default:
				// State 0 stops the stepping because update calls stepScript only in states 1 to
				// 3. scriptIndex and scriptPos keep their values.
				state = 0;
				return;
		}

		// Every op that reaches here makes the script wait for the ops it has recorded.
		elapsedFrames = 0;
		state = 2;
	}

	/**
	 * Decodes the op at pos again and reports whether it has finished. Ops 2, 4, 7, 8, 9, 11 and
	 * 12 are done at once. Ops 3 and 5 steer the camera or an actor and report false until
	 * arrival. Op 6 waits for the bubble to be dismissed, and op 10 waits for frames.
	 */
	public final boolean isOpReady(int pos) {
		int idx;
		int x;
		int y;
		Actor act;
		switch (script[scriptIndex][pos]) {
			case 2:
			case 4:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
				return true;
			case 3: {
				// pan the camera towards the target, at most 16 pixels per step
				++pos;
				x = GameMIDlet.bytesToInt(script[scriptIndex], pos, 2);
				pos += 2;
				y = GameMIDlet.bytesToInt(script[scriptIndex], pos, 2);
				int targetX = x << 10;
				int targetY = y << 10;
				// Only one axis is steered per call, X first and then Y. For example, a target 40
				// px to the right sets cameraVelX to 16 px per frame; once within 16 px the camera
				// snaps to the target and the velocity is zeroed. Even the snapping call returns
				// false, so Y starts on a later call.
				if (cameraX > targetX) {
					if (cameraX - targetX > 16384) {
						cameraVelX = -16384;
					} else {
						cameraX = targetX;
						cameraVelX = 0;
					}
					return false;
				}
				if (cameraX < targetX) {
					if (targetX - cameraX > 16384) {
						cameraVelX = 16384;
					} else {
						cameraX = targetX;
						cameraVelX = 0;
					}
					return false;
				}
				if (cameraY > targetY) {
					if (cameraY - targetY > 16384) {
						cameraVelY = -16384;
					} else {
						cameraY = targetY;
						cameraVelY = 0;
					}
					return false;
				}
				if (cameraY < targetY) {
					if (targetY - cameraY > 16384) {
						cameraVelY = 16384;
					} else {
						cameraY = targetY;
						cameraVelY = 0;
					}
					return false;
				}
				break;
			}
			case 5: {
				// move the sprite towards the target, at most 16 pixels per step
				++pos;
				idx = GameMIDlet.bytesToInt(script[scriptIndex], pos, 2);
				pos += 2;
				x = GameMIDlet.bytesToInt(script[scriptIndex], pos, 2);
				pos += 2;
				y = GameMIDlet.bytesToInt(script[scriptIndex], pos, 2);
				act = sprites[idx];
				int targetX = x << 10;
				int targetY = y << 10;
				// Same axis-by-axis steering as op 3, applied to the actor in the given slot
				// through velocityX and velocityY.
				if (act.posX > targetX) {
					if (act.posX - targetX > 16384) {
						act.velocityX = -16384;
					} else {
						act.posX = targetX;
						act.velocityX = 0;
					}
					return false;
				}
				if (act.posX < targetX) {
					if (targetX - act.posX > 16384) {
						act.velocityX = 16384;
					} else {
						act.posX = targetX;
						act.velocityX = 0;
					}
					return false;
				}
				if (act.posY > targetY) {
					if (act.posY - targetY > 16384) {
						act.velocityY = -16384;
					} else {
						act.posY = targetY;
						act.velocityY = 0;
					}
					return false;
				}
				if (act.posY < targetY) {
					if (targetY - act.posY > 16384) {
						act.velocityY = 16384;
					} else {
						act.posY = targetY;
						act.velocityY = 0;
					}
					return false;
				}
				break;
			}
			case 6:
				if (pendingText != null) {
					return false;
				}
				break;
			case 10:
				++pos;
				idx = GameMIDlet.bytesToInt(script[scriptIndex], pos, 2);
				// The operand is a frame count. stepScript increments elapsedFrames before
				// checking, so an operand of 30 becomes ready on the 30th waiting step.
				if (elapsedFrames < idx) {
					return false;
				}
				break;
			default:
				break;
		}

		return true;
	}

	/**
	 * Every recorded op is queried with no short circuit, because ops 3 and 5 move things as a
	 * side effect of being asked.
	 */
	public final boolean allOpsReady() {
		boolean ready = true;

		for (int i = 0; i < opCount; ++i) {
			boolean opReady = isOpReady(opPositions[i]);
			// isOpReady runs before the && so it is still called after an earlier op has reported
			// false.
			ready = ready && opReady;
		}

		return ready;
	}

	/**
	 * Tests one captor and fires it through triggerCaptor. It returns true when fired and false
	 * when the captor is done, was not touched, or an exception occurs. Type 4 fires on every call
	 * without a rectangle test. Type 6 is tested against the help scene, and the other types
	 * against the hero.
	 */
	public final boolean checkCaptor(byte index) {
		try {
			if (captorDone[index]) {
				return false;
			} else if (captorData[index][0] == 4) {
				triggerCaptor(index, true);
				return true;
			} else {
				int x = GameMIDlet.bytesToInt(captorData[index], 10, 2);
				int y = GameMIDlet.bytesToInt(captorData[index], 12, 2);
				int w = GameMIDlet.bytesToInt(captorData[index], 14, 2);
				int h = GameMIDlet.bytesToInt(captorData[index], 16, 2);
				if (captorData[index][0] != 6) {
					if (hero.overlapsRect(x, y, w, h)) {
						triggerCaptor(index, true);
						return true;
					}

					// Leaving the rectangle resets the captor's step, so a type 4 chain starts
					// over on the next entry.
					captorState[index] = 0;
				}

				if (world.helpScene != null && captorData[index][0] == 6
						&& world.helpScene.overlapsRect(x, y, w, h)) {
					triggerCaptor(index, true);
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			System.out.println(" Scene  checkCaptor():" + e);
			return false;
		}
	}

	/**
	 * Passing false only re-arms a one-shot captor. Otherwise the captor's type byte selects the
	 * effect, and exceptions are printed and swallowed.
	 */
	public final void triggerCaptor(int index, boolean active) {
		try {
			if (!active) {
				captorDone[index] = false;
				return;
			}

			switch (captorData[index][0]) {
				// Compares sceneVar with byte 18 and starts one of three scripts. For example,
				// with byte 18 equal to 2 and sceneVar 3, the script in byte 21 runs. A negative
				// script byte starts nothing.
				case 0:
					if (sceneVar < captorData[index][18]) {
						startScript(captorData[index][19]);
					} else if (sceneVar == captorData[index][18]) {
						startScript(captorData[index][20]);
					} else {
						startScript(captorData[index][21]);
					}
					break;
				case 1:
					boolean cc = false;
					switch (captorData[index][19]) {
						case 0:
							if (sceneVar < captorData[index][18])
								cc = true;
							break;
						case 1:
							if (sceneVar == captorData[index][18])
								cc = true;
							break;
						case 2:
							if (sceneVar >= captorData[index][18])
								cc = true;
							break;
					}
				default:
					break;
				// Advances world.levelIndex when sceneVar equals byte 18.
				case 3:
					if (sceneVar == captorData[index][18]) {
						bumpStageCounter();
					}
					break;
				case 4:
					switch (captorState[index]) {
						case 0:
							// Number of non-first spawns before the chain turns; byte 18 of 3
							// gives 2.
							lilyCycle = captorData[index][18] - 1;
							// Distances are stored in units of 8 pixels, so byte 3 becomes 24 px,
							// that is 24576.
							lilyStartX = captorData[index][19] * 8 << 10;
							lilyOffset = captorData[index][20] * 8 << 10;
							lilySpawnGap = captorData[index][21] * 8 << 10;
							lilyLayer = captorData[index][22] * 1024;
							lilyBaseY = GameMIDlet.bytesToInt(captorData[index], 4, 2) * 1024;
							lilyBaseX = GameMIDlet.bytesToInt(captorData[index], 2, 2) * 1024;
							lilyBaseZ = GameMIDlet.bytesToInt(captorData[index], 8, 2) * 1024;
							lilyDirection = true;
							lilyDirection = false;
							lilyFirst = true;
							lilyCurrent = null;
							lilyPrev = null;
							lilyCount = 0;
							captorState[index] = 1;
							break;
						case 1:
							updateLily();
							break;
						case 2:
							captorState[index] = 0;
					}
					break;
				// One-shot: places the help scene at coordinates built from two bytes each as
				// hundreds and units, so bytes 12 and 34 give 1234 px. It then sets
				// Walker.stateFlags to 1.
				case 5:
					captorDone[index] = true;
					world.helpScene.paused = true;
					world.helpScene.active = true;
					world.helpScene.posX = (captorData[index][18] * 100 + captorData[index][19]) * 1024;
					world.helpScene.posY = (captorData[index][20] * 100 + captorData[index][21]) * 1024;
					Walker.stateFlags = 0;
					Walker.stateFlags |= 1;
					break;
				case 6:
					captorDone[index] = true;
					Walker.stateFlags = 0;
					Walker.stateFlags |= 32;
					break;
				// Starts losing a life once the hero's y reaches the two-byte value at offset 4.
				case 7:
					if (hero.posY >= GameMIDlet.bytesToInt(captorData[index], 4, 2) * 1024) {
						MainActor.losingLife = true;
						GameScreen.pauseSound();
					}
					break;
				// Direction gate. Byte 18 selects the axes checked (0 horizontal, 1 vertical, 2
				// both). On the vertical axis byte 20 of 0 requires negative velocityY and any
				// other value positive. On the horizontal axis byte 19 of 0 requires positive
				// velocityX and any other value negative. A board moving the other way leaves the
				// captor unfired.
				case 8:
					if ((captorData[index][18] == 1 || captorData[index][18] == 2)
							&& !(captorData[index][20] == 0 ? world.board.velocityY < 0 : world.board.velocityY > 0)) {
						return;
					}

					if (captorData[index][18] == 0 || captorData[index][18] == 2) {
						if (captorData[index][19] == 0) {
							if (world.board.velocityX <= 0) {
								return;
							}
						} else if (world.board.velocityX >= 0) {
							return;
						}
					}

					// Replaces any existing timer actor with a fresh actor from pool 25. Its
					// position comes from bytes 21 to 24 as hundreds and units, and its start
					// value from byte 25. drawHud draws that value above it.
					if (timerActor != null) {
						timerActor.unregister();
						timerActor = null;
					}

					if (timerActor == null) {
						timerActor = (EnemyActor) spawnSprite(25, -1);
						timerActor.setFlags(0);
						timerActor.posX = (captorData[index][21] * 100 + captorData[index][22]) * 1024;
						timerActor.posY = (captorData[index][23] * 100 + captorData[index][24]) * 1024;
						timerActor.timer = captorData[index][25];
						EnemyActor.lifeCounter = 25;
					}
			}
		} catch (Exception e) {
			System.out.println(" Scene triggerCaptor():" + e);
		}

	}

	/**
	 * Draws by state. States 0 to 3 draw the world, 4 adds a text-table bubble, 6 and 7 draw a
	 * fade around a respawn, and 10 only fades.
	 */
	public final void paint(Graphics g) {
		switch (state) {
			case 0:
				paintWorld(g);
				// This key code from the screen's queue opens the pause menu through enterState
				// with menu order 5, 6, 7, 0, 1, and pauses any playing sound.
				if (1073741824 == world.dequeueKey()) {
					enterState();
					world.menuCount = 7;
					world.menuOrder[0] = 5;
					world.menuOrder[1] = 6;
					world.menuOrder[2] = 7;
					world.menuOrder[3] = 0;
					world.menuOrder[4] = 1;
					world.needsRedraw = true;
					if (GameScreen.isSoundPlaying()) {
						GameScreen.pauseSound();
					}
				}
				break;
			case 1:
			case 2:
			case 3:
				paintWorld(g);
				break;
			case 4:
				paintWorld(g);
				drawTextAt(g);
				break;
			case 5:
			case 8:
			default:
				break;
			case 6:
				paintWorld(g);
				// When the fade-in completes, the hero goes back to the spawn position, the camera
				// re-centres and actors refresh once before fading out into play.
				if (world.stepFadeIn(g)) {
					hero.posX = spawnTileX << 10;
					hero.posY = spawnTileY << 10;
					tileMap.reset();
					computeBounds();
					centerCamera(hero.posX, hero.posY);
					followCamera();
					refreshSprites();
					state = 7;
					return;
				}
				break;
			case 7:
				paintWorld(g);
				if (world.stepFadeOut(g)) {
					state = 0;
				}
				break;
			case 9:
				break;
			case 10:
				if (world.stepFadeOut(g)) {
					state = 11;
				}
		}

	}

	/**
	 * One frame of logic: in play, captors and actors first, then the camera, then the rhythm bar.
	 * Script states step the script first and skip the rhythm bar. Other states do nothing here.
	 */
	public final void update() {
		switch (state) {
			case 0:
				refreshSprites();
				followCamera();
				updateTone();
				break;
			case 1:
			case 2:
			case 3:
				stepScript();
				refreshSprites();
				followCamera();
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			default:
				break;
		}

	}

	/**
	 * Paints the world offset by the camera: the tile map, the sorted actors, the blinking board,
	 * any speech bubble and the HUD. During game over only that screen is drawn. While a life is
	 * being lost the screen is filled and only the board is drawn.
	 */
	public final void paintWorld(Graphics g) {
		if (world.state == 18) {
			world.drawGameOver(g);
		} else {
			// Camera converted to pixels as the offset for every actor draw.
			int x = cameraX >> 10;
			int y = cameraY >> 10;
			if (!MainActor.losingLife) {
				tileMap.paint(g);
				g.setClip(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);

				for (int i = 0; i < activeCount; ++i) {
					// Kind 0 is never drawn. Kind 10 is drawn only while the exit is open or while
					// a help or result scene exists.
					if (activeSprites[i].kind != 0) {
						if (activeSprites[i].kind == 10) {
							if (MainActor.exitOpen) {
								activeSprites[i].draw(g, x, y);
							}

							if (world.helpScene != null || world.resultScene != null) {
								activeSprites[i].draw(g, x, y);
							}
						} else if (activeSprites[i].kind == 24) {
							// Actors of kind 24 are clipped above the lilyBaseZ line while that
							// line is on screen. For example, with the line at 300 px and the
							// camera at 200 px, lineY is 100 and they show only in the top 100
							// rows.
							int lineY = (lilyBaseZ >> 10) - (cameraY >> 10);
							if (lineY > 0 && lineY < VIEWPORT_HEIGHT) {
								g.setClip(0, 0, VIEWPORT_WIDTH, lineY);
								activeSprites[i].draw(g, x, y);
								g.setClip(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
							} else {
								activeSprites[i].draw(g, x, y);
							}
						} else {
							activeSprites[i].draw(g, x, y);
						}
					}
				}

				// While invincible or losing a life, the board is drawn only on odd timer values,
				// which makes it blink.
				if (MainActor.invincible) {
					if (MainActor.invincibleTimer % 2 != 0) {
						world.board.draw(g, x, y);
					}
				} else if (MainActor.losingLife) {
					if (MainActor.lifeTimer % 2 != 0) {
						world.board.draw(g, x, y);
					}
				} else {
					world.board.draw(g, x, y);
				}

				if (pendingText != null) {
					showSpeech(g, sprites[talkerIndex], pendingText);
				}

				drawHud(g);
			} else {
				GameScreen.fillScreen(g, 0);
				world.board.draw(g, x, y);
			}
		}

	}

	/**
	 * In play it first tests the captors of the current area. It then rebuilds the active list
	 * from every active slot in posY order, updates all actors and only then lets each think, so
	 * every think sees positions already updated this frame.
	 */
	public final void refreshSprites() {
		if (state == 0 && tileActiveIds[currentTile] != null) {
			for (int i = 0; i < tileActiveIds[currentTile].length; ++i) {
				checkCaptor(tileActiveIds[currentTile][i]);
			}
		}

		// Clears last frame's references before the list is rebuilt.
		for (int i = 0; i < activeCount; ++i) {
			activeSprites[i] = null;
		}

		activeCount = 0;

		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i] != null && sprites[i].active) {
				addSprite(sprites[i]);
			}
		}

		for (int i = 0; i < activeCount; ++i) {
			activeSprites[i].update();
		}

		for (int i = 0; i < activeCount; ++i) {
			activeSprites[i].think();
		}

	}

	/**
	 * Insertion sort by posY: it scans back past entries with posY at least the new one's and
	 * shifts them right. For example, adding 30 to [10, 30, 50] stops at 10, shifts, and gives
	 * [10, 30(new), 30, 50], so among equal posY the newer actor is drawn first.
	 */
	public final void addSprite(Actor actor) {
		int i;
		if (activeCount > 0) {
			for (i = activeCount - 1; i >= 0 && activeSprites[i].posY >= actor.posY; --i) {
			}

			++i;
			for (int j = activeCount; j > i; --j) {
				activeSprites[j] = activeSprites[j - 1];
				activeSprites[j - 1] = null;
			}
		} else {
			i = 0;
		}

		activeSprites[i] = actor;
		++activeCount;
	}

	public final void setCameraTarget(Actor target) {
		cameraTarget = target;
	}

	public final void focusTileMap() {
		int x = cameraX >> 10;
		int y = cameraY >> 10;
		tileMap.scrollTo(x, y);
	}

	/**
	 * Upper limits are applied before lower ones, so on a map smaller than the view the camera
	 * ends at the minimum.
	 */
	public final void clampCamera() {
		if (cameraX > maxX - viewWidth) {
			cameraX = maxX - viewWidth;
		}

		if (cameraX < minX) {
			cameraX = minX;
		}

		if (cameraY > maxY - viewHeight) {
			cameraY = maxY - viewHeight;
		}

		if (cameraY < minY) {
			cameraY = minY;
		}

	}

	/**
	 * Frames a point horizontally centred and vertically at two-thirds of the view height plus 16
	 * px. On a 208 px view that places the point about 155 px down.
	 */
	public final void centerCamera(int px, int py) {
		cameraX = px - viewWidth / 2;
		cameraY = py - viewHeight / 3 * 2 - 16384;
		clampCamera();
	}

	/**
	 * Rebuilds the current area and then scrolls the tile map to the resulting camera.
	 */
	public final void resetCamera() {
		loadArea();
		focusTileMap();
	}

	/**
	 * Moves the camera in one of four modes. With no target it uses the camera velocity. With the
	 * player in control it chases the target. During a scripted pan it moves to a point until it
	 * has held there. After that it pans back to the board. It then clamps, updates area loading
	 * and scrolls the map. Nothing moves while a life is being lost.
	 */
	public final void followCamera() {
		if (!MainActor.losingLife) {
			if (cameraTarget == null) {
				cameraX += cameraVelX;
				cameraY += cameraVelY;
			} else if (MainActor.inControl) {
				int targetX = cameraTarget.posX - viewWidth / 2;
				int targetY = cameraTarget.posY - viewHeight / 3 * 2 - 16384;
				int dx = cameraX - targetX;
				int dy = cameraY - targetY;
				// Beyond 16 px the step is 16 px plus the target's own velocity. For example, dx
				// of 40 px with the target moving left at 4 px moves the camera 20 px left.
				if (dx > 16384) {
					cameraX -= 16384 - cameraTarget.velocityX;
				} else if (dx < -16384) {
					cameraX += 16384 + cameraTarget.velocityX;
				} else {
					cameraX = targetX;
				}

				if (dy > 16384) {
					cameraY -= 16384 - cameraTarget.velocityY;
				} else if (dy < -16384) {
					cameraY += 16384 + cameraTarget.velocityY;
				} else {
					cameraY = targetY;
				}
			} else if (!cameraArrived) {
				if (!MainActor.flagActive) {
					moveCameraTo(MainActor.panX, MainActor.panY, MainActor.panSpeed, MainActor.panSteps);
				} else {
					// The pan point is built from board.data bytes 1 to 4 as hundreds and units.
					moveCameraTo(world.board.data[1] * 100 + world.board.data[2],
							world.board.data[3] * 100 + world.board.data[4], MainActor.panSpeed, MainActor.panSteps);
				}
			} else {
				moveCameraTowards(world.board.posX, world.board.posY, MainActor.panSpeed);
			}

			clampCamera();
			updateArea();
			focusTileMap();
		}
	}

	/**
	 * Full area reset. It deactivates every pooled actor, respawns the keep ids, centres on the
	 * hero, spawns the current area's ids, tests its captors and loads the level's tone data.
	 * Exceptions are printed and stop the rest of the reset.
	 */
	public final void loadArea() {
		tileMap.reset();

		try {
			for (int i = 0; i < spritePool.length; ++i) {
				if (spritePool[i] != null) {
					for (int j = 0; j < spritePool[i].length; ++j) {
						spritePool[i][j].active = false;
					}
				}
			}

			for (int i = 0; i < keepIds.length; ++i) {
				spawnSprite(-1, keepIds[i]);
			}

			computeBounds();
			cameraTarget = hero;
			centerCamera(cameraTarget.posX, cameraTarget.posY);
			int x = cameraX >> 10;
			int y = cameraY >> 10;
			// For example, with 176 by 208 px areas on a 528 px wide map there are 3 columns, and
			// a camera at (200, 250) gives area 1 + 1 * 3 = 4.
			int targetTile = x / tileWidth + y / tileHeight * (tileMap.getPixelWidth() / tileWidth);
			if (tileLoadIds[targetTile] != null) {
				for (int j = 0; j < tileLoadIds[targetTile].length; ++j) {
					spawnSprite(-1, tileLoadIds[targetTile][j]);
				}
			}

			if (tileActiveIds[targetTile] != null) {
				for (int j = 0; j < tileActiveIds[targetTile].length; ++j) {
					checkCaptor(tileActiveIds[targetTile][j]);
				}
			}

			currentTile = targetTile;
			loadTone(world.levelIndex);
		} catch (Exception e) {
			System.out.println("startup err:" + e);
		}

	}

	/**
	 * When the camera enters another area, the old and new id lists are merged. Ids only in the
	 * old list are unregistered unless kept. Ids only in the new list are queued. Shared ids that
	 * are inactive are unregistered. Queued ids whose slot is empty or inactive are then spawned.
	 * For example, old [2, 5, 7] and new [5, 9] drop 2 and 7 and spawn 9.
	 */
	public final void updateArea() {
		int x = cameraX >> 10;
		int y = cameraY >> 10;
		int targetTile = x / tileWidth + y / tileHeight * (tileMap.getPixelWidth() / tileWidth);
		if (targetTile != currentTile) {
			int ci = 0;
			int ni = 0;
			int pendingCount = 0;

			while (tileLoadIds[currentTile] != null && tileLoadIds[targetTile] != null
					&& ci < tileLoadIds[currentTile].length
					&& ni < tileLoadIds[targetTile].length) {
				byte currentId = tileLoadIds[currentTile][ci];
				byte nextId = tileLoadIds[targetTile][ni];
				if (currentId < nextId) {
					boolean kept = false;

					for (int i = 0; i < keepIds.length; ++i) {
						if (currentId == keepIds[i]) {
							kept = true;
							break;
						}
					}

					if (sprites[currentId] != null && !kept) {
						sprites[currentId].unregister();
					}

					++ci;
				} else if (currentId > nextId) {
					pendingIds[pendingCount++] = tileLoadIds[targetTile][ni++];
				} else {
					++ci;
					++ni;
					if (sprites[currentId] != null && !sprites[currentId].active) {
						sprites[currentId].unregister();
					}
				}
			}

			while (tileLoadIds[currentTile] != null && ci < tileLoadIds[currentTile].length) {
				boolean kept = false;

				for (int i = 0; i < keepIds.length; ++i) {
					if (tileLoadIds[currentTile][ci] == keepIds[i]) {
						kept = true;
						break;
					}
				}

				// Ids left at the end of the old list are unregistered and their slot emptied.
				if (sprites[tileLoadIds[currentTile][ci]] != null && !kept) {
					sprites[tileLoadIds[currentTile][ci]].unregister();
					sprites[tileLoadIds[currentTile][ci]] = null;
				}

				++ci;
			}

			while (tileLoadIds[targetTile] != null && ni < tileLoadIds[targetTile].length) {
				// Id 0 is not queued from the tail of the new list.
				if (tileLoadIds[targetTile][ni] != 0) {
					pendingIds[pendingCount++] = tileLoadIds[targetTile][ni];
				}

				++ni;
			}

			for (int i = 0; i < pendingCount; ++i) {
				if (sprites[pendingIds[i]] == null || !sprites[pendingIds[i]].active) {
					spawnSprite(-1, pendingIds[i]);
				}
			}

			currentTile = targetTile;
		}

	}

	/**
	 * Takes the first inactive actor of the pool; a negative poolIndex looks the pool up in the
	 * record. A non-negative id loads that record and registers at that id, returning null if
	 * loading fails. A negative id registers in the first empty slot at or after firstFreeSlot. It
	 * returns null when no actor or slot is found.
	 */
	public final Actor spawnSprite(int poolIndex, int spriteId) {
		if (poolIndex < 0) {
			poolIndex = spriteData[spriteId][0];
		}

		for (int i = 0; i < spritePool[poolIndex].length; ++i) {
			Actor actor;
			if (!(actor = spritePool[poolIndex][i]).active) {
				if (spriteId >= 0) {
					actor.slot = spriteId;
					if (!actor.load(spriteData[spriteId])) {
						return null;
					}

					actor.register(spriteId);
					return actor;
				}

				for (int j = firstFreeSlot; j < sprites.length; ++j) {
					if (sprites[j] == null) {
						actor.register(j);
						return actor;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Map size in pixels converted to fixed-point camera bounds.
	 */
	public final void computeBounds() {
		minX = 0;
		maxX = tileMap.getPixelWidth();
		minY = 0;
		maxY = tileMap.getPixelHeight();
		minX <<= 10;
		maxX <<= 10;
		minY <<= 10;
		maxY <<= 10;
	}

	public final void bumpStageCounter() {
		world.levelIndex++;
	}

	/**
	 * Drops the level's map, actors and records, and the screen's help and result scenes.
	 * Afterwards these arrays are null, so update and paint must not run on this scene again.
	 */
	public final void unload() {
		tileMap.release();

		for (int i = 0; i < sprites.length; ++i) {
			sprites[i] = null;
		}

		sprites = null;

		for (int i = 0; i < spritePool.length; ++i) {
			if (spritePool[i] != null) {
				for (int j = 0; j < spritePool[i].length; ++j) {
					spritePool[i][j] = null;
				}
			}

			spritePool[i] = null;
		}

		spriteLoaded = null;

		for (int i = 0; i < tileLoadIds.length; ++i) {
			tileLoadIds[i] = null;
		}

		tileLoadIds = null;

		for (int i = 0; i < spriteData.length; ++i) {
			spriteData[i] = null;
		}

		spriteData = null;

		for (int i = 0; i < captorData.length; ++i) {
			captorData[i] = null;
		}

		captorData = null;
		world.helpScene = null;
		world.resultScene = null;
	}

	/**
	 * Creates a pool only when its index is still empty; a later call with another size leaves an
	 * existing pool unchanged.
	 */
	public static final void loadSpritePool(GameScreen screen, int poolIndex, int size) {
		if (spritePool[poolIndex] == null) {
			spritePool[poolIndex] = new Actor[size];

			for (int i = 0; i < size; ++i) {
				spritePool[poolIndex][i] = screen.createActor(poolIndex, Animation.animations[poolIndex]);
			}
		}

	}

	public static final void resetText() {
		talkerIndex = 0;
		pendingText = null;
		textRow = 0;
	}

	/**
	 * Builds a scene from entry index of the level resource. It registers the scene as the
	 * screen's current level before reading and returns null if any read fails. The field order
	 * given below must match the resource exactly.
	 */
	public static final Scene loadScene(GameScreen screen, int index) {
		Scene scene = new Scene();
		screen.currentLevel = scene;
		scene.world = screen;
		// View size in fixed point, for the camera clamps and framing.
		viewWidth = GameScreen.screenWidth << 10;
		viewHeight = GameScreen.screenHeight << 10;

		try {
			// Read in this order: area width and height (shorts), a format byte (format 2 adds two
			// bytes), one skipped byte, and the map id. Then the pool count, and per pool the
			// animation id, extra dynamic slots and pool size. Then captors (length byte plus 18),
			// sprites (length byte plus 7), per area the captor ids to check, the keep ids, per
			// area the sprite ids to load, and the scripts (a count, then per script a short
			// length and its ops).
			DataInputStream in = new DataInputStream(GameMIDlet.openResource("/res/s.bin", index));
			scene.tileWidth = GameMIDlet.readShort(in);
			scene.tileHeight = GameMIDlet.readShort(in);
			int format = in.read();
			if (format == 2) {
				GameMIDlet.readByte(in);
				GameMIDlet.readByte(in);
			}

			GameMIDlet.readByte(in);
			byte mapId = GameMIDlet.readByte(in);
			tileMap = new TileMap(GameScreen.screenWidth, GameScreen.screenHeight);
			tileMap.load(mapId);
			scene.computeBounds();
			int extraSlots = 0;
			int poolCount = in.read();

			for (int i = 0; i < poolCount; ++i) {
				byte animId = GameMIDlet.readByte(in);

				try {
					Animation.load(animId, false);
					// Each pool adds its extra dynamic slots to the total. Errors are caught per
					// pool so the loop goes on to the next one.
					extraSlots += GameMIDlet.readByte(in);
					loadSpritePool(screen, animId, GameMIDlet.readByte(in));
				} catch (Exception e) {
					System.out.println(" err : " + e);
				}
			}

			// The hero is the first actor of pool 0, so pool 0 must be among the pools read above.
			hero = (MainActor) spritePool[0][0];
			byte captorCount = GameMIDlet.readByte(in);

			scene.captorData = new byte[captorCount][];
			scene.captorDone = new boolean[captorCount];
			scene.captorState = new int[captorCount];

			for (int i = 0; i < captorCount; ++i) {
				int size = GameMIDlet.readByte(in);
				// Length byte plus 18, so bytes 0 to 17 are always present. A length of 8 gives a
				// 26-byte record.
				size += 18;
				scene.captorData[i] = new byte[size];
				in.readFully(scene.captorData[i]);
				scene.captorState[i] = 0;
			}

			int spriteCount = in.read();
			// Sprites reserves spriteCount fixed ids followed by the extra dynamic slots.
			scene.firstFreeSlot = spriteCount;
			sprites = new Actor[spriteCount + extraSlots];
			scene.labels = new String[spriteCount];
			scene.spriteData = new byte[spriteCount][];
			spriteLoaded = new boolean[spriteCount];
			activatedFlags = new boolean[spriteCount];
			scene.textTable = new short[spriteCount][][];
			Actor.lastSlot = spriteCount - 1;

			for (int i = 0; i < spriteCount; ++i) {
				int size = GameMIDlet.readByte(in);
				size += 7;
				scene.spriteData[i] = new byte[size];
				in.readFully(scene.spriteData[i]);
				spriteLoaded[i] = false;
				activatedFlags[i] = false;
			}

			// Rows times columns of whole areas; integer division drops partial areas at the map
			// edge.
			scene.tileCount = tileMap.getPixelHeight() / scene.tileHeight * (tileMap.getPixelWidth() / scene.tileWidth);
			scene.tileActiveIds = new byte[scene.tileCount][];

			for (int i = 0; i < scene.tileCount; ++i) {
				byte count = GameMIDlet.readByte(in);
				if (count > 0) {
					scene.tileActiveIds[i] = new byte[count];
					in.readFully(scene.tileActiveIds[i]);
				}
			}

			scene.keepCount = GameMIDlet.readByte(in);
			scene.keepIds = new byte[scene.keepCount];
			in.readFully(scene.keepIds);

			scene.tileLoadIds = new byte[scene.tileCount][];
			for (int i = 0; i < scene.tileCount; ++i) {
				int count = in.read();
				if (count > 0) {
					scene.tileLoadIds[i] = new byte[count];
					in.readFully(scene.tileLoadIds[i]);

					for (int j = 0; j < scene.tileLoadIds[i].length; ++j) {
						if (scene.tileLoadIds[i][j] < 0) {
							// Load ids are kept unsigned, so a stored byte reading -56 becomes
							// 200. The keep and captor lists are not adjusted this way.
							scene.tileLoadIds[i][j] += 256;
						}
					}
				}
			}

			scene.script = new byte[in.read()][];
			for (int i = 0; i < scene.script.length; ++i) {
				scene.script[i] = new byte[GameMIDlet.readShort(in)];
				in.readFully(scene.script[i]);
			}

			in.close();

			scene.sceneVar = 0;
			return scene;
		} catch (Exception e) {
			System.out.println("Exception when load scene: " + e);
			return null;
		}
	}

	/**
	 * Switches the screen to its menu state with seven entries after clearing queued keys.
	 */
	public final void enterState() {
		world.resetKeyQueue();
		world.state = 4;
		world.menuCount = 7;
	}

	/**
	 * Builds the text from two-byte character codes and records the talker. The key queue is
	 * cleared so an earlier press cannot dismiss the new bubble.
	 */
	public final String readString(int talker, byte[] pool, int start, int length) {
		world.resetKeyQueue();
		talkerIndex = talker;
		char[] chars = new char[length / 2];

		for (int i = 0; i < length / 2; start += 2) {
			chars[i] = (char) GameMIDlet.bytesToInt(pool, start, 2);
			++i;
		}

		String str = new String(chars);
		return str;
	}

	/**
	 * Clamps origin x between 10 and 166 minus the content width. The line count is (text width +
	 * 36) / lineHeight + 2. The bubble is raised by 8 plus lines times padding, but not above 10.
	 * For example, a 150 px text with lineHeight 112 gives 3 lines and raises it 56 px.
	 */
	public final int measureBubble(String text, Font font, int lineHeight, int padding, int[] origin) {
		int contentWidth = lineHeight + 16;
		if (origin[0] < 10) {
			origin[0] = 10;
		}

		if (origin[0] + contentWidth > 166) {
			origin[0] = 166 - contentWidth;
		}

		int rawWidth = font.stringWidth(text) + 36;
		int lines = rawWidth / lineHeight + 2;
		origin[1] = origin[1] - 8 - lines * padding;
		if (origin[1] < 10) {
			origin[1] = 10;
		}

		return lines;
	}

	/**
	 * Greedy wrap by pixel width: each row grows one character at a time until its measured width
	 * reaches width or the text ends. The first row is indented 24 px, and anchor 20 is TOP with
	 * LEFT.
	 */
	public final void drawWrappedText(Graphics g, String text, Font font, int x, int y, int width, int lineHeight) {
		if (text == null) {
			return;
		}

		int rowStart = 0;
		int total = text.length();
		boolean firstLine = true;
		g.setFont(font);

		while (rowStart < total) {
			int pixels = x;
			if (firstLine) {
				pixels += 32;
			}

			int end;
			for (end = rowStart + 1; pixels < x + width && end < total;
				 pixels = x + (firstLine ? 24 : 0) + font.substringWidth(text, rowStart, end - rowStart), ++end) {
			}

			int lineX = firstLine ? x + 24 : x;
			g.drawSubstring(text, rowStart, end - rowStart, lineX, y, 20);
			firstLine = false;
			rowStart = end;
			y += lineHeight;
		}
	}

	/**
	 * Draws a bubble for the talker: the name line, then the wrapped message in a blue box with
	 * two-tone borders and flipped corner sprites, set 40 px above the talker and positioned by
	 * measureBubble.
	 */
	public final void drawSpeechBubble(Graphics g, Actor talker, String msg) {
		String name;
		if (talker.slot >= labels.length || labels[talker.slot] == null) {
			name = defaultLabel;
		} else {
			name = labels[talker.slot];
		}

		name = name + ":";
		g.setClip(0, 0, 176, 208);

		// Subtraction binds tighter than the shift, so the fixed-point difference is converted to
		// pixels.
		int tx = talker.posX - cameraX >> 10;
		int ty = talker.posY - cameraY >> 10;
		ty -= 40;
		int[] pos = new int[2];
		pos[0] = tx - 60;
		pos[1] = ty;
		int lines = measureBubble(msg, hudFont, 112, 16, pos);
		int left = pos[0];
		int bubbleW = 112 + 10;
		int bubbleTop = pos[1];
		int bubbleBot = bubbleTop + lines * 16 + 4;
		int bubbleH = bubbleBot - bubbleTop;
		g.setColor(0, 0, 255);
		g.fillRect(left - 4, bubbleTop, bubbleW + 8, bubbleH);
		g.setColor(206, 100, 0);
		g.drawLine(left, bubbleTop, left + bubbleW, bubbleTop);
		g.drawLine(left - 4, bubbleTop, left - 4, bubbleBot);
		g.drawLine(left + bubbleW + 3, bubbleTop, left + bubbleW + 3, bubbleBot);
		g.drawLine(left, bubbleBot, left + bubbleW, bubbleBot);
		g.setColor(255, 186, 33);
		g.drawLine(left, bubbleTop + 1, left + bubbleW, bubbleTop + 1);
		g.drawLine(left - 3, bubbleTop, left - 3, bubbleBot);
		g.drawLine(left + bubbleW + 2, bubbleTop, left + bubbleW + 2, bubbleBot);
		g.drawLine(left, bubbleBot - 1, left + bubbleW, bubbleBot - 1);
		dialogSprites.draw(g, left - 4, bubbleTop, 0, 0, 0);
		dialogSprites.draw(g, left + bubbleW + 4, bubbleTop, SpriteSet.flipXMask, 0, 0);
		dialogSprites.draw(g, left - 4, bubbleBot + 1, SpriteSet.flipYMask, 0, 0);
		dialogSprites.draw(g, left + bubbleW + 4, bubbleBot + 1,
				SpriteSet.flipXMask | SpriteSet.flipYMask, 0, 0);
		// the bubble's tail points towards the speaker
		if (tx - left > left + bubbleW - tx) {
			dialogSprites.draw(g, tx - 10, bubbleBot - 1, 25, 0, 0);
		} else {
			dialogSprites.draw(g, tx + 10, bubbleBot - 1, SpriteSet.flipXMask | 25, 0, 0);
		}

		g.setColor(255, 255, 255);
		g.setFont(hudFont);
		g.drawString(name, left + 8, bubbleTop + 4, Graphics.TOP | Graphics.LEFT);
		drawWrappedText(g, msg, hudFont, left + 8, bubbleTop + 20, 96, 16);
	}

	public final void showSpeech(Graphics g, Actor talker, String msg) {
		drawSpeechBubble(g, talker, msg);
		// Key 16 dismisses the bubble, which lets a waiting op 6 finish.
		if (world.dequeueKey() == 16) {
			pendingText = null;
		}

	}

	/**
	 * For example, code 4101 has bit 12 set and index 5, so string 5 is spoken by
	 * sprites[textRow]; without that bit the speaker is sprites[0].
	 */
	public final void drawTextAt(Graphics g) {
		short code = textTable[textRow][textCol][textSlot];
		boolean otherSlot = (code & 4096) != 0;
		int strIdx = code & 4095;
		Actor talker;
		if (otherSlot) {
			talker = sprites[textRow];
		} else {
			talker = sprites[0];
		}

		drawSpeechBubble(g, talker, strings[strIdx]);
	}

	/**
	 * Digits are frame 27 plus the digit value. Lives and score carry into their tens on each
	 * paint, so 13 lives become tens 1 and units 3. Health shows four pips, frame 38 for full and
	 * 39 for empty.
	 */
	public final void drawHud(Graphics g) {
		hudSprites.draw(g, 8, 8, 37, 0, 0);

		if (world.board.lives >= 10) {
			world.board.livesTens += world.board.lives / 10;
			world.board.lives = world.board.lives % 10;
		}

		if (world.board.livesTens > 0) {
			hudSprites.draw(g, 30, 12, world.board.livesTens + 27, 0, 0);
		}

		hudSprites.draw(g, 40, 12, world.board.lives + 27, 0, 0);

		for (int i = 0; i < 4; ++i) {
			if (i <= world.board.health - 1) {
				hudSprites.draw(g, 10 + i * 10, 30, 38, 0, 0);
			} else {
				hudSprites.draw(g, 10 + i * 10, 30, 39, 0, 0);
			}
		}

		if (world.board.scoreUnits >= 10) {
			world.board.scoreTens += world.board.scoreUnits / 10;
			world.board.scoreUnits = world.board.scoreUnits % 10;
		}

		// Hundreds show only when nonzero, and tens only when nonzero or when hundreds show.
		if (world.board.scoreHundreds != 0) {
			hudSprites.draw(g, 145, GameScreen.screenHeight - 12 - 12, world.board.scoreHundreds + 27, 0, 0);
		}

		if (world.board.scoreHundreds != 0 || world.board.scoreTens > 0) {
			hudSprites.draw(g, 155, GameScreen.screenHeight - 12 - 12, world.board.scoreTens + 27, 0, 0);
		}

		hudSprites.draw(g, 165, GameScreen.screenHeight - 12 - 12, world.board.scoreUnits + 27, 0, 0);
		if (timerActor != null) {
			int tx = timerActor.posX - cameraX >> 10;
			int ty = timerActor.posY - cameraY >> 10;
			// The timer digit sits 2 px lower when the timer actor's frame index is 2 or more.
			if (timerActor.frameIndex < 2) {
				hudSprites.draw(g, tx - 4, ty - 16, timerActor.timer + 27, 0, 0);
			} else {
				hudSprites.draw(g, tx - 4, ty - 14, timerActor.timer + 27, 0, 0);
			}
		}

		drawTone(g);
	}

	/**
	 * Creates the six rhythm actors for animations 26 to 31 once and resets the last one as the
	 * indicator at the bar start; sprite set 15 is the bar background.
	 */
	private void loadEffects() {
		try {
			if (toneSprites == null) {
				toneSprites = new Actor[6];

				for (int i = 26; i <= 31; ++i) {
					Animation.load(i, true);
					toneSprites[i - 26] = new Actor(i, Animation.animations[i]);
				}
			}

			SpriteSet.load(15, true);
			toneSprites[5].active = true;
			toneSprites[5].posX = world.toneBarX + 4096;
			toneSprites[5].posY = world.toneBarY + (GameScreen.screenHeight << 10)
					- SpriteSet.cache[1].heights[17];
			toneSprites[5].setFlags(1);
		} catch (Exception e) {
			System.out.println(" e info : " + e);
		}

	}

	/**
	 * Resets note progress and score. For the level already loaded it only rewinds note positions
	 * and the indicator. Otherwise it reads that level's note list from entry tone - 8 and then
	 * builds the effects.
	 */
	private void loadTone(int tone) {
		try {
			toneIndex = 0;
			toneMatchIndex = 0;
			world.board.scoreUnits = 0;
			world.board.scoreTens = 0;
			if (tone == loadedTone) {
				for (int i = 0; i < toneCount; ++i) {
					// 175104 is 171 px and 200704 is 196 px. A note at 171 px or more counts as
					// off the bar for updateTone and drawTone.
					toneData[2][i] = i == 0 ? 175104 : 200704;
					toneData[3][i] = 0;
				}

				toneSprites[5].active = true;
				toneSprites[5].posX = world.toneBarX + 4096;
				toneSprites[5].posY = world.toneBarY + (GameScreen.screenHeight << 10)
						- SpriteSet.cache[1].heights[17];
				toneSprites[5].setFlags(1);
			} else {
				loadedTone = tone;
				InputStream in = GameMIDlet.openResource("/res/tone.bin", tone - 8);
				toneCount = GameMIDlet.readShort(in);
				toneData = new int[4][toneCount];

				for (int i = 0; i < toneCount; ++i) {
					toneData[0][i] = GameMIDlet.readShort(in);
					toneData[1][i] = GameMIDlet.readShort(in);
					toneData[2][i] = i == 0 ? 175104 : 200704;
					toneData[3][i] = 0;
				}

				in.close();
				loadEffects();
			}
		} catch (Exception e) {
			System.out.print("load tone err: " + e);
		}

	}

	private void toneAction(int action) {
		switch (action) {
			case 0:
				GameScreen.pauseSound();
				toneOn = false;
				break;
			case 1:
				GameScreen.resumeSound();
				toneOn = true;
		}

	}

	public final void onToneHit(int key) {
		// Only the next unmatched note can be hit; a wrong key, or any key once all are hit, does
		// nothing.
		if (toneMatchIndex < toneCount && toneData[1][toneMatchIndex] == key) {
			toneData[3][toneMatchIndex] = 1;
			++toneMatchIndex;
			if (!GameScreen.isSoundPlaying()) {
				toneAction(1);
			}
		}

	}

	/**
	 * Once the current note reaches 30 px, a missed note with sound playing costs health and stops
	 * the sound, and the bar stays on that note. A hit note advances the bar and lowers the score.
	 * Then up to seven notes scroll left 1 px, each following note moving only once the note
	 * before is on the bar. Notes starting at 171 and 196 px therefore end up 25 px apart.
	 */
	private void updateTone() {
		if (toneData[2][toneIndex] <= 30720) {
			if (toneData[3][toneIndex] == 0) {
				if (GameScreen.isSoundPlaying()) {
					MainActor.hurt = true;
					world.board.health--;
					if (world.board.lives < 0) {
						world.board.lives = 0;
						MainActor.losingLife = true;
					}

					toneAction(0);
				}

				return;
			}

			++toneIndex;
			// Borrow from the tens: tens 2 with units 0 becomes tens 1 with units 9; at 0 with 0
			// the score stays 0.
			--world.board.scoreUnits;
			if (world.board.scoreUnits < 0) {
				if (world.board.scoreTens > 0) {
					world.board.scoreUnits = 9;
					--world.board.scoreTens;
				} else {
					world.board.scoreUnits = 0;
				}
			}

			if (toneIndex >= toneCount) {
				// Keeps toneIndex on the last note so later indexing stays in range.
				toneIndex = toneCount - 1;
			}
		}

		for (int i = 0; i < 7; ++i) {
			if (i + toneIndex >= toneCount) {
				break;
			}

			if (i == 0) {
				toneData[2][i + toneIndex] -= 1024;
			} else {
				if (toneData[2][i + toneIndex - 1] >= 175104) {
					break;
				}

				toneData[2][i + toneIndex] -= 1024;
				if (toneData[2][i + toneIndex] >= 175104) {
					break;
				}
			}
		}

	}

	/**
	 * Draws the bar and the indicator, switching its animation to match toneOn. It then draws the
	 * visible notes, flag 0 for not hit and 2 for hit, up to the first note still at 171 px or
	 * more.
	 */
	private void drawTone(Graphics g) {
		try {

			int sw = GameScreen.screenWidth;
			int sh = GameScreen.screenHeight;
			g.setClip(0, 0, sw, sh);
			SpriteSet.cache[15].draw(g, 0, sh - SpriteSet.cache[15].heights[0], 0, 0, 0);
			int camX = world.toneBarX >> 10;
			int camY = world.toneBarY >> 10;
			toneSprites[5].update();
			if ((toneSprites[5].flags & 0xFFFF) == 0) {
				if (toneOn) {
					toneSprites[5].setFlags(1);
				}
			} else if (!toneOn) {
				toneSprites[5].setFlags(0);
			}

			toneSprites[5].draw(g, camX, camY);

			for (int i = 0; i < 7; ++i) {
				if (i + toneIndex >= toneCount) {
					break;
				}

				if (toneData[2][i + toneIndex] >= 175104) {
					break;
				}

				try {
					int x = toneData[2][toneIndex + i] + world.toneBarX;
					int y = world.toneBarY + (GameScreen.screenHeight << 10);
					toneSprites[toneData[0][toneIndex + i]].posX = x;
					toneSprites[toneData[0][toneIndex + i]].posY = y;
					toneSprites[toneData[0][toneIndex + i]].active = true;
					if (toneData[3][toneIndex + i] == 0) {
						toneSprites[toneData[0][toneIndex + i]].setFlags(0);
					} else {
						toneSprites[toneData[0][toneIndex + i]].setFlags(2);
					}

					toneSprites[toneData[0][toneIndex + i]].draw(g, camX, camY);
				} catch (Exception e) {
					System.out.println(" this err: " + e);
				}
			}
		} catch (Exception e) {
			System.out.println(" e info : " + e);
		}

	}

	/**
	 * Scripted pan to a pixel point framed at the view centre. The first call latches steps. Each
	 * call within 16 px of the clamped target snaps to it, counts down a step and opens the exit
	 * or sets the current switch. When the count reaches zero it re-arms and sets cameraArrived,
	 * so the camera holds there for steps frames, the arrival frame included.
	 */
	public final boolean moveCameraTo(int x, int y, int speed, int steps) {
		if (cameraPending) {
			cameraSteps = steps;
			cameraPending = false;
		}

		int targetX = (x << 10) - viewWidth / 2;
		int targetY = (y << 10) - viewHeight / 2;
		if (targetX > maxX - viewWidth) {
			targetX = maxX - viewWidth;
		}

		if (targetX < minX) {
			targetX = minX;
		}

		if (targetY > maxY - viewHeight) {
			targetY = maxY - viewHeight;
		}

		if (targetY < minY) {
			targetY = minY;
		}

		int dx = cameraX - targetX;
		int dy = cameraY - targetY;

		if (dx > (speed << 10)) {
			cameraX -= speed << 10;
		} else if (dx < -16384) {
			cameraX += speed << 10;
		} else {
			cameraX = targetX;
		}

		if (dy > 16384) {
			cameraY -= speed << 10;
		} else if (dy < -16384) {
			cameraY += speed << 10;
		} else {
			cameraY = targetY;
		}

		if (cameraY == targetY && cameraX == targetX) {
			--cameraSteps;
			if (MainActor.flagActive) {
				MainActor.exitOpen = true;
			} else {
				MainActor.switchOn[MainActor.switchIndex] = true;
			}

			if (cameraSteps == 0) {
				cameraPending = true;
				cameraArrived = true;
				return true;
			}
		}

		return false;
	}

	/**
	 * Pans back to a point framed as centerCamera does, with the same clamps and snap distance as
	 * moveCameraTo.
	 */
	public final boolean moveCameraTowards(int px, int py, int speed) {
		int targetX = 0;
		int targetY = 0;
		int x = px - viewWidth / 2;
		int y = py - viewHeight / 3 * 2 - 16384;
		if (x > maxX - viewWidth) {
			x = maxX - viewWidth;
		}

		if (x < minX) {
			x = minX;
		}

		if (y > maxY - viewHeight) {
			y = maxY - viewHeight;
		}

		if (y < minY) {
			y = minY;
		}

		targetX = cameraX - x;
		targetY = cameraY - y;
		if (targetX > speed << 10) {
			cameraX -= speed << 10;
		} else if (targetX < -16384) {
			cameraX += speed << 10;
		} else {
			cameraX = x;
		}

		if (targetY > 16384) {
			cameraY -= speed << 10;
		} else if (targetY < -16384) {
			cameraY += speed << 10;
		} else {
			cameraY = y;
		}

		// On arrival play resumes: inControl is set and cameraArrived cleared, which ends the
		// scripted pan in followCamera.
		if (cameraY == y && cameraX == x) {
			MainActor.inControl = true;
			world.board.resetTickTimer();
			cameraArrived = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Spawns the next chain actor when there is none yet or when the current one's box top has
	 * moved lilySpawnGap or more below lilyBaseY. Each new actor sits on the base line beside the
	 * previous one, lilyOffset apart, to the right or left. With lilyCycle 2 the chain goes first,
	 * two right, two left, and repeats.
	 */
	public final void updateLily() {
		try {
			if (lilyCurrent == null || (lilyCurrent.posY + (lilyCurrent.boxTop << 10)) - lilyBaseY >= lilySpawnGap) {
				lilyPrev = lilyCurrent;
				lilyCurrent = null;
				lilyCurrent = (EnemyActor) spawnSprite(24, -1);
				lilyCurrent.setFlags(0);
				lilyCurrent.timer = 0;
				// The fall speed comes from byte 22 of the captor, scaled to fixed point.
				lilyCurrent.velocityY = lilyLayer;
				if (lilyFirst) {
					lilyCurrent.posY = lilyBaseY - (lilyCurrent.boxBottom << 10);
					lilyCurrent.posX = (lilyBaseX + lilyStartX) - (lilyCurrent.boxLeft << 10);
					lilyFirst = false;
				} else {
					lilyCurrent.posY = lilyBaseY - (lilyCurrent.boxBottom << 10);
					if (!lilyDirection) {
						lilyCurrent.posX = (lilyPrev.posX + (lilyPrev.boxRight << 10) + lilyOffset)
								- (lilyCurrent.boxLeft << 10);
					} else {
						lilyCurrent.posX = (lilyPrev.posX + (lilyPrev.boxLeft << 10) - lilyOffset)
								- (lilyCurrent.boxRight << 10);
					}

					++lilyCount;
				}

				if (lilyCount >= lilyCycle) {
					lilyDirection = !lilyDirection;
					lilyCount = 0;
				}
			}
		} catch (Exception e) {
			System.out.println(" Scene lily(): " + e);
		}

	}

	static {
		hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Fixed 50-entry buffers for queued spawn ids and the sorted active list.
		pendingIds = new byte[50];

		activeSprites = new Actor[50];

		cameraArrived = false;
		// Name shown when the talker has no label of its own.
		defaultLabel = "\u65e0\u540d\u6c0f";
		paused = false;
		loadedTone = -1;
		toneIndex = 0;
		toneMatchIndex = 0;
	}
}
