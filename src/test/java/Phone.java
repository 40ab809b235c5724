import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts WeekendRacer in MicroEmulator's headless phone, as PROJECT.md describes, and works its
 * screens, commands and keys the way the phone does.
 */
final class Phone {
    final WeekendRacer midlet;
    final Display display;

    Phone() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "WeekendRacer"});
        midlet = (WeekendRacer) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        await(() -> display.getCurrent() != null);
    }

    /** Ticks the given opponents, sets the gauge and the AI option, fires OK and waits for the race. */
    RaceCanvas race(int gauge, boolean ai, int... opponents) throws Exception {
        for (int i : opponents) {
            midlet.carChoices.setSelectedIndex(i, true);
        }
        midlet.cpuGauge.setValue(gauge);
        midlet.aiChoice.setSelectedIndex(0, ai);
        fire("OK");
        await(() -> display.getCurrent() instanceof RaceCanvas && midlet.game.frameCount > 0);
        return midlet.game;
    }

    MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** Fires the command with this label that the current screen holds, through its listener. */
    void fire(String label) {
        Displayable d = display.getCurrent();
        for (Object c : (Vector) call(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                access().getDisplayAccess().commandAction((Command) c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    /**
     * Holds (down true) or releases the key of a game action, such as Canvas.UP, and waits until
     * the race's key states show it.
     */
    void hold(int gameAction, boolean down) throws InterruptedException {
        RaceCanvas game = midlet.game;
        int code = game.getKeyCode(gameAction);
        DisplayAccess keys = access().getDisplayAccess();
        if (down) {
            keys.keyPressed(code);
        } else {
            keys.keyReleased(code);
        }
        await(() -> ((game.getKeyStates() & (1 << gameAction)) != 0) == down);
    }

    /** Runs frames of a paused race, as its loop would. */
    void step(int frames) {
        for (int i = 0; i < frames; i++) {
            call(midlet.game, "stepPhysics");
        }
    }

    void type(char key) {
        access().getDisplayAccess().keyPressed(key);
        access().getDisplayAccess().keyReleased(key);
    }

    boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Stops a race still running, so that no loop thread outlives its test. */
    void close() {
        if (midlet.game != null) {
            midlet.game.stop();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(1);
        }
    }

    static Object get(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Writes a resource into the test class folder, which comes first on the class path. */
    static java.io.File resource(String name, byte[] data) throws Exception {
        java.io.File root = new java.io.File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        java.io.File file = new java.io.File(root, name);
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Big-endian 16-bit words, as the level and mesh loaders read them. */
    static byte[] words(int... values) {
        byte[] data = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            data[2 * i] = (byte) (values[i] >> 8);
            data[2 * i + 1] = (byte) values[i];
        }
        return data;
    }

    static Car car(RaceCanvas game, int slot) {
        return ((Car[]) get(game, "cars"))[slot];
    }
}
