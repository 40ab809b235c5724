/*
 * Simulates and draws one car on a top-down track. load builds the body, wheel and shadow meshes
 * through the shared static canvas, registers a rectangular physics body with the world and places
 * the car at a spawn point. Each update reads that body's previous and current corner points to
 * get heading and speed, solves gearing for drive force and rpm, and adds drive and drag forces to
 * the body's point accelerations; render then draws from that pose. Control methods nudge
 * steering, throttle and brake within clamps, while alignSteer drives by chasing a look-ahead
 * point along the track. update and followTrack share scratch vectors, forceAccum included.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Car {
    /**
     * Shared by every car and dereferenced by load, the mesh builders and followTrack, so it must
     * be set before the first load.
     */
    public static RaceCanvas canvas = null;
    public static float steerStep = 0.05f;
    /**
     * Copied once at class initialisation: the base step that loadLevel divides by the substep
     * count into steerStep, so every new race divides the original again.
     */
    public static float steerStepCopy = steerStep;

    // custom model/physics data
    public String carName = "Car";
    public byte gearCount = 5;
    /**
     * Filled by load from the mesh loader's extent output; extentX and extentZ also size the
     * shadow quad and the physics rectangle.
     */
    public float extentX;
    public float extentZ;
    public float extentY;
    public float rideHeight;
    public float idleRpm = 600.0f;
    /**
     * Evaluated at construction: 9000 - 600 = 8400. Changing idleRpm afterwards leaves it
     * unchanged.
     */
    public float rpmRange = 9000.0f - idleRpm;
    public float dampFactor = 2.0f;
    /**
     * Evaluated when each Car is constructed, so RaceCanvas.physicsSteps must already hold its
     * final value; with physicsSteps 2 this gives 128000.
     */
    public float engineForce = 64000.0f * RaceCanvas.physicsSteps;
    public float gripForce = 24000.0f * RaceCanvas.physicsSteps;
    /**
     * Starts at 1, which solveGearing turns into a ratio of (1 + 1)^2 = 4.
     */
    public byte gear = 1;

    // control state
    public float steerAngle = 0.0f;
    public float throttle = 0.0f; // [0..1]
    public float brakeAmount = 0.0f; // [0..1]

    // simulation state
    public float speed = 0.0f;
    /**
     * Accumulated in degrees with no wrap-around, and used directly as the rotation about the
     * wheel axle in render.
     */
    public float wheelSpin = 0.0f;
    public float rpm = 0.0f;
    /**
     * Inside update this is the force applied along each wheel's heading; once update finishes it
     * holds that force divided by the gear ratio plus idleRpm.
     */
    public float driveForce = 0.0f;
    /**
     * Starts at idleRpm (600), read at construction.
     */
    public float smoothRpm = idleRpm;
    /**
     * Counts down the frames in which no drive force is applied after a collision.
     */
    public int recoverTimer = 0;
    /**
     * Physics rectangle whose points 0 and 1 form the unsteered pair and points 2 and 3 the
     * steered pair in update.
     */
    public Blob body;

    // position/orientation state (2D vehicle data)
    public Vec2 bodyPos = new Vec2();
    public Vec2 bodyFront = new Vec2();
    public Vec2 bodySide = new Vec2();
    /**
     * Look-ahead point that alignSteer steers toward; load starts it searchRange ahead of the
     * spawn position.
     */
    public Vec2 targetPoint = new Vec2();
    public Vec2 alignVec = new Vec2();

    // track following state
    public float progress;
    public int segment;
    /**
     * Base look-ahead distance (35); searchScale (10) adds distance proportional to speed.
     */
    private float searchRange;
    private float searchScale;

    // model/transforms
    public Appearance bodyAppearance;
    public Material bodyMaterial;
    private float wheelRadius;
    private float wheelHalfWidth;
    public Vec2 wheelForward = new Vec2();
    public Vec2 wheelSide = new Vec2();
    /**
     * render draws spinning, steered wheels only while this is below wheelDetailDistSq (900).
     */
    public float sortKey;
    private Rotation steerer = new Rotation();
    private Vec2 scratch = new Vec2();
    public Vec2 wheelForce = new Vec2();
    private Vec2 tmpSum = new Vec2();
    private Vec2 forceAccum = new Vec2();
    /**
     * Output buffer of solveGearing; the shift checks in update overwrite it, so rpm, driveForce
     * and ratio are copied out of it first.
     */
    private float[] gearingOut = new float[3];

    // model/transforms private data
    private Mesh bodyMesh;
    private Mesh wheelMeshLeft;
    private Mesh wheelMeshRight;
    private Mesh shadowMesh;
    /**
     * Row-major 4x4 matrix; load copies the identity from baseXf into it and render rewrites only
     * entries 0, 2, 3, 8, 10 and 11, leaving the vertical axis and bottom row as identity.
     */
    private float[] matrixBuf = new float[16];
    private Transform baseXf = new Transform();
    private Transform renderXf = new Transform();
    private Transform spinXf = new Transform();
    private Transform steerXf = new Transform();
    private float leftX;
    private float rightX;
    private float frontZ;
    private float rearZ;
    private float rideY;
    /**
     * Distance between the left and right wheel centres, twice rightX, used to hop from one side
     * to the other.
     */
    private float trackWidth;
    /**
     * Degrees per radian, 180 / π.
     */
    private float radToDeg = 57.295776f;
    /**
     * Static, so each load writes the same value for all cars: (150 * 0.2)^2 = 30^2 = 900.
     */
    private static float wheelDetailDistSq;

    /**
     * Places the car at trackPoints[spawnIndex], moved forward toward the next point by
     * spawnSlot * spawnGap (3 * 10 puts it 30 units ahead). The index does not wrap, so
     * spawnIndex + 1 must be inside trackPoints.
     */
    public final void load(String resource, float modelScale,
            float trackOffset, float frontAxleZ, float rearAxleZ,
            float wheelY, float wheelZ,
            int spawnSlot, float spawnGap, int spawnIndex) throws Exception {

        // Used as a path prefix: the texture is loaded from resource + "/t" and the body mesh from
        // resource + "/b".
        carName = resource;
        Vec2[] pts = canvas.trackPoints;

        // initial position: on spawn point, aligned along track
        bodyPos.set(pts[spawnIndex]);
        bodyFront.setDifference(pts[spawnIndex + 1], pts[spawnIndex]);
        bodyFront.normalize();
        Vec2 offset = new Vec2();
        offset.set(bodyFront);
        offset.scale(spawnSlot * spawnGap);
        bodyPos.add(offset);

        // appearance for body
        bodyAppearance = canvas.loadAppearance(resource + "/t", canvas.sceneFlag);
        bodyMaterial = canvas.randomMaterial();

        // build body mesh
        float[] extentOut = new float[3];
        float[] offsetOut = new float[3];
        // extentOut receives the scaled model size; the extents must be read out before
        // buildShadow and buildOrientedRect use them.
        bodyMesh = canvas.loadMesh(resource + "/b", modelScale, null, true, extentOut, offsetOut);
        bodyMesh.setAppearance(0, bodyAppearance);

        extentX = extentOut[0];
        extentY = extentOut[1];
        extentZ = extentOut[2];

        // Set before buildWheel runs, since it reads both fields; wheelY becomes the radius and
        // wheelZ the half-width.
        wheelRadius = wheelY * modelScale;
        wheelHalfWidth = wheelZ * modelScale;
        // side only flips the sign of the half-width, mirroring the tyre and the order of the two
        // rim squares across the wheel's centre plane.
        wheelMeshLeft = buildWheel(-1);
        wheelMeshRight = buildWheel(1);

        // squared distance from the viewed car (0.2 of the 150-unit far plane) within which the
        // wheels are drawn spinning and steered
        wheelDetailDistSq = (150.0f * 0.2f) * (150.0f * 0.2f);

        // physics collision body
        body = RaceCanvas.buildOrientedRect(bodyPos, bodyFront, extentX, extentZ);

        // cache transform basis
        baseXf.get(matrixBuf);

        // cache render offsets
        float clearance = 0.275f;

        rightX = trackOffset * modelScale;
        leftX = -rightX;
        frontZ = frontAxleZ * modelScale;
        rearZ = rearAxleZ * modelScale;
        // Body origin is lifted by half of extentY plus the clearance; with extentY 1.2 this is
        // 0.6 + 0.275 = 0.875.
        rideY = extentY * 0.5f + clearance;
        trackWidth = rightX * 2.0f;
        rideHeight = clearance;

        // From here on the world moves the body and update reads its points back.
        canvas.world.addMovableBody(body);

        // Built after extentX and extentZ are known, because the shadow quad is sized from them.
        shadowMesh = buildShadow();

        // initial segment and drive-line preview point
        segment = 0;
        searchRange = 35.0f;
        searchScale = 10.0f;
        targetPoint.set(bodyFront);
        // The first look-ahead point sits 35 units straight ahead, along bodyFront.
        targetPoint.scale(searchRange);
        targetPoint.add(bodyPos);
    }

    /**
     * Flat quad at y = 0 whose corners are ±0.51 * extentX and ±0.51 * extentZ: coordinates are
     * stored as shorts times 0x7ff (2047) and the buffer scale 0.51 / 0x7ff restores them. With
     * extentX 2, sx is 4094 and the corner lands at 1.02. The short cast holds only while 0x7ff *
     * extent stays within 32767, that is extents below about 16.
     */
    private Mesh buildShadow() throws Exception {
        short[] verts = new short[12];
        short[] texCoords = new short[8];

        float sx = 0x7ff * extentX;
        float sz = 0x7ff * extentZ;

        int i = 0;

        // Corners in strip order (+,+), (+,−), (−,+), (−,−), so a four-vertex triangle strip
        // covers the rectangle with two triangles.
        verts[i++] = (short) sx;
        verts[i++] = (short) 0;
        verts[i++] = (short) sz;

        verts[i++] = (short) sx;
        verts[i++] = (short) 0;
        verts[i++] = (short) -sz;

        verts[i++] = (short) -sx;
        verts[i++] = (short) 0;
        verts[i++] = (short) sz;

        verts[i++] = (short) -sx;
        verts[i++] = (short) 0;
        verts[i++] = (short) -sz;

        short uMax = 1;
        i = 0;
        // Each corner gets texture coordinate 1 or 0 per axis, stretching the whole texture once
        // over the quad.
        texCoords[i++] = uMax;
        texCoords[i++] = uMax;
        texCoords[i++] = uMax;
        texCoords[i++] = (short) 0;
        texCoords[i++] = (short) 0;
        texCoords[i++] = uMax;
        texCoords[i++] = (short) 0;
        texCoords[i++] = (short) 0;

        // Four vertices of three components, two bytes each, matching the short array.
        VertexArray verticesArray = new VertexArray(4, 3, 2);
        verticesArray.set(0, 4, verts);

        VertexArray texArray = new VertexArray(4, 2, 2);
        texArray.set(0, 4, texCoords);

        VertexBuffer vb = new VertexBuffer();
        vb.setPositions(verticesArray, 0.51f / 0x7ff, null);
        vb.setTexCoords(0, texArray, 1.0f, null);

        int[] vertexCounts = new int[1];
        vertexCounts[0] = 4;
        // One strip of four vertices starting at vertex 0.
        TriangleStripArray strip = new TriangleStripArray(0, vertexCounts);
        return new Mesh(vb, strip, canvas.bAppearance);
    }

    /**
     * Builds 24 vertices: 16 form four tyre rectangles through the axle at 0°, 90°, 45° and 135°,
     * each 2 * halfWidth wide and one diameter long, and 8 form two square rims of side 2 * radius
     * at each end of the axle. The axle runs along x. With wheelRadius 0.3, y0 = 614 and rimExt =
     * 0.3 / √2 * 2047 ≈ 434, so the diagonal ends are also one radius from the centre.
     */
    private Mesh buildWheel(int side) {
        float scale = 0x7ff;
        short y0 = (short) (scale * wheelRadius);
        short z = (short) (scale * wheelHalfWidth * side);
        short rimExt = (short) (wheelRadius / Math.sqrt(2.0) * scale);

        int i = 0;
        int t = 0;
        short[] verts = new short[24 * 3];
        short[] texCoords = new short[24 * 2];

        // tyre quads
        verts[i++] = z;
        verts[i++] = 0;
        verts[i++] = y0;

        verts[i++] = (short) -z;
        verts[i++] = 0;
        verts[i++] = y0;

        verts[i++] = z;
        verts[i++] = 0;
        verts[i++] = (short) -y0;

        verts[i++] = (short) -z;
        verts[i++] = 0;
        verts[i++] = (short) -y0;

        verts[i++] = z;
        verts[i++] = y0;
        verts[i++] = 0;

        verts[i++] = (short) -z;
        verts[i++] = y0;
        verts[i++] = 0;

        verts[i++] = z;
        verts[i++] = (short) -y0;
        verts[i++] = 0;

        verts[i++] = (short) -z;
        verts[i++] = (short) -y0;
        verts[i++] = 0;

        verts[i++] = z;
        verts[i++] = rimExt;
        verts[i++] = rimExt;

        verts[i++] = (short) -z;
        verts[i++] = rimExt;
        verts[i++] = rimExt;

        verts[i++] = z;
        verts[i++] = (short) -rimExt;
        verts[i++] = (short) -rimExt;

        verts[i++] = (short) -z;
        verts[i++] = (short) -rimExt;
        verts[i++] = (short) -rimExt;

        verts[i++] = z;
        verts[i++] = rimExt;
        verts[i++] = (short) -rimExt;

        verts[i++] = (short) -z;
        verts[i++] = rimExt;
        verts[i++] = (short) -rimExt;

        verts[i++] = z;
        verts[i++] = (short) -rimExt;
        verts[i++] = rimExt;

        verts[i++] = (short) -z;
        verts[i++] = (short) -rimExt;
        verts[i++] = rimExt;

        // The four tyre rectangles reuse the same corner texture coordinates.
        for (int quadIdx = 0; quadIdx < 4; quadIdx++) {
            short uTex = 1;
            texCoords[t++] = uTex;
            texCoords[t++] = uTex;
            texCoords[t++] = uTex;
            texCoords[t++] = (short) 0;
            texCoords[t++] = (short) 0;
            texCoords[t++] = uTex;
            texCoords[t++] = (short) 0;
            texCoords[t++] = (short) 0;
        }

        // rim triangle-strip
        for (int n = 0; n < 2; n++) {
            verts[i++] = z;
            verts[i++] = y0;
            verts[i++] = y0;

            verts[i++] = z;
            verts[i++] = y0;
            verts[i++] = (short) -y0;

            verts[i++] = z;
            verts[i++] = (short) -y0;
            verts[i++] = y0;

            verts[i++] = z;
            verts[i++] = (short) -y0;
            verts[i++] = (short) -y0;

            short uTex = 1;
            texCoords[t++] = uTex;
            texCoords[t++] = uTex;
            texCoords[t++] = uTex;
            texCoords[t++] = (short) 0;
            texCoords[t++] = (short) 0;
            texCoords[t++] = uTex;
            texCoords[t++] = (short) 0;
            texCoords[t++] = (short) 0;

            z = (short) -z;
        }

        VertexArray vaPos = new VertexArray(24, 3, 2);
        vaPos.set(0, 24, verts);
        VertexArray vaTex = new VertexArray(24, 2, 2);
        vaTex.set(0, 24, texCoords);

        VertexBuffer vb = new VertexBuffer();
        // Scale 1 / 0x7ff turns the stored shorts back into model units.
        vb.setPositions(vaPos, 1.0f / 0x7ff, null);
        vb.setTexCoords(0, vaTex, 1.0f, null);

        int[] tyreStrips = new int[4];
        for (int n = 0; n < 4; n++) {
            tyreStrips[n] = 4;
        }
        int[] rimStrip = new int[1];
        rimStrip[0] = 4;

        IndexBuffer[] strips = new IndexBuffer[3];
        // Submesh 0 draws the four tyre strips from vertices 0 to 15; submeshes 1 and 2 draw the
        // rims starting at vertices 16 and 20.
        strips[0] = new TriangleStripArray(0, tyreStrips);
        strips[1] = new TriangleStripArray(4 * 4, rimStrip);
        strips[2] = new TriangleStripArray(4 * 5, rimStrip);

        // One appearance per submesh, in the same order as the strips.
        Appearance[] apps = new Appearance[3];
        apps[0] = canvas.bAppearance;
        apps[1] = canvas.swbAppearance;
        apps[2] = canvas.swAppearance;

        return new Mesh(vb, strips, apps);
    }

    /**
     * Draws nothing for the viewed car, since the camera sits inside it.
     */
    public final void render(Graphics3D g3d, boolean viewed) {
        if (viewed) {
            return;
        }

        // build body transform
        float[] m = matrixBuf;
        // Local x maps to world (side.x, 0, side.y), local z to (front.x, 0, front.y), and the 2D
        // position becomes the x/z translation, so the 2D y axis becomes world z.
        m[0] = bodySide.x;
        m[8] = bodySide.y;
        m[2] = bodyFront.x;
        m[10] = bodyFront.y;
        m[3] = bodyPos.x;
        m[11] = bodyPos.y;
        baseXf.set(m);

        // shadow
        renderXf.set(baseXf);
        // Shadow is drawn before the ride-height lift, so it stays on the ground.
        g3d.render(shadowMesh, renderXf);

        // body
        renderXf.postTranslate(0.0f, rideY, 0.0f);
        bodyAppearance.setMaterial(bodyMaterial);
        if (viewed) {
            g3d.render(bodyMesh, renderXf);
            bodyAppearance.setPolygonMode(canvas.windingPolygonMode);
            bodyAppearance.setMaterial(RaceCanvas.blackMaterial);
            g3d.render(bodyMesh, renderXf);
            bodyAppearance.setPolygonMode(canvas.texturePolygonMode);
            bodyAppearance.setMaterial(bodyMaterial);
            return;
        }

        // The wheel section below switches this appearance to engineMaterial, so the body material
        // is set again before every body draw.
        bodyAppearance.setMaterial(bodyMaterial);
        // With sceneFlag set, the body is drawn once with windingPolygonMode and again with
        // texturePolygonMode restored.
        if (canvas.sceneFlag) {
            bodyAppearance.setPolygonMode(canvas.windingPolygonMode);
            g3d.render(bodyMesh, renderXf);
            bodyAppearance.setPolygonMode(canvas.texturePolygonMode);
        }
        g3d.render(bodyMesh, renderXf);

        // wheels
        spinXf.setIdentity();
        // Spin is a rotation about the local x axle by wheelSpin degrees.
        spinXf.postRotate(wheelSpin, 1.0f, 0.0f, 0.0f);
        bodyAppearance.setMaterial(canvas.engineMaterial);
        // Near cars get spinning wheels and steered front wheels; far ones get fixed wheels placed
        // by translations alone.
        if (sortKey < wheelDetailDistSq) {
            renderXf.set(baseXf);
            // Wheel centres sit wheelRadius above the ground so the tyres touch it.
            renderXf.postTranslate(leftX, wheelRadius, rearZ);
            renderXf.postMultiply(spinXf);
            g3d.render(wheelMeshRight, renderXf);
            // Spin is about x, so this x shift by trackWidth after the spin still lands on the
            // opposite rear wheel.
            renderXf.postTranslate(trackWidth, 0.0f, 0.0f);
            g3d.render(wheelMeshLeft, renderXf);

            steerXf.setIdentity();
            // Yaw about y; at full lock, 0.7 rad gives −40.1°.
            steerXf.postRotate(-steerAngle * radToDeg, 0.0f, 1.0f, 0.0f);

            // Each front wheel restarts from baseXf and applies the steer before the spin, so the
            // wheel spins about its steered axle.
            renderXf.set(baseXf);
            renderXf.postTranslate(leftX, wheelRadius, frontZ);
            renderXf.postMultiply(steerXf);
            renderXf.postMultiply(spinXf);
            g3d.render(wheelMeshRight, renderXf);
            renderXf.set(baseXf);
            renderXf.postTranslate(rightX, wheelRadius, frontZ);
            renderXf.postMultiply(steerXf);
            renderXf.postMultiply(spinXf);
            g3d.render(wheelMeshLeft, renderXf);
        } else {
            renderXf.set(baseXf);
            renderXf.postTranslate(leftX, wheelRadius, rearZ);
            g3d.render(wheelMeshRight, renderXf);
            renderXf.postTranslate(trackWidth, 0.0f, 0.0f);
            g3d.render(wheelMeshLeft, renderXf);
            // Only translations have been applied, so moving by frontZ − rearZ from the rear wheel
            // reaches the front wheel on the same side.
            renderXf.postTranslate(0.0f, 0.0f, frontZ - rearZ);
            g3d.render(wheelMeshLeft, renderXf);
            renderXf.postTranslate(-trackWidth, 0.0f, 0.0f);
            g3d.render(wheelMeshRight, renderXf);
        }
    }

    /**
     * Clamped to ±0.7 rad. With a step of 0.05 / substeps, it takes about 14 frames to go from
     * centre to full lock.
     */
    public final void steerLeft() {
        steerAngle -= steerStep;
        if (steerAngle < -0.7f) {
            steerAngle = -0.7f;
        }
    }

    public final void steerRight() {
        // Mirror of steerLeft, clamped at +0.7 rad.
        steerAngle += steerStep;
        if (steerAngle > 0.7f) {
            steerAngle = 0.7f;
        }
    }

    public final void throttleUp() {
        // Ten calls take 0 to 1; the clamp also absorbs rounding from repeated 0.1 steps.
        throttle += 0.1f;
        if (throttle > 1.0f) {
            throttle = 1.0f;
        }
    }

    public final void throttleDown() {
        throttle -= 0.1f;
        if (throttle < 0.0f) {
            throttle = 0.0f;
        }
    }

    public final void brakeUp() {
        brakeAmount += 0.1f;
        if (brakeAmount > 1.0f) {
            brakeAmount = 1.0f;
        }
    }

    public final void brakeDown() {
        brakeAmount -= 0.1f;
        if (brakeAmount < 0.0f) {
            brakeAmount = 0.0f;
        }
    }

    /**
     * ratio = (gearIndex + 1)^2, so gear 1 gives 4. base (rpm above idle) = motion / 4, and result
     * (drive force) = motion + dampFactor * (demand - base) / 4. The output order is base, result,
     * ratio.
     */
    private void solveGearing(float demandRpm, float motion, int gearIndex, float[] outArr) {
        float ratio = gearIndex + 1;
        ratio *= ratio;
        float base = motion / ratio;
        float residual = demandRpm - base;
        float result = motion + dampFactor * residual / ratio;
        outArr[0] = base;
        outArr[1] = result;
        outArr[2] = ratio;
    }

    /**
     * Needs the body built by load, with prevPoints holding the previous physics step.
     */
    public final void update() {
        Vec2[] prev;
        Vec2[] curr;
        int i;
        int k;
        int seg;
        boolean drives = true;

        // recover timer
        if (body.hit) {
            recoverTimer = 12;
        }

        // A hit sets 12 and this decrements it in the same frame, so drive is cut for 12 frames in
        // all after the last hit.
        if (recoverTimer > 0) {
            recoverTimer--;
            drives = false;
        }

        // rpm demanded by the throttle
        float demandRpm = throttle * rpmRange;
        float motion = engineForce * speed;

        // gearing solve
        solveGearing(demandRpm, motion, gear, gearingOut);
        rpm = gearingOut[0];
        driveForce = gearingOut[1];
        float ratio = gearingOut[2];

        // shift logic (sample every 30 frames)
        boolean shiftDown = false;
        boolean shiftUp = false;
        // Checked every 30 frames by comparing full demand on the neighbouring index. The checks
        // keep gear within [1, gearCount - 1]. If both flags are set, the net change is zero.
        if (canvas.frameCount % 30 == 0) {
            if (gear > 1) {
                solveGearing(rpmRange, motion, gear - 1, gearingOut);
                if (gearingOut[1] > driveForce) {
                    shiftDown = true;
                }
            }
            if (gear < gearCount - 1) {
                solveGearing(rpmRange, motion, gear + 1, gearingOut);
                if (gearingOut[1] > driveForce) {
                    shiftUp = true;
                }
            }
        }

        // cache prev/curr vertex arrays
        prev = body.prevPoints;
        curr = body.points;

        // place body and basis
        bodyPos.set(body.center);
        // Heading runs from point 0 to point 3, and the side axis is its perpendicular.
        bodyFront.setDifference(curr[3], curr[0]);
        bodyFront.normalize();
        bodySide.setPerp(bodyFront);

        // Collects the average displacement of both wheel pairs; it later gives the speed.
        forceAccum.setZero();
        steerer.setAngle(steerAngle);

        // per-wheel forces and acceleration distribution
        for (i = 0; i < 2; i++) {
            // wheel forward vector (use steer for front array)
            if (i == 0) {
                // Pair 0 (points 0 and 1) follows the body heading; pair 1 (points 2 and 3) is
                // turned by steerAngle.
                wheelForward.set(bodyFront);
            } else {
                wheelForward.setRotated(bodyFront, steerer);
            }
            wheelSide.setPerp(wheelForward);

            wheelForce.setZero();

            k = 2 * i;
            seg = k + 1;
            // Average movement of the pair's two points over the last step, used as that pair's
            // velocity.
            tmpSum.setDifference(curr[k], prev[k]);
            scratch.setDifference(curr[seg], prev[seg]);
            tmpSum.add(scratch);
            tmpSum.scale(0.5f);
            forceAccum.add(tmpSum);

            // Drive force goes along the wheel heading only while the recovery timer is not
            // running.
            if (drives) {
                scratch.set(wheelForward);
                scratch.scale(driveForce);
                wheelForce.add(scratch);
            }

            // lateral drag scale
            float lateralDrag = gripForce;
            scratch.set(wheelSide);
            // Opposes sideways slide in proportion to the velocity across the wheel, scaled by
            // gripForce.
            scratch.scale(lateralDrag * Vec2.dot(tmpSum, wheelSide));
            wheelForce.subtract(scratch);

            // longitudinal drag (brake influences engine force)
            float longitudinalDrag = engineForce + brakeAmount * 0.125f * engineForce;
            scratch.set(wheelForward);
            scratch.scale(longitudinalDrag * Vec2.dot(tmpSum, wheelForward));
            wheelForce.subtract(scratch);

            // distribute to acceleration array
            Vec2[] accel = body.accelerations;
            // The same force goes to both points of the pair.
            accel[k].add(wheelForce);
            accel[seg].add(wheelForce);
        }

        forceAccum.scale(0.5f);
        // Averaging the two pairs gives body displacement per step; its component along the
        // heading is the signed speed.
        speed = Vec2.dot(bodyFront, forceAccum);
        // speed / wheelRadius is the rolling angle in radians; speed 0.03 and radius 0.3 add 0.1
        // rad, about 5.73°.
        wheelSpin += radToDeg * speed / wheelRadius;

        // offset the results by the idle rpm
        driveForce /= ratio;
        driveForce += idleRpm;
        rpm += idleRpm;

        // smoothing
        smoothRpm = (smoothRpm + 3.0f * rpm) * 0.25f;

        // apply shifts
        if (shiftDown) {
            gear--;
        }
        if (shiftUp) {
            gear++;
        }
    }

    /**
     * Steers toward targetPoint at full throttle. A cross value of 0.075 or less gives a straight
     * ahead. Above that, the angle is √|cross| * 0.525: 0.25 gives 0.2625, and the maximum of
     * 0.525 stays inside the 0.7 clamp.
     */
    public final void alignSteer() {
        // Moves targetPoint first so the steering below aims at this frame's point.
        followTrack();
        alignVec.setDifference(targetPoint, bodyPos);
        alignVec.normalize();

        // For unit vectors the cross product is the sine of the angle between heading and target,
        // and its sign tells the side.
        float cross = Vec2.cross(bodyFront, alignVec);
        float crossAbs = Math.abs(cross);

        if (crossAbs > 0.075f) {
            float base = (float) Math.sqrt(crossAbs);
            base *= 0.75f;
            base *= 0.7f;
            if (cross < 0.0f) {
                base = -base;
            }
            steerAngle = base;
        } else {
            steerAngle = 0.0f;
        }

        // The automatic driver always runs at full throttle.
        throttle = 1.0f;
    }

    /**
     * Advances at most one segment per call, once the body is within searchDist of the segment's
     * end along the track. It then projects the body onto the segment and walks searchDist ahead
     * along the track, wrapping at the end. The target is shifted sideways by roadWidth - extentX,
     * and targetPoint moves part of the way toward it. forceAccum is borrowed as scratch here.
     */
    private void followTrack() {
        // Wraps to index 0 after the last point, so the track is treated as a closed loop.
        int segPlus = (segment + 1) % canvas.trackPoints.length;
        scratch.setDifference(bodyPos, canvas.trackPoints[segPlus]);
        float dist = Math.abs(Vec2.dot(scratch, canvas.trackDirs[segment]));
        // At speed 0.5 with physicsSteps 2, searchDist is 35 + 0.5 * 2 * 10 = 45.
        float searchDist = searchRange + speed * RaceCanvas.physicsSteps * searchScale;

        if (dist < searchDist) {
            segment = segPlus;
        }

        scratch.setDifference(bodyPos, canvas.trackPoints[segment]);
        progress = Vec2.dot(scratch, canvas.trackDirs[segment]);
        Vec2 dir = canvas.trackDirs[segment];
        // Projection of the body onto the current segment line: segment start plus dir * progress.
        forceAccum.set(dir);
        forceAccum.scale(progress);
        forceAccum.add(canvas.trackPoints[segment]);

        float remaining = searchDist;
        int currentSeg = segment;
        float progressIn = progress;

        while (remaining > 0.0f) {
            // Length left in this segment; in the else branch scratch still holds the old
            // direction, so the leftover piece follows the segment just finished.
            float segLen = canvas.segmentLengths[currentSeg] - progressIn;
            scratch.set(dir);
            // Example: a 40-unit segment with progress 30 leaves 10; with 45 to go it takes 10,
            // moves on, and takes the remaining 35 from the next segment if that one is long
            // enough.
            if (segLen >= remaining) {
                scratch.scale(remaining);
                remaining = 0.0f;
            } else {
                scratch.scale(segLen);
                remaining -= segLen;
                currentSeg = (currentSeg + 1) % canvas.trackPoints.length;
                dir = canvas.trackDirs[currentSeg];
                progressIn = 0.0f;
            }
            forceAccum.add(scratch);
        }

        // The side offset uses the normal of the body's current segment, not the one where the
        // walk ended; with roadWidth 6 and extentX 2 it is 4 units.
        scratch.set(canvas.trackNormals[segment]);
        scratch.scale(canvas.roadWidth - extentX);
        if (canvas.segmentTurnsLeft[segment]) {
            forceAccum.add(scratch);
        } else {
            forceAccum.subtract(scratch);
        }

        // targetPoint moves 2% of the gap per call, so after 50 calls it has covered about 64% of
        // a fixed gap (1 − 0.98^50).
        forceAccum.subtract(targetPoint);
        forceAccum.scale(0.02f);
        targetPoint.add(forceAccum);
    }
}
