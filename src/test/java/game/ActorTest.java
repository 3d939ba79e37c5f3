/*
 * Checks the actors of levels 9 and 10 by running the game one frame at a time through the
 * inherited phone and reading the actors' fields by reflection. Each test enters a level with
 * playLevel, places the hero with teleport or held keys, and advances with step or stepUntil
 * before comparing fields. Positions are fixed-point with 10 fraction bits, as teleport's x << 10
 * shows, so shifting right by 10 gives pixels. Static fields of Scene, MainActor and Walker are
 * read by their exact names, so renaming them breaks these tests.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActorTest extends PhoneCase {

    /**
     * MainActor's static flag, which these tests see turn true on a death and false again once the
     * respawn is over.
     */
    private boolean losingLife() {
        return (Boolean) phone.field("MainActor", "losingLife");
    }

    /**
     * The arithmetic shift floors, so any value from 990 << 10 up to just under 991 << 10 reads as
     * 990.
     */
    private int px(Object actor, String field) {
        return Phone.getInt(actor, field) >> 10;
    }

    /**
     * Level 9's stone stays paused at x 990 while the hero is at 1035. Once the hero passes it,
     * the stone rolls over the walker in sprite slot 5, which leaves an actor of kind 20 in
     * spawnedActor. It then stops when Walker's stateFlags gains bit 32, and from then on only
     * touching it costs a life.
     */
    @Test
    public void theRollingStoneCrushesWalkersStopsAtItsCaptorAndEndsTheLife() throws Exception {
        phone.playLevel(9);
        Object stone = Phone.get(phone.screen, "helpScene");
        phone.teleport(1035, 1297);
        assertTrue((Boolean) Phone.get(stone, "paused"));
        assertEquals(990, px(stone, "posX"));
        phone.teleport(1240, 1297);
        Object walker = phone.sprite(5);
        // Dividing by 10 and multiplying back drops the ones digit, so a walker anywhere from 1150
        // to 1159 passes.
        assertEquals(1150, px(walker, "posX") / 10 * 10);
        // The crush empties the walker's slot in Scene.sprites, so the check waits for that slot
        // to read null.
        phone.stepUntil("the crush", () -> phone.sprite(5) == null, 30);
        assertEquals(20, Phone.getInt(phone.field("Scene", "spawnedActor"), "kind"));
        assertFalse(losingLife());
        phone.teleport(1545, 1297);
        phone.stepUntil("the stop", () -> (((Number) phone.field("Walker", "stateFlags")).intValue() & 32) != 0, 80);
        int stoppedAt = px(stone, "posX");
        // Five more frames without any change in x show that the stone stays stopped rather than
        // slowing down.
        phone.step(5);
        assertEquals(stoppedAt, px(stone, "posX"));
        assertFalse(losingLife());
        // Ten pixels past the stop puts the hero against the stone, and one frame is enough for
        // the life to start ending.
        phone.teleport(stoppedAt + 10, 1297);
        phone.step(1);
        assertTrue(losingLife());
    }

    /**
     * The guide reaches state 2, the wait, and holds its x until the hero comes within 20 px
     * behind it, after which it moves on within five frames. Sent back to x 14, the hero is far
     * behind, so the guide waits again with chasing set. With retries forced to 0 its alarm must
     * end the life, and after the respawn the guide starts over.
     */
    @Test
    public void theGuideWaitsForTheHeroAndItsAlarmEndsTheLife() throws Exception {
        phone.playLevel(9);
        Object guide = Phone.get(phone.screen, "resultScene");
        phone.stepUntil("the wait", () -> Phone.getInt(guide, "state") == 2, 30);
        int waitX = px(guide, "posX");
        phone.step(5);
        assertEquals(waitX, px(guide, "posX"));
        phone.teleport(waitX - 20, 1180);
        phone.stepUntil("the guide going on", () -> px(guide, "posX") > waitX, 5);
        phone.teleport(14, 1234);
        phone.stepUntil("the wait", () -> Phone.getInt(guide, "state") == 2, 30);
        assertTrue((Boolean) Phone.get(guide, "chasing"));
        phone.set(guide, "retries", Integer.valueOf(0));
        // Steps with 20 ms sleeps for up to three seconds of wall time instead of a fixed number
        // of frames.
        long end = System.currentTimeMillis() + 3000;
        while (!losingLife() && System.currentTimeMillis() < end) {
            phone.step(1);
            Thread.sleep(20);
        }
        assertTrue(losingLife());
        phone.stepUntil("the respawn", () -> !losingLife(), 30);
        assertEquals("the guide starts again", 0, Phone.getInt(guide, "state"));
        // A restarted guide is at waypoint 0 or 1.
        assertTrue(Phone.getInt(guide, "waypoint") <= 1);
    }

    /**
     * At (1334, 900) a lily of kind 24 appears in Scene.lilyCurrent and sinks 2 px a frame, so
     * three frames add 6. A hero placed 4 px above it lands and sets onFloat, and then moves at
     * the lily's rate: 4 frames give 8 px.
     */
    @Test
    public void liliesFloatDownTheShaftAndCarryTheHero() throws Exception {
        phone.playLevel(9);
        phone.teleport(1334, 900);
        phone.stepUntil("a lily", () -> phone.field("Scene", "lilyCurrent") != null, 10);
        Object lily = phone.field("Scene", "lilyCurrent");
        assertEquals(24, Phone.getInt(lily, "kind"));
        int y = px(lily, "posY");
        phone.step(3);
        assertEquals("sinking 2 px a frame", y + 6, px(lily, "posY"));
        phone.teleport(px(lily, "posX"), px(lily, "posY") - 4);
        phone.stepUntil("the ride", () -> (Boolean) phone.field("MainActor", "onFloat"), 10);
        int rideY = phone.heroY();
        phone.step(4);
        assertEquals(rideY + 8, phone.heroY());
    }

    /**
     * Holding RIGHT from the start of level 10 brings up Scene.timerActor showing 3, which clears
     * itself within 30 frames. A drop from (984, 150) ends the life by the time the hero reaches y
     * 190.
     */
    @Test
    public void aTimerShowsItsDigitAndADeathLineEndsTheLife() throws Exception {
        phone.playLevel(10);
        phone.down(Phone.RIGHT);
        phone.stepUntil("the timer", () -> phone.field("Scene", "timerActor") != null, 10);
        phone.up(Phone.RIGHT);
        assertEquals(3, Phone.getInt(phone.field("Scene", "timerActor"), "timer"));
        phone.stepUntil("the timer to go", () -> phone.field("Scene", "timerActor") == null, 30);
        phone.teleport(984, 150);
        phone.stepUntil("the fall", () -> losingLife(), 20);
        assertTrue(phone.heroY() >= 190);
    }

    /**
     * teleport runs one frame itself, so the pickup at x 60 restores health from 3 to 4 before the
     * next assert. The life pickup at 760 needs one more step, and the checkpoint at 700 shows up
     * as originX.
     */
    @Test
    public void pickupsHazardsAndSwitches() throws Exception {
        phone.playLevel(10);
        phone.teleport(96, 161);
        phone.stepUntil("the hazard", () -> Phone.getInt(phone.hero(), "health") == 3, 10);
        phone.teleport(60, 161);
        assertEquals("health", 4, Phone.getInt(phone.hero(), "health"));
        phone.teleport(760, 161);
        phone.step(1);
        assertEquals("life", 4, Phone.getInt(phone.hero(), "lives"));
        phone.teleport(700, 161);
        assertEquals("checkpoint", 700, Phone.getInt(phone.hero(), "originX") >> 10);
        for (int i = 0; i < 3; i++) {
            int slot = 21 + 2 * i;
            phone.teleport(790 + 60 * i, 161);
            // Minus binds tighter than >>, so for i = 2 the slot is 25 and (25 - 21) >> 1 gives
            // index 2 of switchOn.
            phone.stepUntil("the switch", () -> (Boolean) Phone.at(phone.field("MainActor", "switchOn"), slot - 21 >> 1), 80);
            // Each switch pans the camera away, so the test waits for control to return before it
            // moves the hero on.
            phone.stepUntil("the camera back", () -> (Boolean) phone.field("MainActor", "inControl"), 80);
            phone.teleport(820 + 60 * i, 161);
            phone.step(1);
            assertTrue((Boolean) Phone.at(phone.field("MainActor", "switchDone"), i));
        }
        assertTrue("all three raise the flag", (Boolean) phone.field("MainActor", "flagActive"));
    }

    /**
     * The spring at x 232 and the bounce at 370 each push velocityY below -12288, which is -12 <<
     * 10. The cannon near 420 gets up to four seconds of wall time to fire, and its shot is of
     * kind 18 with velocityX -3072 (-3 << 10), moving left.
     */
    @Test
    public void springsFloatsAndTheCannon() throws Exception {
        phone.playLevel(10);
        phone.teleport(232, 120);
        phone.stepUntil("the launch", () -> Phone.getInt(phone.hero(), "velocityY") < -12288, 20);
        phone.teleport(300, 120);
        phone.stepUntil("standing on the float", () -> (Boolean) phone.field("MainActor", "onFloat"), 10);
        phone.teleport(370, 130);
        phone.stepUntil("the bounce", () -> Phone.getInt(phone.hero(), "velocityY") < -12288, 10);
        phone.teleport(420, 161);
        long end = System.currentTimeMillis() + 4000;
        while (phone.field("Scene", "effectActor") == null && System.currentTimeMillis() < end) {
            phone.step(1);
            Thread.sleep(20);
        }
        Object shot = phone.field("Scene", "effectActor");
        assertNotNull("the cannon fires", shot);
        assertEquals(18, Phone.getInt(shot, "kind"));
        assertEquals(-3072, Phone.getInt(shot, "velocityX"));
    }

    /**
     * Over 60 frames the patrol in slot 9 keeps between 128 and 192, which is 160 ± 32, and covers
     * more than 30 px.
     */
    @Test
    public void patrolsTurnAtTheirEndsAndAStompKills() throws Exception {
        phone.playLevel(10);
        Object patrol = phone.sprite(9);
        int min = 999, max = 0;
        for (int i = 0; i < 60; i++) {
            phone.step(1);
            min = Math.min(min, px(patrol, "posX"));
            max = Math.max(max, px(patrol, "posX"));
        }
        assertTrue(min + ".." + max, min >= 160 - 24 - 7 - 1 && max <= 160 + 24 + 7 + 1 && max - min > 30);
        Object flyer = phone.sprite(8);
        phone.teleport(px(flyer, "posX"), px(flyer, "posY") - 20);
        // A downward velocity of 4096 (4 << 10) makes the hero come down onto the flyer, so the
        // stomp clears slot 8 without costing health.
        phone.set(phone.hero(), "velocityY", Integer.valueOf(4096));
        phone.stepUntil("the stomp", () -> !(Boolean) Phone.get(flyer, "active"), 10);
        assertEquals(4, Phone.getInt(phone.hero(), "health"));
        assertNull(phone.sprite(8));
        phone.teleport(700, 161);
        Object walker = phone.sprite(17);
        phone.stepUntil("the walk", () -> Phone.getInt(walker, "velocityX") != 0, 10);
        phone.stepUntil("a pause", () -> Phone.getInt(walker, "velocityX") == 0, 100);
        // The walker in slot 17 pauses at x 626 and stays still for at least five frames.
        assertEquals("the turn point, 32 px on", 626, px(walker, "posX"));
        phone.step(5);
        assertEquals("paused at a turn point", 0, Phone.getInt(walker, "velocityX"));
    }
}
