/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves. Nothing is drawn, but
 * the game reads this data back (MeshPart, Car.load), so it is kept for real.
 */
package javax.microedition.m3g;

/**
 * Keeps the byte or short components it is given, numComponents per vertex.
 */
public class VertexArray {
    final int vertexCount;
    final int componentCount;
    final int[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        vertexCount = numVertices;
        componentCount = numComponents;
        values = new int[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] components) {
        for (int i = 0; i < numVertices * componentCount; i++) {
            values[firstVertex * componentCount + i] = components[i];
        }
    }

    public void set(int firstVertex, int numVertices, byte[] components) {
        for (int i = 0; i < numVertices * componentCount; i++) {
            values[firstVertex * componentCount + i] = components[i];
        }
    }
}
