/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves. It is a renderer, so
 * this class only keeps what the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class Graphics3D {
    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;

    private static final Graphics3D instance = new Graphics3D();

    public static Graphics3D getInstance() {
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
    }

    public void releaseTarget() {
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void clear(Background background) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void resetLights() {
    }

    public int addLight(Light light, Transform transform) {
        return 0;
    }

    public void render(Mesh mesh, Transform transform) {
    }
}
