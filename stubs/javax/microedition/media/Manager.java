/* Stand-in for the phone's media player: MicroEmulator 2.0.4 has no volume control and needs a sound card.
 * It reads the sound it is given as a phone does, and prints what the loudspeaker would play. */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) throws MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("no stream to play");
        }
        return new SoundPlayer(stream, type);
    }

    /** A player of sampled sound, and its volume control */
    private static final class SoundPlayer implements Player, VolumeControl {

        private final InputStream stream;
        private final String type;
        private long lengthMillis = -1;
        private int level;

        SoundPlayer(InputStream stream, String type) {
            this.stream = stream;
            this.type = type;
        }

        public void realize() throws MediaException {
            try {
                AudioInputStream sound = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
                lengthMillis = (long) (sound.getFrameLength() * 1000 / sound.getFormat().getFrameRate());
            } catch (Exception e) {
                throw new MediaException(e.toString());
            }
        }

        /**
         * MMAPI's getControl throws IllegalStateException on an unrealized or closed player; this
         * stub returns its volume control in any state.
         */
        public Control getControl(String controlType) {
            String name = controlType.indexOf('.') < 0 ? "javax.microedition.media.control." + controlType : controlType;
            return name.equals(VolumeControl.class.getName()) ? this : null;
        }

        public int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }

        public void start() throws MediaException {
            // MMAPI's start() realizes and prefetches an unrealized player implicitly; this stub
            // throws instead.
            if (lengthMillis < 0) {
                throw new MediaException("not realized");
            }
            System.out.println("Playing " + type + ", " + lengthMillis + " ms at volume " + level);
        }

        public void close() {
            lengthMillis = -1;
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
