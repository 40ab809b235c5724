/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves. Nothing is drawn, but
 * the game reads this data back (MeshPart, Car.load), so it is kept for real.
 */
package javax.microedition.m3g;

/**
 * Keeps the positions with their scale and bias; the other arrays are only accepted.
 */
public class VertexBuffer {
    private VertexArray positions;
    private float scale;
    private float[] bias;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        this.scale = scale;
        this.bias = bias;
    }

    public void setNormals(VertexArray normals) {
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    }

    /**
     * Writes the scale, then the three bias components (zero when none was given), into
     * scaleBias.
     */
    public VertexArray getPositions(float[] scaleBias) {
        if (scaleBias != null) {
            scaleBias[0] = scale;
            for (int i = 0; i < 3; i++) {
                scaleBias[i + 1] = (bias == null) ? 0.0f : bias[i];
            }
        }
        return positions;
    }

    public int getVertexCount() {
        return (positions == null) ? 0 : positions.vertexCount;
    }
}
