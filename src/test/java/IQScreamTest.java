/*
 * Runs IQ Scream end to end and checks its countdown, alarm, trial and registration screens.
 * launch() starts Headless and polls until a new IQScream MIDlet shows a screen, and it sets the
 * midlet field that every other helper reads, so each test calls it first. fire() finds a Command
 * by the text of one of the MIDlet's label constants and hands it straight to the form's
 * CommandListener. settle() then waits for the display to catch up before the test reads any
 * field. The record store file is deleted before each test but kept between launches within one
 * test, so tests that need stored state launch more than once.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts IQ Scream in MicroEmulator as Headless does, with the file record store under a home of its own,
 * and works its screens as the phone's keys would: the MIDlet's classes come from MicroEmulator's class
 * loader, so it is reached through the javax.microedition types only.
 */
public class IQScreamTest {

    private static File home;
    private MIDlet midlet;

    @BeforeClass
    public static void useOwnHome() throws Exception {
        // createTempFile only reserves a unique name; deleting the file frees that path to serve
        // as the home, and setting user.home points MicroEmulator's file record store there.
        home = File.createTempFile("iqscream", "");
        home.delete();
        System.setProperty("user.home", home.getPath());
    }

    @Before
    public void emptyRecordStore() {
        // This is where the IQS0000 store lands under that home; deleting it means no test sees
        // records written by an earlier one.
        new File(home, ".microemulator/suite-null/IQS0000.rs").delete();
    }

    /** Starts the MIDlet as MicroEmulator does and waits for its first screen */
    private void launch() throws Exception {
        // The previous MIDlet is kept so that the wait below does not accept one left registered
        // by an earlier launch.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "IQScream"});
        waitFor("IQ Scream started", () -> {
            midlet = MIDletBridge.getCurrentMIDlet();
            // The class is compared by name because it comes from MicroEmulator's class loader, so
            // instanceof against a compiled type is not possible.
            return midlet != before && midlet.getClass().getName().equals("IQScream") && screen() != null;
        });
        settle();
    }

    private boolean ended() {
        // A MIDlet with no context is taken to mean that the app has ended.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    private Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the screens asked for so far are shown */
    private void settle() throws Exception {
        CountDownLatch shown = new CountDownLatch(1);
        // The runnable is queued behind the screen changes already asked for, so when the latch
        // opens they have been carried out.
        Display.getDisplay(midlet).callSerially(shown::countDown);
        assertTrue("the display is stuck", shown.await(5, TimeUnit.SECONDS));
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for up to five seconds and fails with "no " plus the description once
        // the deadline passes.
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue("no " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private String label(String name) throws Exception {
        // The labels are public static String fields of the MIDlet class, read by reflection, with
        // get(null) because they are static.
        return (String) midlet.getClass().getField(name).get(null);
    }

    private static Object call(Displayable d, String name) throws Exception {
        // getDeclaredMethod also finds non-public methods of Displayable, and setAccessible lets
        // them be invoked; this reaches getCommands and getCommandListener.
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /** The command with the label of the given constant, or null */
    private Command command(Displayable d, String name) throws Exception {
        for (Object c : (Vector) call(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label(name))) {
                return (Command) c;
            }
        }
        return null;
    }

    private boolean has(Displayable d, String name) throws Exception {
        return command(d, name) != null;
    }

    /** Fires the command with the label of the given constant, as its key would */
    private void fire(String name) throws Exception {
        Form d = form();
        Command c = command(d, name);
        assertNotNull("no command " + name, c);
        ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
        // After an exit the MIDlet has no context left, so settle is skipped.
        if (!ended()) {
            settle();
        }
    }

    /** The form shown, or the one under the alert shown over it */
    private Form form() throws Exception {
        if (screen() instanceof Alert) {
            // The form under an alert is read from Alert's static nextDisplayable field, which is
            // why get is passed null.
            Field next = Alert.class.getDeclaredField("nextDisplayable");
            next.setAccessible(true);
            return (Form) next.get(null);
        }
        return (Form) screen();
    }

    private TextField field(String name) throws Exception {
        Form form = form();
        for (int i = 0; i < form.size(); i++) {
            if (label(name).equals(form.get(i).getLabel())) {
                // The item is matched by label and assumed to be a TextField; another item with
                // that label would fail the cast.
                return (TextField) form.get(i);
            }
        }
        // fail throws, so the return only satisfies the compiler.
        fail("no field " + name);
        return null;
    }

    private void waitForTime(String minutes, String seconds) throws Exception {
        TextField m = field("LABEL_MINUTES"), s = field("LABEL_SECONDS");
        // The fields are looked up once and polled by exact string, so "0" typed in does not match
        // the "00" shown while counting.
        waitFor(minutes + " / " + seconds, () -> m.getString().equals(minutes) && s.getString().equals(seconds));
    }

    private void startCountdown(String minutes, String seconds) throws Exception {
        field("LABEL_MINUTES").setString(minutes);
        field("LABEL_SECONDS").setString(seconds);
        fire("LABEL_START");
    }

    /** Whether both fields take input again */
    private boolean editable() throws Exception {
        // Equality with NUMERIC alone is false while the countdown sets UNEDITABLE | NUMERIC on a
        // field.
        return field("LABEL_MINUTES").getConstraints() == TextField.NUMERIC
                && field("LABEL_SECONDS").getConstraints() == TextField.NUMERIC;
    }

    @Test
    public void launchShowsTheMainScreen() throws Exception {
        launch();
        Form form = (Form) screen();
        assertEquals("IQ Scream", form.getTitle());
        assertNotNull(((ImageItem) form.get(0)).getImage());
        assertEquals(label("LABEL_CountDown"), ((StringItem) form.get(1)).getLabel());
        assertEquals("0", field("LABEL_MINUTES").getString());
        // 0 minutes and 59 seconds are the defaults the fields start with.
        assertEquals("59", field("LABEL_SECONDS").getString());
        for (String name : new String[] {"LABEL_START", "LABEL_STOP", "LABEL_UNLOCK", "LABEL_EXIT"}) {
            assertTrue(name, has(form, name));
        }
    }

    @Test
    public void countdownTicksOnceASecond() throws Exception {
        launch();
        startCountdown("0", "3");
        assertEquals(TextField.UNEDITABLE | TextField.NUMERIC, field("LABEL_MINUTES").getConstraints());
        assertEquals(TextField.UNEDITABLE | TextField.NUMERIC, field("LABEL_SECONDS").getConstraints());
        waitForTime("00", "02");
        long first = System.currentTimeMillis();
        waitForTime("00", "01");
        // The time between first seeing 02 and first seeing 01 should be one tick; 800 ms leaves
        // room for the 10 ms polling and scheduling delays.
        assertTrue(System.currentTimeMillis() - first > 800);
        // Stops the timer so that it does not keep running after the test.
        fire("LABEL_STOP");
    }

    @Test
    public void stopKeepsTheTimeShown() throws Exception {
        launch();
        startCountdown("1", "30");
        waitForTime("01", "29");
        fire("LABEL_STOP");
        assertTrue(editable());
        String seconds = field("LABEL_SECONDS").getString();
        // Sleeping longer than one tick shows that the seconds no longer change after Stop.
        Thread.sleep(1500);
        assertEquals(seconds, field("LABEL_SECONDS").getString());
        assertEquals("01", field("LABEL_MINUTES").getString());
    }

    @Test
    public void outOfRangeOrEmptyTimeIsPutBackToTheDefaults() throws Exception {
        launch();
        // -1 minutes and 75 seconds are both out of range, so they become 0 and 59 and the first
        // tick shows 00 / 58; empty fields below end the same way.
        startCountdown("-1", "75");
        waitForTime("00", "58");
        fire("LABEL_STOP");
        startCountdown("", "");
        waitForTime("00", "58");
        fire("LABEL_STOP");
    }

    @Test
    public void alarmRingsAtTheEnd() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The media stub prints to System.out, so the output is captured with autoflush and
        // restored in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            launch();
            Displayable form = screen();
            startCountdown("0", "2");
            waitFor("the end of the countdown", () -> printed.toString().contains("WAVE ON"));
            // Once the alarm has rung, the fields are back at the 00 / 59 defaults and editable
            // again.
            waitForTime("00", "59");
            assertTrue(editable());
            // The stub reports the sound's length and level, so this checks the clip that was
            // played and that the volume was set to 100.
            assertTrue(printed.toString(), printed.toString().contains("audio/x-wav, 300 ms at volume 100"));
            settle();
            // No alert or other screen is left over the main form after the alarm.
            assertSame(form, screen());
        } finally {
            System.setOut(out);
        }
    }

    private void exit() throws Exception {
        fire("LABEL_EXIT");
        // Exit is complete only once the MIDlet has lost its context.
        waitFor("the end of the app", this::ended);
    }

    @Test
    public void exitLeavesTheRegistrationScreenThenTheApp() throws Exception {
        launch();
        fire("LABEL_UNLOCK");
        // Exit on the registration screen goes back to the main screen rather than ending the app.
        fire("LABEL_EXIT");
        assertTrue(has(screen(), "LABEL_START"));
        exit();
    }

    @Test
    public void trialEndsAfterThreeLaunches() throws Exception {
        // The store survives across these launches because the @Before deletion runs only once per
        // test.
        for (int i = 0; i < 3; i++) {
            launch();
            assertTrue(has(screen(), "LABEL_START"));
            exit();
        }
        launch();
        // MicroEmulator may carry out the registration form's setCurrent before or after the alert's
        if (screen() instanceof Alert) {
            assertEquals(label("MSG_TRIAL_OVER"), ((Alert) screen()).getString());
        }
        // The fourth launch opens the registration form, which has no Start command.
        assertEquals("", field("LABEL_PRIVATE_CODE").getString());
        assertFalse(has(form(), "LABEL_START"));
        exit();
    }

    @Test
    public void wrongPrivateCodeIsRefused() throws Exception {
        launch();
        fire("LABEL_UNLOCK");
        assertTrue(field("LABEL_PUBLIC_CODE").getString().matches("[0-9]+"));
        TextField privateCode = field("LABEL_PRIVATE_CODE");
        assertEquals("", privateCode.getString());
        // A wrong code and an empty one both give the MSG_REG_NOT_OK alert; form() lets the next
        // fire reach the form under it.
        for (String code : new String[] {"1", ""}) {
            privateCode.setString(code);
            fire("LABEL_UNLOCK");
            assertEquals(label("MSG_REG_NOT_OK"), ((Alert) screen()).getString());
        }
        privateCode.setString("123");
        // Reset empties the private code.
        fire("LABEL_RESET");
        assertEquals("", privateCode.getString());
        fire("LABEL_EXIT");
        // The app is still unregistered, so the main screen offers Unlock again.
        assertTrue(has(screen(), "LABEL_UNLOCK"));
    }

    @Test
    public void publicCodeIsKeptAcrossLaunches() throws Exception {
        launch();
        fire("LABEL_UNLOCK");
        String publicCode = field("LABEL_PUBLIC_CODE").getString();
        fire("LABEL_EXIT");
        exit();
        launch();
        fire("LABEL_UNLOCK");
        // The public code is read from the store, so it matches the one shown at the first launch.
        assertEquals(publicCode, field("LABEL_PUBLIC_CODE").getString());
    }

    @Test
    public void storeWithMoreThanOneRecordIsWrittenAnew() throws Exception {
        launch();
        // Passing false opens only a store that already exists, which the first launch has
        // written; a second record is then added.
        RecordStore store = RecordStore.openRecordStore("IQS0000", false);
        store.addRecord(new byte[] {0}, 0, 1);
        store.closeRecordStore();
        exit();
        launch();
        store = RecordStore.openRecordStore("IQS0000", false);
        // The next launch leaves exactly one record.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
