/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves. It is a renderer, so
 * this class only keeps what the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class Appearance {
    public void setTexture(int index, Texture2D texture) {
    }

    public void setPolygonMode(PolygonMode polygonMode) {
    }

    public void setMaterial(Material material) {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
    }

    public void setFog(Fog fog) {
    }
}
