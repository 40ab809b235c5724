/*
 * Checks PartList.filterOccluded on flat mesh parts seen from the origin within range 150. The
 * part behind the nearer wall is dropped, and so is the part at (400, 400), about 566 away. The
 * wall and the side part are kept in the order they were added.
 */
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class PartListTest {
    /** A flat part through the given (x, z) points. */
    private static MeshPart part(int... xz) {
        int n = xz.length / 2;
        short[] positions = new short[n * 3];
        for (int i = 0; i < n; i++) {
            positions[3 * i] = (short) xz[2 * i];
            positions[3 * i + 2] = (short) xz[2 * i + 1];
        }
        // Each vertex has three 2-byte components; y stays 0, so every part lies in the x–z plane.
        VertexArray array = new VertexArray(n, 3, 2);
        array.set(0, n, positions);
        VertexBuffer buffer = new VertexBuffer();
        buffer.setPositions(array, 1.0f, null);
        return new MeshPart(new Mesh(buffer, new TriangleStripArray(0, new int[] {n}), null), null);
    }

    @Test
    public void partBehindANearerOneIsHidden() {
        MeshPart wall = part(-20, 30, 20, 30);
        MeshPart behind = part(-2, 80, 2, 80);
        MeshPart aside = part(100, -2, 100, 2);
        MeshPart outside = part(400, 400, 404, 400);
        PartList parts = new PartList();
        parts.addPart(behind);
        parts.addPart(wall);
        parts.addPart(aside);
        parts.addPart(outside);
        PartList kept = new PartList();
        assertEquals(1, parts.filterOccluded(kept, parts, new Vec2(0, 0), 150.0f));
        assertEquals(2, kept.size());
        assertSame(wall, kept.partAt(0));
        assertSame(aside, kept.partAt(1));
    }
}
