/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves. It is a renderer, so
 * nothing 3D is drawn; clear only fills the viewport of the bound Graphics with the background
 * colour, so that what the game draws over it stays readable.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;

    private static final Graphics3D instance = new Graphics3D();

    private Graphics target;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;

    public static Graphics3D getInstance() {
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public void clear(Background background) {
        target.setColor(background.color);
        target.fillRect(viewX, viewY, viewWidth, viewHeight);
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
