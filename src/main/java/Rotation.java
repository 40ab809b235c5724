/**
 * Stores an angle's cosine-sine matrix; Vec2.setRotated applies it as a counterclockwise rotation.
 */
public final class Rotation {
    public float[][] matrix = new float[2][2];

    public final void setAngle(float angle) {
        float s = (float) Math.sin(angle);
        float c = (float) Math.cos(angle);
        matrix[0][0] = c;
        matrix[0][1] = s;
        matrix[1][0] = -s;
        matrix[1][1] = c;
    }
}
