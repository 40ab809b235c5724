/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves. It is a renderer, so
 * this class only keeps what the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class CompositingMode {
    public static final int ALPHA = 64;

    public void setBlending(int mode) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }
}
