/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves. It is a renderer, so
 * this class only keeps what the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class Image2D {
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;

    public Image2D(int format, Object image) {
    }
}
