package game;

import org.junit.After;
import org.junit.Before;

/** Starts the game for each test and ends it after. */
public abstract class PhoneCase {

    protected Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start(20);
    }

    @After
    public void stop() {
        phone.stop();
    }

    protected Object scene() {
        return Phone.get(phone.screen, "currentLevel");
    }
}
