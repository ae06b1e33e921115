/* Stand-in for the phone's media player: MicroEmulator 2.0.4 has no volume control and needs a sound card. */
package javax.microedition.media;

/** Plays one sound */
public interface Player {

    /**
     * MMAPI's Player also has prefetch, stop and getState.
     */
    void realize() throws MediaException;

    Control getControl(String controlType);

    void start() throws MediaException;

    void close();
}
