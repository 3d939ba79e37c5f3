/*
 * Runs the per-frame behaviour of every non-hero actor in a level: pickups, switches and their
 * targets, patrolling and shooting enemies, springs, floats and short-lived effects. The
 * constructor seeds the timer mode bits by kind. After that, think() runs once per frame and
 * branches on kind, reading and writing the hero (world.board) and shared static state in
 * MainActor and Scene, such as the switch arrays, the float claim, the pan values and the slot
 * arrays. Contact with enemies goes through checkEnemyCollision, which either calls kill or
 * hurtPlayer. Positions and velocities are fixed-point with 10 fractional bits, so p pixels is
 * written p << 10.
 */
package game;

/**
 * The timer field holds either a phase number (0 to 3) or the mode bits below, depending on kind.
 * data[1] to data[6] hold per-kind settings that think() reads.
 */
public final class EnemyActor
extends Actor {
    /** Mode bits kept in the timer field; what each phase means depends on the actor kind. */
    public static int ACTIVE_FLAG = 1;
    public static int WAITING_FLAG = 2;
    public static int RETURN_FLAG = 4;
    /** Pixel step per unit of the vertical and horizontal patrol ranges. */
    public static int ROW_SIZE = 8;
    public static int COL_SIZE = 8;
    /**
     * The owning screen. board is the hero and currentLevel spawns new actors; kinds 10 and 3 also
     * check helpScene and resultScene.
     */
    GameScreen world;
    /** Reset to 10 whenever an off-screen slot actor is removed. */
    public int stateCode = 10;
    /**
     * An index into Scene.spriteLoaded. A pickup of kind 16 or 26 to 30 waits on that entry before
     * it becomes collectable.
     */
    public int linkedSlot;
    /** Countdown for the kind-25 timer actor. */
    public static int lifeCounter;

    /**
     * Kinds 4, 5, 7 and 8 start with ACTIVE_FLAG, and kinds 2 and 3 start with WAITING_FLAG so
     * they walk first. Kinds 4, 20 and 23 turn looping off so their animation plays once and
     * isFinished can end a phase. The bits are ORed in, and other kinds add none.
     */
    public EnemyActor(int kind, Animation animation, GameScreen world) {
        super(kind, animation);
        this.world = world;
        switch (kind) {
            case 7: {
                this.timer |= ACTIVE_FLAG;
                break;
            }
            case 4: {
                this.timer |= ACTIVE_FLAG;
                // The non-looping animation is what lets the RETURN_FLAG phase of kind 4 wait on
                // isFinished before it re-arms.
                this.looping = false;
                break;
            }
            case 5: {
                this.timer |= ACTIVE_FLAG;
                break;
            }
            case 3: 
            case 2: {
                this.timer |= WAITING_FLAG;
                break;
            }
            case 1: {
                break;
            }
            case 8: {
                this.timer |= ACTIVE_FLAG;
                break;
            }
            case 20: 
            case 23: {
                this.looping = false;
                break;
            }
        }
    }
    /** Per-frame behaviour, selected by the actor kind */
    public final void think() {
        // Any exception in a kind branch is printed and swallowed, which also skips
        // despawnOffscreen for that frame.
        try {
            switch (this.kind) {
                case 16: 
                case 26: 
                case 27: 
                case 28: 
                case 29: 
                case 30: {
                    int state;
                    // The pickup state is the low byte of flags; higher bits are masked off. State
                    // 0 waits for its linked slot and state 1 is collectable.
                    if ((state = this.flags & 0xFF) == 0) {
                        /** flags=0: switch to state 1 once the slot given by linkedSlot is set */
                        if (Scene.spriteLoaded[this.linkedSlot]) {
                            this.setFlags(1);
                            break;
                        }
                        break;
                    }
                    // States other than 0 and 1 do nothing.
                    if (state != 1) break;
                    /** flags=1: collected on contact; marks its slot and despawns */
                    if (this.collidesWith(this.world.board)) {
                        // Marking the slot is what lets a later pickup whose linkedSlot names this slot
                        // switch to state 1.
                        Scene.spriteLoaded[this.slot] = true;
                        ++this.world.board.scoreUnits;
                        // The level is told which slot was collected after the score count goes
                        // up.
                        this.world.currentLevel.onToneHit(this.slot);
                        this.unregister();
                        this.spawnEffect();
                        if (this.slot == this.world.board.goalSlot) {
                            /** slot matches the hero's goal slot */
                            MainActor.inControl = false;
                            MainActor.flagActive = true;
                            // These are the same pan speed and step count that kind 8 uses, but
                            // panX and panY are left unchanged here.
                            MainActor.panSpeed = 16;
                            MainActor.panSteps = 10;
                        }
                        break;
                    }
                    break;
                }
                case 17: {
                    // When timer is 0, it shows frame 0 and, if no float is claimed and the hero
                    // is near its top edge, claims itself as the float. When timer is 1, it waits
                    // for the animation to end and then returns to 0.
                    if (this.timer == 0) {
                        this.applyFlags(0);
                        if (!MainActor.hasFloat && this.containsPlayer(this)) {
                            MainActor.activeFloat = this;
                            MainActor.hasFloat = true;
                        }
                    }
                    if (this.timer == 1 && this.isFinished()) {
                        this.finished = false;
                        this.timer = 0;
                        break;
                    }
                    break;
                }
                case 10: {
                    // With neither helpScene nor resultScene present, this is an exit: touching it
                    // while MainActor.exitOpen and stateFlags bit 1 are set removes it and sets
                    // world.state to 28. Otherwise it only disappears on contact once checkScore
                    // passes.
                    if (this.world.helpScene == null && this.world.resultScene == null) {
                        if (MainActor.exitOpen && (MainActor.stateFlags & 1) != 0 && this.collidesWith(this.world.board)) {
                            this.unregister();
                            this.world.state = 28;
                            this.world.loadStep = 0;
                            break;
                        }
                        break;
                    }
                    // Contact needs stateFlags bit 1 and a passing checkScore; any of the three
                    // failing keeps the actor.
                    if ((MainActor.stateFlags & 1) == 0 || !this.collidesWith(this.world.board) || !this.world.board.checkScore()) break;
                    this.unregister();
                    break;
                }
                case 8: {
                    // switchDone[data[1]] is set by the kind-9 actor with the same data[1]. Once
                    // it is set, this actor marks its slot and goes away.
                    if (MainActor.switchDone[this.data[1]]) {
                        Scene.spriteLoaded[this.slot] = true;
                        this.unregister();
                        break;
                    }
                    // While the switch is off, untouched and the scene is not paused, the actor
                    // shows frame 0 and waits for contact.
                    if (!MainActor.switchOn[this.data[1]] && !MainActor.switchTouched[this.data[1]] && !Scene.paused) {
                        this.applyFlags(0);
                        // Contact only counts while stateFlags bit 1 is set on the hero state.
                        if ((MainActor.stateFlags & 1) != 0 && this.collidesWith(this.world.board)) {
                            MainActor.inControl = false;
                            // These are two-part values: data[3]=2 and data[4]=40 give panX 240.
                            MainActor.panX = this.data[3] * 100 + this.data[4];
                            MainActor.panY = this.data[5] * 100 + this.data[6];
                            MainActor.panSpeed = 16;
                            MainActor.panSteps = 10;
                            // switchIndex records which of the switch indices started this pan.
                            MainActor.switchIndex = this.data[1];
                            MainActor.switchTouched[this.data[1]] = true;
                            break;
                        }
                        break;
                    }
                    // While switchOn is set the actor shows frame 1. A switch that is touched but
                    // not yet on does nothing further here.
                    if (MainActor.switchOn[this.data[1]]) {
                        this.applyFlags(1);
                        // switchTouched is set on contact above and cleared here, so the pause and
                        // the switchSeconds copy run once per contact, not every frame.
                        if (MainActor.switchTouched[this.data[1]]) {
                            Scene.paused = true;
                            MainActor.switchSeconds = this.data[2];
                            MainActor.switchTouched[this.data[1]] = false;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 9: {
                    // The target shows its active frame and accepts contact only while switchOn
                    // for its data[1] index is set; otherwise it shows frame 0.
                    if (MainActor.switchOn[this.data[1]]) {
                        this.applyFlags(1);
                        // A negative switchSeconds blocks completion. switchSeconds takes data[2]
                        // of the matching kind-8 actor when that actor pauses.
                        if (MainActor.switchSeconds < 0 || !this.collidesWith(this.world.board)) break;
                        // Completing the switch unpauses the scene, marks switchDone so the
                        // matching kind-8 actor removes itself next frame, and marks this actor's
                        // slot.
                        GameScreen.playSound(1, 255);
                        Scene.paused = false;
                        MainActor.switchDone[this.data[1]] = true;
                        Scene.spriteLoaded[this.slot] = true;
                        // When switch indices 0, 1 and 2 are all done, hero control ends and
                        // flagActive is raised, the same as for a goal pickup.
                        if (MainActor.switchDone[0] && MainActor.switchDone[1] && MainActor.switchDone[2]) {
                            MainActor.inControl = false;
                            MainActor.flagActive = true;
                        }
                        this.unregister();
                        break;
                    }
                    this.applyFlags(0);
                    break;
                }
                case 18: {
                    if (this.timer == 0) {
                        /** timer=0: moving until it passes originX; timer=1: hit animation, then removal */
                        if (this.velocityX > 0) {
                            // Moving right, it goes once its left edge reaches originX; moving
                            // left, once its right edge does. With kind 13 setting originX to the
                            // start plus data[4]*COL_SIZE pixels, data[4]=5 gives a 40-pixel
                            // flight.
                            if (this.posX + (this.boxLeft << 10) >= this.originX) {
                                this.unregister();
                            }
                        } else if (this.posX + (this.boxRight << 10) <= this.originX) {
                            this.unregister();
                        }
                        // A hit on a hero that is not invincible switches to frame 1, costs health
                        // and stops looping, so isFinished can end the timer-1 phase.
                        if (!MainActor.invincible && this.collidesWith(this.world.board)) {
                            this.applyFlags(1);
                            this.hurtPlayer();
                            this.looping = false;
                            this.timer = 1;
                        }
                    } else if (this.timer == 1 && this.isFinished()) {
                        this.unregister();
                    }
                    break;
                }
                case 11: {
                    // Phase 0 sets the speed to data[2] << 10 and the facing from data[1] (0 is
                    // right, anything else is left). Phase 1 then bounces between originX plus and
                    // minus data[3]*COL_SIZE pixels, so data[3]=4 gives a range of plus or minus
                    // 32 pixels.
                    if (this.timer == 0) {
                        if (this.data[1] == 0) {
                            this.velocityX = this.data[2] << 10;
                            this.applyFlags(0);
                        } else {
                            this.velocityX = -this.data[2] << 10;
                            this.applyFlags(Integer.MIN_VALUE);
                        }
                        this.timer = 1;
                    } else if (this.timer == 1) {
                        // When the right edge passes the right limit the actor turns left, and
                        // when the left edge passes the left limit it turns right. The velocity
                        // sign carries the new direction into the next frame.
                        if (this.posX + (this.boxRight << 10) >= this.originX + ((this.data[3] * COL_SIZE) << 10)) {
                            this.applyFlags(Integer.MIN_VALUE);
                            this.velocityX = -this.data[2] << 10;
                        }
                        if (this.posX + (this.boxLeft << 10) <= this.originX - ((this.data[3] * COL_SIZE) << 10)) {
                            this.applyFlags(0);
                            this.velocityX = this.data[2] << 10;
                        }
                    }
                    this.checkEnemyCollision();
                    break;
                }
                case 12: {
                    // This works like kind 11, but the limits are absolute pixel values,
                    // data[3]*100+data[4] on the left and data[5]*100+data[6] on the right, and
                    // the facing frame is never changed.
                    if (this.timer == 0) {
                        if (this.data[1] == 0) {
                            this.velocityX = this.data[2] << 10;
                        } else {
                            this.velocityX = -this.data[2] << 10;
                        }
                        this.timer = 1;
                    } else if (this.timer == 1) {
                        // Shift binds more loosely than +, so the whole two-part value is
                        // converted: data[5]=3 and data[6]=20 give 320 << 10.
                        if (this.posX + (this.boxRight << 10) >= this.data[5] * 100 + this.data[6] << 10) {
                            this.velocityX = -this.data[2] << 10;
                        }
                        if (this.posX + (this.boxLeft << 10) <= this.data[3] * 100 + this.data[4] << 10) {
                            this.velocityX = this.data[2] << 10;
                        }
                    }
                    // Contact always costs health. This kind skips checkEnemyCollision, so it can
                    // never be stomped or killed.
                    if (this.collidesWith(this.world.board)) {
                        this.hurtPlayer();
                        break;
                    }
                    break;
                }
                case 13: {
                    if (this.timer == 0) {
                        /** timer=0: face the direction in data[1] (0 = right, 1 = left) and start the wait */
                        if (this.data[1] == 0) {
                            this.applyFlags(0);
                        } else if (this.data[1] == 1) {
                            this.applyFlags(Integer.MIN_VALUE);
                        }
                        // data[2] is scaled by 1000 into timeoutMillis, so 3 gives 3000.
                        this.timeoutMillis = this.data[2] * 1000;
                        this.resetTimer();
                        this.timer = 1;
                        break;
                    }
                    if (this.timer == 1) {
                        /** timer=1: wait until the timeout passes */
                        if (this.isTimedOut()) {
                            this.timer = 2;
                            break;
                        }
                        break;
                    }
                    if (this.timer == 2) {
                        /** timer=2: spawn a kind-18 projectile in the facing direction; timer=3: wait for the animation */
                        Scene.effectActor = (EnemyActor)this.world.currentLevel.spawnSprite(18, -1);
                        if (Scene.effectActor == null) break;
                        if (this.data[1] == 0) {
                            this.applyFlags(1);
                            Scene.effectActor.setFlags(0);
                            // The projectile starts flush with the shooter's right edge: the
                            // shooter's right offset minus the projectile's left offset, shifted
                            // to fixed point.
                            Scene.effectActor.posX = this.posX + (this.boxRight - Scene.effectActor.boxLeft << 10);
                            Scene.effectActor.velocityX = this.data[3] << 10;
                            // originX is the far end of the flight, data[4]*COL_SIZE pixels ahead,
                            // and kind 18 removes the projectile there.
                            Scene.effectActor.originX = Scene.effectActor.posX + (this.data[4] * COL_SIZE << 10);
                            Scene.effectActor.timer = 0;
                        } else if (this.data[1] == 1) {
                            // Facing left uses the same shot frame as facing right, with the high
                            // bit added as in the other left-moving branches.
                            this.applyFlags(Integer.MIN_VALUE | 1);
                            Scene.effectActor.setFlags(Integer.MIN_VALUE);
                            Scene.effectActor.posX = this.posX + (this.boxLeft - Scene.effectActor.boxRight << 10);
                            Scene.effectActor.velocityX = -this.data[3] << 10;
                            Scene.effectActor.originX = Scene.effectActor.posX - (this.data[4] * COL_SIZE << 10);
                            Scene.effectActor.timer = 0;
                        }
                        this.looping = false;
                        // 12288 is 12 << 10, so the projectile starts 12 pixels above the
                        // shooter's position.
                        Scene.effectActor.posY = this.posY - 12288;
                        Scene.effectActor.timer = 0;
                        this.timer = 3;
                        break;
                    }
                    // Phase 3 waits for the non-looping shot animation, then restores looping and
                    // returns to phase 0, which restarts the wait.
                    if (this.timer != 3 || !this.isFinished()) break;
                    this.looping = true;
                    this.finished = false;
                    this.timer = 0;
                    break;
                }
                case 19: {
                    // Contact costs health and nothing else; this kind has no stomp and no
                    // removal.
                    if (this.collidesWith(this.world.board)) {
                        this.hurtPlayer();
                        break;
                    }
                    break;
                }
                case 22: {
                    // On contact the actor marks its slot in spriteLoaded, adds one to lives,
                    // shows the kind-23 effect and removes itself.
                    if (this.collidesWith(this.world.board)) {
                        GameScreen.playSound(2, 255);
                        Scene.spriteLoaded[this.slot] = true;
                        ++this.world.board.lives;
                        this.spawnEffect();
                        this.unregister();
                        break;
                    }
                    break;
                }
                case 24: {
                    // The test point is one pixel above the top edge ((boxTop - 1) << 10). If the
                    // hero was standing on this actor when it is removed, the float claim, onFloat
                    // and the jump flags are all cleared.
                    if (this.posY + (this.boxTop - 1 << 10) >= Scene.lilyBaseZ) {
                        this.unregister();
                        if (MainActor.onFloat && MainActor.activeFloat == this) {
                            MainActor.hasFloat = false;
                            MainActor.activeFloat = null;
                            MainActor.onFloat = false;
                            this.world.board.clearJumpFlags();
                        }
                        this.timer = 1;
                    }
                    // Once timer is 1 after removal, this actor is never claimed as the float
                    // again.
                    if (!MainActor.hasFloat && !MainActor.onFloat && this.timer == 0 && this.containsPlayer(this)) {
                        MainActor.activeFloat = this;
                        MainActor.hasFloat = true;
                        break;
                    }
                    break;
                }
                case 14: {
                    // Only one float can be claimed at a time. While hasFloat is set, this actor
                    // does nothing, not even show its idle frame.
                    if (MainActor.hasFloat) break;
                    this.applyFlags(0);
                    if (!this.containsPlayer(this)) break;
                    MainActor.activeFloat = this;
                    MainActor.hasFloat = true;
                    break;
                }
                case 25: {
                    // lifeCounter is static and each kind-25 actor decrements it once per frame,
                    // so two such actors count down twice as fast.
                    --EnemyActor.lifeCounter;
                    // At zero or below, Scene.timerActor is removed once and set to null, so later
                    // frames skip the removal.
                    if (EnemyActor.lifeCounter > 0 || Scene.timerActor == null) break;
                    Scene.timerActor.unregister();
                    Scene.timerActor = null;
                    break;
                }
                case 21: {
                    // While health is 4 or more the pickup stays in place; below that, contact
                    // adds one health and removes it.
                    if (this.world.board.health >= 4 || !this.collidesWith(this.world.board)) break;
                    GameScreen.playSound(2, 255);
                    Scene.spriteLoaded[this.slot] = true;
                    ++this.world.board.health;
                    this.spawnEffect();
                    this.unregister();
                    break;
                }
                case 20: {
                    // The constructor turned looping off, so isFinished becomes true after one
                    // play. The frame and finished flag are reset before removal.
                    if (!this.isFinished()) break;
                    this.frameIndex = 0;
                    this.finished = false;
                    this.unregister();
                    break;
                }
                case 23: {
                    if (!this.isFinished()) break;
                    this.frameIndex = 0;
                    this.finished = false;
                    this.unregister();
                    // Clearing targetActor stops spawnEffect from unregistering this actor a
                    // second time.
                    Scene.targetActor = null;
                    break;
                }
                case 4: {
                    // ACTIVE_FLAG means armed. A launch only happens while the hero's flags are
                    // exactly 4 or 5, with or without the high bit; any other hero frame just
                    // shows frame 0.
                    if ((this.timer & ACTIVE_FLAG) != 0) {
                        if (this.world.board.getFlags() == (Integer.MIN_VALUE | 4) || this.world.board.getFlags() == 4 || this.world.board.getFlags() == (Integer.MIN_VALUE | 5) || this.world.board.getFlags() == 5) {
                            if (!this.collidesWith(this.world.board)) {
                                this.applyFlags(0);
                            } else {
                                // This puts the hero on this actor's top edge and launches it
                                // upward at -18 << 10 per step, slowed by 2.5 << 10 (2560) each
                                // step.
                                this.world.board.posY = this.posY + (this.boxTop << 10);
                                this.world.board.velocityY = -18432;
                                this.world.board.accelerationY = 2560;
                                // On the shared hero state, bit 1 is cleared and bit 8 is set,
                                // then the hero shows frame 3 in its facing direction.
                                MainActor.stateFlags &= ~1;
                                MainActor.stateFlags |= 8;
                                this.setFlags(1);
                                if (MainActor.facingRight) {
                                    this.world.board.applyFlags(3);
                                } else {
                                    this.world.board.applyFlags(Integer.MIN_VALUE | 3);
                                }
                                // Moving from ACTIVE_FLAG to RETURN_FLAG makes the launch fire
                                // once. The actor re-arms only after its non-looping frame-1
                                // animation finishes.
                                this.timer &= ~ACTIVE_FLAG;
                                this.timer = (this.timer | RETURN_FLAG);
                            }
                        } else {
                            this.applyFlags(0);
                        }
                    } else if ((this.timer & RETURN_FLAG) != 0 && this.isFinished()) {
                        this.finished = false;
                        this.frameIndex = 0;
                        this.timer &= ~RETURN_FLAG;
                        this.timer = (this.timer | ACTIVE_FLAG);
                    }
                    // This runs whatever the mode is: contact while stateFlags bit 1 is set clears
                    // bit 0x10 (0xFFFFFFEF is ~0x10) and pushes the hero sideways out of the box.
                    if ((MainActor.stateFlags & 1) != 0 && this.collidesWith(this.world.board)) {
                        MainActor.stateFlags &= 0xFFFFFFEF;
                        if (MainActor.facingRight) {
                            // This pushes the hero out on the side it came from, leaving a
                            // 1-pixel (1024) gap.
                            this.world.board.posX = this.posX + (this.boxLeft << 10) - (this.world.board.boxRight << 10) - 1024;
                            break;
                        }
                        // When the hero faces left, it is placed one pixel past this actor's right
                        // edge instead.
                        this.world.board.posX = this.posX + (this.boxRight << 10) - (this.world.board.boxLeft << 10) + 1024;
                        break;
                    }
                    break;
                }
                case 5: {
                    if ((this.timer & ACTIVE_FLAG) != 0) {
                        this.applyFlags(0);
                        // Only a hero moving right (velocityX > 0) triggers this actor.
                        if (this.world.board.velocityX > 0 && this.collidesWith(this.world.board)) {
                            // Triggering swaps ACTIVE_FLAG for RETURN_FLAG and restarts the hero's
                            // animation.
                            this.timer &= ~ACTIVE_FLAG;
                            this.timer = (this.timer | RETURN_FLAG);
                            this.world.board.looping = true;
                            this.world.board.finished = false;
                            // If the hero shows frame 13 (either facing), it switches to frame 2
                            // when stateFlags bit 0x10 is set, otherwise to frame 1.
                            if (this.world.board.flags == 13 || this.world.board.flags == (Integer.MIN_VALUE | 13)) {
                                if ((MainActor.stateFlags & 0x10) != 0) {
                                    this.world.board.applyFlags(2);
                                } else {
                                    this.world.board.applyFlags(1);
                                }
                            }
                            // resetTimer starts the timeout that the RETURN_FLAG branch waits on.
                            this.resetTimer();
                        }
                    } else if ((this.timer & RETURN_FLAG) != 0) {
                        this.applyFlags(1);
                        // Until the timeout passes, stateFlags is forced to exactly 0x80 every
                        // frame. Once it passes, stateFlags becomes exactly 1 and the actor
                        // re-arms.
                        if (!this.isTimedOut()) {
                            MainActor.stateFlags = 0;
                            MainActor.stateFlags |= 0x80;
                        } else {
                            this.timer &= ~RETURN_FLAG;
                            this.timer = (this.timer | ACTIVE_FLAG);
                            MainActor.stateFlags = 0;
                            MainActor.stateFlags |= 1;
                        }
                    }
                    break;
                }
                case 1: {
                    // The two axes move independently. data[1] is the horizontal direction (0 is
                    // right), with speed data[5] and range data[3]*COL_SIZE around originX.
                    // data[2] is the vertical direction, with speed data[6] and range
                    // data[4]*ROW_SIZE around originY.
                    if (this.data[1] == 0) {
                        this.applyFlags(0);
                        this.velocityX = this.data[5] << 10;
                        // Reaching a limit flips the direction and zeroes the velocity for this
                        // frame; the reversed speed is set on the next frame. With originX at 100
                        // px and data[3]=2, the left edge stops at 116 px.
                        if (this.posX + (this.boxLeft << 10) >= this.originX + ((this.data[3] * COL_SIZE) << 10)) {
                            this.data[1] = 1;
                            this.velocityX = 0;
                        }
                    } else {
                        this.applyFlags(Integer.MIN_VALUE);
                        this.velocityX = -this.data[5] << 10;
                        if (this.posX + (this.boxRight << 10) <= this.originX - ((this.data[3] * COL_SIZE) << 10)) {
                            this.data[1] = 0;
                            this.velocityX = 0;
                        }
                    }
                    if (this.data[2] == 0) {
                        // Direction 0 moves toward smaller y until the bottom edge is the full
                        // range short of originY; direction 1 moves back until the top edge is the
                        // full range past it.
                        this.velocityY = -this.data[6] << 10;
                        if (this.posY + (this.boxBottom << 10) <= this.originY - ((this.data[4] * ROW_SIZE) << 10)) {
                            this.data[2] = 1;
                            this.velocityY = 0;
                        }
                    } else {
                        this.velocityY = this.data[6] << 10;
                        if (this.posY + (this.boxTop << 10) >= this.originY + ((this.data[4] * ROW_SIZE) << 10)) {
                            this.data[2] = 0;
                            this.velocityY = 0;
                        }
                    }
                    this.checkEnemyCollision();
                    break;
                }
                case 2: 
                case 3: {
                    if ((this.timer & ACTIVE_FLAG) != 0) {
                        /** ACTIVE_FLAG set: standing still until the pause times out, then walk again */
                        if (this.isTimedOut()) {
                            this.timer &= ~ACTIVE_FLAG;
                            this.timer = (this.timer | WAITING_FLAG);
                        } else {
                            // The actor keeps the facing of its last walk direction while it
                            // stands still, then zeroes its velocity.
                            if (this.velocityX > 0) {
                                this.applyFlags(0);
                            } else if (this.velocityX < 0) {
                                this.applyFlags(Integer.MIN_VALUE);
                            }
                            this.velocityX = 0;
                        }
                    } else if ((this.timer & WAITING_FLAG) != 0) {
                        /** WAITING_FLAG set: walking toward the turn point; on reaching it, flip direction and pause */
                        if (this.data[1] == 0) {
                            this.applyFlags(1);
                            this.velocityX = this.data[3] << 10;
                            // The turn point is originX plus or minus data[2]*COL_SIZE pixels.
                            // Reaching it flips data[1], swaps WAITING_FLAG for ACTIVE_FLAG, and
                            // resetTimer starts the pause.
                            if (this.posX + (this.boxRight << 10) >= this.originX + ((this.data[2] * COL_SIZE) << 10)) {
                                this.data[1] = 1;
                                this.timer &= ~WAITING_FLAG;
                                this.timer = (this.timer | ACTIVE_FLAG);
                                this.resetTimer();
                            }
                        } else {
                            this.applyFlags(Integer.MIN_VALUE | 1);
                            this.velocityX = -this.data[3] << 10;
                            if (this.posX + (this.boxLeft << 10) <= this.originX - ((this.data[2] * COL_SIZE) << 10)) {
                                this.data[1] = 0;
                                this.timer &= ~WAITING_FLAG;
                                this.timer = (this.timer | ACTIVE_FLAG);
                                this.resetTimer();
                            }
                        }
                    }
                    this.checkEnemyCollision();
                    // For kind 3 only, touching world.helpScene replaces this actor with a kind-20
                    // effect 12 pixels above it. The actor is removed without kill's sound and
                    // without the activatedFlags mark.
                    if (this.kind != 3 || this.world.helpScene == null || !this.collidesWith(this.world.helpScene)) break;
                    Scene.spawnedActor = (EnemyActor)this.world.currentLevel.spawnSprite(20, -1);
                    if (Scene.spawnedActor != null) {
                        Scene.spawnedActor.setFlags(0);
                        Scene.spawnedActor.active = true;
                        Scene.spawnedActor.posX = this.posX;
                        Scene.spawnedActor.posY = this.posY - 12288;
                        Scene.spawnedActor.looping = false;
                    }
                    this.unregister();
                    break;
                }
                case 7: {
                    if ((this.timer & ACTIVE_FLAG) != 0) {
                        // While ACTIVE_FLAG is set, contact shows frame 1 and hands the values
                        // over once.
                        if (this.collidesWith(this.world.board)) {
                            this.applyFlags(1);
                            // This copies the actor's position and data[1] onto the hero.
                            // RETURN_FLAG then keeps it from triggering again.
                            this.world.board.originX = this.posX;
                            this.world.board.originY = this.posY;
                            this.world.board.data[5] = this.data[1];
                            this.timer &= ~ACTIVE_FLAG;
                            this.timer = (this.timer | RETURN_FLAG);
                        }
                    } else if ((this.timer & RETURN_FLAG) != 0) {
                        this.applyFlags(1);
                    }
                    break;
                }
            }
            /** after each frame's logic, remove slot actors that have reached the camera line */
            this.despawnOffscreen();
        }
        catch (Exception ex) {
            // The message carries the actor kind and the exception; the rest of this frame's logic
            // is skipped.
            System.out.println(new StringBuffer().append(" ai ( type) ERR:").append(this.kind).append(ex).toString());
        }
    }

    /** Checks the hero's box, cut down to its front half depending on facing, against this actor's box */
    public final boolean hitsPlayerFront() {
        final Actor hero = this.world.board;
        // A zero-width or zero-height box on either side never hits.
        if (this.boxLeft == this.boxRight || this.boxTop == this.boxBottom || hero.boxLeft == hero.boxRight || hero.boxTop == hero.boxBottom) {
            return false;
        }
        // Boxes are compared in whole pixels: the fixed-point position shifted right by 10, plus
        // the box offsets.
        int left = (hero.posX >> 10) + hero.boxLeft;
        int right = (hero.posX >> 10) + hero.boxRight;
        final int top = (hero.posY >> 10) + hero.boxTop;
        final int bottom = (hero.posY >> 10) + hero.boxBottom;
        // Facing right, the hero's left offset is removed, so the box starts at posX; facing left,
        // the right edge is moved to posX instead. With posX at 100 px, boxLeft -8 and boxRight 8,
        // facing right tests 100 to 108.
        if (MainActor.facingRight) {
            left -= hero.boxLeft;
        } else {
            right -= hero.boxRight;
        }
        return this.overlaps(left, top, right, bottom);
    }

    /** Stomp check: the hero's lowest 10 pixels against this actor's box */
    public final boolean overlapsPlayer() {
        final Actor hero = this.world.board;
        if (this.boxLeft == this.boxRight || this.boxTop == this.boxBottom || hero.boxLeft == hero.boxRight || hero.boxTop == hero.boxBottom) {
            return false;
        }
        final int playerLeft = (hero.posX >> 10) + hero.boxLeft;
        final int playerRight = (hero.posX >> 10) + hero.boxRight;
        // The hero is tested only by its bottom 10 pixels.
        final int playerTop = (hero.posY >> 10) + hero.boxBottom - 10;
        final int playerBottom = (hero.posY >> 10) + hero.boxBottom;
        final int left = (this.posX >> 10) + this.boxLeft;
        final int right = (this.posX >> 10) + this.boxRight;
        final int top = (this.posY >> 10) + this.boxTop;
        int bottom = 0;
        // Kinds 1 and 2 raise their bottom edge by 5 and 16 pixels, so a stomp has to land nearer
        // their top.
        switch (this.kind) {
            case 1: {
                bottom = (this.posY >> 10) + this.boxBottom - 5;
                break;
            }
            case 2: {
                bottom = (this.posY >> 10) + this.boxBottom - 16;
                break;
            }
            default: {
                bottom = (this.posY >> 10) + this.boxBottom;
                break;
            }
        }
        // The overlap test is inclusive, so edges that only touch still count.
        if (right >= playerLeft && left <= playerRight && bottom >= playerTop && top <= playerBottom) {
            return true;
        }
        return false;
    }

    /** Removes slot actors whose Y has reached the camera line */
    public final void despawnOffscreen() {
        // This scans all six entries of Scene.actorSlots, not just this actor, and removes and
        // empties each one whose posY is at or below cameraY. Because every actor calls it, the
        // scan repeats each frame, but emptied slots are skipped.
        int i = 0;
        while (i < 6) {
            if (Scene.actorSlots[i] != null && Scene.actorSlots[i].posY <= Scene.cameraY) {
                if (this.stateCode != 10) {
                    this.stateCode = 10;
                }
                Scene.actorSlots[i].unregister();
                Scene.actorSlots[i] = null;
            }
            ++i;
        }
    }

    /** Plays the kill sound, spawns the death effect, marks the slot and removes this actor */
    public final void kill() {
        try {
            GameScreen.playSound(3, 255);
            // The kind-20 effect plays once with looping off, and the kind-20 branch of think
            // removes it when it finishes.
            Scene.spawnedActor = (EnemyActor)this.world.currentLevel.spawnSprite(20, -1);
            if (Scene.spawnedActor != null) {
                Scene.spawnedActor.setFlags(0);
                Scene.spawnedActor.active = true;
                Scene.spawnedActor.posX = this.posX;
                Scene.spawnedActor.posY = this.posY - 12288;
                Scene.spawnedActor.looping = false;
            }
            // Kills mark Scene.activatedFlags for this slot, while pickups mark
            // Scene.spriteLoaded.
            if (!Scene.activatedFlags[this.slot]) {
                Scene.activatedFlags[this.slot] = true;
            }
            this.unregister();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append(" KillNPC ERR: ").append(ex).toString());
        }
    }

    /**
     * This handles contact with the hero. Depending on the state bits it kills this actor or
     * costs the hero health.
     */
    public final void checkEnemyCollision() {
        try {
            if (this.collidesWith(this.world.board)) {
                if ((MainActor.stateFlags & 0x40) != 0) {
                    /** with state bit 0x40 set, a hit from the hero's front kills this actor */
                    if (this.hitsPlayerFront()) {
                        this.kill();
                        return;
                    }
                } else if (this.kind != 3 && this.world.board.velocityY > 0 && this.overlapsPlayer()) {
                    this.world.board.velocityY = -10240;
                    this.world.board.accelerationY = 2560;
                    this.kill();
                    return;
                }
                // Any other contact costs health.
                this.hurtPlayer();
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append(" EnemyActor checkCollideAi err:").append(ex).toString());
        }
    }

    /** Costs the hero one health unless it is invincible, losing a life or already hurt */
    public final void hurtPlayer() {
        // Invincibility and a life already being lost both block damage, before the hurt check.
        if (MainActor.invincible || MainActor.losingLife) {
            return;
        }
        // hurt blocks further loss until it is cleared, so touching several actors in one frame
        // costs only one health.
        if (!MainActor.hurt) {
            GameScreen.playSound(6, 255);
            MainActor.hurt = true;
            --this.world.board.health;
        }
    }

    /** Replaces the effect actor with a new kind-23 actor at the hero's position */
    public final void spawnEffect() {
        // Only one effect exists at a time, so the previous one is removed before a new one is
        // spawned.
        if (Scene.targetActor != null) {
            Scene.targetActor.unregister();
            Scene.targetActor = null;
        }
        // If the spawn fails, targetActor stays null and no effect is shown.
        final Actor spawned = this.world.currentLevel.spawnSprite(23, -1);
        if (spawned != null) {
            Scene.targetActor = (EnemyActor)spawned;
            Scene.targetActor.setFlags(0);
            Scene.targetActor.frameIndex = 0;
            Scene.targetActor.posX = this.world.board.posX;
            if ((MainActor.stateFlags & 0x20) != 0) {
                Scene.targetActor.posY = this.world.board.posY;
            } else {
                // 10240 is 10 << 10, so the effect sits 10 pixels above the hero unless bit 0x20
                // is set.
                Scene.targetActor.posY = this.world.board.posY - 10240;
            }
        }
    }

    /** Whether the hero's position lies within the actor's horizontal span and near its top edge */
    public final boolean containsPlayer(final Actor actor) {
        // The hero position is a single point. It must lie inside the horizontal span and within
        // 16 pixels (16384) above or below the top edge.
        if (this.world.board.posX >= actor.posX + (actor.boxLeft << 10) && this.world.board.posX <= actor.posX + (actor.boxRight << 10) && this.world.board.posY >= actor.posY + (actor.boxTop << 10) - 16384 && this.world.board.posY <= actor.posY + (actor.boxTop << 10) + 16384) {
            // For example, with the top edge at 200 px, hero y from 184 to 216 px counts, provided
            // its x is inside the span.
            return true;
        }
        return false;
    }

}
