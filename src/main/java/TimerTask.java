import javax.microedition.lcdui.Display;

/** Ticks the countdown of the MIDlet: one decreaseTime() a call */
public class TimerTask extends java.util.TimerTask {

    private IQScream midlet;

    public TimerTask (IQScream midlet, Display display, int period)
    {
        this.midlet = midlet;
    }

    /**
     * Called on the java.util.Timer thread, not the display's.
     */
    public void run ()
    {
        midlet.decreaseTime();
    }
}
