/*
 * Checks that Vec2.setRotated turns a vector counterclockwise by a Rotation's angle, using a
 * quarter turn.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Vec2Test {
    @Test
    public void setRotatedTurnsByTheRotationAngle() {
        Rotation quarter = new Rotation();
        quarter.setAngle((float) (Math.PI / 2));
        Vec2 v = new Vec2();
        v.setRotated(new Vec2(1.0f, 0.0f), quarter);
        assertEquals(0.0f, v.x, 1e-6f);
        assertEquals(1.0f, v.y, 1e-6f);
        // Reusing v, (0, 2) turned a quarter lands at (-2, 0), so the length is kept.
        v.setRotated(new Vec2(0.0f, 2.0f), quarter);
        assertEquals(-2.0f, v.x, 1e-6f);
        assertEquals(0.0f, v.y, 1e-6f);
    }
}
