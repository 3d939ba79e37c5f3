/*
 * Drives the main menu while the game's own loop keeps running, so keys go through press as real
 * emulator events and each wait is measured in wall time. menuOrder holds five item ids with the
 * chosen one at index 2, and a menuMode of 1 is what the tests treat as the menu standing still.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MenuTest extends PhoneCase {

    private int[] order() {
        return (int[]) Phone.get(phone.screen, "menuOrder");
    }

    private void waitIdle() throws Exception {
        phone.waitFor("the menu to stop", () -> Phone.getInt(phone.screen, "menuMode") == 1, 5000);
    }

    /**
     * Each DOWN raises every id by one, wrapping 6 to 0, and each UP lowers it. Seven presses
     * bring the order back, which shows the ring holds seven items.
     */
    @Test
    public void upAndDownScrollOneItemAndWrap() throws Exception {
        phone.press(Phone.DOWN);
        waitIdle();
        assertArrayEquals(new int[] {6, 0, 1, 2, 3}, order());
        phone.press(Phone.UP);
        waitIdle();
        phone.press(Phone.UP);
        waitIdle();
        assertArrayEquals(new int[] {4, 5, 6, 0, 1}, order());
        for (int i = 0; i < 7; i++) {
            phone.press(Phone.DOWN);
            waitIdle();
        }
        assertArrayEquals(new int[] {4, 5, 6, 0, 1}, order());
    }

    /**
     * Since seven DOWN presses pass every id through index 2, any id from 0 to 6 is reached before
     * FIRE is pressed.
     */
    private void choose(int item) throws Exception {
        while (order()[2] != item) {
            phone.press(Phone.DOWN);
            waitIdle();
        }
        phone.press(Phone.FIRE);
    }

    /**
     * Byte 2 of record 9 keeps the sound setting: 0 after it is turned off and 1 after it is
     * turned on. initSaveData then rebuilds soundOn and the label from that stored 0, overriding
     * the TRUE set just before.
     */
    @Test
    public void soundModeTurnsOffAndIsKept() throws Exception {
        choose(2);
        phone.waitFor("the label", () -> ((String[]) phone.field("GameScreen", "menuLabels"))[2].endsWith("关"), 2000);
        assertEquals(0, phone.record(9)[2]);
        choose(2);
        phone.waitFor("the label", () -> ((String[]) phone.field("GameScreen", "menuLabels"))[2].endsWith("开"), 2000);
        assertEquals(1, phone.record(9)[2]);
        choose(2);
        phone.waitFor("the record", () -> phone.record(9)[2] == 0, 2000);
        phone.setField("GameScreen", "soundOn", Boolean.TRUE);
        Phone.call(phone.screen, "initSaveData");
        assertEquals("声音模式: 关", ((String[]) phone.field("GameScreen", "menuLabels"))[2]);
        assertFalse((Boolean) phone.field("GameScreen", "soundOn"));
    }

    /**
     * The help text has 33 lines over 11 pages. Each LEFT_SOFT turns a page, and the 11th press
     * wraps back to offset 0. Leaving with RIGHT_SOFT drops the text.
     */
    @Test
    public void helpPagesTurnAndWrapThenReturn() throws Exception {
        choose(3);
        phone.waitFor("help", () -> phone.state() == 6, 2000);
        String help = (String) Phone.get(phone.screen, "helpText");
        assertEquals(33, help.split("\r\n").length);
        for (int page = 1; page <= 11; page++) {
            phone.press(Phone.LEFT_SOFT);
            assertEquals(page % 11, Phone.getInt(phone.screen, "pageOffset"));
        }
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the menu", () -> phone.state() == 4, 2000);
        assertNull(Phone.get(phone.screen, "helpText"));
    }

    @Test
    public void aboutHasFourPages() throws Exception {
        choose(4);
        phone.waitFor("about", () -> phone.state() == 7, 2000);
        assertEquals(12, ((String) Phone.get(phone.screen, "helpText")).split("\r\n").length);
        for (int page = 1; page <= 4; page++) {
            phone.press(Phone.LEFT_SOFT);
            assertEquals(page % 4, Phone.getInt(phone.screen, "pageOffset"));
        }
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the menu", () -> phone.state() == 4, 2000);
    }

    @Test
    public void loadGameWithoutSaveShowsTheMessageThenTheMenu() throws Exception {
        choose(1);
        phone.waitFor("the message", () -> phone.state() == 25, 2000);
        assertFalse((Boolean) Phone.get(phone.screen, "hasSave"));
        phone.waitFor("the menu", () -> phone.state() == 4, 2000);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        choose(6);
        phone.waitFor("the loop to stop", () -> Phone.get(phone.screen, "thread") == null, 2000);
        assertFalse((Boolean) Phone.get(phone.screen, "running"));
    }
}
