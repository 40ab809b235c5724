/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves. It is a renderer, so
 * this class only keeps what the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class Light {
    public static final int AMBIENT = 128;
    public static final int OMNI = 130;

    public void setMode(int mode) {
    }

    public void setIntensity(float intensity) {
    }
}
