/*
 * Plays level 9 with the hero's lives and score set by reflection, and checks that the exit does
 * nothing at 65 points but finishes the level at 66. It then follows the result, its saved record,
 * the totals, the ending text and the thanks back to state 4, the menu. From there, choosing menu
 * entry 1 must load level 10 with the saved 2 lives.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultTest extends PhoneCase {

    /**
     * The score is kept as two digit fields, so score(6, 5) means 65 and score(6, 6) means 66.
     */
    private void score(int tens, int units) {
        phone.set(phone.hero(), "scoreTens", Integer.valueOf(tens));
        phone.set(phone.hero(), "scoreUnits", Integer.valueOf(units));
    }

    @Test
    public void theGuidesExitNeeds66ThenTheResultSavesAndTheEndingLeadsToTheMenu() throws Exception {
        phone.playLevel(9);
        phone.set(phone.hero(), "lives", Integer.valueOf(2));
        score(6, 5);
        phone.teleport(1497, 160);
        phone.step(10);
        assertEquals("65 is not enough", 10, phone.state());
        score(6, 6);
        phone.stepUntil("the result", () -> phone.state() == 24, 5);
        // A fresh store holds {-1, 3, 1} for record 9, so after the result the first byte is 10
        // and the second is the 2 lives set above.
        assertArrayEquals(new byte[] {10, 2, 1}, phone.record(9));
        phone.stepUntil("the count", () -> Phone.getInt(phone.screen, "endPhase") == 3, 120);
        assertEquals(2, Phone.getInt(phone.screen, "livesTotal"));
        // 66 is the tens and units set above, 6 * 10 + 6.
        assertEquals(66, Phone.getInt(phone.screen, "scoreTotal"));
        phone.step(6);
        phone.tap(Phone.FIRE);
        assertEquals("the ending", 11, phone.state());
        phone.stepUntil("the text", () -> Phone.getInt(phone.screen, "endStep") == 1, 20);
        assertTrue(((String) Phone.get(phone.screen, "resultText")).startsWith("巨石"));
        // DOWN is held through the ending text and released only once endStep reaches 2.
        phone.down(Phone.DOWN);
        phone.stepUntil("the thanks", () -> Phone.getInt(phone.screen, "endStep") == 2, 200);
        phone.up(Phone.DOWN);
        phone.stepUntil("the menu", () -> phone.state() == 4, 40);

        int[] order = (int[]) Phone.get(phone.screen, "menuOrder");
        // Each DOWN tap moves the menu order, and the next tap waits until menuMode is 1 again,
        // until entry 1 sits in slot 2.
        while (order[2] != 1) {
            phone.tap(Phone.DOWN);
            phone.stepUntil("the menu to stop", () -> Phone.getInt(phone.screen, "menuMode") == 1, 20);
        }
        phone.tap(Phone.FIRE);
        phone.stepUntil("the saved game", () -> phone.state() == 10, 20);
        assertEquals("the level after the saved one", 10, Phone.getInt(phone.screen, "levelIndex"));
        assertEquals("the saved lives", 2, Phone.getInt(phone.hero(), "lives"));
    }
}
