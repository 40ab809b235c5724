/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves. It is a renderer, so
 * this class only keeps what the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class Background {
    int color;

    public void setColor(int argb) {
        color = argb;
    }
}
