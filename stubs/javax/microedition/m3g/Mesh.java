/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves. Nothing is drawn, but
 * the game reads this data back (MeshPart, Car.load), so it is kept for real.
 */
package javax.microedition.m3g;

/**
 * Keeps its VertexBuffer; submeshes and appearances are only accepted.
 */
public class Mesh {
    private final VertexBuffer vertices;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
    }

    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        this.vertices = vertices;
    }

    public void setAppearance(int index, Appearance appearance) {
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }
}
