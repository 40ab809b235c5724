import java.util.Vector;

public final class ContactSolver
{
    // Static configuration
    public static float timeStepSq = 2e-6f;
    public static float minImpactSpeedSq = 1.0f;

    public Blob[] bodies;    // All bodies (used for neighbor grid)
    public int bodyCount;
    public Blob[] movableBodies; // Only bodies we actively move
    public int movableCount;
    public RaceCanvas canvas;
    private Vec2[] scratchVectors = new Vec2[8];
    private Vec2[] outVectors = new Vec2[1];
    private int[] scratchIndex = new int[2];
    private Vec2 axis = new Vec2();
    private Vec2 offset = new Vec2();
    private Vec2 delta = new Vec2();
    private Vec2 correction = new Vec2();
    private Vector[][] cells;       // Spatial grid: cells[y][x] holds colliding bodies
    private int gridSize;           // World size covered by grid
    private int gridShift;          // Log2 of cell size in world units

    // Initialize solver with iteration counts and capacity
    public final void initialize(RaceCanvas canvas, int iterations,
                          int maxBodies, int maxMovable)
    {
        // Squared so it can be compared with a squared speed without a square root; 4 iterations
        // give 0.25, stored as 0.0625. The field is static, so the latest initialize call sets it
        // for every solver.
        minImpactSpeedSq = 1.0f / iterations;
        minImpactSpeedSq *= minImpactSpeedSq;
        this.bodies = new Blob[maxBodies];
        this.bodyCount = 0;
        this.movableBodies = new Blob[maxMovable];
        this.movableCount = 0;
        this.canvas = canvas;
    }

    // Add a body to the scene
    public final void addBody(Blob body)
    {
        // No capacity check: adding more than maxBodies throws ArrayIndexOutOfBoundsException.
        bodies[bodyCount++] = body;
    }

    public final void addMovableBody(Blob body)
    {
        movableBodies[movableCount++] = body;
    }

    // Build spatial grid for fast collision pruning
    // Each cell stores bodies that intersect it
    public final void buildGrid(int worldSize, int cellShift)
    {
        // Calculate grid dimensions (square grid of cells)
        int gridDim = worldSize >> cellShift;
        // One cell per 2^cellShift world units per side; 1024 >> 6 gives 16 x 16 cells.
        cells = new Vector[gridDim][gridDim];

        // Cell radius for intersection tests (sqrt(2) * half-cell covers corners)
        float cellSize = (float) worldSize / gridDim;
        // Half the cell diagonal, so the circle reaches the cell corners; a 64-unit cell gives
        // about 45.25.
        float cellRadius = (float) Math.sqrt(2.0f * cellSize * cellSize) * 0.5f;

        // Test each cell against nearby bodies
        Vec2 cellCenter = new Vec2();
        float y = cellSize * 0.5f;  // Start at first cell center

        for (int row = 0; row < gridDim; row++, y += cellSize)
        {
            float x = cellSize * 0.5f;  // Start at first cell center

            for (int col = 0; col < gridDim; col++, x += cellSize)
            {
                // Collect all bodies that intersect this cell
                Vector cellList = new Vector();
                cellCenter.set(x, y);
                for (int i = 0; i < bodyCount; i++)
                {
                    Blob body = bodies[i];
                    // Cell contents reflect body positions when the grid is built, and only bodies
                    // added before this call are included.
                    if (Blob.overlaps(cellCenter, cellRadius,
                                 body.center, body.radius))
                    {
                        cellList.addElement(body);
                    }
                }

                // Store cell contents (null if empty for memory efficiency)
                cells[row][col] = cellList.isEmpty() ? null : cellList;
            }
            // Multiply before the integer division so the gauge moves from 80 up to exactly 100 on
            // the last row.
            canvas.loadingGauge.setValue(80 + 20 * (row + 1) / gridDim);
        }

        // Remember grid parameters for runtime queries
        this.gridSize = worldSize;
        this.gridShift = cellShift;
    }

    // Relax the edge and spring constraints of every movable body before collision detection
    public final void relaxAll()
    {
        for (int i = 0; i < movableCount; i++)
            movableBodies[i].relax();
    }

    // Commit the predicted movement of every movable body
    public final void commitAll()
    {
        for (int i = 0; i < movableCount; i++)
            movableBodies[i].integrate();
    }

    // Main collision detection and resolution
    // Uses spatial grid to find candidate pairs, then handles collisions
    public final void resolveCollisions()
    {
        // Calculate maximum grid coordinate for clamping
        int maxCell = (gridSize >> gridShift) - 1;

        // Phase 1: Test bodies against spatial grid
        // Find which grid cells each body occupies
        for (int i = 0; i < movableCount; i++)
        {
            Blob body = movableBodies[i];
            // Phase 2 calls separatePair, which reads these edges, without recomputing them.
            body.computeEdges();
            // maxCell is the last valid row and column index; buildGrid must run before this
            // method or cells is null.
            body.computeGridCell(gridShift, maxCell);

            // Handle collisions with all bodies in same cell (bodies list)
            Vector cellList = cells[body.cellY][body.cellX];
            if (cellList != null)
            {
                int listSize = cellList.size();
                for (int j = 0; j < listSize; j++)
                {
                    separatePair(body, (Blob) cellList.elementAt(j));
                }
            }
            // Records how many bodies shared the cell, 0 when the cell is empty.
            body.spare = (cellList != null) ? cellList.size() : 0;
        }

        // Phase 2: Test all pairs of bodies for collision
        // Continuous collision detection handles fast-moving objects
        int pairsToTest = movableCount - 1;
        for (int i = 0; i < pairsToTest; i++)
        {
            Blob bodyA = movableBodies[i];
            for (int j = i + 1; j < movableCount; j++)
            {
                Blob bodyB = movableBodies[j];

                // Skip if no possible collision (using sweep test)
                if (bodyA.timeOfImpact(bodyB) == -1)
                    continue;

                // Quick rejection: if bodies aren't approaching very quickly, just separate
                delta.setDifference(bodyA.velocity, bodyB.velocity);
                // Both sides are squared: the relative speed is compared with 1 / iterations.
                if (Vec2.dot(delta, delta) < minImpactSpeedSq)
                {
                    separatePair(bodyA, bodyB);
                    continue;
                }

                // Find exact time of collision using edge-vertex tests
                float collisionTime = bodyA.collisionTime(bodyB, scratchIndex);
                if (collisionTime != -1)
                {
                    // scratchIndex is shared, so each hit must be consumed before the next
                    // collisionTime call overwrites it. applyContact reads contact[0] as a point
                    // of its first argument and contact[1] as an edge start of its second; the
                    // body whose collisionTime call found the hit goes second.
                    applyContact(bodyB, bodyA, collisionTime, scratchIndex);
                    continue;
                }
                else
                if ((collisionTime = bodyB.collisionTime(bodyA, scratchIndex)) == -1)
                {
                    continue;
                }
                applyContact(bodyA, bodyB, collisionTime, scratchIndex);
            }
        }
    }

    // Push two overlapping bodies apart
    private void separatePair(Blob bodyA, Blob bodyB)
    {
        boolean pushesA = !bodyA.separatedFrom(bodyB);
        boolean pushesB = !bodyB.separatedFrom(bodyA);
        if (!pushesA && !pushesB)
        {
            return;
        }

        // Find vertices contained inside each other
        int contactA = 0;
        int indexA = 0;
        float matchA = 0;
        Vec2 supportA = null;
        int contactB = 0;
        int indexB = 0;
        float matchB = 0;
        Vec2 supportB = null;
        if (pushesA)
        {
            // scratchVectors is shared, so A's index, match and support are taken before B's
            // collection overwrites it.
            if ((contactA = bodyA.collectVerticesInside(bodyB, scratchVectors)) == 0)
            {
                pushesA = false;
            }
            else
            {
                bodyA.computeNormals();
                indexA = bodyA.findSupportIndex(scratchVectors, contactA);
                matchA = bodyA.supportDistance(scratchVectors, contactA, indexA, outVectors);
                supportA = outVectors[0];
            }
        }
        if (pushesB)
        {
            if ((contactB = bodyB.collectVerticesInside(bodyA, scratchVectors)) == 0)
            {
                pushesB = false;
            }
            else
            {
                bodyB.computeNormals();
                indexB = bodyB.findSupportIndex(scratchVectors, contactB);
                matchB = bodyB.supportDistance(scratchVectors, contactB, indexB, outVectors);
                supportB = outVectors[0];
            }
        }
        if (!pushesA && !pushesB)
        {
            return;
        }
        else
        if (pushesA && pushesB)
        {
            // Choose which body to shift based on penetration to have least amount of movement
            if (matchA > matchB)
            {
                pushesB = false;
            }
            else
            {
                pushesA = false;
            }
        }
        Blob pusher = null;
        Blob pushed = null;
        Vec2 target = null;
        int index = 0;
        if (pushesA)
        {
            pusher = bodyB;
            pushed = bodyA;
            target = supportA;
            index = indexA;
        }
        else
        {
            pusher = bodyA;
            pushed = bodyB;
            target = supportB;
            index = indexB;
        }

        // Create plane to define where these vertices should be
        Vec2[] points = pushed.points;
        Vec2 pointA = points[index];
        Vec2 pointB = points[(index + 1) % pushed.count];
        axis.set(pushed.edges[index]);
        float axisLength = axis.length();
        axis.scale(1.0f / axisLength);

        // Solve for the distance of the contact point along the edge from pointA
        delta.setDifference(target, pointA);

        // See if any part of the vertex is even in the region
        float side = Vec2.dot(delta, axis);
        // The target projects behind pointA, outside this edge.
        if (side <= 0)
        {
            return;
        }

        // See if we have penetrated this plane
        correction.set(axis);
        correction.scale(side);
        correction.add(pointA);
        delta.setDifference(correction, pointA);
        float alongEdge = delta.length();
        // The projection lies at or past pointB, so it is beyond the edge.
        if (alongEdge >= axisLength)
        {
            // No need to push out from this plane
            return;
        }
        // Fraction along the edge from pointA; side 4 on an edge of length 10 gives rank 0.4 and
        // upper 0.6.
        float rank = alongEdge / axisLength;
        float upper = 1 - rank;

        // If we do, then we need to displace the target point so it aligns
        delta.setDifference(correction, target);
        float spread = 0.5f;
        // Depends on bodyB, not on which body is the pusher: it is a half correction unless bodyB
        // is inactive.
        if (!bodyB.active)
        {
            spread = 1.0f;
        }
        if (pusher.active)
        {
            target.addScaled(delta, spread);
            pusher.orientWinding();
            pusher.pushedOut = true;
        }
        if (pushed.active)
        {
            // Weights the endpoints so the edge point at rank moves by exactly spread * delta.
            // Rank 0.4 with spread 0.5 gives shift 0.5 / 0.52 ≈ 0.96, moving pointA by 0.58 and
            // pointB by 0.38, and 0.6 * 0.58 + 0.4 * 0.38 = 0.5.
            float shift = spread / (rank * rank + upper * upper);
            pointA.subtractScaled(delta, shift * upper);
            pointB.subtractScaled(delta, shift * rank);
            pushed.orientWinding();
            pushed.pushedOut = true;
        }
    }

    // Apply collision response when an impact is detected
    private void applyContact(Blob body, Blob other, float collisionTime, int[] contact)
    {
        float timeScale = 1.0f - collisionTime;
        // Step to point of collision
        body.rewind(timeScale);
        body.computeCentroid();
        other.rewind(timeScale);
        other.computeCentroid();
        int pointIdx = contact[0];
        Vec2 impactPoint = body.points[pointIdx];
        Vec2 impactVelocity = body.oldVelocities[pointIdx];

        // Apply velocity response along surface normal
        // Only bounce if velocity is into the surface
        int otherIdxA = contact[1];
        int otherIdxB = (otherIdxA + 1) % other.count;
        Vec2 otherStart = other.points[otherIdxA];
        Vec2 otherEnd = other.points[otherIdxB];
        delta.setDifference(otherEnd, otherStart);
        float edgeLen = delta.length();
        axis.setPerp(delta);
        axis.scale(1.0f / edgeLen);
        delta.setDifference(impactPoint, otherStart);
        // Weight used to blend the other body's old velocities at the two edge ends: the
        // impact point's fraction of the way along the edge.
        float rank = delta.length() / edgeLen;
        float upper = 1 - rank;
        delta.setZero();
        offset.set(other.oldVelocities[otherIdxA]);
        offset.scale(upper);
        delta.add(offset);
        offset.set(other.oldVelocities[otherIdxB]);
        offset.scale(rank);
        delta.add(offset);
        correction.setDifference(delta, impactVelocity);
        float approachSpeed = Vec2.dot(correction, axis);
        // A negative relative normal speed means the bodies are already separating.
        if (approachSpeed < 0)
        {
            return;
        }

        // Apply force at point of contact
        axis.scale(approachSpeed * 0.65f);
        body.displace(axis, impactPoint);
        axis.negate();
        other.displace(axis, impactPoint);
        body.hit = true;
        other.hit = true;
    }
}
