import javax.microedition.lcdui.Gauge;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ContactSolverTest {
    private static RaceCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        new Phone();
        canvas = new RaceCanvas();
        canvas.loadingGauge = new Gauge("", false, 100, 0);
    }

    private static ContactSolver world(Blob... bodies) {
        ContactSolver world = new ContactSolver();
        world.initialize(canvas, 2, 8, 8);
        for (Blob body : bodies) {
            if (body.active) {
                world.addMovableBody(body);
            } else {
                world.addBody(body);
            }
        }
        world.buildGrid(512, 5);
        return world;
    }

    @Test
    public void movingBodyIsPushedOutOfAStaticOne() {
        Blob building = BlobTest.rect(10, 10, 20, 20, false);
        Blob car = RaceCanvas.buildOrientedRect(new Vec2(9, 15), new Vec2(1, 0), 2.0f, 4.0f);
        world(building, car).resolveCollisions();
        // a front corner moves onto the wall; the building stays put
        assertEquals(10.0f, car.points[2].x, 1e-4f);
        assertEquals(14.0f, car.points[2].y, 1e-4f);
        assertTrue(car.pushedOut);
        assertEquals(10.0f, building.points[0].x, 0.0f);
        assertEquals(1, car.spare);
    }

    @Test
    public void crossingDisplacesBothBodies() {
        Blob a = RaceCanvas.buildOrientedRect(new Vec2(100, 100), new Vec2(1, 0), 2.0f, 4.0f);
        Blob b = RaceCanvas.buildOrientedRect(new Vec2(105, 100), new Vec2(1, 0), 2.0f, 4.0f);
        BlobTest.move(a, 1.5f, 0);
        BlobTest.move(b, -1.5f, 0);
        world(a, b).resolveCollisions();
        assertTrue(a.hit && b.hit);
        // the next step's displacement of each body is turned back from the other
        assertTrue(a.points[0].x - a.prevPoints[0].x < 1.5f);
        assertTrue(b.points[0].x - b.prevPoints[0].x > -1.5f);
    }

    @Test
    public void impactPartWayAlongAnEdgeBlendsItsEndVelocities() {
        Blob wall = BlobTest.rect(0, 0, 10, 2, true);
        Blob box = BlobTest.rect(1.5f, -1, 2.5f, 0, true);
        // the wall's edge from (0, 0) to (10, 0) moves out at its far end only; the box's corner
        // (2.5, 0) lies a quarter of the way along, so it is struck at a quarter of that speed
        wall.oldVelocities[1].set(0, -1);
        Phone.call(new ContactSolver(), "applyContact", box, wall, 1.0f, new int[] {2, 0});
        float pushed = 0;
        for (int i = 0; i < box.count; i++) {
            pushed += box.prevPoints[i].y - box.points[i].y;
        }
        assertEquals(0.25f * 0.65f, pushed / box.count, 1e-5f);
    }
}
