package BRANOVIA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the game inside MicroEmulator's Headless host, one emulator for the whole test JVM. The
 * game's classes live in the emulator's class loader, so they are reached by reflection.
 */
final class Game {
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Game() {
    }

    /** Starts a MIDlet class by name in the emulator, records kept in files under user.home. */
    static void launch(String midlet) {
        Headless.main(new String[] {"--rms", "file", "--logCallLocation", "false", midlet});
    }

    /**
     * Ends a running game through its own loop, then starts the test MIDlet afresh, which begins
     * where the splash hands over. Without keepRecords the record store is emptied first.
     */
    static void start(boolean keepRecords) throws Exception {
        stop();
        if (!keepRecords) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        launch("BRANOVIA.TestMidlet");
        waitFor("the sound prompt", () -> canvas() != null && ((Integer) get(canvas(), "state")) == 1);
    }

    /** A fresh game with sound off, past the loading, on the title with its slide done. */
    static void toTitle() throws Exception {
        toTitle(SOFT_RIGHT);
    }

    /** As toTitle(), the sound prompt answered with the given key. */
    static void toTitle(int soundAnswer) throws Exception {
        start(false);
        press(soundAnswer);
        waitFor("the title", () -> i("gameMode") == 1 && i("menuScreen") == 0 && i("animStep") == 0);
    }

    /** A fresh game on the stage select carousel. */
    static void toStageSelect() throws Exception {
        toStageSelect(SOFT_RIGHT);
    }

    static void toStageSelect(int soundAnswer) throws Exception {
        toTitle(soundAnswer);
        titleToStageSelect();
    }

    /** From the title through main menu entry 0 to the stage select carousel. */
    static void titleToStageSelect() throws Exception {
        press(FIRE);
        waitFor("the main menu", () -> i("menuScreen") == 1 && i("animPhase") == 0 && i("animStep") == 0);
        press(FIRE);
        waitFor("the stage select", () -> i("menuScreen") == 2 && i("gameMode") == 1);
    }

    /** A fresh game on the options screen, through main menu entry 3. */
    static void toOptions() throws Exception {
        toTitle();
        press(FIRE);
        slide(RIGHT);
        slide(RIGHT);
        press(FIRE);
        assertEquals(5, i("menuScreen"));
    }

    /** Moves a menu cursor with a key and waits for its slide to end. */
    static void slide(int key) throws Exception {
        press(key);
        waitFor("the slide", () -> i("animStep") == 0);
    }

    /** A fresh game playing stage 0 past its tutorial. */
    static void toPlay() throws Exception {
        toStageSelect();
        press(FIRE);
        waitFor("play", 40000, () -> i("gameState") == 1 && i("menuPhase") == 0);
    }

    /** Stops the running game's loop (the same stop as the exit menu) and waits for its end. */
    static void stop() throws Exception {
        Object canvas = canvas();
        if (canvas != null) {
            call(canvas, "stop");
            waitFor("the MIDlet to end", () -> !isGame(MIDletBridge.getCurrentMIDlet()));
        }
    }

    static boolean isGame(Object midlet) {
        return midlet != null && midlet.getClass().getName().startsWith("BRANOVIA.");
    }

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object canvas() throws Exception {
        Object m = midlet();
        return isGame(m) ? field(m.getClass(), "canvas").get(m) : null;
    }

    /** The GameScreen that MainCanvas runs. */
    static Object screen() throws Exception {
        return get(canvas(), "screen");
    }

    static Class<?> cls(String name) throws Exception {
        return midlet().getClass().getClassLoader().loadClass(name);
    }

    /** A static field of one of the game's classes. */
    static Object stat(String cls, String name) throws Exception {
        return field(cls(cls), name).get(null);
    }

    static void setStat(String cls, String name, Object value) throws Exception {
        field(cls(cls), name).set(null, value);
    }

    static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    /** An int field of the GameScreen. */
    static int i(String name) throws Exception {
        return ((Number) get(screen(), name)).intValue();
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object singleton(String cls) throws Exception {
        return cls(cls).getMethod("getInstance").invoke(null);
    }

    /** The record store's value for key, as the game's RecordStorage reads it. */
    static int record(String key, int otherwise) throws Exception {
        return (Integer) call(singleton("unnamed.RecordStorage"), "getInt", key, otherwise);
    }

    /** Presses a key for longer than a frame, then releases it. */
    static void press(int code) throws Exception {
        hold(code, 250);
        int frame = frame();
        Thread.sleep(150);
        afterFrames(frame);
    }

    /** Holds a key for ms and for at least two of the game's frames, which can be slow. */
    static void hold(int code, int ms) throws Exception {
        int frame = frame();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(ms);
        afterFrames(frame);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** The GameScreen's frame count, or -1 while there is none. */
    private static int frame() {
        try {
            return i("frame");
        } catch (Exception e) {
            return -1;
        }
    }

    private static void afterFrames(int frame) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (frame >= 0 && frame() >= 0 && frame() < frame + 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        waitFor(what, 15000, check);
    }

    static void waitFor(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (NullPointerException e) {
                // not there yet
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, check.ok());
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
