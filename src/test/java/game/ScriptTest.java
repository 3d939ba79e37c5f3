/*
 * Plays level 10 and walks the hero right from x = 66 until the scene's state leaves 0. It checks
 * the script's effects: sprite 28 shown at (330, 110), the camera panned to 200, and a bubble that
 * stays until FIRE. Then sceneVar is 1, coming back does not rerun it, and reaching x = 1004 moves
 * on past level 10.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest extends PhoneCase {

    @Test
    public void aCaptorRunsTheScriptThroughEveryOp() throws Exception {
        phone.playLevel(10);
        // Positions keep 10 fraction bits, so 66 << 10 has whole part 66 and >> 10 below drops the
        // fraction.
        phone.set(phone.hero(), "posX", Integer.valueOf(66 << 10));
        phone.down(Phone.RIGHT);
        phone.stepUntil("the script", () -> Phone.getInt(scene(), "state") != 0, 20);
        phone.up(Phone.RIGHT);
        phone.stepUntil("the bubble", () -> phone.field("Scene", "pendingText") != null, 80);
        Object bridge = Phone.at(phone.field("Scene", "sprites"), 28);
        assertTrue((Boolean) Phone.get(bridge, "active"));
        assertEquals(330, Phone.getInt(bridge, "posX") >> 10);
        assertEquals("moved", 110, Phone.getInt(bridge, "posY") >> 10);
        assertEquals("panned", 200, ((Number) phone.field("Scene", "cameraX")).intValue() >> 10);
        phone.step(20);
        assertNotNull(phone.field("Scene", "pendingText"));
        phone.tap(Phone.FIRE);
        assertNull(phone.field("Scene", "pendingText"));
        phone.stepUntil("the end of the script", () -> Phone.getInt(scene(), "state") == 0, 40);
        assertEquals(1, Phone.getInt(scene(), "sceneVar"));
        phone.teleport(75, 161);
        phone.step(3);
        assertEquals("the script runs once", 0, Phone.getInt(scene(), "state"));
        phone.teleport(1004, 161);
        phone.stepUntil("the level counted on", () -> Phone.getInt(phone.screen, "levelIndex") > 10, 5);
    }
}
