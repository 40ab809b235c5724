/*
 * Drives WeekendRacer end to end through Phone, which boots it in the headless emulator, so each
 * test reads the real screens, commands and key states. Every test first creates a Phone and keeps
 * it in the phone field, so stopRace can stop whatever race is left. Exact frame counts come from
 * pausing the race and calling phone.step. Everything else lets the loop run and polls with
 * Phone.await until a condition holds or 15 seconds pass.
 */
import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * One test for each job in PROJECT.md, through the MIDlet as the phone runs it.
 */
public class JobsTest {
    private Phone phone;

    @After
    public void stopRace() {
        phone.close();
    }

    /**
     * Joins the text of the form's StringItems, one per line, and skips items of other kinds such
     * as choice groups and gauges.
     */
    private static String text(Form form) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                sb.append(((StringItem) form.get(i)).getText()).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * The commands come back by reflection in the order the form's Vector holds them. The trailing
     * space is trimmed, giving for example "OK Cancel".
     */
    private static String labels(Form form) {
        StringBuilder sb = new StringBuilder();
        for (Object c : (java.util.Vector) Phone.call(form, "getCommands")) {
            sb.append(((Command) c).getLabel()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void setupFormOffersCarsGaugeAndAiOption() throws Exception {
        phone = new Phone();
        Form form = (Form) phone.display.getCurrent();
        assertTrue(text(form).startsWith("WEEKEND RACER DEMO\nCopyright (c) 2007\nAlex Example\n"));
        ChoiceGroup cars = phone.midlet.carChoices;
        // These are the seven opponent choices in order; the Xaguar driven by the arrow keys is
        // not among them.
        String[] names = {"Nexus", "Kadillac", "BWM", "Nizzan", "Matsubishi", "Escapade", "Bontiac"};
        assertEquals(names.length, cars.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], cars.getString(i));
        }
        assertEquals(12, phone.midlet.cpuGauge.getMaxValue());
        assertEquals(0, phone.midlet.cpuGauge.getValue());
        assertEquals("non-interactive", phone.midlet.aiChoice.getString(0));
        assertEquals("OK Cancel", labels(form));
    }

    @Test
    public void cancelLeavesTheMidlet() throws Exception {
        phone = new Phone();
        phone.fire("Cancel");
        Phone.await(phone::destroyed);
        assertNull(phone.midlet.game);
    }

    @Test
    public void okStartsTheRaceWithTickedCars() throws Exception {
        phone = new Phone();
        // Ticking choices 0 and 4 adds Nexus and Matsubishi. They fill slots 1 and 2 behind the
        // Xaguar in slot 0, which makes three movable bodies with slot 3 empty.
        RaceCanvas game = phone.race(3, false, 0, 4);
        assertEquals(5, RaceCanvas.physicsSteps);
        assertEquals(3, game.world.movableCount);
        assertEquals("Xaguar", Phone.car(game, 0).carName);
        assertEquals("Nexus", Phone.car(game, 1).carName);
        assertEquals("Matsubishi", Phone.car(game, 2).carName);
        assertNull(Phone.car(game, 3));
        assertEquals(100, game.loadingGauge.getValue());
        assertEquals(2, Phone.car(game, 0).gear);
    }

    @Test
    public void arrowsDriveAndSteerTheXaguar() throws Exception {
        phone = new Phone();
        RaceCanvas game = phone.race(0, false);
        // Once paused, the physics advances only through phone.step, so each hold is matched with
        // a known number of frames.
        game.pause();
        Thread.sleep(100);
        Car xaguar = Phone.car(game, 0);
        Blob body = game.world.movableBodies[0];
        float startX = body.center.x;
        phone.hold(Canvas.UP, true);
        phone.step(100);
        // it sets off along its heading, +x down the first street
        assertTrue(body.center.x > startX + 10.0f);
        // Driving straight along +x keeps the body on y = 96.
        assertEquals(96.0f, body.center.y, 0.5f);
        phone.hold(Canvas.UP, false);
        phone.hold(Canvas.LEFT, true);
        phone.step(20);
        assertEquals(-0.7f, xaguar.steerAngle, 0.0f);
        // Full left lock turns the body toward smaller y.
        assertTrue(body.center.y < 96.0f);
        phone.hold(Canvas.LEFT, false);
        phone.step(20);
        // Releasing the key lets the steering return to centre within 20 frames.
        assertEquals(0.0f, xaguar.steerAngle, 0.0f);
        phone.hold(Canvas.RIGHT, true);
        phone.step(20);
        assertEquals(0.7f, xaguar.steerAngle, 0.0f);
        phone.hold(Canvas.RIGHT, false);
        phone.hold(Canvas.DOWN, true);
        phone.step(10);
        assertEquals(1.0f, xaguar.brakeAmount, 0.0f);
        phone.hold(Canvas.DOWN, false);
    }

    @Test
    public void opponentsFollowThePath() throws Exception {
        phone = new Phone();
        RaceCanvas game = phone.race(0, false, 1);
        Car kadillac = Phone.car(game, 1);
        // Reaching segment 3 and then segment 0 again shows the opponent has wrapped round to the
        // start of the closed path.
        Phone.await(() -> kadillac.segment == 3);
        Phone.await(() -> kadillac.segment == 0);
        // With AI off and no key held, the Xaguar's throttle stays at 0.
        assertEquals(0.0f, Phone.car(game, 0).throttle, 0.0f);
    }

    @Test
    public void nonInteractiveLetsTheAiDriveTheXaguar() throws Exception {
        phone = new Phone();
        RaceCanvas game = phone.race(0, true);
        Car xaguar = Phone.car(game, 0);
        Phone.await(() -> xaguar.segment == 3);
        assertEquals(1.0f, xaguar.throttle, 0.0f);
    }

    @Test
    public void numberKeysPickTheGear() throws Exception {
        phone = new Phone();
        RaceCanvas game = phone.race(0, false);
        game.pause();
        Car xaguar = Phone.car(game, 0);
        phone.type('4');
        Phone.await(() -> xaguar.gear == 4);
        phone.type('6');
        phone.type('1');
        // The wait ends only once the '1' press has set gear 1.
        Phone.await(() -> xaguar.gear == 1);
    }

    @Test
    public void starTogglesTheDebugOverlay() throws Exception {
        phone = new Phone();
        RaceCanvas game = phone.race(0, false);
        phone.type('*');
        Phone.await(() -> game.debugOverlay);
        phone.type('*');
        Phone.await(() -> !game.debugOverlay);
    }

    @Test
    public void carCommandCyclesTheViewAndWraps() throws Exception {
        phone = new Phone();
        RaceCanvas game = phone.race(0, false, 2, 6);
        phone.fire("Car");
        assertEquals(1, game.selectedCar);
        phone.fire("Car");
        assertEquals(2, game.selectedCar);
        phone.fire("Car");
        // With two opponents there are three cars, so the third press wraps back to 0.
        assertEquals(0, game.selectedCar);
    }

    @Test
    public void exitShowsResultsAndItsOkLeaves() throws Exception {
        phone = new Phone();
        RaceCanvas game = phone.race(0, false);
        // The sleep lets enough frames run for averageFps to reach at least 1 before Exit.
        Thread.sleep(300);
        phone.fire("Exit");
        Phone.await(() -> phone.display.getCurrent() instanceof Form);
        Form results = (Form) phone.display.getCurrent();
        assertEquals("Results:", results.getTitle());
        assertTrue(game.averageFps >= 1.0);
        // The results text shows the average with its fraction dropped.
        assertEquals("The game engine was running at an average " + (int) game.averageFps
                + " frames per second.\n", text(results));
        phone.fire("OK");
        Phone.await(phone::destroyed);
    }

    @Test
    public void pauseFreezesTheRaceUntilStartApp() throws Exception {
        phone = new Phone();
        RaceCanvas game = phone.race(0, false);
        // Waiting past 500 frames lets the later check, resumed < frames, show that startApp
        // restarted the count lower.
        Phone.await(() -> game.frameCount > 500);
        phone.access().pauseApp();
        Thread.sleep(50);
        int frames = game.frameCount;
        Thread.sleep(200);
        assertEquals(frames, game.frameCount);
        // Once restarted, the count must grow again, proving the loop is running.
        phone.access().startApp();
        int resumed = game.frameCount;
        assertTrue(resumed < frames);
        Phone.await(() -> game.frameCount > resumed);
    }

    @Test
    public void destroyAppStopsTheRace() throws Exception {
        phone = new Phone();
        RaceCanvas game = phone.race(0, false);
        phone.access().destroyApp(true);
        assertNull(phone.midlet.game);
        // stopped is private, so Phone.get reads it by reflection.
        assertTrue((Boolean) Phone.get(game, "stopped"));
    }

    @Test
    public void engineSoundThreadEndsAndTheRaceRunsOn() throws Exception {
        phone = new Phone();
        RaceCanvas game = phone.race(0, false);
        Thread sound = (Thread) Phone.get(game, "soundThread");
        assertNotNull(sound);
        sound.join(10000);
        assertFalse(sound.isAlive());
        // The console must hold the sound thread's "[[sound]]" line, and afterwards the race keeps
        // counting frames and stays on screen.
        assertTrue(text(game.console).contains("[[sound]]"));
        int frames = game.frameCount;
        Phone.await(() -> game.frameCount > frames);
        assertSame(game, phone.display.getCurrent());
    }

    @Test
    public void levelErrorEndsInTheConsole() throws Exception {
        // shadows the shipped level for this test only
        File level = Phone.resource("Demo/w.lvl", new byte[] {0x77, (byte) 0xe4, 0x77});
        // The finally removes the shadowing level even when the wait times out.
        try {
            phone = new Phone();
            phone.fire("OK");
            Phone.await(() -> "Console:".equals(phone.display.getCurrent().getTitle()));
        } finally {
            level.delete();
        }
        // the loop thread ends after showing the console; stop() must not find it still alive
        ((Thread) Phone.get(phone.midlet.game, "loopThread")).join(10000);
        String log = text((Form) phone.display.getCurrent());
        // The log must show the loading line followed by the caught exception with its message.
        assertTrue(log, log.contains("[loading Demo]\n[caught java.lang.Exception: odd length]\n"));
        phone.fire("OK");
        Phone.await(phone::destroyed);
    }
}
