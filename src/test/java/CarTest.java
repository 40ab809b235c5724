import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Car's controls and gearbox, on the cars of a paused race.
 */
public class CarTest {
    private Phone phone;

    @After
    public void stopRace() {
        phone.close();
    }

    private Car pausedXaguar(int gauge) throws Exception {
        phone = new Phone();
        RaceCanvas game = phone.race(gauge, false);
        game.pause();
        Thread.sleep(100);
        return Phone.car(game, 0);
    }

    @Test
    public void controlsAreClamped() throws Exception {
        Car car = pausedXaguar(0);
        for (int i = 0; i < 40; i++) {
            car.steerLeft();
            car.throttleUp();
            car.brakeUp();
        }
        assertEquals(-0.7f, car.steerAngle, 0.0f);
        assertEquals(1.0f, car.throttle, 0.0f);
        assertEquals(1.0f, car.brakeAmount, 0.0f);
        for (int i = 0; i < 80; i++) {
            car.steerRight();
            car.throttleDown();
            car.brakeDown();
        }
        assertEquals(0.7f, car.steerAngle, 0.0f);
        assertEquals(0.0f, car.throttle, 0.0f);
        assertEquals(0.0f, car.brakeAmount, 0.0f);
    }

    /** Frames of held Left from centre to full lock. */
    private int framesToFullLock(int gauge) throws Exception {
        Car car = pausedXaguar(gauge);
        phone.hold(Canvas.LEFT, true);
        int frames = 0;
        while (car.steerAngle > -0.7f) {
            phone.step(1);
            frames++;
        }
        phone.hold(Canvas.LEFT, false);
        phone.close();
        return frames;
    }

    @Test
    public void steeringRatePerFrameIsTheSameAtAnyGauge() throws Exception {
        // 0.7 / 0.05 is 14 frames; float rounding of the summed steps may add one
        assertEquals(14.0f, framesToFullLock(0), 1.0f);
        assertEquals(14.0f, framesToFullLock(12), 1.0f);
    }

    @Test
    public void trackSegmentAdvancesNearItsEndOnAStraight() throws Exception {
        Car car = pausedXaguar(0);
        // the path (10, 10), (110, 10), (210, 10), (210, 110): its first two segments run on
        Phone.resource("Faulty/straight.lvl", Phone.words(0x77e4, 0x7701, 4,
                1270, 1270, 13970, 1270, 26670, 1270, 26670, 13970));
        Phone.call(Car.canvas, "loadLevelData", "Faulty/straight");
        car.speed = 0.0f;
        car.segment = 0;
        // at rest the look-ahead is 35, so 90 from the end keeps the segment and 30 passes it
        car.bodyPos.set(20, 10);
        car.alignSteer();
        assertEquals(0, car.segment);
        car.bodyPos.set(80, 10);
        car.alignSteer();
        assertEquals(1, car.segment);
    }

    @Test
    public void gearboxShiftsEveryThirtyFrames() throws Exception {
        Car car = pausedXaguar(0);
        Car.canvas.frameCount = 31;
        car.throttle = 1.0f;
        car.gear = 3;
        car.update();
        assertEquals(3, car.gear);
        // full throttle from rest wants a lower gear
        Car.canvas.frameCount = 30;
        car.update();
        assertEquals(2, car.gear);
        // at speed with the throttle off a higher one
        car.throttle = 0.0f;
        car.speed = 1.0f;
        car.update();
        assertEquals(3, car.gear);
    }
}
