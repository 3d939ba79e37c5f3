/*
 * After a first start the game is in state 4, the menu, with both menu images loaded. The store it
 * made holds {0, 0} in records 1 to 8 and {-1, 3, 1} in record 9.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends PhoneCase {

    @Test
    public void firstStartMakesTheStoreAndShowsTheMenu() {
        assertEquals(4, phone.state());
        for (int i = 1; i <= 8; i++) {
            assertArrayEquals(new byte[] {0, 0}, phone.record(i));
        }
        assertArrayEquals(new byte[] {-1, 3, 1}, phone.record(9));
        assertNotNull(Phone.get(phone.screen, "topImage"));
        assertNotNull(Phone.get(phone.screen, "bottomImage"));
    }
}
