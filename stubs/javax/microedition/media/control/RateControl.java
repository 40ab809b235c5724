/*
 * Stand-in for JSR-135's RateControl, which microemu-midp lacks and no registry serves: only the
 * members the game calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control {
    int getMinRate();

    int getMaxRate();
}
