/*
 * Tests RaceCanvas's loaders without a race. boot gives a bare canvas a console form and its own
 * ContactSolver, then writes test resources that the class path finds before shipped ones. error
 * calls a loader by reflection and returns the message of the exception it threw. The shipped
 * Demo/w level is checked for its path, street network and bodies.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.m3g.Mesh;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The level and mesh loaders, on files the tests write under Faulty/ and on the shipped level.
 */
public class RaceCanvasTest {
    private static RaceCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        // The Phone is created only to start the emulator; the instance is not kept.
        new Phone();
        canvas = new RaceCanvas();
        canvas.console = new Form("");
        canvas.world = new ContactSolver();
        canvas.world.initialize(canvas, 2, 130, 8);
        // a 2-unit extent; vertices (0, 0, 0) and (32767, 16383, -32767), no triangles
        Phone.resource("Faulty/box.b3d", Phone.words(0xb3d, 2, 0, 2, 0,
                0, 0, 0, 32767, 16383, -32767, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        // Each file breaks one rule checked later. bad.b3d has a different first word than
        // box.b3d, short.lvl ends after three words, magic.lvl changes the first word and
        // block.lvl the second.
        Phone.resource("Faulty/bad.b3d", Phone.words(0x1234, 2, 0, 0, 0));
        Phone.resource("Faulty/short.lvl", Phone.words(0x77e4, 0x7701, 0));
        Phone.resource("Faulty/magic.lvl", Phone.words(0x77e5, 0x7701, 0, 0));
        Phone.resource("Faulty/block.lvl", Phone.words(0x77e4, 0x7702, 0, 0));
    }

    private static String error(String method, Object... args) {
        try {
            // Phone.call wraps the loader's exception in a RuntimeException, so its cause carries
            // the loader's own message.
            Phone.call(canvas, method, args);
        } catch (RuntimeException e) {
            return e.getCause().getMessage();
        }
        fail("no error");
        return null;
    }

    @Test
    public void meshBoundsCentreAndCentring() throws Exception {
        float[] bounds = new float[3];
        float[] origin = new float[3];
        Mesh mesh = canvas.loadMesh("Faulty/box", 1.0f, null, true, bounds, origin);
        // Vertices spanning 0 to 32767 in x, 0 to 16383 in y and −32767 to 0 in z measure as 2, 1
        // and 2 units, with the midpoint at (1, 0.5, −1).
        assertEquals(2.0f, bounds[0], 1e-4f);
        assertEquals(1.0f, bounds[1], 1e-4f);
        assertEquals(2.0f, bounds[2], 1e-4f);
        assertEquals(1.0f, origin[0], 1e-3f);
        assertEquals(0.5f, origin[1], 1e-3f);
        assertEquals(-1.0f, origin[2], 1e-3f);
        MeshPart centred = new MeshPart(mesh, null);
        assertEquals(0.0f, centred.center.x, 1e-3f);
        assertEquals(0.0f, centred.center.y, 1e-3f);
        // without bounds nothing is measured, so neither the origin nor the vertices move
        MeshPart kept = new MeshPart(canvas.loadMesh("Faulty/box", 1.0f, null, true, null, origin), null);
        assertEquals(0.0f, origin[0], 0.0f);
        // Left uncentred, the part's centre is that midpoint's x and z, (1, −1).
        assertEquals(1.0f, kept.center.x, 1e-3f);
        assertEquals(-1.0f, kept.center.y, 1e-3f);
    }

    @Test
    public void loadersRejectWhatTheyCheck() {
        assertEquals("object Faulty/none not found", error("loadMesh", "Faulty/none", 1.0f, null, false, null, null));
        assertEquals("unknown object file", error("loadMesh", "Faulty/bad", 1.0f, null, false, null, null));
        assertEquals("missing resource", error("loadLevelData", "Faulty/none"));
        assertEquals("missing data", error("loadLevelData", "Faulty/short"));
        assertEquals("unknown file", error("loadLevelData", "Faulty/magic"));
        assertEquals("unknown id", error("loadLevelData", "Faulty/block"));
        assertTrue(error("loadAppearance", "Faulty/none", false) != null);
    }

    @Test
    public void shippedLevelIsAClosedPathOnAStreetGrid() {
        Phone.call(canvas, "loadLevelData", "Demo/w");
        // Six points and a 320-unit segment at index 5 give a closed loop totalling 1280.
        assertEquals(6, canvas.trackPoints.length);
        assertEquals(1280.0f, canvas.trackLength, 0.1f);
        assertEquals(320.0f, canvas.segmentLengths[5], 0.1f);
        assertTrue(canvas.segmentTurnsLeft[0]);
        assertFalse(canvas.segmentTurnsLeft[2]);
        assertEquals(9, canvas.netNodes.length);
        assertEquals(12, canvas.netEdges.length);
        assertEquals(4, canvas.world.bodyCount);
        assertEquals(24.0f, canvas.world.bodies[0].height, 0.1f);
        assertEquals(1, canvas.world.bodies[0].spare);
    }
}
