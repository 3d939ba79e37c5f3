/*
 * Runs a copy of the game for the tests. start boots it and waits for the menu; freeze then takes
 * over the frame loop, after which step runs frames by calling the screen's paint on an offscreen
 * image. While the loop runs, keys are sent with press as real display events; once it is frozen,
 * tap, down and up call the screen's key handlers directly. The reflection helpers search a class
 * and its superclasses by name, switch access checks off, and turn any failure into an
 * AssertionError.
 */
package game;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator as a player does. The game's classes live in the emulator's
 * MIDlet class loader, so its objects are reached by reflection.
 */
final class Phone {

    /**
     * Negative key codes that the tests hand to the emulator display and to the screen's key
     * handlers.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final MIDlet midlet;
    /**
     * The MIDlet's world field, which most helpers read and write.
     */
    final Object screen;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        this.screen = get(midlet, "world");
    }

    /** Starts the MIDlet and waits for the menu; frames last frameDelay ms instead of 100. */
    static Phone start(long frameDelay) throws Exception {
        // Keeping the current MIDlet from before lets the wait tell a newly started one apart from
        // a MIDlet that is already current.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"game.GameMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s until there is a new MIDlet and its world field is set.
        while (MIDletBridge.getCurrentMIDlet() == before || get(MIDletBridge.getCurrentMIDlet(), "world") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(10);
        }
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        phone.set(phone.screen, "frameDelay", Long.valueOf(frameDelay));
        phone.waitFor("the menu", () -> phone.state() == 4, 20000);
        return phone;
    }

    void stop() {
        call(midlet, "destroyApp", Boolean.TRUE);
    }

    int state() {
        return getInt(screen, "state");
    }

    /**
     * Sleeping two frame lengths after the press and again after the release gives the running
     * loop time to see the key down and then up.
     */
    void press(int key) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(frame() * 2);
        display.keyReleased(key);
        Thread.sleep(frame() * 2);
    }

    /**
     * Both stay null until freeze creates them, so step needs freeze to have run first.
     */
    private javax.microedition.lcdui.Image image;
    private javax.microedition.lcdui.Graphics graphics;

    /** The picture the frozen frames are drawn on. */
    javax.microedition.lcdui.Image image() {
        return image;
    }

    /** Stops the game's own loop, so that step runs the frames one by one. */
    void freeze() throws Exception {
        set(screen, "running", Boolean.FALSE);
        // Waiting for painting to clear keeps the first step from overlapping a frame the loop had
        // already begun.
        waitFor("the frame to end", () -> !(Boolean) get(screen, "painting"), 2000);
        Thread.sleep(frame() * 5); // lets repaints already asked for run out
        // 176 by 208 offscreen picture, which pixel checks read back.
        image = javax.microedition.lcdui.Image.createImage(176, 208);
        graphics = image.getGraphics();
    }

    /** Runs frames as the loop does: each paint is one frame. */
    void step(int frames) {
        // No sleep between frames: each paint call runs one frame of logic and drawing.
        for (int i = 0; i < frames; i++) {
            call(screen, "paint", graphics);
        }
    }

    /** Presses a key for one frame, then releases it, as the phone's key events do. */
    void tap(int key) {
        // A tap costs two frames, one with the key down and one with it up.
        call(screen, "keyPressed", Integer.valueOf(key));
        step(1);
        call(screen, "keyReleased", Integer.valueOf(key));
        step(1);
    }

    void down(int key) {
        call(screen, "keyPressed", Integer.valueOf(key));
    }

    void up(int key) {
        call(screen, "keyReleased", Integer.valueOf(key));
    }

    /** Steps until the check holds, at most the given frames. */
    void stepUntil(String what, Check check, int frames) throws Exception {
        // The check runs before each frame, so a check that already holds costs no frames.
        // Otherwise it throws after the given number of frames has passed with the check still
        // false.
        for (int i = 0; !check.ok(); i++) {
            if (i == frames) {
                throw new AssertionError("no " + what + " within " + frames + " frames, state " + state());
            }
            step(1);
        }
    }

    /** From the menu, through the level select, into level 8, 9 or 10; the loop is frozen. */
    void playLevel(int level) throws Exception {
        // Brings menu item 5 to the middle and opens it, then moves down from level 8: level 10
        // takes two DOWN taps. FIRE starts the level, and one extra frame runs once state 10 is
        // reached.
        freeze();
        int[] order = (int[]) get(screen, "menuOrder");
        while (order[2] != 5) {
            tap(DOWN);
            stepUntil("the menu to stop", () -> getInt(screen, "menuMode") == 1, 20);
        }
        tap(FIRE);
        for (int i = 8; i < level; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        stepUntil("the level", () -> state() == 10, 20);
        step(1);
    }

    Object hero() {
        return get(screen, "board");
    }

    /** Puts the hero at a pixel position and the camera on it, as the respawn does. */
    void teleport(int x, int y) {
        set(hero(), "posX", Integer.valueOf(x << 10));
        set(hero(), "posY", Integer.valueOf(y << 10));
        set(hero(), "velocityY", Integer.valueOf(0));
        // The camera gets the same fixed-point coordinates, and one frame runs so the move takes
        // effect before the caller reads anything.
        call(get(screen, "currentLevel"), "centerCamera", Integer.valueOf(x << 10), Integer.valueOf(y << 10));
        step(1);
    }

    /**
     * A slot reads null once its actor is gone.
     */
    Object sprite(int slot) {
        return at(field("Scene", "sprites"), slot);
    }

    int heroX() {
        return getInt(hero(), "posX") >> 10;
    }

    int heroY() {
        return getInt(hero(), "posY") >> 10;
    }

    long frame() {
        return ((Long) get(screen, "frameDelay")).longValue();
    }

    void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + ", state " + state());
            }
            Thread.sleep(5);
        }
    }

    byte[] record(int id) {
        return (byte[]) call(screen, "loadRecord", Integer.valueOf(id));
    }

    Class<?> type(String name) {
        try {
            // Loading through the screen's class loader reaches the same classes the running game
            // uses.
            return screen.getClass().getClassLoader().loadClass("game." + name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of a game class. */
    Object field(String type, String name) {
        return read(null, field(type(type), name));
    }

    void setField(String type, String name, Object value) {
        write(null, field(type(type), name), value);
    }

    static Object get(Object target, String name) {
        return read(target, field(target.getClass(), name));
    }

    static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    void set(Object target, String name, Object value) {
        write(target, field(target.getClass(), name), value);
    }

    /**
     * Array.get boxes primitives, so entries of a boolean array come back as Boolean.
     */
    static Object at(Object array, int index) {
        return Array.get(array, index);
    }

    static Object call(Object target, String name, Object... args) {
        // A Class target means a static call, invoked below with a null receiver.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Methods match by name and argument count only. When two overloads have the same
                // count, the first one getDeclaredMethods yields is used, and that order is not
                // specified.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (Exception e) {
                        // An exception thrown by the called method arrives wrapped in
                        // InvocationTargetException, which becomes the cause of this error.
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Class<?> type, String name) {
        // The superclass walk also finds private fields declared in a parent class.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static Object read(Object target, Field f) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static void write(Object target, Field f, Object value) {
        try {
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * ok may throw, so checks can call reflection helpers and methods that throw checked
     * exceptions.
     */
    interface Check {
        boolean ok() throws Exception;
    }
}
