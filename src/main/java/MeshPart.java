/*
 * Turns an M3G mesh into a flat footprint for visibility tests: the constructor transforms the
 * vertex positions to world space, keeps their x and z as 2D points relative to their centroid,
 * and records a bounding radius. projectOntoAxis then measures the footprint's angular extent from
 * an eye point, which PartList uses for occlusion. Once releasePoints drops the point data,
 * projectOntoAxis can no longer run.
 */
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class MeshPart {
    public Mesh mesh;
    public Transform transform;
    public Vec2 center;
    public float radius;
    public Vec2[] points;
    private Vec2 scratch;

    public MeshPart(Mesh mesh, Transform transform) {
        this.mesh = mesh;
        this.transform = transform;
        float[] scale = new float[4];
        Transform composite = new Transform();
        if (transform != null) {
            composite.set(transform);
        }
        VertexBuffer vb = mesh.getVertexBuffer();
        VertexArray positions = vb.getPositions(scale);
        int vertexCount = vb.getVertexCount();
        // getPositions puts the scale in scale[0] and the bias in scale[1..3]; appending translate
        // then scale maps a stored position p to transform × (bias + scale × p).
        composite.postTranslate(scale[1], scale[2], scale[3]);
        composite.postScale(scale[0], scale[0], scale[0]);
        float[] worldVerts = new float[vertexCount * 4];
        // With W set each vertex comes out as four floats, so vertex i starts at i << 2 with x and
        // z at offsets 0 and 2.
        composite.transform(positions, worldVerts, true);
        points = new Vec2[vertexCount];
        center = new Vec2();
        for (int i = 0; i < vertexCount; i++) {
            int idx = i << 2;
            Vec2 v = new Vec2();
            v.set(worldVerts[idx], worldVerts[idx + 2]);
            points[i] = v;
            center.add(v);
        }
        center.scale(1.0f / vertexCount);
        Vec2 offset = new Vec2();
        radius = 0.0f;
        for (int i = 0; i < vertexCount; i++) {
            offset.setDifference(points[i], center);
            float d = offset.length();
            if (d > radius) {
                radius = d;
            }
            points[i].set(offset);
        }
        scratch = new Vec2();
    }

    public final float projectOntoAxis(Vec2 out, Vec2 upper, Vec2 lower,
                                       Vec2 eye) {
        out.setDifference(center, eye);
        float dist = out.length();
        out.scale(1.0f / dist);
        scratch.setPerp(out);
        // Both extents start at 0, so the center always lies inside the span.
        float maxProj = 0.0f;
        float minProj = 0.0f;
        int n = points.length;
        for (int i = 0; i < n; i++) {
            float proj = Vec2.dot(scratch, points[i]);
            if (proj > maxProj) {
                maxProj = proj;
            }
            if (proj < minProj) {
                minProj = proj;
            }
        }
        // upper and lower become vectors from the eye to the extreme points on each side of the
        // sight line.
        upper.set(scratch);
        upper.scale(maxProj);
        upper.add(center);
        upper.subtract(eye);
        lower.set(scratch);
        lower.scale(minProj);
        lower.add(center);
        lower.subtract(eye);
        return dist;
    }

    public final void releasePoints() {
        points = null;
        scratch = null;
    }
}
