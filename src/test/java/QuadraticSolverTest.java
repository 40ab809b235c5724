/*
 * Checks QuadraticSolver.solve, which fills the array with real roots in ascending order and
 * returns their count; when a is 0 it falls back to the one linear root, and when all coefficients
 * are 0 there are none.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class QuadraticSolverTest {
    private final float[] roots = new float[2];

    @Test
    public void twoRootsComeOutAscendingWhateverTheSignOfA() {
        assertEquals(2, QuadraticSolver.solve(roots, 1.0f, -5.0f, 6.0f));
        assertEquals(2.0f, roots[0], 1e-5f);
        assertEquals(3.0f, roots[1], 1e-5f);
        assertEquals(2, QuadraticSolver.solve(roots, -1.0f, 5.0f, -6.0f));
        assertEquals(2.0f, roots[0], 1e-5f);
        assertEquals(3.0f, roots[1], 1e-5f);
    }

    @Test
    public void doubleRootNoRealRootAndDegenerateCases() {
        assertEquals(1, QuadraticSolver.solve(roots, 1.0f, -4.0f, 4.0f));
        assertEquals(2.0f, roots[0], 1e-6f);
        assertEquals(0, QuadraticSolver.solve(roots, 1.0f, 0.0f, 1.0f));
        assertEquals(1, QuadraticSolver.solve(roots, 0.0f, 2.0f, -3.0f));
        assertEquals(1.5f, roots[0], 1e-6f);
        assertEquals(0, QuadraticSolver.solve(roots, 0.0f, 0.0f, 0.0f));
    }
}
