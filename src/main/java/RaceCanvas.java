import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.PitchControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;

// game instance
public final class RaceCanvas extends GameCanvas implements Runnable, CommandListener {

    // number of physics steps per frame
    public static int physicsSteps = 1;

    // render parts per grid cell
    public PartList[][] cells;

    // physics step duration
    private float timeStep;

    // track path points, loaded from the level file
    public Vec2[] trackPoints = null;

    // normalized direction of each segment
    public Vec2[] trackDirs = null;

    // perpendicular directions
    public Vec2[] trackNormals = null;

    public float[] segmentLengths = null;

    // true if the cross product of this segment and the next is positive
    public boolean[] segmentTurnsLeft = null;

    // length of the entire track
    public float trackLength;

    // (game unit) road width
    public float roadWidth;

    // road network points, nodes use same units/orientation as path points
    public Vec2[] netNodes = null;

    // road lines between nodes (employs direct node indices)
    public int[][] netEdges = null;

    // active bodies
    private Car[] cars;

    // array of pointers into active bodies, sorted by distance from player in descending order (far to near)
    private Car[] sortedCars;

    // number of cars in the level
    private int carCount;

    // input management
    boolean keyLeft = false, keyRight = false, keyUp = false, keyDown = false;

    // camera transformation matrices
    float[] carMatrix = new float[16];
    Transform carTransform = new Transform();

    // polygon mode applied to all loaded textures
    PolygonMode texturePolygonMode;

    // screen size
    private int screenWidth;
    private int screenHeight;

    double degToRad = 0.017453292519943295;

    // dashboard image and dial geometry
    private Image dashboardImage;
    private float dialRadius;
    private float dialLeftX;
    private float dialRightX;
    private float dialY;
    private float wheelRadius;
    private int hubRadius;
    private int hubX;
    private int hubY;
    private int[][] rimInner;
    private int[][] rimOuter;
    private int rimPointCount;

    // dashboard text box
    Font hudFont;
    int hudTextX;
    int hudTextY;
    int hudFontHeight;

    // world resources
    Mesh groundMesh;
    Mesh signalMesh;
    PartList buildingMeshes;
    PartList streetMeshes;
    PartList intersectionMeshes;
    PartList arrowMeshes;
    PartList signalMeshes;

    // performance counting
    int frameCount = 0;
    long startTime;

    // midlet and display
    private WeekendRacer app;
    private Display display;

    // main loop thread state
    private Thread loopThread;
    private boolean stopRequested = false;
    private boolean stopped = false;
    private boolean paused = false;

    // lighting
    public Material engineMaterial = null;
    private CompositingMode noDepthMode;
    public PolygonMode cullingPolygonMode;
    public CompositingMode blendCompositingMode;
    public PolygonMode windingPolygonMode;
    public Appearance patchAppearance = null;
    public Appearance roadAppearance = null;

    // other rendering effects
    public Fog fog = null;

    // debug flags
    int selectedCar = 0;
    public boolean lightingDisabled = false;
    public boolean sceneFlag = true;
    public boolean playerControl = true;

    // reusable meshes, materials, and appearances
    public Appearance swAppearance = null;
    public Appearance swbAppearance = null;
    public Appearance bAppearance = null;

    // display overlays
    boolean debugOverlay = false;
    Form console;
    Gauge loadingGauge;
    double averageFps;
    Font labelFont;
    int lineHeight;
    int charWidth;
    int currentFps;

    // physics world
    public ContactSolver world;

    // audio
    private Thread soundThread = null;
    private Player player;
    private Control[] controls;
    private RateControl rateControl;
    private int minRate;
    private int rateRange;
    private VolumeControl volumeControl;

    private Random random;

    // randomized values
    public static Material blackMaterial;
    private float[] randomColors;

    // temporaries
    private Vec2 scratchVector = new Vec2();

    // car models
    String[] carNames = {
        "BWM", "Kadillac", "Escapade", "Matsubishi",
        "Xaguar", "Nexus", "Bontiac", "Nizzan",
    };

    // per-model physical parameters, indexed like carNames
    float[][] carSpecs = {
        {0.92016f, 7.5f, 15.0f, -12.6f, 3.594409f, 1.190471f},
        {1.02763f, 7.6f, 14.65f, -12.7f, 3.2602086f, 1.1748004f},
        {1.09765f, 7.7f, 14.7f, -12.0f, 3.4994967f, 1.166649f},
        {0.88935f, 8.6f, 14.8f, -13.4f, 3.6055043f, 1.3714007f},
        {2.64825f, 3.0f, 6.615f, -5.04f, 1.3312299f, 0.49995983f},
        {1.0533f, 7.0f, 14.4f, -11.45f, 3.1622663f, 0.9999369f},
        {0.92571f, 8.7f, 16.2f, -13.9f, 3.5024548f, 1.3888389f},
        {1.0f, 8.0f, 14.6f, -11.9f, 3.162205f, 1.2499592f},
    };

    static {
        makeMaterial(0x77000000);
        blackMaterial = makeMaterial(0xff000000);
    }

    /**
     * Car reaches the canvas through a single static pointer, so only one RaceCanvas is expected
     * to run at a time.
     */
    public RaceCanvas() {
        // initialize
        super(false);

        // initialize
        this.app = null;
        this.display = null;
        this.loopThread = null;
        this.stopRequested = false;
        this.stopped = false;
        this.paused = false;

        // lighting
        this.engineMaterial = null;
        this.patchAppearance = null;
        this.roadAppearance = null;

        // other rendering effects
        this.fog = null;

        // debug flags
        this.selectedCar = 0;
        this.lightingDisabled = false;
        this.sceneFlag = true;
        this.playerControl = true;

        // reusable meshes, materials, and appearances
        this.swAppearance = null;
        this.swbAppearance = null;
        this.bAppearance = null;

        // display overlays
        this.debugOverlay = false;

        // sound
        this.soundThread = null;

        // initialize global PRNG
        this.random = new Random(System.currentTimeMillis());

        // randomized values
        this.randomColors = new float[3];

        // label render configuration
        this.labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.lineHeight = labelFont.getHeight();
        this.charWidth = labelFont.stringWidth("X");

        // global state pointers
        Car.canvas = this;

        // level resource
        this.cars = new Car[16];
        this.sortedCars = new Car[16];

        // initialize array entries
        for (int n = 0; n < 16; n++) {
            // Slots after the last loaded car stay null. The car-switch command relies on this to
            // wrap back to 0, and at most 8 of the 16 slots are filled.
            cars[n] = null;
            sortedCars[n] = null;
        }
    }

    // advance all physical state
    private void stepPhysics() {
        // read keypad into car control properties
        readKeys();

        // iterate steps for stability and accuracy
        for (int n = 0; n < RaceCanvas.physicsSteps; n++) {
            // step all cars first to allow them to do their own body management
            for (int i = 0; i < carCount; i++) {
                updateCar(i);
            }

            // allow cars and other bodies to modify physics state before detection
            world.relaxAll();

            // run collision detection and constraint resolution
            world.resolveCollisions();

            // commit kinematic and grid state of all world bodies
            world.commitAll();
        }
    }

    /**
     * Keys are sampled once per frame, so every physics substep in that frame sees the same input.
     */
    private void readKeys() {
        int keyMask = getKeyStates();
        keyLeft = (keyMask & GameCanvas.LEFT_PRESSED) > 0;
        keyRight = (keyMask & GameCanvas.RIGHT_PRESSED) > 0;
        keyUp = (keyMask & GameCanvas.UP_PRESSED) > 0;
        keyDown = (keyMask & GameCanvas.DOWN_PRESSED) > 0;
    }

    // handle key event
    public final void keyPressed(int keyCode) {
        Car player = cars[selectedCar];

        // number keys select a value from 1 to gearCount
        if (keyCode >= '1' && keyCode <= '0' + player.gearCount) {
            // Only keys '1' up to the car's gear count are accepted, so gear ranges from 1 to
            // gearCount.
            player.gear = (byte) (keyCode - '0');
        }
        // toggle debug overlay
        if (keyCode == '*') {
            debugOverlay = !debugOverlay;
        }
    }

    // run time step for one car
    private void updateCar(int carIndex) {
        Car car = cars[carIndex];

        // control self-driving cars
        if (!playerControl || carIndex > 0) {
            // Slot 0 is the player's car; all others always drive themselves, and so do all cars
            // when playerControl is off.
            car.alignSteer();
        } // player control
        else {
            // control steering
            if (keyLeft || keyRight) {
                if (keyLeft) {
                    car.steerLeft();
                }
                if (keyRight) {
                    car.steerRight();
                }
            } else {
                // unwind back to resting position
                if (car.steerAngle < -Car.steerStep) {
                    // A dead zone of one steering step stops the wheel from swinging back and
                    // forth around zero. A remaining angle of half a step snaps to 0.
                    car.steerRight();
                } else if (car.steerAngle > Car.steerStep) {
                    car.steerLeft();
                } else {
                    car.steerAngle = 0;
                }
            }

            // control driving
            if (keyUp) {
                car.throttleUp();
            } else {
                car.throttleDown();
            }
            if (keyDown) {
                car.brakeUp();
            } else {
                car.brakeDown();
            }
        }

        // compute driving forces from current state of input controls
        car.update();
    }

    // find index of type by short name or return -1 if none match
    private int findCarIndex(String carName) {
        // The first name that starts with the given text wins, so names must not be prefixes of
        // earlier entries.
        int count = carNames.length;
        for (int n = 0; n < count; n++) {
            if (carNames[n].startsWith(carName)) {
                return n;
            }
        }
        return -1;
    }

    // return loaded car model resource of given type
    private Car loadCar(String carName, int positionIndex, float carGap) throws Exception {
        // Only the first spec value is rescaled; the other five are passed through unchanged.
        final float unitScale = 0.15f; // scale between stored and in-memory models
        // An unmatched name gives -1, and the carSpecs lookup then throws.
        int carIndex = findCarIndex(carName);
        Car car = new Car();
        car.load(carName, carSpecs[carIndex][0] * unitScale, carSpecs[carIndex][1], carSpecs[carIndex][2], carSpecs[carIndex][3], carSpecs[carIndex][4], carSpecs[carIndex][5], positionIndex, carGap, 0);
        return car;
    }

    // allocate and load renderable resources for a level
    private void loadLevel(String levelName) throws Exception {
        // allocate physics world
        this.world = new ContactSolver();
        // The gauge value is never negative, so there are always at least two substeps per frame.
        // This must be set before world.initialize and before the constants below are derived from
        // it.
        RaceCanvas.physicsSteps = app.cpuGauge.getValue() + 2;
        // The world must exist before loadLevelData, because every building block in the level
        // file calls world.addBody.
        world.initialize(this, RaceCanvas.physicsSteps, 130, 8);

        // calculate correct time step constants
        float adj = RaceCanvas.physicsSteps;
        // The squared time step scales with the inverse square of the step count, since the step
        // shrinks as 1/steps. With the gauge at 1 there are 3 steps, so timeStepSq = 2e-6 / 9,
        // about 2.2e-7.
        ContactSolver.timeStepSq = 2e-06f / (adj * adj);
        // Each substep applies a steering increment, so dividing by the step count keeps the
        // steering rate per frame the same at any setting.
        Car.steerStep = Car.steerStepCopy / adj;

        // load static collision body configuration and resources
        log("loading " + levelName);
        loadLevelData(levelName + "/w");
        loadingGauge.setValue(2);

        // count selected cars for the progress gauge
        int modelSet = 1;
        // There are seven opponent choices; modelSet counts them plus the player car. With three
        // selected, modelSet is 4 and two loaded cars show 60 / 4 = 15.
        for (int i = 0; i < 7; i++) {
            if (app.carChoices.isSelected(i)) {
                modelSet++;
            }
        }

        // load the player car and the selected opponents
        int carNum = 0; // number of models loaded so far
        Math.abs(random.nextInt());
        float carGap = 15.0f;

        // This car is always loaded into slot 0, so carCount is at least 1 and slot 0 is always
        // the player's.
        log("Xaguar");
        Car model = loadCar("Xaguar", 0, carGap);
        this.cars[carNum++] = model;
        loadingGauge.setValue(30 / modelSet);

        if (app.carChoices.isSelected(0)) {
            log("Nexus");
            // carNum is 1 at this point, so the fixed position 1 equals carNum.
            model = loadCar("Nexus", 1, carGap);
            this.cars[carNum++] = model;
            loadingGauge.setValue(60 / modelSet);
        }

        if (app.carChoices.isSelected(1)) {
            log("Kadillac");
            model = loadCar("Kadillac", carNum, carGap);
            this.cars[carNum++] = model;
            loadingGauge.setValue((30 * (carNum)) / modelSet);
        }

        if (app.carChoices.isSelected(2)) {
            log("BWM");
            model = loadCar("BWM", carNum, carGap);
            this.cars[carNum++] = model;
            loadingGauge.setValue((30 * (carNum)) / modelSet);
        }

        if (app.carChoices.isSelected(3)) {
            log("Nizzan");
            model = loadCar("Nizzan", carNum, carGap);
            this.cars[carNum++] = model;
            loadingGauge.setValue((30 * (carNum)) / modelSet);
        }

        if (app.carChoices.isSelected(4)) {
            log("Matsubishi");
            model = loadCar("Matsubishi", carNum, carGap);
            this.cars[carNum++] = model;
            loadingGauge.setValue((30 * (carNum)) / modelSet);
        }

        if (app.carChoices.isSelected(5)) {
            log("Escapade");
            model = loadCar("Escapade", carNum, carGap);
            this.cars[carNum++] = model;
            loadingGauge.setValue((30 * (carNum)) / modelSet);
        }

        if (app.carChoices.isSelected(6)) {
            log("Bontiac");
            model = loadCar("Bontiac", carNum, carGap);
            this.cars[carNum++] = model;
            loadingGauge.setValue((30 * (carNum)) / modelSet);
        }

        // save number of cars in the level
        this.carCount = carNum;

        log("ground");
        groundMesh = buildGroundMesh(levelName);

        log("buildings");
        buildingMeshes = new PartList();
        // bodyCount is read here, before buildRect adds marker and signal boxes to the world, so
        // only the buildings read from the file get wall ribbons.
        for (int i = 0; i < world.bodyCount; i++) {
            buildingMeshes.addPart(buildRibbon(levelName, world.bodies[i]));
        }
        loadingGauge.setValue(32);

        // road resources
        roadAppearance = loadAppearance(levelName + "/r", false);
        // With depth testing off, roads only show correctly because buildGrid puts flat parts
        // ahead of buildings in each cell's draw order.
        roadAppearance.setCompositingMode(noDepthMode);
        roadAppearance.setMaterial(null);
        // loadLevel sets roadWidth before the street, marker and signal builders run, and
        // buildLaneMarker reads this field directly.
        roadWidth = 10.0f;

        log("streets");
        streetMeshes = new PartList();
        for (int i = 0; i < netEdges.length; i++) {
            streetMeshes.addPart(buildStreetQuad(i, roadWidth));
        }
        loadingGauge.setValue(34);

        log("intersections");
        intersectionMeshes = new PartList();
        for (int i = 0; i < netNodes.length; i++) {
            // The intersection uses the texture region u 25/32 to 29/32 and v 3/32 to 1/4 of the
            // road texture.
            intersectionMeshes.addPart(buildNodeQuad(i, roadWidth, 25f / 32, 29f / 32, 3f / 32, 1f / 4));
        }
        loadingGauge.setValue(36);

        // build lane markers at every point along the path
        log("arrows");
        arrowMeshes = new PartList();

        for (int i = 0; i < trackPoints.length; i++) {
            // Markers reach roadWidth / 2 = 5 to each side and stand roadWidth / 4 = 2.5 high,
            // quantized at 2.5 * 63 = 157.
            arrowMeshes.addPart(buildLaneMarker(i, (roadWidth * 1) / 2, (roadWidth * 1) / 4, (short) 2));
        }
        loadingGauge.setValue(38);

        log("traffic lights");
        signalMeshes = new PartList();
        for (int i = 0; i < netEdges.length; i++) {
            // Signals reuse signalMesh, which run loads before loadLevel is called.
            addSignalPair(i, roadWidth);
        }
        // Cars report up to 30 and the road steps reach 40; buildGrid takes the bar from 40 to 80.
        loadingGauge.setValue(40);

        // preallocate grid-based render state
        buildGrid(512, 5);

        // preallocate grid-based physics state
        world.buildGrid(512, 5);
    }

    // load buildings, path and road network from a .lvl file
    private void loadLevelData(String filename) throws Exception {
        // read level data file
        InputStream istream = getClass().getResourceAsStream(filename + ".lvl");
        if (istream == null) {
            throw new Exception("missing resource");
        }

        DataInputStream stream = new DataInputStream(istream);

        // data length must be even and sufficient size for a valid level file
        int dataLength = stream.available();
        // Everything is read as 16-bit words, so an odd byte count cannot be a valid file.
        if ((dataLength % 2) != 0) {
            throw new Exception("odd length");
        }
        // Anything under 8 bytes, that is four words, is rejected outright.
        if (dataLength < 8) {
            throw new Exception("missing data");
        }

        // allocate data array
        short[] levelData = new short[dataLength / 2];
        // readShort reads big-endian words, so the file must be written in that byte order.
        for (int n = 0; n < levelData.length;) {
            levelData[n++] = stream.readShort();
        }
        stream.close();

        // parse level data
        int readIndex = 0;
        int magic = levelData[readIndex++];

        // magic marker
        if (magic != 0x77e4) {
            throw new Exception("unknown file");
        }

        // iterate over data blocks
        final float unitScale = 127.0f;
        while (readIndex < levelData.length) {
            int blockId = levelData[readIndex++];

            switch (blockId) {
                case 0x7700: { // building
                    log("obj");

                    // read body data
                    short material = levelData[readIndex++];
                    short elevation = levelData[readIndex++];
                    short pointCount = levelData[readIndex++];

                    // read vertices
                    Vector vertices = new Vector();
                    for (int i = 0; i < pointCount; i++) {
                        // Coordinates are read as unsigned 0 to 65535 and divided by 127, giving 0
                        // to 516.0 units. A stored 12700 becomes 100.0.
                        float x = (levelData[readIndex++] & 0xffff) / unitScale;
                        float y = (levelData[readIndex++] & 0xffff) / unitScale;
                        Vec2 point = new Vec2(x, y);
                        vertices.addElement(point);
                    }

                    // allocate physical state for this building
                    Blob body = new Blob();
                    body.setVertices(vertices);
                    // Elevation is read unsigned and scaled like the coordinates, then multiplied
                    // by 4. Elevation 127 gives a height of 4.0.
                    body.height = 4.0f * (elevation & 0xffff) / unitScale;
                    // This material number later selects the building's wall texture by name in
                    // buildRibbon.
                    body.spare = material;
                    world.addBody(body);
                    break;
                }

                case 0x7701: { // path
                    log("pth");

                    // number of path points
                    short pointCount = levelData[readIndex++];
                    trackPoints = new Vec2[pointCount];
                    trackDirs = new Vec2[pointCount];
                    trackNormals = new Vec2[pointCount];
                    segmentLengths = new float[pointCount];
                    segmentTurnsLeft = new boolean[pointCount];

                    // extract coordinates and format as vector instances
                    for (int i = 0; i < pointCount; i++) {
                        float x = (levelData[readIndex++] & 0xffff) / unitScale;
                        float y = (levelData[readIndex++] & 0xffff) / unitScale;
                        trackPoints[i] = new Vec2(x, y);
                        trackDirs[i] = new Vec2();
                        trackNormals[i] = new Vec2();
                    }

                    // determine segment vectors and total track length
                    trackLength = 0.0f;
                    Vec2 direction = new Vec2();
                    Vec2 normal = null;
                    for (int i = 0; i < pointCount; i++) {
                        // find direction unit vector and accumulate
                        direction = trackDirs[i];
                        // The index wraps, so the path is closed: the last segment runs from the
                        // final point back to the first. Each direction is the Vec2 already stored
                        // in trackDirs and is filled in place.
                        direction.setDifference(trackPoints[(i + 1) % pointCount], trackPoints[i]);
                        float length = direction.length();
                        segmentLengths[i] = length;
                        trackLength += length;
                        // The length is stored before normalizing, so segmentLengths holds real
                        // distances while trackDirs holds unit vectors.
                        direction.normalize();

                        // find normal to direction
                        normal = trackNormals[i];
                        normal.setPerp(direction);
                    }

                    // find all turn directions
                    for (int i = 0; i < pointCount; i++) {
                        Vec2 a = trackDirs[i];
                        Vec2 b = trackDirs[(i + 1) % pointCount];
                        // A positive cross product of this segment and the next means a left turn.
                        // Straight or right turns, including a cross product of exactly zero,
                        // store false.
                        segmentTurnsLeft[i] = Vec2.cross(a, b) > 0.0f;
                    }
                    break;
                }

                case 0x7703: { // map
                    log("net");

                    // extract coordinates and format as vector instances
                    short pointCount = levelData[readIndex++];
                    netNodes = new Vec2[pointCount];
                    for (int i = 0; i < pointCount; i++) {
                        float x = (levelData[readIndex++] & 0xffff) / unitScale;
                        float y = (levelData[readIndex++] & 0xffff) / unitScale;
                        netNodes[i] = new Vec2(x, y);
                    }

                    // extract count of indeces
                    short edgeCount = levelData[readIndex++];
                    netEdges = new int[edgeCount][2];

                    // create list of directed route segments
                    for (int i = 0; i < edgeCount; i++) {
                        // Node numbers are raw indices into netNodes; no range check is made here.
                        netEdges[i][0] = levelData[readIndex++];
                        netEdges[i][1] = levelData[readIndex++];
                    }
                    break;
                }

                default: {
                    // Any block id other than the three above stops the whole load. loadLevel also
                    // needs both the path and the map block, since it reads trackPoints and
                    // netEdges.
                    throw new Exception("unknown id");
                }
            }
        }
    }

    // build a rectangular body of the given size centred at position and aligned with heading
    public static Blob buildOrientedRect(Vec2 position, Vec2 heading, float width, float length) {
        // half extents in both directions
        float u = length * 0.5f;
        float v = width * 0.5f;

        // construct vector along sides of face
        Vec2 side = new Vec2();
        side.setPerp(heading);

        // build local space relative vector positions along each axis
        Vec2 halfLength = new Vec2();
        halfLength.set(heading);
        halfLength.scale(u);

        Vec2 halfWidth = new Vec2();
        halfWidth.set(side);
        halfWidth.normalize();
        halfWidth.scale(v);

        // corner positions
        Vec2 localPoint = new Vec2();
        localPoint.set(position);
        localPoint.subtract(halfLength);
        localPoint.subtract(halfWidth);
        Vector points = new Vector();
        // The corners run back-right, back-left, front-left, front-right, so indices 0 to 2 and 1
        // to 3 are the diagonals used for the springs.
        points.addElement(new Vec2(localPoint));

        localPoint.set(position);
        localPoint.subtract(halfLength);
        localPoint.add(halfWidth);
        points.addElement(new Vec2(localPoint));

        localPoint.set(position);
        localPoint.add(halfLength);
        localPoint.add(halfWidth);
        points.addElement(new Vec2(localPoint));

        localPoint.set(position);
        localPoint.add(halfLength);
        localPoint.subtract(halfWidth);
        points.addElement(new Vec2(localPoint));

        Blob carBlob = new Blob();
        carBlob.setVertices(points);
        carBlob.initDynamics();

        int[][] sidePairNodes = new int[2][2];
        sidePairNodes[0][0] = 0;
        sidePairNodes[0][1] = 2;
        sidePairNodes[1][0] = 1;
        sidePairNodes[1][1] = 3;
        // Springs along both diagonals hold the rectangle's shape.
        carBlob.setSprings(sidePairNodes);

        return carBlob;
    }

    // build camera matrix from the given car
    private void updateCarMatrix(int carIndex) {
        Car car = cars[carIndex];
        Vec2 bodyPos = car.bodyPos;
        Vec2 bodyFront = car.bodyFront;
        Vec2 bodySide = car.bodySide;
        float[] matrix = carMatrix;

        // rotation about the y axis from the heading, position offset inside the car
        matrix[0] = -bodyFront.y;
        matrix[1] = 0.0f;
        matrix[2] = -bodyFront.x;
        matrix[3] = bodyPos.x + bodySide.x * car.extentX * 0.19f + bodyFront.x * car.extentZ * (-0.04f);
        matrix[4] = 0.0f;
        matrix[5] = 1.0f;
        matrix[6] = 0.0f;
        // The eye sits at 0.86 of the car height above the ride height.
        matrix[7] = car.extentY * 0.86f + car.rideHeight;
        matrix[8] = bodyFront.x;
        matrix[9] = 0.0f;
        matrix[10] = -bodyFront.y;
        matrix[11] = bodyPos.y + bodySide.y * car.extentX * 0.19f + bodyFront.y * car.extentZ * (-0.04f);
        matrix[12] = 0.0f;
        matrix[13] = 0.0f;
        matrix[14] = 0.0f;
        matrix[15] = 1.0f;

        // copy to transform
        carTransform.set(matrix);
    }

    // fill matrix with a rotation about the y axis given by dir and a translation
    private static void fillMatrix(float[] matrix, Vec2 dir, float x, float y, float z) {
        // populate rotation vector describing forward axis
        matrix[0] = dir.y;
        matrix[1] = 0;
        matrix[2] = dir.x;

        //  translate by position
        matrix[3] = x;
        matrix[4] = 0;
        matrix[5] = 1;
        matrix[6] = 0;
        matrix[7] = y;

        matrix[8] = -dir.x;
        matrix[9] = 0;
        matrix[10] = dir.y;
        matrix[11] = z;

        matrix[12] = 0.0f;
        matrix[13] = 0.0f;
        matrix[14] = 0.0f;
        matrix[15] = 1.0f;
    }

    // store midlet and start main loop thread
    public final void start(WeekendRacer midlet) {
        app = midlet;

        // perform initialization and run main loop in a second thread
        loopThread = new Thread(this);
        loopThread.start();
    }

    // request loop exit and wait until the loop has stopped
    public final void stop() {
        // If the loop thread has already ended, there is nothing to wait for.
        if (loopThread.isAlive()) {
            synchronized (this) {
                stopRequested = true;
                while (stopped == false) {
                    try {
                        // The wait ends only when run sets stopped and calls notifyAll. Interrupts
                        // are ignored and the wait resumes.
                        wait();
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }

        app.game = null;
    }

    // suspend execution (only callable from drawing thread)
    public final void pause() {
        paused = true;
    }

    // resume execution (only callable from drawing thread)
    public final void resume() {
        // Resetting the counters limits the average frame rate to the time since the last resume.
        frameCount = 0;
        startTime = System.currentTimeMillis();
        paused = false;
    }

    // create new appearance instance with a texture loaded from an image
    public final Appearance loadAppearance(String filename, boolean isTranslucent) throws Exception {
        // This reads texturePolygonMode, engineMaterial, fog and blendCompositingMode, so run must
        // create them before the first call.
        Texture2D texture = loadTexture(filename, isTranslucent);

        Appearance appearance = new Appearance();
        appearance.setTexture(0, texture);
        appearance.setPolygonMode(texturePolygonMode);
        appearance.setMaterial(lightingDisabled ? null : engineMaterial);
        if (isTranslucent) {
            appearance.setCompositingMode(blendCompositingMode);
        }
        appearance.setFog(fog);
        return appearance;
    }

    // create new texture from image with given filename
    private static Texture2D loadTexture(String filename, boolean isTranslucent) throws Exception {
        // fetch original format image
        Image image = Image.createImage("/" + filename + ".png");
        if (image == null) {
            throw new Exception("texture " + filename + " not found");
        }

        // translucent textures use luminance-alpha format
        Image2D png = new Image2D((isTranslucent) ? Image2D.LUMINANCE_ALPHA : Image2D.RGB, image);

        Texture2D texture = new Texture2D(png);
        texture.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
        // Repeat wrapping lets the ground and road coordinates go past 1 and tile.
        texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        texture.setBlending((isTranslucent) ? Texture2D.FUNC_MODULATE : Texture2D.FUNC_REPLACE);
        return texture;
    }

    // create new mesh by loading quantized vertex and triangle data
    public final Mesh loadMesh(String filename, float scale, float[] shift, boolean center, float[] bounds, float[] origin) throws Exception {
        // open object file resource
        InputStream istream = getClass().getResourceAsStream(filename + ".b3d");
        if (istream == null) {
            throw new Exception("object " + filename + " not found");
        }

        DataInputStream stream = new DataInputStream(istream);

        // check format specifier
        if (stream.readShort() != 0xb3d) {
            stream.close();
            throw new Exception("unknown object file");
        }

        // quantization range and stored model extent
        float unitScale = 32767.0f;
        // Extent is the integer part plus a 1/65535 fraction, times the caller's scale. Stored 3
        // and 32768 with scale 1 give about 3.5. A stored coordinate of 32767 later maps to this
        // extent.
        float extents = scale * (stream.readUnsignedShort() + stream.readUnsignedShort() / 65535.0f);

        // vertex and triangle counts
        int vertexCount = stream.readUnsignedShort();
        // This counts triangles; each one reads three unsigned 16-bit indices.
        int indexCount = stream.readUnsignedShort();

        // read positions
        int coordCount = vertexCount * 3;
        short[] vertex = new short[coordCount];
        short[] v0 = new short[3];
        short[] v1 = new short[3];
        short[] v2 = new short[3];
        short[] center2f = new short[3];
        // When bounds is null the minima and maxima stay at zero. The centre is then zero,
        // centring does nothing and origin receives zeros.
        if (bounds != null) {
            for (int i = 0; i < 3; i++) {
                v0[i] = Short.MAX_VALUE;
                v1[i] = Short.MIN_VALUE;
            }
        }

        for (int n = 0; n < coordCount; n++) {
            // get next optimized coordinate
            short coord = stream.readShort();

            // maintain running maxima and minima for all dimensions
            if (bounds != null) {
                int dim = n % 3;
                if (coord > v1[dim]) {
                    v1[dim] = coord;
                }
                if (coord < v0[dim]) {
                    v0[dim] = coord;
                }
            }
            vertex[n] = coord;
        }

        if (shift != null) {
            for (int i = 0; i < 3; i++) {
                // This converts a world-unit shift into quantized units. With extent 2.0, a shift
                // of 1.0 becomes 1 * 32767 / 2 = 16383.
                v2[i] = (short) ((shift[i] * unitScale) / extents);
            }
            for (int n = 0; n < coordCount;) {
                // The array index on the left is evaluated before n++ runs on the right, so both
                // sides use the same n. Each coordinate gets the shift of its own axis: x, y, z,
                // x, y, z and so on.
                vertex[n] += v2[n++ % 3];
            }
        }
        // compute box center
        for (int i = 0; i < 3; i++) {
            // The centre comes from the unshifted bounds, yet it is subtracted from the shifted
            // vertices, so a shift still moves the model after centring.
            center2f[i] = (short) ((v1[i] + v0[i]) / 2);
        }

        // return real values describing boundary of model
        if (bounds != null) {
            for (int i = 0; i < 3; i++) {
                bounds[i] = extents * (v1[i] - v0[i]) / unitScale;
            }
        }

        // return real point coordinates of box center
        if (origin != null) {
            for (int i = 0; i < 3; i++) {
                origin[i] = extents * center2f[i] / unitScale;
            }
        }

        // recenter vertices about the box center
        if (center) {
            for (int n = 0; n < coordCount;) {
                vertex[n] -= center2f[n++ % 3];
            }
        }

        // copy normal components
        short[] normal = new short[coordCount];
        for (int n = 0; n < coordCount; n++) {
            normal[n] = stream.readShort();
        }

        // texture coordinates
        int numTextures = vertexCount * 2;
        short[] texture = new short[numTextures];
        for (int n = 0; n < numTextures; n++) {
            texture[n] = stream.readShort();
        }

        // triangle indices
        int indexCount2 = indexCount * 3;
        int[] index = new int[indexCount2];
        for (int n = 0; n < indexCount2; n++) {
            index[n] = stream.readUnsignedShort();
        }
        stream.close();

        // every strip is a single triangle
        int[] stripLength = new int[indexCount];
        for (int n = 0; n < indexCount; n++) {
            stripLength[n] = 3;
        }

        // create vertex array instances sized to fit three vector components
        VertexArray vertices = new VertexArray(vertexCount, 3, 2);
        vertices.set(0, vertexCount, vertex);

        VertexArray normals = new VertexArray(normal.length / 3, 3, 2);
        normals.set(0, normal.length / 3, normal);

        VertexArray textures = new VertexArray(vertexCount, 2, 2);
        textures.set(0, vertexCount, texture);

        // assign vertices to model-space buffer with recovered bounds
        VertexBuffer vertexBuffer = new VertexBuffer();
        // The position scale of extent / 32767 turns a stored 32767 back into the model's real
        // extent.
        vertexBuffer.setPositions(vertices, extents / unitScale, null);
        // Normals are attached only when lighting is on, matching loadAppearance, which drops the
        // material when lighting is off.
        if (!lightingDisabled) {
            vertexBuffer.setNormals(normals);
        }
        // Texture coordinates are fixed point in the range 0 to 32767.
        vertexBuffer.setTexCoords(0, textures, 1.0f / unitScale, null);

        TriangleStripArray stripArray = new TriangleStripArray(index, stripLength);

        Mesh mesh = new Mesh(vertexBuffer, stripArray, null);
        return mesh;
    }

    // build textured wall mesh around a building outline
    private MeshPart buildRibbon(String levelName, Blob object) throws Exception {
        // 63 is the fixed-point scale for both positions and normals here. A level coordinate is
        // at most 65535 / 127 = 516.0, and 516.0 * 63 = 32508 still fits in a short.
        float unitScale = 63.0f; // normal components oscillate between -1.0 and 1.0
        float unitTextureScale = 32767.0f;

        // four vertices per wall panel
        int coordCount = object.count * 4;
        int numCoords = coordCount * 3;
        short[] vertex = new short[numCoords];
        short[] normal = new short[numCoords];
        short[] texture = new short[coordCount * 2];

        // positional, normal, and texture indeces
        int vi = 0;
        int ni = 0;
        int ti = 0;

        Vec2 posPoint = new Vec2();

        // total outline length
        float outlineLength = 0.0f;

        // outward facing wall normal
        Vec2 normalDir = new Vec2();
        float edgeU = 0;

        // accumulate outline length for texture panning
        for (int i = 0; i < object.count; i++) {
            Vec2 posStart = object.points[i];
            Vec2 posEnd = object.points[(i + 1) % object.count];
            posPoint.setDifference(posEnd, posStart);
            outlineLength += posPoint.length();
        }

        // quantized wall height
        short wallHeight = (short) (object.height * unitScale);

        // one panel for each outline segment
        for (int i = 0; i < object.count; i++) {
            Vec2 posStart = object.points[i];
            Vec2 posEnd = object.points[(i + 1) % object.count];

            // find vector direction and normal
            posPoint.setDifference(posEnd, posStart);
            float posPointLen = posPoint.length();
            // Consecutive outline points must differ: a zero-length edge divides by zero and
            // produces a NaN normal.
            posPoint.scale(1.0f / posPointLen);
            normalDir.setPerp(posPoint);

            // quantize normal
            short qx = (short) (normalDir.x * unitScale);
            short qy = (short) (normalDir.y * unitScale);
            for (int n = 0; n < 4; n++) {
                normal[ni++] = qx;
                normal[ni++] = 0;
                normal[ni++] = qy;
            }

            // texture u runs once around the whole outline
            float texScale = (unitTextureScale) / outlineLength;

            // The texture pairs follow the vertex order below: end top, end bottom, start top,
            // start bottom. Each end therefore gets its own u, and v is 0 on top and 1 at the
            // bottom.
            texture[ti++] = (short) ((edgeU + posPointLen) * texScale);
            texture[ti++] = (short) (0);

            texture[ti++] = (short) ((edgeU + posPointLen) * texScale);
            texture[ti++] = (short) (unitTextureScale);

            texture[ti++] = (short) (edgeU * texScale);
            texture[ti++] = (short) (0);

            texture[ti++] = (short) (edgeU * texScale);
            texture[ti++] = (short) (unitTextureScale);
            edgeU += posPointLen;

            // top and bottom vertices at the end and start of the segment
            qx = (short) (posEnd.x * unitScale);
            qy = (short) (posEnd.y * unitScale);
            vertex[vi++] = qx;
            vertex[vi++] = wallHeight;
            vertex[vi++] = qy;

            vertex[vi++] = qx;
            vertex[vi++] = 0;
            vertex[vi++] = qy;

            qx = (short) (posStart.x * unitScale);
            qy = (short) (posStart.y * unitScale);
            vertex[vi++] = qx;
            vertex[vi++] = wallHeight;
            vertex[vi++] = qy;

            vertex[vi++] = qx;
            vertex[vi++] = 0;
            vertex[vi++] = qy;
        }

        // one 4-vertex strip per wall panel
        int[] quadList = new int[object.count];
        for (int i = 0; i < object.count; i++) {
            quadList[i] = 4;
        }

        // Strips use implicit indices from 0, so each panel's four consecutive vertices form one
        // two-triangle quad.
        TriangleStripArray stripArray = new TriangleStripArray(0, quadList);
        int vertexCount = object.count * 4;

        VertexArray vertices = new VertexArray(vertexCount, 3, 2);
        vertices.set(0, vertexCount, vertex);

        VertexArray normalArray = new VertexArray(vertexCount, 3, 2);
        normalArray.set(0, vertexCount, normal);

        VertexArray textures = new VertexArray(vertexCount, 2, 2);
        textures.set(0, vertexCount, texture);

        VertexBuffer vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(vertices, 1.0f / unitScale, null);
        if (!lightingDisabled) {
            vertexBuffer.setNormals(normalArray);
        }
        vertexBuffer.setTexCoords(0, textures, 1.0f / unitTextureScale, null);

        // build
        Mesh mesh = new Mesh(vertexBuffer, stripArray, loadAppearance(levelName + "/" + object.spare, false));
        return new MeshPart(mesh, null);
    }

    // build a rectangular collision body and add it to the world
    private Blob buildRect(Vec2 position, Vec2 first, Vec2 second, float u, float v) {
        Vector pointList = new Vector();

        Vec2 startPoint = new Vec2();
        startPoint.set(position);
        startPoint.addScaled(second, u); // top right
        startPoint.addScaled(first, v);
        pointList.addElement(startPoint);

        startPoint = new Vec2();
        startPoint.set(position);
        startPoint.addScaled(second, -u);  // top left
        startPoint.addScaled(first, v);
        pointList.addElement(startPoint);

        startPoint = new Vec2();
        startPoint.set(position);
        startPoint.addScaled(second, -u);  // bottom left
        startPoint.addScaled(first, -v);
        pointList.addElement(startPoint);

        startPoint = new Vec2();
        startPoint.set(position);
        startPoint.addScaled(second, u);   // bottom right
        startPoint.addScaled(first, -v);
        pointList.addElement(startPoint);

        Blob polygon = new Blob();
        polygon.setVertices(pointList);
        world.addBody(polygon);
        return polygon;
    }

    // build upright marker quad at a path point, oriented along the segment ending there
    private MeshPart buildLaneMarker(int index, float halfWidth, float height, short texture) {
        float unitScale = 63.0f;
        short[] vertex = new short[4 * 3];
        short[] uv = new short[4 * 2];

        Vec2 position = new Vec2();
        Vec2 direction = new Vec2();
        Vec2 normal = new Vec2();

        // quantized marker height
        height = height * unitScale;

        // use the segment that ends at this point
        int currIndex = (index + trackPoints.length - 1) % trackPoints.length;
        position.set(trackPoints[index]);
        direction.set(trackDirs[currIndex]);
        normal.set(trackNormals[currIndex]);

        // populate texture coordinates
        uv[0] = (short) (texture);
        uv[1] = (short) 0;

        uv[2] = (short) 0;
        uv[3] = (short) 0;

        uv[4] = (short) texture;
        uv[5] = (short) 1;

        uv[6] = (short) 0;
        uv[7] = (short) 1;

        // move forward along the segment
        position.addScaled(direction, roadWidth * 1.5f);

        // collision box under the marker
        buildRect(position, direction, normal, halfWidth, halfWidth * 0.2f);

        // side offset, its sign follows the turn direction
        if (segmentTurnsLeft[currIndex]) {
            normal.scale(halfWidth);
        } else {
            normal.scale(-halfWidth);
        }

        // build array of position coordinates
        int i = 0;
        vertex[i++] = (short) ((position.x + normal.x) * unitScale);
        vertex[i++] = (short) 0;
        vertex[i++] = (short) ((position.y + normal.y) * unitScale);

        vertex[i++] = (short) ((position.x - normal.x) * unitScale);
        vertex[i++] = (short) 0;
        vertex[i++] = (short) ((position.y - normal.y) * unitScale);

        vertex[i++] = (short) ((position.x + normal.x) * unitScale);
        vertex[i++] = (short) height;
        vertex[i++] = (short) ((position.y + normal.y) * unitScale);

        vertex[i++] = (short) ((position.x - normal.x) * unitScale);
        vertex[i++] = (short) height;
        vertex[i++] = (short) ((position.y - normal.y) * unitScale);

        VertexArray vertices = new VertexArray(4, 3, 2);
        vertices.set(0, 4, vertex);

        // uv coordinates
        VertexArray textures = new VertexArray(4, 2, 2);
        textures.set(0, 4, uv);

        VertexBuffer vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(vertices, 1.0f / unitScale, null);
        vertexBuffer.setTexCoords(0, textures, 1.0f, null);

        // build
        int[] quadList = new int[1];
        quadList[0] = 4;
        TriangleStripArray stripArray = new TriangleStripArray(0, quadList);
        Mesh mesh = new Mesh(vertexBuffer, stripArray, patchAppearance);
        return new MeshPart(mesh, null);
    }

    // place a traffic light with a collision box at each end of a street
    private void addSignalPair(int index, float width) {
        Transform signalPos = new Transform();

        Vec2 position = new Vec2();
        float[] matrix = new float[16];
        Vec2 east = new Vec2();
        Vec2 west = new Vec2();
        Vec2 dir = new Vec2();
        Vec2 normal = new Vec2();

        // offsets from the street ends and collision box size
        float tlHeight = width * 1.3f;
        float tlWidth = tlHeight - width;
        float tlTop = width * 0.1f;

        // street ends moved inward by the road width
        east.set(netNodes[netEdges[index][0]]);
        west.set(netNodes[netEdges[index][1]]);
        dir.setDifference(west, east);
        // The two nodes of a street must differ, otherwise this divides by zero.
        dir.scale(1.0f / dir.length());
        normal.set(dir);
        normal.scale(width);

        // Both ends are pulled in by the road width, like the street quad.
        east.add(normal);
        west.subtract(normal);

        normal.setPerp(dir);

        // light near the second end
        position.set(west.x - normal.x * tlHeight - dir.x * tlWidth, west.y - normal.y * tlHeight - dir.y * tlWidth);
        fillMatrix(matrix, dir, position.x, 0, position.y);
        signalPos.set(matrix);

        buildRect(position, dir, normal, tlTop, tlTop);
        signalMeshes.addPart(new MeshPart(signalMesh, signalPos));

        // light near the first end, facing the other way
        dir.negate();
        position.set(east.x + normal.x * tlHeight - dir.x * tlWidth, east.y + normal.y * tlHeight - dir.y * tlWidth);
        fillMatrix(matrix, dir, position.x, 0, position.y);
        Transform signalPos2 = new Transform();
        signalPos2.set(matrix);

        // The original direction is restored for the box; it is square, so it matches the light
        // either way.
        dir.negate();
        buildRect(position, dir, normal, tlTop, tlTop);
        signalMeshes.addPart(new MeshPart(signalMesh, signalPos2));
    }

    // build flat road quad along a street between two network nodes
    private MeshPart buildStreetQuad(int index, float width) {
        float unit = 63.0f;
        short[] vertex = new short[4 * 3];
        short[] texCoord = new short[4 * 2];
        int vi = 0;
        int ti = 0;

        Vec2 start = new Vec2();
        Vec2 end = new Vec2();
        Vec2 direction = new Vec2();
        Vec2 tangent = new Vec2();

        short textureScale = 63;
        start.set(netNodes[netEdges[index][0]]);
        end.set(netNodes[netEdges[index][1]]);
        direction.setDifference(end, start);
        float streetLength = direction.length();

        // unit direction of the street
        direction.scale(1.0f / streetLength);
        tangent.set(direction);
        tangent.scale(width);

        // shorten both ends by the road width
        start.add(tangent);
        end.subtract(tangent);

        // side direction
        tangent.setPerp(direction);

        // texture repeats along the street length
        texCoord[ti++] = (short) (textureScale);
        texCoord[ti++] = (short) 0;

        texCoord[ti++] = (short) 0;
        texCoord[ti++] = (short) 0;

        texCoord[ti++] = (short) textureScale;
        texCoord[ti++] = (short) ((streetLength * unit) / 64);

        texCoord[ti++] = (short) 0;
        texCoord[ti++] = (short) ((streetLength * unit) / 64);

        // compute start and end right and left edge coordinates
        tangent.scale(width);
        vertex[vi++] = (short) ((start.x + tangent.x) * unit);
        vertex[vi++] = (short) 0;
        vertex[vi++] = (short) ((start.y + tangent.y) * unit);

        vertex[vi++] = (short) ((start.x - tangent.x) * unit);
        vertex[vi++] = (short) 0;
        vertex[vi++] = (short) ((start.y - tangent.y) * unit);

        vertex[vi++] = (short) ((end.x + tangent.x) * unit);
        vertex[vi++] = (short) 0;
        vertex[vi++] = (short) ((end.y + tangent.y) * unit);

        vertex[vi++] = (short) ((end.x - tangent.x) * unit);
        vertex[vi++] = (short) 0;
        vertex[vi++] = (short) ((end.y - tangent.y) * unit);

        VertexArray positions = new VertexArray(4, 3, 2);
        positions.set(0, 4, vertex);

        // uv coordinates
        VertexArray textures = new VertexArray(4, 2, 2);
        textures.set(0, 4, texCoord);

        VertexBuffer vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(positions, 1.0f / unit, null);
        vertexBuffer.setTexCoords(0, textures, 1.0f / unit, null);

        int[] quadList = new int[1];
        quadList[0] = 4;
        TriangleStripArray triangles = new TriangleStripArray(0, quadList);
        Mesh mesh = new Mesh(vertexBuffer, triangles, roadAppearance);
        return new MeshPart(mesh, null);
    }

    // build square intersection quad around a network node using a region of the road texture
    private MeshPart buildNodeQuad(int index, float halfSize, float minU, float maxU, float minV, float maxV) {
        float blockHeight = 63.0f;
        short[] vertex = new short[4 * 3];
        short[] texCoord = new short[4 * 2];

        // node centre
        Vec2 start = netNodes[index];
        int n = 0;
        // populate texture coordinates
        texCoord[n++] = (short) (maxU * blockHeight);
        texCoord[n++] = (short) (minV * blockHeight);

        texCoord[n++] = (short) (minU * blockHeight);
        texCoord[n++] = (short) (minV * blockHeight);

        texCoord[n++] = (short) (maxU * blockHeight);
        texCoord[n++] = (short) (maxV * blockHeight);

        texCoord[n++] = (short) (minU * blockHeight);
        texCoord[n++] = (short) (maxV * blockHeight);

        // corner coordinates
        n = 0;
        vertex[n++] = (short) ((start.x + halfSize) * blockHeight);
        vertex[n++] = (short) 0;
        vertex[n++] = (short) ((start.y - halfSize) * blockHeight);

        vertex[n++] = (short) ((start.x - halfSize) * blockHeight);
        vertex[n++] = (short) 0;
        vertex[n++] = (short) ((start.y - halfSize) * blockHeight);

        vertex[n++] = (short) ((start.x + halfSize) * blockHeight);
        vertex[n++] = (short) 0;
        vertex[n++] = (short) ((start.y + halfSize) * blockHeight);

        vertex[n++] = (short) ((start.x - halfSize) * blockHeight);
        vertex[n++] = (short) 0;
        vertex[n++] = (short) ((start.y + halfSize) * blockHeight);

        VertexArray positions = new VertexArray(4, 3, 2);
        positions.set(0, 4, vertex);

        // uv coordinates
        VertexArray textures = new VertexArray(4, 2, 2);
        textures.set(0, 4, texCoord);

        VertexBuffer vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(positions, 1.0f / blockHeight, null);
        vertexBuffer.setTexCoords(0, textures, 1.0f / blockHeight, null);

        int[] quadList = new int[1];
        quadList[0] = 4;
        TriangleStripArray triangles = new TriangleStripArray(0, quadList);
        Mesh mesh = new Mesh(vertexBuffer, triangles, roadAppearance);
        return new MeshPart(mesh, null);
    }

    // build a single large textured ground quad
    private Mesh buildGroundMesh(String levelName) throws Exception {
        byte[] vertex = new byte[4 * 3];
        byte[] texCoord = new byte[4 * 2];

        // unit quad centered at origin, scaled up by the position scale
        vertex[0] = 1;
        vertex[1] = 0;
        vertex[2] = 1;

        vertex[3] = 1;
        vertex[4] = 0;
        vertex[5] = -1;

        vertex[6] = -1;
        vertex[7] = 0;
        vertex[8] = 1;

        vertex[9] = -1;
        vertex[10] = 0;
        vertex[11] = -1;

        // texture repeats 16 times across the quad
        texCoord[0] = (byte) (16);
        texCoord[1] = (byte) (16);

        texCoord[2] = (byte) (16);
        texCoord[3] = (byte) (0);

        texCoord[4] = (byte) (0);
        texCoord[5] = (byte) (16);

        texCoord[6] = (byte) (0);
        texCoord[7] = (byte) (0);

        VertexArray positions = new VertexArray(4, 3, 1);
        positions.set(0, 4, vertex);

        VertexArray textures = new VertexArray(4, 2, 1);
        textures.set(0, 4, texCoord);

        VertexBuffer vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(positions, 1024 * 1.0f, null);
        vertexBuffer.setTexCoords(0, textures, 1.0f, null);

        int[] quadList = new int[1];
        quadList[0] = 4;
        TriangleStripArray triangles = new TriangleStripArray(0, quadList);

        // ground is drawn without depth test or lighting
        Appearance appearance = loadAppearance(levelName + "/g", false);
        appearance.setCompositingMode(noDepthMode);
        appearance.setMaterial(null);

        // build
        Mesh quads = new Mesh(vertexBuffer, triangles, appearance);
        return quads;
    }

    // implement runnable and main game loop
    public final void run() {
        // handle audio thread
        if (Thread.currentThread() == soundThread) {
            runSound();
            return;
        }

        // console form shown upon errors
        console = new Form("Console:");
        console.addCommand(new Command("OK", Command.OK, 1));
        console.setCommandListener(this);

        log("thread running");

        // the engine sound plays in a second thread that also enters run
        soundThread = new Thread(this);
        soundThread.start();

        try {
            // initialize all settings
            lightingDisabled = false;

            if (app.aiChoice.isSelected(0)) {
                playerControl = false;
            }

            // obtain Display object for interoperation with the system
            this.display = Display.getDisplay(app);

            // show loading screen
            Form loadingForm = new Form("");
            loadingForm.append(new Spacer(666, 30));

            StringItem logoTag = new StringItem(null, "WEEKEND RACER");
            logoTag.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            logoTag.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            loadingForm.append(logoTag);

            StringItem loadingTag = new StringItem(null, "is loading...");
            loadingTag.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            loadingTag.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            loadingForm.append(loadingTag);
            loadingForm.append(new Spacer(666, 10));

            loadingGauge = new Gauge("", false, 100, 0);
            loadingGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            loadingGauge.setPreferredSize(100, 10);
            loadingForm.append(loadingGauge);

            display.setCurrent(loadingForm);

            // register commands on the game canvas
            this.setCommandListener(this);
            this.addCommand(new Command("Exit", Command.EXIT, 1));
            this.addCommand(new Command("Car", Command.SCREEN, 1));
            // gain handle to screen surface and buffer
            Graphics g = this.getGraphics();

            this.screenWidth = getWidth();
            this.screenHeight = getHeight();

            // initialize 3D graphics engine
            Graphics3D m3g = Graphics3D.getInstance();
            log("got g3d instance");

            // create static fog effect
            this.fog = new Fog();
            fog.setMode(Fog.LINEAR);
            fog.setLinear(1.0f, 150.0f);
            fog.setColor(0xff414141);

            this.engineMaterial = new Material();
            engineMaterial.setColor(0x2c00, 0xffffffff);
            engineMaterial.setShininess(64.0f);

            this.noDepthMode = new CompositingMode();
            noDepthMode.setDepthWriteEnable(false);
            noDepthMode.setDepthTestEnable(false);

            this.cullingPolygonMode = new PolygonMode();

            cullingPolygonMode.setCulling(PolygonMode.CULL_NONE);
            cullingPolygonMode.setPerspectiveCorrectionEnable(true);

            this.blendCompositingMode = new CompositingMode();
            blendCompositingMode.setBlending(CompositingMode.ALPHA);

            // modes to apply to all textures
            this.texturePolygonMode = new PolygonMode();
            texturePolygonMode.setPerspectiveCorrectionEnable(true);

            this.windingPolygonMode = new PolygonMode();
            windingPolygonMode.setWinding(PolygonMode.WINDING_CW);
            windingPolygonMode.setPerspectiveCorrectionEnable(true);

            // allocate and configure reusable appearances
            this.swAppearance = loadAppearance("Misc/sw", true);
            swAppearance.setPolygonMode(cullingPolygonMode);
            swAppearance.setMaterial(null);

            this.swbAppearance = loadAppearance("Misc/swb", true);
            swbAppearance.setPolygonMode(cullingPolygonMode);
            swbAppearance.setMaterial(null);

            this.bAppearance = loadAppearance("Misc/b", false);
            bAppearance.setPolygonMode(cullingPolygonMode);
            bAppearance.setMaterial(null);

            this.patchAppearance = loadAppearance("Misc/pa", false);
            patchAppearance.setPolygonMode(cullingPolygonMode);
            patchAppearance.setMaterial(null);

            // create traffic light mesh
            this.signalMesh = loadMesh("Misc/tl", 1.0f, null, false, null, null);
            signalMesh.setAppearance(0, loadAppearance("Misc/tl", false));

            // Both methods size themselves from the screen width and height read above.
            buildDashboard();
            initSteeringWheel();

            // perspective camera for the upper half of the screen
            Camera vision = new Camera();
            // The viewport is only half the screen high, so the aspect ratio is 2w/h. At 240x320
            // this is 1.5, which equals 240/160.
            vision.setPerspective(35.0f, 2.0f * screenWidth / screenHeight, 1.0f, 150.0f);
            log("camera ok");

            // ambient scene light
            final float lightIntensity = 1.375f;
            Light sceneLight = new Light();
            sceneLight.setMode(Light.AMBIENT);
            sceneLight.setIntensity(lightIntensity);

            // omni light placed with the camera
            Light localLight = new Light();
            localLight.setMode(Light.OMNI);
            localLight.setIntensity(lightIntensity);

            Background backdrop = new Background();
            backdrop.setColor(0xff111177);

            // show selected state
            log("light " + ((lightingDisabled) ? "disabled" : "enabled"));

            // load level
            loadLevel("Demo");
            log("level loaded");

            // run garbage collector to clear loading data
            System.gc();

            display.setCurrent(this);
            log("first interation");

            // begin measuring time when loading is complete
            boolean firstIteration = true; // never re-enable once complete
            startTime = System.currentTimeMillis();

            // 1000 / 24 is 41 ms in integer division. Frames are not throttled; this value only
            // sets the sleep while paused.
            final long frameInterval = 1000 / 24;
            final long pausePeriod = frameInterval; // ms to pause
            long frameTime = System.currentTimeMillis();

            // execution occurs here
            do {
                // check paused flag
                if (!paused) {
                    // frame rate from the time since the previous frame
                    long now = System.currentTimeMillis();
                    long elapsed = now - frameTime;
                    // This is a float division, so an elapsed time of 0 gives infinity, which the
                    // int cast turns into Integer.MAX_VALUE instead of throwing.
                    currentFps = (int) (1000f / elapsed);
                    frameTime = now;
                    timeStep = 0.001f;

                    // advance physics
                    if (firstIteration) {
                        log("physics step");
                    }
                    stepPhysics();

                    // update camera matrix
                    if (firstIteration) {
                        log("camera matrix");
                    }
                    // The camera is built after physics, so it shows the car's position from this
                    // frame.
                    updateCarMatrix(selectedCar);

                    // set viewport and render world
                    if (firstIteration) {
                        log("bind target");
                    }
                    // All 2D drawing below happens after releaseTarget, since the same Graphics is
                    // bound to Graphics3D until then.
                    m3g.bindTarget(g, true, Graphics3D.DITHER | Graphics3D.TRUE_COLOR);
                    m3g.resetLights();
                    // The 3D view uses only the top half of the screen; the dashboard covers the
                    // rest.
                    m3g.setViewport(0, 0, screenWidth, screenHeight / 2);
                    m3g.clear(backdrop);
                    if (firstIteration) {
                        log("set camera");
                    }
                    m3g.setCamera(vision, carTransform);

                    // Lights are cleared and added again every frame. The omni light takes the
                    // camera transform, so it moves with the car.
                    if (lightingDisabled == false) {
                        m3g.addLight(sceneLight, null);
                        m3g.addLight(localLight, carTransform);
                    }

                    // draw level data
                    if (firstIteration) {
                        log("render level");
                    }
                    // The ground has no depth test or depth write, so it must be drawn first and
                    // everything after it paints over it.
                    m3g.render(groundMesh, null);

                    // render the parts of the grid cell the selected car is in
                    Car player = cars[selectedCar];
                    // Only the parts collected for the car's current cell are drawn; the grid
                    // built in buildGrid is the only visibility culling.
                    PartList cell = cells[player.body.cellY][player.body.cellX];
                    int numCellParts = cell.size();
                    for (int i = 0; i < numCellParts; i++) {
                        MeshPart currentPart = cell.partAt(i);
                        m3g.render(currentPart.mesh, currentPart.transform);
                    }

                    // render all cars
                    if (firstIteration) {
                        log("render cars");
                    }
                    renderCars(m3g);

                    // release graphics
                    if (firstIteration) {
                        log("release target");
                    }
                    m3g.releaseTarget();

                    if (firstIteration) {
                        log("finish drawing");

                    }
                    // draw dashboard
                    final int dashboardSize = screenHeight / 9;
                    g.translate(0, -dashboardSize);
                    // The image is half the screen high. dialY = 0.75h and hudTextY also include
                    // this h/2 offset, so they stay aligned under the same translate.
                    g.drawImage(dashboardImage, 0, screenHeight / 2, Graphics.TOP | Graphics.LEFT);

                    // dial needles
                    drawNeedles(g, player);

                    g.setFont(hudFont);
                    g.setColor(0x434343);
                    g.drawString("" + player.gear, hudTextX, hudTextY, Graphics.TOP | Graphics.LEFT);

                    g.setColor(0x2f2f2f);
                    // Under the translate, y = screenHeight lands on the bottom strip the image
                    // leaves uncovered.
                    g.fillRect(0, screenHeight, screenWidth, dashboardSize);
                    drawSteeringWheel(g);

                    // draw car label
                    g.translate(0, dashboardSize);
                    // The translate has been undone, so the label and debug overlay are placed
                    // from the top of the screen.
                    g.setFont(labelFont);
                    if (debugOverlay) {
                        int dx = 0;
                        int dy = 0;
                        int dw = charWidth * 10;
                        int dh = lineHeight;
                        g.setColor(0x0000ffff);
                        g.drawString("COL [" + ((player.body.pushedOut) ? "+" : "O") + "/" + ((player.recoverTimer > 0) ? "+" : "O") + "]", dx, dy, 0);
                        dx += dw;
                        g.drawString("GAS [" + (int) (player.throttle * 9.0f) + "/" + (int) (player.brakeAmount * 9.0f) + "]", dx, dy, 0);
                        dy += dh;
                        dx = 0;
                        g.drawString("RPM " + (int) player.rpm, dx, dy, 0);
                        dx += dw;
                        g.drawString("SPD " + player.speed, dx, dy, 0);
                        dy += dh;
                        dx = 0;
                        g.drawString("X " + player.bodyPos.x, dx, dy, 0);
                        dx += (3 * dw) >> 1;
                        g.drawString("Z " + player.bodyPos.y, dx, dy, 0);
                        dy += dh;
                        dx = 0;

                        g.drawString("SX " + player.body.cellX, dx, dy, 0);
                        dx += (3 * dw) >> 2;
                        g.drawString("SZ " + player.body.cellY, dx, dy, 0);
                        dx += (3 * dw) >> 2;
                        g.drawString("SC " + player.body.spare, dx, dy, 0);
                        dx += (3 * dw) >> 2;
                        g.drawString("SD " + numCellParts, dx, dy, 0);
                        dy += dh;
                        dx = 0;
                        g.drawString("FPS " + currentFps, dx, dy, 0);
                    } else {
                        // draw car label
                        g.setColor(0x555555);
                        g.drawString(player.carName, this.screenWidth >> 1, lineHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                    }

                    // show frame
                    flushGraphics();

                    // update frame count
                    frameCount++;
                    if (firstIteration) {
                        log("first interation complete");
                        firstIteration = false;
                    }
                } // self-pause for subsequent frame
                else {
                    // While paused, the loop polls once per frame interval.
                    Thread.sleep(pausePeriod);
                }
            } while (!stopRequested);
            log("loop exit");
        } // show error console
        catch (Exception e) {
            log("caught " + e);
            display.setCurrent(console);
            e.printStackTrace();
            return;
        }

        // record stop time
        long endTime = System.currentTimeMillis();
        // The average is taken over whole seconds since the start or the last resume;
        // commandAction reads it after stop returns.
        double elapsed = (endTime - startTime) / 1000.0;
        averageFps = frameCount / elapsed;

        // signal that the loop has stopped
        synchronized (this) {
            // This pairs with the wait in stop.
            stopped = true;
            notifyAll();
        }
    }

    // sort world parts into grid cells by distance from each cell centre
    private void buildGrid(int worldSize, int cellShift) {
        // With worldSize 512 and scale 5, this gives 512 >> 5 = 16 cells per side, each 32 units
        // across. Cells are indexed [y][x], the same way run reads cells[cellY][cellX].
        int gridDim = worldSize >> cellShift;
        cells = new PartList[gridDim][gridDim];

        float centerU = 0;
        float centerV = 0;
        float increment = (float) worldSize / gridDim;
        Vec2 position = new Vec2();
        // Cell centres sit half a cell in, so with a cell size of 32 the first centre is (16, 16).
        centerV += increment * 0.5f;

        for (int y = 0; y < gridDim; y++) {
            centerU = increment * 0.5f;
            for (int x = 0; x < gridDim; x++) {
                PartList temporary = new PartList();
                PartList scatter = new PartList();
                position.set(centerU, centerV);

                // collect parts near this cell centre
                buildingMeshes.filterOccluded(temporary, buildingMeshes, position, 150.0f);
                streetMeshes.filterOccluded(scatter, temporary, position, 150.0f);
                intersectionMeshes.filterOccluded(scatter, temporary, position, 150.0f);
                arrowMeshes.filterOccluded(scatter, temporary, position, 150.0f);
                signalMeshes.filterOccluded(scatter, temporary, position, 150.0f);

                // buildings are drawn after the flat parts; empty cells stay null
                scatter.addAllParts(temporary);
                // run draws the cell of the selected car directly, so every cell a car can reach
                // is expected to hold at least one part.
                cells[y][x] = (scatter.isEmpty()) ? null : scatter;
                centerU += increment;
            }

            // adjust starting point for next row
            centerU = increment * 0.5f;
            centerV += increment;
            loadingGauge.setValue(40 + ((40 * (y + 1)) / gridDim));
        }

        // release temporary part data
        int numTempParts = buildingMeshes.size();
        for (int i = 0; i < numTempParts; i++) {
            MeshPart part = buildingMeshes.partAt(i);
            // From here on the parts stay reachable only through cells.
            part.releasePoints();
        }
        buildingMeshes = null;

        numTempParts = streetMeshes.size();
        for (int i = 0; i < numTempParts; i++) {
            MeshPart part = streetMeshes.partAt(i);
            part.releasePoints();
        }
        streetMeshes = null;

        numTempParts = intersectionMeshes.size();
        for (int i = 0; i < numTempParts; i++) {
            MeshPart part = intersectionMeshes.partAt(i);
            part.releasePoints();
        }
        intersectionMeshes = null;

        numTempParts = signalMeshes.size();
        for (int i = 0; i < numTempParts; i++) {
            MeshPart part = signalMeshes.partAt(i);
            part.releasePoints();
        }
        signalMeshes = null;

        // reclaim memory
        System.gc();
    }

    // render cars from farthest to nearest, then the selected car
    private void renderCars(Graphics3D m3g) {
        Car player = cars[selectedCar];
        final Vec2 playerPosition = player.bodyPos;

        // assign weights as distance squared from player
        for (int n = 0; n < carCount; n++) {
            Car object = cars[n];

            scratchVector.setDifference(object.bodyPos, playerPosition);
            // Squared distance keeps the same order as distance and needs no square root.
            object.sortKey = Vec2.dot(scratchVector, scratchVector);
            sortedCars[n] = object;
        }

        // bubble sort by descending distance
        int indexRange = carCount - 1;
        boolean dataMoved = true;
        while (dataMoved) {
            dataMoved = false;
            for (int n = 0; n < indexRange; n++) {
                int nextIndex = n + 1;
                Car first = sortedCars[n];
                Car second = sortedCars[nextIndex];

                // swap object references
                if (first.sortKey < second.sortKey) {
                    sortedCars[n] = second;
                    sortedCars[nextIndex] = first;

                    // note action
                    dataMoved = true;
                }
            }
        }

        // render all but the nearest entry
        for (int n = 0; n < indexRange; n++) {
            // The selected car has key zero, so it sorts into the last slot. This loop skips that
            // slot, and the car is drawn once below with the true flag.
            Car object = sortedCars[n];
            object.render(m3g, false);
        }

        // render the selected car last
        player.render(m3g, true);
    }

    // draw the static dashboard image with both dials and the text box
    private void buildDashboard() {
        final int dashWidth = screenWidth;
        final int dashHeight = screenHeight / 2;

        final float dashU = dashWidth;
        final float dashV = dashHeight;

        dashboardImage = Image.createImage(dashWidth, dashHeight);

        // draw bezel using rounded rectangles
        Graphics g = dashboardImage.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, dashWidth, dashHeight);
        g.setColor(0x333333);

        final int roundU = (int) dashU / 5;
        final int roundV = (int) dashV / 3;
        g.fillRoundRect(0, 0, dashWidth, dashHeight, roundU, roundV);

        // draw interior area
        g.setColor(0x2f2f2f);
        g.fillRoundRect(5, 5, dashWidth - 10, dashHeight - 10, roundU, roundV);

        g.setColor(0);

        // proportional to dashboard size
        dialRadius = dashV * 0.3f;
        float du = dialRadius;
        float dv = dashV * 0.5f;
        dialLeftX = dashU * 0.275f;
        dialRightX = dashU * 0.735f;

        // dial background plate (gray)
        g.setColor(0x444444);
        g.fillArc((int) (dialLeftX - du), (int) (dv - du), (int) (du * 2.0f), (int) (du * 2.0f), 0, 360);
        g.fillArc((int) (dialRightX - du), (int) (dv - du), (int) (du * 2.0f), (int) (du * 2.0f), 0, 360);

        du *= 0.9f;

        // dial face (black)
        g.setColor(0x111111);
        g.fillArc((int) (dialLeftX - du), (int) (dv - du), (int) (du * 2.0f), (int) (du * 2.0f), 0, 360);
        g.fillArc((int) (dialRightX - du), (int) (dv - du), (int) (du * 2.0f), (int) (du * 2.0f), 0, 360);

        du *= 0.9f;

        // dial ring drop shadow
        g.setColor(0x3a3a3a);
        g.drawArc((int) (dialLeftX - du) + 1, (int) (dv - du) - 1, (int) (du * 2.0f), (int) (du * 2.0f), 0, 360);
        g.drawArc((int) (dialRightX - du) - 1, (int) (dv - du) - 1, (int) (du * 2.0f), (int) (du * 2.0f), 0, 360);

        du *= 0.9f;

        // drop shadow inner ring
        g.setColor(0x292929);
        g.drawArc((int) (dialLeftX - du) + 1, (int) (dv - du) - 1, (int) (du * 2.0f), (int) (du * 2.0f), 0, 360);
        g.drawArc((int) (dialRightX - du) - 1, (int) (dv - du) - 1, (int) (du * 2.0f), (int) (du * 2.0f), 0, 360);

        // This brings the marking radius back to 1.1 of the inner shadow ring, between the two
        // shadow rings.
        du *= 1.1f;

        // draw dial markings
        g.setColor(0x555555);
        // The left dial is labelled 0 to 70 in steps of 10, and the right dial 0 to 6.
        drawDial(g, du, dialLeftX, dv, 8, 10);
        drawDial(g, du, dialRightX, dv, 7, 1);

        // needle centre height on screen
        dialY = screenHeight * 0.75f;

        // create font resource
        hudFont = Font.getFont(
                Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        hudFontHeight = hudFont.getHeight();
        final int hudFontWidth = hudFont.stringWidth(" ");
        g.setFont(hudFont);

        // text box between the dials
        float textU = dashV * 0.4f;
        // The box is one space character wide and holds the single gear digit drawn in run.
        hudTextX = ((dashWidth / 2) - (hudFontWidth / 2));
        hudTextY = ((int) textU - (hudFontHeight / 2));
        g.setColor(0x555555);
        g.drawRect(hudTextX - 2, hudTextY - 2, hudFontWidth + 4, hudFontHeight + 2);
        g.setColor(0x000000);
        g.fillRect(hudTextX - 1, hudTextY - 1, hudFontWidth + 2, hudFontHeight + 1);

        // This converts from dashboard image coordinates to screen coordinates, because the image
        // is drawn at y = h/2.
        hudTextY += screenHeight / 2;
    }

    // draw numbered tick marks around a dial over 270 degrees
    private void drawDial(Graphics g, float innerArc, float u, float v, int markCount, int markValue) {
        Font markFont = Font.getFont(
                Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        // half height to center glyphs
        final int textHeight = markFont.getHeight() / 2;
        g.setFont(markFont);

        // tick marks run from the given radius to 90% of it, labels sit further in
        final float textArc = innerArc * 0.9f;
        final float textU = textArc * 0.825f;

        // iterate from -225.0 degrees in 270.0 / (markCount - 1) increments
        double theta = (-225.0 * degToRad);
        // For 8 marks the step is 270 / 7, about 38.6 degrees. Marks start at -225 degrees, which
        // is lower left because screen y points down, and end at +45, lower right.
        double thetaStep = (270.0 * degToRad) / (markCount - 1);
        for (int n = 0; n < markCount; n++) {
            float s = (float) Math.sin(theta);
            float c = (float) Math.cos(theta);

            g.drawLine((int) (u + c * innerArc), (int) (v + s * innerArc), (int) (u + c * textArc), (int) (v + s * textArc));

            g.drawString("" + n * markValue, (int) (u + c * textU), (int) (v + s * textU) - textHeight, Graphics.TOP | Graphics.HCENTER);

            theta += thetaStep;
        }
    }

    // draw both dial needles
    private void drawNeedles(Graphics g, Car player) {
        g.setColor(0x888888);

        // normalized value for the right dial
        float rpmRatio = player.smoothRpm / player.rpmRange;

        // clamp to 0..1
        if (rpmRatio > 1.0f) {
            rpmRatio = 1.0f;
        }
        if (rpmRatio < 0) {
            rpmRatio = 0;
        }

        // A ratio of 0 points at the first mark and 1 at the last. A ratio of 0.5 gives -90
        // degrees, straight up.
        double rpmAngle = (-225.0 * degToRad) + ((270.0 * degToRad) * rpmRatio);
        float rpmSin = (float) Math.sin(rpmAngle);
        float rpmCos = (float) Math.cos(rpmAngle);

        // draw needle from dial centre along pointer direction
        float pointerLength = dialRadius * 0.8f;
        // dialY already includes the half-screen offset of the dashboard image and is drawn under
        // the same upward translate.
        g.drawLine((int) dialRightX, (int) dialY, (int) ((int) dialRightX + rpmCos * pointerLength), (int) ((int) dialY + rpmSin * pointerLength));

        // left dial follows the car speed
        double speedAngle = (-225.0 * degToRad) + (270.0 * degToRad) * player.speed * 0.85f * (float) physicsSteps;
        // This needle is scaled by the substep count and is not clamped like the right dial.
        float speedSin = (float) Math.sin(speedAngle);
        float speedCos = (float) Math.cos(speedAngle);

        g.drawLine((int) dialLeftX, (int) dialY, (int) ((int) dialLeftX + speedCos * pointerLength), (int) ((int) dialY + speedSin * pointerLength));
    }

    // precompute rim points of the steering wheel over a 240 degree arc
    private void initSteeringWheel() {
        final float centerX = screenWidth / 2;
        final float centerY = screenHeight * 0.95f;
        final float outerRadius = screenWidth * 0.45f;
        final float innerRadius = outerRadius * 0.85f;
        rimPointCount = 15;
        rimOuter = new int[rimPointCount][2];
        rimInner = new int[rimPointCount][2];

        double theta = (-210.0 * degToRad);
        // Fifteen points over 240 degrees are about 17.1 degrees apart, running from -210 to +30.
        // With screen y pointing down, the arc starts lower left, passes over the top and ends
        // lower right.
        double thetaStep = (240.0 * degToRad) / (rimPointCount - 1);

        for (int n = 0, x, y; n < rimPointCount; n++) {
            float s = (float) Math.sin(theta);
            float c = (float) Math.cos(theta);

            // compute outer and inner
            x = (int) (centerX + c * outerRadius);
            y = (int) (centerY + s * outerRadius);
            rimOuter[n][0] = x;
            rimOuter[n][1] = y;

            x = (int) (centerX + c * innerRadius);
            y = (int) (centerY + s * innerRadius);
            rimInner[n][0] = x;
            rimInner[n][1] = y;

            theta += thetaStep;
        }

        hubX = (int) centerX;
        hubY = (int) centerY;
        wheelRadius = (innerRadius + outerRadius) * 0.5f;
        hubRadius = (int) (wheelRadius * 0.45f);
    }

    // draw a 22 degree wedge around the hub centred on the given angle
    private void drawSpoke(Graphics g, int arc, int radius, int height) {
        // A bounding box of side height, offset by radius, centres the arc on the hub when height
        // equals 2 * radius, as drawSteeringWheel passes it.
        g.fillArc(hubX - radius, hubY - radius, height, height, arc - 11, 22);
    }

    // draw the steering wheel rotated by the selected car's steering angle
    private void drawSteeringWheel(Graphics g) {
        Car player = cars[selectedCar];
        final float steerAngle = player.steerAngle;
        // The steering angle is exaggerated three times and converted to degrees, and 90 points
        // the wheel straight up at rest, since fillArc measures counter-clockwise from 3 o'clock.
        // A steer of 0.1 gives -17, so the wheel points at 73.
        final int startAngle = (int) (-steerAngle * 3.0f * 180.0f / 3.1415927f) + 90;
        final int rimRadius = (int) wheelRadius;
        final int rimDiameter = rimRadius << 1;

        // wheel spokes
        g.setColor(0x505050);
        // Only the spokes turn with the steering. The rim drawn below is fixed.
        drawSpoke(g, startAngle - 65, rimRadius, rimDiameter);
        drawSpoke(g, startAngle + 65, rimRadius, rimDiameter);
        drawSpoke(g, startAngle - 135, rimRadius, rimDiameter);
        drawSpoke(g, startAngle + 135, rimRadius, rimDiameter);

        // wheel rim
        g.setColor(0x000000);
        int gu0, gu1, gu2;
        // Each pair of neighbouring rim points forms a quad made of two triangles, giving
        // rimPointCount - 1 = 14 quads.
        for (int n = 0, i = 1, j = rimPointCount - 1; n < j; n++, i++) {
            gu0 = rimInner[n][0];
            gu1 = rimOuter[n][0];
            gu2 = rimInner[i][0];
            int gv0 = rimInner[n][1];
            int gv1 = rimOuter[n][1];
            int gv2 = rimInner[i][1];
            // first triangle
            g.fillTriangle(gu0, gv0, gu1, gv1, gu2, gv2);
            gu0 = rimInner[i][0];
            gv0 = rimInner[i][1];
            gu1 = rimOuter[n][0];
            gv1 = rimOuter[n][1];
            gu2 = rimOuter[i][0];
            gv2 = rimOuter[i][1];
            // second triangle
            g.fillTriangle(gu0, gv0, gu1, gv1, gu2, gv2);
        }

        // hub
        g.setColor(0x444444);
        g.fillArc(hubX - hubRadius, hubY - hubRadius, hubRadius * 2, hubRadius * 2, 0, 360);

        g.setColor(0x555555);
        final int deltaRadius = hubRadius - 10;
        g.fillArc(hubX - deltaRadius, hubY - deltaRadius, deltaRadius * 2, deltaRadius * 2, 0, 360);
    }

    // interface CommandListener
    public final void commandAction(Command c, Displayable d) {
        // exit: stop the loop and show results
        if (c.getCommandType() == Command.EXIT) {
            // stop blocks until the loop ends, so averageFps is final when the results form reads
            // it.
            stop();

            // allocate exit form
            Form results = new Form("Results:");
            results.append("The game engine was running at an average " + (int) averageFps + " frames per second.");
            results.addCommand(new Command("OK", Command.OK, 1));
            results.setCommandListener(this);
            display.setCurrent(results);
        }

        // user saw results of playing
        if (c.getCommandType() == Command.OK) {
            // signal midlet to quit
            display.setCurrent(null);
            app.notifyDestroyed();
        }

        // switch to the next car
        if (c.getCommandType() == Command.SCREEN) {
            // The car array has 16 slots and at most 8 are filled, so stepping past the last car
            // always reaches null and wraps to 0.
            // The next index is settled before it is stored, so the loop thread never reads null.
            int next = selectedCar + 1;
            if (cars[next] == null) {
                next = 0;
            }
            selectedCar = next;
        }
    }

    // log operation to console
    private void log(String event) {
        console.append("[" + event + "]");
    }

    // generate new material with a random opaque color
    public final Material randomMaterial() {
        final float brightness = 1.0f;

        // three random channel values and their maximum
        float max = 0.0f;
        for (int i = 0; i < 3; i++) {
            float f = random.nextFloat();

            if (max < f) {
                max = f;
            }
            randomColors[i] = f;
        }

        // shift so that the largest channel reaches full brightness
        max = brightness - max;

        // pack as ARGB with full alpha
        int argb = 0xff;
        // Starting from 0xff leaves full alpha in the top byte after three shifts.
        for (int i = 0; i < 3; i++) {
            argb <<= 8;
            // Each channel becomes 0x1f plus 0 to 0x3f, so channels range from 31 to 94 and the
            // brightest is always 94. For 0.2, 0.5 and 0.8 the shift is 0.2, giving 0xff384b5e.
            argb |= 0x1f + (int) ((randomColors[i] + max) * 0x3f);
        }
        return makeMaterial(argb);
    }

    // generate new material from color
    private static Material makeMaterial(int argb) {
        // The color target constant is the same one the engine material uses, so the ARGB value
        // here plays the same role.
        Material material = new Material();
        material.setColor(0x2c00, argb);
        material.setShininess(32.0f);
        return material;
    }

    // process audio
    private void runSound() {
        try {
            // Sound failures are caught here so that the game keeps running without audio.
            initSound();
            player.start();
        } catch (Exception e) {
        }
        System.out.println("sound thread exit");
    }

    // load audio clip
    private void initSound() throws Exception {
        // load audio resources
        log("[sound]");
        player = Manager.createPlayer(getClass().getResourceAsStream("Misc/eng.wav"), "audio/x-wav");
        player.realize();
        player.prefetch();
        // A loop count of -1 repeats the clip until the player is stopped.
        player.setLoopCount(-1);

        // get clip controls
        controls = player.getControls();
        for (int n = 0; n < controls.length; n++) {
            Control c = controls[n];
            if (c instanceof PitchControl) {
                log("[pitch]");
            } else if (c instanceof RateControl) {
                log("[rate]");
                rateControl = (RateControl) c;
                minRate = rateControl.getMinRate();
                rateRange = rateControl.getMaxRate() - minRate;
                System.out.println("rate " + minRate + " " + rateRange);
            } else if (c instanceof VolumeControl) {
                log("[volume]");
                volumeControl = (VolumeControl) c;
                System.out.println("mute " + volumeControl.isMuted() + " vol " + volumeControl.getLevel());
            }
        }
    }
}
