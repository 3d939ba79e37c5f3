/*
 * Checks the game from the menu through levels 8 to 10: the new-game story, the level select, the
 * hero's moves and camera, the note pickups, lives and game over, the level goal, pausing, and the
 * map's collision types. Most tests enter a level with playLevel, hold keys with down and up, and
 * read fields or pixels of the frozen frame. A Player in STARTED state at players[9] is what the
 * tests count as music playing.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class LevelTest extends PhoneCase {

    /**
     * STARTED is the MMAPI state of a player that has been started and not stopped or closed
     * since.
     */
    private boolean musicPlaying() {
        Player music = (Player) Phone.at(phone.field("GameScreen", "players"), 9);
        return music.getState() == Player.STARTED;
    }

    /**
     * The tests read row 3 as the hit mark of each note, with 1 for a note that was hit.
     */
    private int[][] tone() {
        return (int[][]) phone.field("Scene", "toneData");
    }

    /**
     * FIRE on the opening menu leads to state 27. Holding DOWN runs through it to the loading
     * state 2 and then into level 8, whose music plays even with sound slot 0 emptied.
     */
    @Test
    public void newGameTellsTheStoryThenPlaysLevel8WithMusic() throws Exception {
        // Freezing first makes the taps' frames the only ones that run.
        phone.freeze();
        java.lang.reflect.Array.set(phone.field("GameScreen", "players"), 0, null); // a sound that failed to load
        phone.tap(Phone.FIRE);
        assertEquals(27, phone.state());
        phone.down(Phone.DOWN);
        phone.stepUntil("the loading", () -> phone.state() == 2, 200);
        phone.up(Phone.DOWN);
        phone.stepUntil("the level", () -> phone.state() == 10, 20);
        assertEquals(8, Phone.getInt(phone.screen, "levelIndex"));
        assertTrue(musicPlaying());
    }

    @Test
    public void levelSelectPicksLevels8To10() throws Exception {
        phone.playLevel(8);
        phone.tap(Phone.RIGHT_SOFT);
        phone.tap(Phone.UP);
        phone.stepUntil("the menu to stop", () -> Phone.getInt(phone.screen, "menuMode") == 1, 20);
        phone.tap(Phone.UP);
        phone.stepUntil("the menu to stop", () -> Phone.getInt(phone.screen, "menuMode") == 1, 20);
        phone.tap(Phone.FIRE);
        assertEquals(22, phone.state());
        int[] seen = new int[5];
        for (int i = 0; i < 5; i++) {
            seen[i] = Phone.getInt(phone.screen, "selectedLevel");
            phone.tap(i < 3 ? Phone.DOWN : Phone.UP);
        }
        assertEquals("8 9 10 8 8", seen[0] + " " + seen[1] + " " + seen[2] + " " + seen[3] + " " + seen[4]);
        phone.tap(Phone.RIGHT_SOFT);
        // RIGHT_SOFT goes back to the menu. From there FIRE reopens the select at 8, two DOWNs
        // reach 10, and LEFT_SOFT starts that level.
        assertEquals(4, phone.state());
        phone.tap(Phone.FIRE);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.LEFT_SOFT);
        phone.stepUntil("the level", () -> phone.state() == 10, 20);
        assertEquals(10, Phone.getInt(phone.screen, "levelIndex"));
    }

    /**
     * The direction is chosen before any frame runs, since down does not step, so heroX is still
     * the starting x.
     */
    private void walkTo(int x, int frames) throws Exception {
        phone.down(x > phone.heroX() ? Phone.RIGHT : Phone.LEFT);
        boolean right = x > phone.heroX();
        phone.stepUntil("x " + x, () -> right ? phone.heroX() >= x : phone.heroX() <= x, frames);
        phone.up(right ? Phone.RIGHT : Phone.LEFT);
    }

    private void hold(int key, int frames) {
        phone.down(key);
        phone.step(frames);
        phone.up(key);
    }

    private int stateFlags() {
        return ((Number) phone.field("MainActor", "stateFlags")).intValue();
    }

    /**
     * getRGB returns ARGB, and the mask drops the alpha so that results compare with 24-bit
     * colours.
     */
    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        phone.image().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void heroRunsJumpsClimbsAndTheCameraFollows() throws Exception {
        phone.playLevel(8);
        assertEquals(0xFFDD44, pixel(10, 10));          // lives icon
        assertEquals(0xFFDD44, pixel(12, 32));          // a full health pip
        assertEquals(0x222222, pixel(100, 200));        // the tone bar
        walkTo(120, 40);
        assertTrue("up the slope", phone.heroY() < 161);
        hold(Phone.RIGHT, 50);
        // Fifty frames of RIGHT end at x 249 against the wall, and the camera has scrolled right
        // by then.
        assertEquals("stopped by the wall", 249, phone.heroX());
        assertTrue(Phone.getInt(scene(), "cameraX") > 0);
        // Back at x 230 there is room to jump the wall; one frame runs at the new position before
        // UP is tapped.
        phone.set(phone.hero(), "posX", Integer.valueOf(230 << 10));
        phone.step(1);
        phone.tap(Phone.UP);
        walkTo(290, 30);
        // Bit 1 of MainActor's stateFlags is the landing this test waits for.
        phone.stepUntil("the landing", () -> (stateFlags() & 1) != 0, 10);
        assertEquals("over the wall", 161, phone.heroY());
        hold(Phone.RIGHT, 30);
        assertEquals("stopped by the cliff", 345, phone.heroX());
        phone.tap(Phone.UP);
        phone.down(Phone.RIGHT);
        // Bit 2 is set while the hero hangs from the ledge, and the climb up ends when it clears
        // again.
        phone.stepUntil("the grab", () -> (stateFlags() & 2) != 0, 10);
        phone.up(Phone.RIGHT);
        int hangY = phone.heroY();
        phone.down(Phone.UP);
        phone.step(3);
        assertTrue("climbing", phone.heroY() < hangY);
        phone.stepUntil("the jump off the top", () -> (stateFlags() & 2) == 0, 20);
        phone.up(Phone.UP);
        phone.down(Phone.RIGHT);
        phone.stepUntil("the landing", () -> (stateFlags() & 1) != 0, 20);
        phone.up(Phone.RIGHT);
        assertEquals("on the cliff top", 97, phone.heroY());
        phone.step(2);
        phone.tap(Phone.FIRE);
        // FIRE two frames after landing sets the hero's flags to 13, which the test names a
        // crouch.
        assertEquals("crouch", 13, Phone.getInt(phone.hero(), "flags"));
        phone.step(5);
        // Key code 57 is the MIDP '9' key; three frames of holding it give velocityX 6144, which
        // is 6 << 10.
        phone.down(57);
        phone.step(3);
        assertEquals("slide", 6144, Phone.getInt(phone.hero(), "velocityX"));
        phone.up(57);
        int frames = ((Number) Phone.call(Phone.get(phone.hero(), "frames"), "getFrameCount")).intValue();
        int left = Phone.getInt(phone.hero(), "boxLeft");
        // Passing the frame count asks for one frame past the last index, and boxLeft must be left
        // as it was.
        Phone.call(phone.hero(), "setFlags", Integer.valueOf(frames));
        assertEquals("a frame past the last keeps the box", left, Phone.getInt(phone.hero(), "boxLeft"));
    }

    @Test
    public void notesAreHitByTheirPickupsAndAMissCostsHealthAndMusic() throws Exception {
        phone.playLevel(8);
        walkTo(88, 30);
        phone.step(1);
        assertEquals(1, tone()[3][0]);
        phone.stepUntil("the miss", () -> Phone.getInt(phone.hero(), "health") == 3, 300);
        assertFalse(musicPlaying());
        assertFalse((Boolean) phone.field("Scene", "toneOn"));
        // Called here, onToneHit(0) matches no pending note, so column 1 stays 0.
        Phone.call(scene(), "onToneHit", Integer.valueOf(0));
        assertEquals("a wrong pickup hits nothing", 0, tone()[3][1]);
        walkTo(150, 30);
        phone.step(1);
        assertEquals(1, tone()[3][1]);
        assertTrue(musicPlaying());
        phone.setField("Scene", "toneMatchIndex", phone.field("Scene", "toneCount"));
        Phone.call(scene(), "onToneHit", Integer.valueOf(0)); // every note hit: nothing to match
    }

    @Test
    public void losingAllLivesEndsTheGame() throws Exception {
        phone.playLevel(8);
        phone.set(phone.hero(), "posX", Integer.valueOf(500 << 10));
        phone.set(phone.hero(), "health", Integer.valueOf(1));
        walkTo(528, 20);
        phone.stepUntil("the death", () -> (Boolean) phone.field("MainActor", "losingLife"), 10);
        phone.stepUntil("the respawn", () -> !(Boolean) phone.field("MainActor", "losingLife"), 30);
        assertEquals(2, Phone.getInt(phone.hero(), "lives"));
        assertEquals(24, phone.heroX());
        assertEquals(4, Phone.getInt(phone.hero(), "health"));
        phone.set(phone.hero(), "lives", Integer.valueOf(0));
        phone.set(phone.hero(), "livesTens", Integer.valueOf(1));
        phone.setField("MainActor", "losingLife", Boolean.TRUE);
        phone.stepUntil("the respawn", () -> !(Boolean) phone.field("MainActor", "losingLife"), 30);
        // Zero lives with a tens digit of 1 count as 10, and one life lost leaves lives 9 and tens
        // 0.
        assertEquals("a tens digit is borrowed", 9, Phone.getInt(phone.hero(), "lives"));
        assertEquals(0, Phone.getInt(phone.hero(), "livesTens"));
        phone.set(phone.hero(), "lives", Integer.valueOf(0));
        phone.setField("MainActor", "losingLife", Boolean.TRUE);
        // With nothing left to borrow, state 18 follows, and the game then returns to the menu by
        // itself.
        phone.stepUntil("game over", () -> phone.state() == 18, 30);
        phone.stepUntil("the menu", () -> phone.state() == 4, 30);
    }

    @Test
    public void theGoalShowsTheExitAndClearingLoadsTheNextLevel() throws Exception {
        phone.playLevel(8);
        phone.set(phone.hero(), "posX", Integer.valueOf(560 << 10));
        walkTo(600, 20);
        phone.stepUntil("the pan to the flag", () -> (Boolean) phone.field("MainActor", "exitOpen"), 60);
        phone.stepUntil("the camera back", () -> (Boolean) phone.field("MainActor", "inControl"), 60);
        phone.down(Phone.RIGHT);
        phone.stepUntil("优秀", () -> phone.state() == 28, 30);
        phone.up(Phone.RIGHT);
        phone.stepUntil("the next level", () -> phone.state() == 10, 40);
        assertEquals(9, Phone.getInt(phone.screen, "levelIndex"));
    }

    @Test
    public void pauseOpensTheMenuAndResumeGoesOn() throws Exception {
        phone.playLevel(8);
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(4, phone.state());
        assertEquals(7, ((int[]) Phone.get(phone.screen, "menuOrder"))[2]);
        assertFalse(musicPlaying());
        phone.tap(Phone.FIRE);
        assertEquals(10, phone.state());
        assertTrue(musicPlaying());
        Phone.call(phone.screen, "hideNotify");
        assertEquals(4, phone.state());
        assertFalse(musicPlaying());
    }

    @Test
    public void tileTypesAndMapEdges() throws Exception {
        phone.playLevel(8);
        Object map = Phone.get(phone.screen, "tileMap");
        int[][] cases = {{-1, 100, 1}, {704, 100, 1}, {100, -1, 1}, {100, 208, 1}, {10, 10, 0}, {10, 170, 1},
                         {100, 155, 5}, {180, 150, 3}, {352, 110, 4}, {450, 137, 2}, {530, 163, 6}};
        for (int[] c : cases) {
            assertEquals(c[0] + "," + c[1], c[2], ((Number) Phone.call(map, "tileAt", c[0], c[1])).intValue());
        }
        assertEquals(704, ((Number) Phone.call(map, "getPixelWidth")).intValue());
    }
}
