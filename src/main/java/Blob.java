/*
 * Simulates one deformable convex polygon with Verlet integration and answers collision queries
 * against other polygons. setVertices adopts the vertex objects and builds centroid, bounding
 * radius, edges, edge lengths and normals. initDynamics must follow it to allocate the second
 * point buffer, per-vertex displacements and accelerations, and setSprings adds extra rest-length
 * constraints between vertex pairs. In a step, integrate writes new positions into the spare
 * buffer and swaps it in, relax pulls edges and springs back toward rest length, and the hit tests
 * read the cached edges and normals, which ready flags guard and swapBuffers invalidates. The
 * scratch vectors tmp, tmp2 and roots are overwritten by most methods, so nothing in them outlives
 * a call.
 */
import java.util.Vector;

public final class Blob {
    /**
     * Number of vertices; edge i always runs from vertex i to vertex (i + 1) % count.
     */
    public int count;
    public Vec2[] points;
    public boolean active;

    public Vec2 center;
    public float radius;
    /**
     * Set with radius only by computeRadius, so the bounding circle keeps its size while the
     * points move.
     */
    public float radiusSq;

    public boolean edgesReady;
    /**
     * Normals hold raw perpendiculars after computeEdges and are divided by edgeLengths in
     * computeNormals; the two flags record which stage is current.
     */
    public Vec2[] edges;
    public boolean normalsReady;
    public Vec2[] normals;
    public boolean lengthsReady;
    /**
     * Measured when setVertices runs; swapBuffers leaves lengthsReady set, so these keep their
     * rest values.
     */
    public float[] edgeLengths;
    public float[] edgeLengthSq;

    public int springCount;
    /**
     * One row of two vertex indices per spring, with springLengthSq holding that pair's squared
     * rest distance.
     */
    public int[][] springs;
    public float[] springLengthSq;

    public float invCount;

    /**
     * prevPoints is the second position buffer that integrate overwrites and swaps in;
     * oldVelocities holds each vertex's displacement over the last step; integrate folds
     * accelerations in and zeroes them.
     */
    public Vec2[] prevPoints;
    public Vec2[] oldVelocities;
    public Vec2[] accelerations;

    /**
     * Mean per-vertex displacement over the last step.
     */
    public Vec2 velocity;
    public int cellX;
    public int cellY;
    /**
     * Both are cleared whenever computeEdges rebuilds the edges.
     */
    public boolean pushedOut;
    public boolean hit;
    public float height;
    public int spare;

    /**
     * Holds QuadraticSolver results; two slots cover its largest count.
     */
    private float[] roots = new float[2];
    private Vec2 tmp = new Vec2();
    private Vec2 tmp2 = new Vec2();

    public final void setVertices(Vector vertices) {
        // The blob stays inactive until initDynamics; with fewer than three vertices the method
        // returns before rebuilding any array.
        active = false;
        count = vertices.size();
        if (count < 3) {
            return;
        }
        // A new shape: edges, lengths and normals from an earlier call are stale.
        edgesReady = false;
        lengthsReady = false;
        normalsReady = false;
        points = new Vec2[count];
        for (int i = 0; i < count; i++) {
            // The array keeps the same Vec2 objects as the Vector, so moving points moves the
            // caller's vertices too.
            points[i] = (Vec2) vertices.elementAt(i);
        }
        center = new Vec2();
        computeCentroid();
        computeRadius();
        edges = new Vec2[count];
        normals = new Vec2[count];
        for (int i = 0; i < count; i++) {
            edges[i] = new Vec2();
            normals[i] = new Vec2();
        }
        // Order matters: computeEdges fills edges and raw perpendiculars, computeEdgeLengths reads
        // edges, and computeNormals divides by those lengths.
        computeEdges();
        edgeLengths = new float[count];
        computeEdgeLengths();
        computeNormals();
        invCount = 1.0f / count;
    }

    /**
     * Needs setVertices first, since it copies points and squares edgeLengths into edgeLengthSq
     * for relax.
     */
    public final void initDynamics() {
        active = true;
        velocity = new Vec2();
        prevPoints = new Vec2[count];
        oldVelocities = new Vec2[count];
        accelerations = new Vec2[count];
        edgeLengthSq = new float[count];
        for (int i = 0; i < count; i++) {
            prevPoints[i] = new Vec2();
            // Starting prevPoints equal to points gives each vertex zero initial Verlet velocity.
            prevPoints[i].set(points[i]);
            accelerations[i] = new Vec2();
            oldVelocities[i] = new Vec2();
            edgeLengthSq[i] = edgeLengths[i] * edgeLengths[i];
        }
    }

    /**
     * Rest lengths come from the current vertex positions, so this belongs while the shape is at
     * rest; any index outside 0..count-1 throws.
     */
    public final void setSprings(int[][] springPairs) {
        springCount = springPairs.length;
        springs = new int[springCount][2];
        springLengthSq = new float[springCount];
        for (int i = 0; i < springCount; i++) {
            int a = springPairs[i][0];
            int b = springPairs[i][1];
            tmp.setDifference(points[a], points[b]);
            float len = tmp.length();
            springLengthSq[i] = len * len;
            springs[i][0] = a;
            springs[i][1] = b;
        }
    }

    /**
     * Edges are corrected first, then springs; each correction moves points in place, so later
     * constraints see earlier results.
     */
    public final void relax() {
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            pushApart(i, next, edgeLengthSq[i]);
        }
        for (int i = 0; i < springCount; i++) {
            pushApart(springs[i][0], springs[i][1], springLengthSq[i]);
        }
    }

    // Moves both endpoints toward the squared rest length (approximation without a square root).
    private void pushApart(int i, int j, float restLenSq) {
        Vec2 a = points[i];
        Vec2 b = points[j];
        tmp.setDifference(b, a);
        float lenSq = Vec2.dot(tmp, tmp);
        // Example: rest length 2 (restLenSq 4) and length 4 (lenSq 16) give 4/20 - 0.5 = -0.3, so
        // each endpoint moves 0.3 of the separation toward the other; equal lengths give 0.
        float correction = restLenSq / (lenSq + restLenSq) - 0.5f;
        tmp.scale(correction);
        a.subtract(tmp);
        b.add(tmp);
    }

    public final void computeCentroid() {
        center.setZero();
        for (int i = 0; i < count; i++) {
            center.add(points[i]);
        }
        center.scale(1.0f / count);
    }

    /**
     * Bounding circle radius: the largest squared vertex distance from center, rooted once at the
     * end.
     */
    private void computeRadius() {
        radiusSq = 0.0f;
        for (int i = 0; i < count; i++) {
            tmp.setDifference(points[i], center);
            float dist = Vec2.dot(tmp, tmp);
            if (dist > radiusSq) {
                radiusSq = dist;
            }
        }
        radius = (float) Math.sqrt(radiusSq);
    }

    public final void computeEdges() {
        if (edgesReady) {
            return;
        }
        pushedOut = false;
        hit = false;
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            edges[i].setDifference(points[j], points[i]);
            // Perpendicular (edge.y, -edge.x), e.g. edge (1,0) gives (0,-1), which points outward
            // when vertices run counterclockwise with y up, the order orientWinding moves toward.
            normals[i].setPerp(edges[i]);
        }
        edgesReady = true;
    }

    private void computeEdgeLengths() {
        if (lengthsReady) {
            return;
        }
        for (int i = 0; i < count; i++) {
            edgeLengths[i] = edges[i].length();
        }
        lengthsReady = true;
    }

    public final void computeNormals() {
        if (normalsReady) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // Unit normals result only while each edge still has its stored length.
            normals[i].scale(1.0f / edgeLengths[i]);
        }
        normalsReady = true;
    }

    public static boolean overlaps(Vec2 a, float ra, Vec2 b, float rb) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        float r = ra + rb;
        // Strict comparison: circles that only touch, e.g. unit circles 2 apart (4 < 4), do not
        // overlap.
        return dx * dx + dy * dy < r * r;
    }

    private boolean allInFront(int faceIdx, Blob other) {
        Vec2 n = normals[faceIdx];
        Vec2 p = points[faceIdx];
        Vec2[] ov = other.points;
        int oc = other.count;
        for (int i = 0; i < oc; i++) {
            tmp.setDifference(ov[i], p);
            // A vertex lying exactly on the face line counts as not in front.
            if (Vec2.dot(tmp, n) <= 0.0f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as one face has all of other's vertices in front of it. Only signs of
     * dot products matter, so unscaled normals from computeEdges suffice.
     */
    public final boolean separatedFrom(Blob other) {
        if (!edgesReady) {
            computeEdges();
        }
        // Only this blob's faces are tried, so false means none of them separates, not that the
        // polygons overlap.
        for (int i = 0; i < count; i++) {
            if (allInFront(i, other)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsPoint(Vec2 p) {
        for (int i = 0; i < count; i++) {
            tmp.setDifference(p, points[i]);
            // Inside means on or behind every face line, so boundary points count as inside.
            if (Vec2.dot(tmp, normals[i]) > 0.0f) {
                return false;
            }
        }
        return true;
    }

    /**
     * result needs room for other.count entries and receives other's own vertex objects, so
     * changing them moves other; returns how many were stored.
     */
    public final int collectVerticesInside(Blob other, Vec2[] result) {
        Vec2[] ov = other.points;
        int oc = other.count;
        int n = 0;
        for (int i = 0; i < oc; i++) {
            if (containsPoint(ov[i])) {
                result[n++] = ov[i];
            }
        }
        return n;
    }

    /**
     * For each face, sums the depths of pts behind it and returns the face with the smallest sum;
     * e.g. depths 1 and 3 behind face 0 but 0.5 and 0.5 behind face 1 give totals 4 and 1, so face
     * 1 wins.
     */
    public final int findSupportIndex(Vec2[] pts, int ptCount) {
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            Vec2 p = points[i];
            Vec2 n = normals[i];
            float total = 0.0f;
            for (int j = 0; j < ptCount; j++) {
                tmp.setDifference(pts[j], p);
                total += -Vec2.dot(tmp, n);
            }
            if (total < bestDist) {
                best = i;
                bestDist = total;
            }
        }
        return best;
    }

    /**
     * Example: face point (0,0), normal (0,1), points (0,-2) and (1,-1) give depths 2 and 1,
     * returning 2 with (0,-2); with ptCount 0 it returns -Float.MAX_VALUE and stores null.
     */
    public final float supportDistance(Vec2[] pts, int ptCount, int faceIdx, Vec2[] nearestOut) {
        float maxDist = -Float.MAX_VALUE;
        Vec2 nearest = null;
        Vec2 p = points[faceIdx];
        Vec2 n = normals[faceIdx];
        for (int i = 0; i < ptCount; i++) {
            tmp.setDifference(pts[i], p);
            float d = -Vec2.dot(tmp, n);
            if (d > maxDist) {
                maxDist = d;
                nearest = pts[i];
            }
        }
        nearestOut[0] = nearest;
        return maxDist;
    }

    public final void integrate() {
        velocity.setZero();
        center.setZero();
        for (int i = 0; i < count; i++) {
            Vec2 pt = points[i];
            Vec2 acc = accelerations[i];
            Vec2 prev = prevPoints[i];
            // prevPoints still holds the old positions, so this overwrites it with the next one;
            // e.g. curr (1,0), prev (0,0), no acceleration give (2,0).
            prev.setReflected(pt, acc);
            center.add(prev);
            Vec2 oldV = oldVelocities[i];
            // Displacement over this step, (1,0) in that example, read later by rewind and
            // segmentHitTime.
            oldV.setDifference(prev, pt);
            velocity.add(oldV);
            acc.setZero();
        }
        // center is averaged from the new positions before the swap, so it matches points
        // afterwards; radius is not recomputed.
        center.scale(invCount);
        velocity.scale(invCount);
        swapBuffers();
    }

    private void swapBuffers() {
        Vec2[] tmpArr = points;
        points = prevPoints;
        prevPoints = tmpArr;
        // Cached edges and normals now describe the old positions, so both flags are cleared.
        edgesReady = false;
        normalsReady = false;
    }

    /**
     * Shifts current and previous positions back by t times the last displacement, keeping their
     * difference and so the Verlet velocity; t = 1 puts points where they were before the last
     * integrate. center and edge caches are not updated.
     */
    public final void rewind(float t) {
        for (int i = 0; i < count; i++) {
            tmp.set(oldVelocities[i]);
            tmp.scale(t);
            prevPoints[i].subtract(tmp);
            points[i].subtract(tmp);
        }
    }

    /**
     * Finds the first neighbour pair whose cross product about center is negative, swaps it in
     * points and prevPoints so each vertex keeps its own motion, and returns after that one swap.
     */
    public final void orientWinding() {
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            Vec2 vi = points[i];
            Vec2 vNext = points[next];
            tmp.setDifference(vi, center);
            tmp2.setDifference(vNext, center);
            if (tmp.x * tmp2.y - tmp.y * tmp2.x < 0.0f) {
                points[next] = vi;
                points[i] = vNext;
                Vec2 prevI = prevPoints[i];
                Vec2 prevNext = prevPoints[next];
                prevPoints[next] = prevI;
                prevPoints[i] = prevNext;
                return;
            }
        }
    }

    /**
     * Sweeps the bounding circles over one step: with d the center offset and v the relative
     * per-step velocity, contact is |d + v t| = r, i.e. (v·v)t² + 2(d·v)t + (d·d - r²) = 0.
     */
    public final float timeOfImpact(Blob other) {
        float r = other.radius + radius;
        float rSq = r * r;
        tmp.setDifference(other.center, center);
        float distSq = Vec2.dot(tmp, tmp);
        // Circles already overlapping or touching report time 0.
        if (distSq <= rSq) {
            return 0.0f;
        }
        tmp2.setDifference(other.velocity, velocity);
        float b = Vec2.dot(tmp, tmp2);
        // b >= 0 means the centers are not approaching, including no relative motion.
        if (b >= 0.0f) {
            return -1.0f;
        }
        float a = Vec2.dot(tmp2, tmp2);
        // Example: d = (10,0), r = 2, v = (-16,0) give 256t² - 320t + 96 = 0 with roots 0.5 and
        // 0.75; ascending order returns the entry time 0.5, when the gap is exactly 2.
        int n = QuadraticSolver.solve(roots, a, 2.0f * b, distSq - rSq);
        for (int i = 0; i < n; i++) {
            float t = roots[i];
            if (t >= 0.0f && t <= 1.0f) {
                return t;
            }
        }
        return -1.0f;
    }

    // Earliest time in [0, 1] at which a vertex of other crosses edge idx, all points moving linearly.
    private float segmentHitTime(int idx, Blob other, int[] vertexOut) {
        int next = (idx + 1) % count;
        Vec2 pA = prevPoints[idx];
        tmp.setDifference(prevPoints[next], pA);
        Vec2 vA = oldVelocities[idx];
        tmp2.setDifference(oldVelocities[next], vA);
        // s is the edge at the start of the last step and d its change over the step, so the edge
        // at time t is s + d t.
        float sx = tmp.x, sy = tmp.y;
        float dx = tmp2.x, dy = tmp2.y;
        // Both blobs are read at pre-step positions with last-step displacements, so t is a
        // fraction of the last step.
        Vec2[] otherPts = other.prevPoints;
        Vec2[] otherVels = other.oldVelocities;
        float bestT = Float.MAX_VALUE;
        int bestV = -1;
        int oc = other.count;
        for (int i = 0; i < oc; i++) {
            // q + r t is the vertex relative to the edge start; it lies on the edge's line when
            // cross(s + d t, q + r t) = 0, whose expansion gives the three coefficients below.
            float qx = otherPts[i].x - pA.x;
            float qy = otherPts[i].y - pA.y;
            float rx = otherVels[i].x - vA.x;
            float ry = otherVels[i].y - vA.y;
            int n = QuadraticSolver.solve(roots,
                    ry * dx - rx * dy,
                    qy * dx - qx * dy + ry * sx - rx * sy,
                    qy * sx - qx * sy);
            for (int j = 0; j < n; j++) {
                float t = roots[j];
                if (t >= 0.0f && t <= 1.0f) {
                    // u is the vertex's place along the edge (0 at start, 1 at end) from x, or
                    // from y when the edge's x is zero; if both are zero u is NaN or infinite and
                    // the range test rejects it.
                    float num = qx + rx * t;
                    float den = sx + dx * t;
                    if (den == 0.0f) {
                        num = qy + ry * t;
                        den = sy + dy * t;
                    }
                    float u = num / den;
                    if (u >= 0.0f && u <= 1.0f && t < bestT) {
                        bestT = t;
                        bestV = i;
                    }
                }
            }
        }
        // vertexOut[0] is written only on a hit; -1 means no vertex crossed this edge.
        if (bestV != -1) {
            vertexOut[0] = bestV;
            return bestT;
        }
        return -1.0f;
    }

    /**
     * result needs two slots; on a hit it gets other's vertex in result[0] and this blob's edge in
     * result[1], otherwise -1 is returned and result is left unchanged.
     */
    public final float collisionTime(Blob other, int[] result) {
        float bestT = Float.MAX_VALUE;
        int bestEdge = -1;
        int bestVertex = -1;
        for (int i = 0; i < count; i++) {
            float t = segmentHitTime(i, other, result);
            if (t != -1.0f && t < bestT) {
                bestT = t;
                bestEdge = i;
                // Saved now because the next segmentHitTime call may overwrite result[0]; ties
                // keep the lower edge index.
                bestVertex = result[0];
            }
        }
        if (bestEdge != -1) {
            result[0] = bestVertex;
            result[1] = bestEdge;
            return bestT;
        }
        return -1.0f;
    }

    /**
     * Moves only prevPoints, so the next integrate adds dir plus a spin about center to each
     * vertex's velocity: spin = 0.05 × cross(pivot - center, dir), and a vertex at offset r gains
     * dir + spin × (-r.y, r.x). Example: pivot offset (1,0), dir (0,1), vertex offset (0,1) gain
     * (-0.05, 1).
     */
    public final void displace(Vec2 dir, Vec2 pivot) {
        tmp.setDifference(pivot, center);
        float spin = (tmp.x * dir.y - tmp.y * dir.x) * 0.05f;
        float negSpin = -spin;
        for (int i = 0; i < count; i++) {
            tmp.setDifference(points[i], center);
            prevPoints[i].subtractXY(
                    negSpin * tmp.y + dir.x,
                    spin * tmp.x + dir.y);
        }
    }

    public final void computeGridCell(int shift, int maxIdx) {
        // The cast truncates toward zero before the arithmetic shift divides by 2^shift; e.g.
        // 100.7 with shift 5 gives 3, while -10.5 gives -1 and is clamped to 0.
        cellX = (int) center.x >> shift;
        if (cellX < 0) cellX = 0;
        if (cellX > maxIdx) cellX = maxIdx;
        cellY = (int) center.y >> shift;
        if (cellY < 0) cellY = 0;
        if (cellY > maxIdx) cellY = maxIdx;
    }
}
