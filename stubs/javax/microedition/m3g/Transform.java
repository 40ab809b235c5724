/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves. Nothing is drawn, but
 * the game reads this data back (MeshPart, Car.load), so it is kept for real.
 */
package javax.microedition.m3g;

/**
 * A 4x4 matrix, row-major as set(float[]) and get(float[]) take it; identity when new. The post
 * methods multiply on the right, so the last one applies to a vertex first.
 */
public class Transform {
    private final float[] m = new float[16];
    private final float[] product = new float[16];
    private final float[] factor = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform transform) {
        postMultiply(transform.m);
    }

    public void postTranslate(float tx, float ty, float tz) {
        loadFactor(1.0f, 1.0f, 1.0f);
        factor[3] = tx;
        factor[7] = ty;
        factor[11] = tz;
        postMultiply(factor);
    }

    public void postScale(float sx, float sy, float sz) {
        loadFactor(sx, sy, sz);
        postMultiply(factor);
    }

    /**
     * Rotates by angle degrees about the axis (ax, ay, az), which need not be unit length.
     */
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0.0f || len == 0.0f) {
            return;
        }
        ax /= len;
        ay /= len;
        az /= len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1.0f - c;
        loadFactor(1.0f, 1.0f, 1.0f);
        factor[0] = t * ax * ax + c;
        factor[1] = t * ax * ay - s * az;
        factor[2] = t * ax * az + s * ay;
        factor[4] = t * ax * ay + s * az;
        factor[5] = t * ay * ay + c;
        factor[6] = t * ay * az - s * ax;
        factor[8] = t * ax * az - s * ay;
        factor[9] = t * ay * az + s * ax;
        factor[10] = t * az * az + c;
        postMultiply(factor);
    }

    /**
     * Writes x, y, z and w of every vertex of in into out; w is 1 when useW is true, else 0.
     */
    public void transform(VertexArray in, float[] out, boolean useW) {
        int n = in.componentCount;
        float[] v = new float[4];
        for (int i = 0; i < in.vertexCount; i++) {
            for (int k = 0; k < 4; k++) {
                v[k] = (k < n) ? in.values[i * n + k] : 0.0f;
            }
            if (n < 4) {
                v[3] = useW ? 1.0f : 0.0f;
            }
            for (int r = 0; r < 4; r++) {
                out[i * 4 + r] = m[r * 4] * v[0] + m[r * 4 + 1] * v[1] + m[r * 4 + 2] * v[2] + m[r * 4 + 3] * v[3];
            }
        }
    }

    private void loadFactor(float sx, float sy, float sz) {
        for (int i = 0; i < 16; i++) {
            factor[i] = 0.0f;
        }
        factor[0] = sx;
        factor[5] = sy;
        factor[10] = sz;
        factor[15] = 1.0f;
    }

    private void postMultiply(float[] right) {
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    sum += m[r * 4 + k] * right[k * 4 + c];
                }
                product[r * 4 + c] = sum;
            }
        }
        System.arraycopy(product, 0, m, 0, 16);
    }
}
