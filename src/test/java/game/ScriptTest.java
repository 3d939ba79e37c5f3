package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScriptTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start(20);
    }

    @After
    public void stop() {
        phone.stop();
    }

    private Object scene() {
        return Phone.get(phone.screen, "currentLevel");
    }

    @Test
    public void aCaptorRunsTheScriptThroughEveryOp() throws Exception {
        phone.playLevel(10);
        phone.set(phone.hero(), "posX", Integer.valueOf(66 << 10));
        phone.down(Phone.RIGHT);
        phone.stepUntil("the script", () -> Phone.getInt(scene(), "state") != 0, 20);
        phone.up(Phone.RIGHT);
        phone.stepUntil("the bubble", () -> phone.field("Scene", "pendingText") != null, 80);
        Object bridge = Phone.at(phone.field("Scene", "sprites"), 28);
        assertTrue((Boolean) Phone.get(bridge, "active"));
        System.out.println("B " + (Phone.getInt(bridge, "posX") >> 10) + "," + (Phone.getInt(bridge, "posY") >> 10) + " cam " + (((Number) phone.field("Scene", "cameraX")).intValue() >> 10));
        phone.step(20);
        assertNotNull(phone.field("Scene", "pendingText"));
        phone.tap(Phone.FIRE);
        assertNull(phone.field("Scene", "pendingText"));
        phone.stepUntil("the end of the script", () -> Phone.getInt(scene(), "state") == 0, 40);
        assertEquals(1, Phone.getInt(scene(), "sceneVar"));
    }
}
