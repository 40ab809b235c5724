/*
 * Stand-in for JSR-135's PitchControl, which microemu-midp lacks and no registry serves. The game
 * only tests a player's controls against this type.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface PitchControl extends Control {
}
