/* Stand-in for the phone's media player: MicroEmulator 2.0.4 has no volume control and needs a sound card. */
package javax.microedition.media;

/** A control of a player */
public interface Control {
}
