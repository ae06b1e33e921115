/* Stand-in for the phone's media player: MicroEmulator 2.0.4 has no volume control and needs a sound card. */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/** The loudspeaker's level, 0 to 100 */
public interface VolumeControl extends Control {

    /**
     * MMAPI also declares getLevel, setMute and isMuted.
     */
    int setLevel(int level);
}
