/*
 * Checks Blob on small hand-built cases, each compared with numbers worked out by hand. rect
 * builds an axis-aligned quadrilateral, and move feeds one step of motion into integrate. The
 * tests that call move build their blobs with moving set, so initDynamics has run before move
 * writes prevPoints.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class BlobTest {
    /** A counter-clockwise rectangle, given dynamics when it moves. */
    static Blob rect(float x0, float y0, float x1, float y1, boolean moving) {
        Vector corners = new Vector();
        corners.addElement(new Vec2(x0, y0));
        corners.addElement(new Vec2(x1, y0));
        corners.addElement(new Vec2(x1, y1));
        corners.addElement(new Vec2(x0, y1));
        Blob blob = new Blob();
        blob.setVertices(corners);
        if (moving) {
            blob.initDynamics();
        }
        return blob;
    }

    /** Gives every vertex the step displacement (dx, dy) and integrates it. */
    static void move(Blob blob, float dx, float dy) {
        for (int i = 0; i < blob.count; i++) {
            // Setting each previous point (dx, dy) behind its current one makes integrate treat
            // that offset as the last step's displacement.
            blob.prevPoints[i].set(blob.points[i].x - dx, blob.points[i].y - dy);
        }
        blob.integrate();
    }

    @Test
    public void pushApartMovesEachEndASixthOfTheGap() {
        Blob blob = rect(0, 0, 2, 2, true);
        float len = (float) Math.sqrt(2.0);
        blob.points[0].set(0, 0);
        blob.points[1].set(len, 0);
        // pushApart is reached by reflection. With the ends √2 apart and 4.0 passed in, each end
        // is expected to move outward along the edge by √2/6, about 0.236.
        Phone.call(blob, "pushApart", 0, 1, 4.0f);
        assertEquals(-len / 6, blob.points[0].x, 1e-5f);
        assertEquals(len + len / 6, blob.points[1].x, 1e-5f);
    }

    @Test
    public void relaxRestoresEdgesAndDiagonals() {
        Blob blob = RaceCanvas.buildOrientedRect(new Vec2(10, 10), new Vec2(1, 0), 2.0f, 4.0f);
        // After one corner is knocked out of place by (1, 1), 50 relax passes must bring both
        // lengths back to within 1e-3. √20 is the diagonal of a 2-by-4 rectangle.
        blob.points[2].add(new Vec2(1.0f, 1.0f));
        for (int n = 0; n < 50; n++) {
            blob.relax();
        }
        Vec2 d = new Vec2();
        d.setDifference(blob.points[2], blob.points[0]);
        assertEquals(Math.sqrt(20.0), d.length(), 1e-3);
        d.setDifference(blob.points[1], blob.points[2]);
        assertEquals(4.0f, d.length(), 1e-3f);
    }

    @Test
    public void timeOfImpactOfBoundingCircles() {
        Blob a = new Blob();
        Blob b = new Blob();
        a.center = new Vec2(0, 0);
        b.center = new Vec2(10, 0);
        a.radius = 2.0f;
        b.radius = 2.0f;
        a.velocity = new Vec2();
        b.velocity = new Vec2(-12, 0);
        // Contact comes when the centres are 4 apart, the summed radii, so a 6-unit gap closed at
        // 12 takes 0.5.
        assertEquals(0.5f, a.timeOfImpact(b), 1e-5f);
        b.velocity.set(-1, 0);
        // Closing at 1 would take 6, and a receding body never closes, so both give -1. Centres 3
        // apart already overlap and give 0.
        assertEquals(-1.0f, a.timeOfImpact(b), 0.0f);
        b.velocity.set(12, 0);
        assertEquals(-1.0f, a.timeOfImpact(b), 0.0f);
        b.center.set(3, 0);
        assertEquals(0.0f, a.timeOfImpact(b), 0.0f);
    }

    @Test
    public void collisionTimeFindsTheVertexCrossingAnEdge() {
        Blob wall = rect(0, 0, 2, 2, true);
        Blob box = rect(3, 0.5f, 4, 1.5f, true);
        move(wall, 0, 0);
        move(box, -2, 0);
        int[] hit = new int[2];
        // The box goes from x 3–4 to x 1–2, so its left corners cross x = 2 halfway through the
        // step. x = 2 is the wall's edge 1, from (2, 0) to (2, 2).
        assertEquals(0.5f, wall.collisionTime(box, hit), 1e-5f);
        assertEquals(1, hit[1]);
        assertEquals(0.5f, box.prevPoints[hit[0]].y, 1e-5f);
        Blob passing = rect(3, 3, 4, 4, true);
        move(passing, -2, 0);
        assertEquals(-1.0f, wall.collisionTime(passing, hit), 0.0f);
    }

    @Test
    public void overlapTestsAndVerticesInside() {
        Blob a = rect(0, 0, 2, 2, false);
        Blob near = rect(1, 1, 3, 3, false);
        Blob far = rect(5, 5, 7, 7, false);
        Vec2[] inside = new Vec2[4];
        assertFalse(a.separatedFrom(near));
        // Only near's corner (1, 1) lies inside a. Each of its other corners has a coordinate of
        // 3, outside a's range of 0 to 2.
        assertEquals(1, a.collectVerticesInside(near, inside));
        assertSame(near.points[0], inside[0]);
        assertTrue(a.separatedFrom(far));
        assertEquals(0, a.collectVerticesInside(far, inside));
    }

    @Test
    public void setVerticesAgainMeasuresTheNewShape() {
        Blob blob = rect(0, 0, 2, 2, false);
        Vector corners = new Vector();
        corners.addElement(new Vec2(0, 0));
        corners.addElement(new Vec2(4, 0));
        corners.addElement(new Vec2(0, 3));
        blob.setVertices(corners);
        // Edge 1 runs from (4, 0) to (0, 3), the 3-4-5 hypotenuse, and its outward normal is (3,
        // 4) / 5.
        assertEquals(5.0f, blob.edgeLengths[1], 1e-5f);
        assertEquals(0.6f, blob.normals[1].x, 1e-5f);
        assertEquals(0.8f, blob.normals[1].y, 1e-5f);
    }

    @Test
    public void integrateStepsVerletAndAdvanceRewinds() {
        Blob blob = rect(0, 0, 2, 2, true);
        for (int i = 0; i < blob.count; i++) {
            blob.accelerations[i].set(0, 1.0f / ContactSolver.timeStepSq);
        }
        move(blob, 1, 0);
        // From point (2, 0) and previous point (1, 0), the new x is 2 × 2 − 1 = 3. The new y is 0
        // plus 1, the acceleration times timeStepSq.
        assertEquals(3.0f, blob.points[1].x, 1e-4f);
        assertEquals(1.0f, blob.points[1].y, 1e-4f);
        assertEquals(2.0f, blob.prevPoints[1].x, 0.0f);
        assertEquals(1.0f, blob.velocity.x, 1e-4f);
        assertEquals(1.0f, blob.velocity.y, 1e-4f);
        assertEquals(2.0f, blob.center.x, 1e-4f);
        assertEquals(0.0f, blob.accelerations[1].y, 0.0f);
        // rewind(0.5) moves the point and its previous point back by 0.5 in x, half of that step's
        // displacement.
        blob.rewind(0.5f);
        assertEquals(2.5f, blob.points[1].x, 1e-4f);
        assertEquals(1.5f, blob.prevPoints[1].x, 1e-4f);
    }

    @Test
    public void gridCellIsClampedToTheGrid() {
        Blob blob = new Blob();
        blob.center = new Vec2(100, 40);
        blob.computeGridCell(5, 15);
        // The expected cells equal the centre divided by 32 and rounded down: 100 gives 3 and 40
        // gives 1. In the second case -40 clamps to 0, and 600, which falls in cell 18, clamps to
        // 15.
        assertEquals(3, blob.cellX);
        assertEquals(1, blob.cellY);
        blob.center.set(-40, 600);
        blob.computeGridCell(5, 15);
        assertEquals(0, blob.cellX);
        assertEquals(15, blob.cellY);
    }
}
