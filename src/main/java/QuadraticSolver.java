/**
 * Solves quadratics for Blob's swept collision tests, falling back to the linear case when the
 * leading coefficient is zero.
 */
public final class QuadraticSolver {

    // Solves a*t^2 + b*t + c = 0; writes the real roots in ascending order and returns their count.
    public static int solve(float[] out, float a, float b, float c) {
        // out needs two slots; when a and b are both zero no root is reported, even if c is zero
        // too.
        if (a == 0.0f) {
            if (b == 0.0f) {
                return 0;
            }
            out[0] = -c / b;
            return 1;
        }
        float disc = b * b - 4.0f * a * c;
        if (disc < 0.0f) {
            return 0;
        }
        float twoA = 2.0f * a;
        if (disc > 0.0f) {
            float sqrtDisc = (float) Math.sqrt(disc);
            float r0 = (-sqrtDisc - b) / twoA;
            float r1 = (sqrtDisc - b) / twoA;
            if (r0 < r1) {
                out[0] = r0;
                out[1] = r1;
            } else {
                out[0] = r1;
                out[1] = r0;
            }
            return 2;
        }
        // A zero discriminant yields the double root once.
        out[0] = -b / twoA;
        return 1;
    }
}
