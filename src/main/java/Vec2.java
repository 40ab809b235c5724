/**
 * Mutable 2D float vector: instance methods write their result into the receiver so callers can
 * reuse preallocated vectors, while dot and cross return scalars.
 */
public final class Vec2 {
    public float x;
    public float y;

    public Vec2() {
        setZero();
    }

    public Vec2(Vec2 copy) {
        set(copy);
    }

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final void setZero() {
        x = 0.0f;
        y = 0.0f;
    }

    public final void set(Vec2 v) {
        x = v.x;
        y = v.y;
    }

    public final void set(float nx, float ny) {
        x = nx;
        y = ny;
    }

    public final void add(Vec2 v) {
        x += v.x;
        y += v.y;
    }

    public final void addScaled(Vec2 v, float s) {
        x += v.x * s;
        y += v.y * s;
    }

    public final void subtract(Vec2 v) {
        x -= v.x;
        y -= v.y;
    }

    public final void subtractScaled(Vec2 v, float s) {
        x -= v.x * s;
        y -= v.y * s;
    }

    public final void subtractXY(float bx, float by) {
        x -= bx;
        y -= by;
    }

    public final void negate() {
        x = -x;
        y = -y;
    }

    public final void scale(float s) {
        x *= s;
        y *= s;
    }

    public final void setDifference(Vec2 a, Vec2 b) {
        x = a.x - b.x;
        y = a.y - b.y;
    }

    public static float dot(Vec2 a, Vec2 b) {
        return a.x * b.x + a.y * b.y;
    }

    /**
     * Z of the 3D cross product: positive when b turns counterclockwise from a, e.g.
     * cross((1,0),(0,1)) = 1.
     */
    public static float cross(Vec2 a, Vec2 b) {
        return a.x * b.y - a.y * b.x;
    }

    public final float length() {
        return (float) Math.sqrt(x * x + y * y);
    }

    public final void normalize() {
        float len = length();
        // A zero vector is left unchanged instead of being divided by zero.
        if (len > 0.0f) {
            x /= len;
            y /= len;
        }
    }

    public final void setRotated(Vec2 v, Rotation r) {
        float[][] m = r.matrix;
        // Treats v as a row vector, which turns it counterclockwise; at 90 degrees (1,0) becomes
        // (0,1).
        x = v.x * m[0][0] + v.y * m[1][0];
        y = v.x * m[0][1] + v.y * m[1][1];
    }

    public final void setPerp(Vec2 v) {
        // Quarter turn clockwise, e.g. (1,0) becomes (0,-1); v must not be the receiver, since x
        // is overwritten before y reads v.x.
        x = v.y;
        y = -v.x;
    }

    // Verlet step: this holds the previous position and becomes 2 * curr - prev + accel * step.
    public final void setReflected(Vec2 curr, Vec2 accel) {
        x = 2.0f * curr.x - x + accel.x * ContactSolver.timeStepSq;
        y = 2.0f * curr.y - y + accel.y * ContactSolver.timeStepSq;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        // Prints the two components separated by one space.
        sb.append(x).append(" ").append(y);
        return sb.toString();
    }
}
