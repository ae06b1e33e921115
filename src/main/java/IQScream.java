import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class IQScream extends MIDlet implements CommandListener {

    public static final String APPLICATION_NAME = "IQ Scream";

    // This is a character used to separate the stored fields in a String
    public static final String SEMICOLUMN = ";";

    // The web site shown with the logo
    public static final String STRING_SITENAME = "www.countdown-timer.example";

    // Language of the strings
    public static final String LANGUAGE = "en";
    /** Some constants of the RecordStore */
    public static final String RECORDSTORE_NAME = "IQS0000";
    /**
     * Id of the single record in the store, or -1 when none has been found.
     */
    public static int recId = -1;
    public static int VALUE_UNKNOWN = -1;

    /** The user is allowed to test the app in "trial mode" for 3 times */
    public static final int TRIAL_NUMBER_OF_USES = 3;

    /** Command labels */
    public static final String LABEL_EXIT = "Thoa\u0301t";
    public static final String LABEL_UNLOCK = "M\u01a1\u0309 khoa\u0301";
    public static final String LABEL_APPLY = "A\u0301p du\u0323ng";
    public static final String LABEL_RESET = "La\u0300m la\u0323i";
    /**
     * Registration system:
     * public code is shown to the user, then the user buys and gets a private
     * code unlocking the service if it is correct. Otherwise, it's the End ;)
     */
    public static final String LABEL_PUBLIC_CODE = "Ma\u0303 tra\u0309 v\u00ea\u0300:";
    public static final String LABEL_PRIVATE_CODE = "Ma\u0303 ca\u0301 nh\u00e2n:";
    public static final String MSG_TRIAL_OVER = "Th\u01a1\u0300i gian th\u01b0\u0309 nghi\u00ea\u0323m \u0111a\u0303 h\u00ea\u0301t! Please go to www.app-shop.example  app nh\u01b0 ka\u0301i l\u00ea\u0300u ma\u0300 p\u0103\u0301t mua!";
    public static final String MSG_SUGGEST_REG = "Va\u0300o web ku\u0309a no\u0301 mua code \u0111y.!";
    public static final String MSG_REG_OK = "\u0110km lu\u0303 dog!";
    public static final String TITLE_REG_OK = "\u0110a\u0303 \u0111\u0103ng ki\u0301";
    public static final String MSG_REG_NOT_OK = "He\u0301he\u0301. Sai code roa\u0300i. N\u00ea\u0301u ko mu\u00f4\u0301n m\u00e2\u0301t ti\u00ea\u0300n thi\u0300 ha\u0303y th\u01b0\u0309 \u00e2\u0301n t\u01b0\u0300 0 \u0111\u00ea\u0301n n se\u0303 ok!";

    public static final String MAIN_BK_FILENAME = "/logo.png";

    /** Labels of the main screen */
    public static final String LABEL_START = "\u0110\u00ea\u0301m ng\u01b0\u01a1\u0323c";
    public static final String LABEL_STOP = "D\u01b0\u0300ng \u0111\u00ea\u0301m ng\u01b0\u01a1\u0323c";
    public static final String LABEL_CountDown = "\u0110\u0103\u0323t th\u01a1\u0300i gian:";
    public static final String LABEL_MINUTES = "Phu\u0301t:";
    public static final String LABEL_SECONDS = "Gi\u00e2y:";

    /** Leading zero for one-digit values */
    private static String padding = "0";
    private static TextField minutesField;
    private static TextField secondsField;

    private String minutesText;
    private String secondsText;

    // UI elements
    private Display display;
    private Form form;

    private Image logoImage;
    private ImageItem logoItem;

    private Command exitCommand;
    private int mode = 0;
    private Command unlockCommand;
    private Command startCommand;
    private Command stopCommand;
    private Command clearCommand;
    private Command submitCommand;
    private TextField publicCodeField;
    private TextField privateCodeField;

    /**
     * These statics start as VALUE_UNKNOWN until b() loads them or a() fills in defaults.
     */
    private static int registered = VALUE_UNKNOWN;
    private static int trialUsesLeft = VALUE_UNKNOWN;
    private static int publicKey = VALUE_UNKNOWN;
    private static boolean trialOver = false;
    private boolean initialized = false;
    private RecordStore recordStore = null;
    private RecordEnumeration recordEnum = null;

    private Timer timer;
    private TimerTask timerTask;
    private Player player;
    private StringItem countDownItem;

    /** Default values: 0 minutes and 59 seconds */
    private int defaultMinutes = 0;
    private int defaultSeconds = 59;

    /** Actual time value at start */
    private int minutes = defaultMinutes;
    private int seconds = defaultSeconds;

    /** Count time every second (1000 ms) */
    public int period = 1000;

    /** Create ALL the controls*/
    private void createControls ()
    {

        // Command for exiting the application at any time.
        exitCommand = new Command (LABEL_EXIT, Command.EXIT, 1);
        // Command for showing the registration screen.
        unlockCommand = new Command (LABEL_UNLOCK, Command.OK, 6);
        // Start
        startCommand = new Command (LABEL_START, Command.OK, 3);
        // Stop
        stopCommand = new Command (LABEL_STOP, Command.OK, 4);

        // TextFields to set the time
        minutesField = new TextField (LABEL_MINUTES, Integer.toString(minutes),
                2, TextField.NUMERIC);
        // Both fields keep the same instances across screens, so their values survive showScreen.
        secondsField = new TextField (LABEL_SECONDS, Integer.toString(seconds),
                2, TextField.NUMERIC);
        countDownItem = new StringItem (LABEL_CountDown, "", Item.PLAIN);

        try {
            logoImage = Image.createImage(MAIN_BK_FILENAME);
        } catch (IOException e) {
            e.printStackTrace();
        }

        logoItem = new ImageItem("", logoImage, ImageItem.LAYOUT_CENTER, STRING_SITENAME);
    }

    /** Here, the time is actually decreased */
    public void decreaseTime ()
    {

        seconds--;

        // The countdown wraps seconds into minutes. For example, 01:00 becomes 00:59, and a tick
        // at 00:00 ends the countdown.
        if (seconds == -1)
        {
            seconds = 59;
            minutes--;

            if (minutes == -1)
            { // Countdown finished: reset and play the sound
                System.out.println("GATA AM TERMINAT");
                // Stopping first keeps further ticks from decrementing past zero. The fields then
                // show the defaults, 00:59.
                stopCountdown();
                minutes = defaultMinutes;
                seconds = defaultSeconds;
                try
                {
                    // The player of the last alarm is released first
                    if (player != null)
                    {
                        // Closing the previous player frees the audio resource before a new one is
                        // created.
                        player.close();
                    }
                    player = Manager.createPlayer(getClass().getResourceAsStream("s1.wav"), "audio/x-wav");
                    player.realize();
                    VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
                    vc.setLevel(100);
                    player.start();
                    System.out.println("WAVE ON");
                }
                catch (Exception err)
                {
                    // The alert returns to the form once dismissed, so the countdown screen stays
                    // reachable.
                    Alert alert = new Alert("L\u00f4\u0303i", err.toString(), null, AlertType.INFO);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert, form);
                    System.out.println(err);
                }
            }
        }

        minutesText = Integer.toString(minutes);
        // Single digits are padded, so 5 is shown as "05".
        if (minutesText.length() < 2)
        {
            minutesText = padding + minutesText;
        }
        secondsText = Integer.toString(seconds);
        if (secondsText.length() < 2)
        {
            secondsText = padding + secondsText;
        }

        minutesField.setString(minutesText);
        secondsField.setString(secondsText);

    }

    /* Builds the form for the given mode: 1 is the main screen,
     * 3 is the registration screen
     */
    private void showScreen (int _mode)
    {
        // Destroy the form and reinstanciate it
        try
        {
            // On the first call form is still null, and the exception is ignored on purpose.
            form.deleteAll();
        } catch (Exception e)
        { }

        // A new form is built every time, so commands and items from the previous mode never carry
        // over.
        form = new Form(APPLICATION_NAME);
        form.append(logoItem);

        this.mode = _mode;

        // Show the main menu
        if (_mode == 1)
        {

            form.addCommand(startCommand);
            form.addCommand(stopCommand);
            form.append(countDownItem);
            form.append(minutesField);
            form.append(secondsField);
            // Once registered, the unlock command is no longer offered.
            if (registered != 1)
            {
                form.addCommand(unlockCommand);
            }

        // Show the reg info menu
        } else if (_mode == 3)
        {
            clearCommand = new Command(LABEL_RESET, Command.OK, 3);
            submitCommand = new Command(LABEL_UNLOCK, Command.OK, 2);
            // The key can have up to 10 digits, which matches the field's maximum size.
            publicCodeField = new TextField(LABEL_PUBLIC_CODE, Integer.toString(publicKey), 10, TextField.ANY);
            privateCodeField = new TextField(LABEL_PRIVATE_CODE, "", 10, TextField.DECIMAL);
            form.append(publicCodeField);
            form.append(privateCodeField);
            form.addCommand(clearCommand);
            form.addCommand(submitCommand);

        }

        form.addCommand(exitCommand);
        display.setCurrent(form);
        form.setCommandListener(this);
    }

   private void showAlert (String msg)
   {

        Alert alert = new Alert(APPLICATION_NAME, msg, null, AlertType.INFO);

        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, form);
   }

   public static void genPubKey ()
   {
        // A "random" public code shown on the registration screen
        // The ABS is to make it always positive !:P
        publicKey = Math.abs(1 + new Random(System.currentTimeMillis()).nextInt());
   }

    /** Saves data to the recordstore */
    public final void a ()
    {
        if (publicKey == VALUE_UNKNOWN)
        {
            genPubKey();
        }

        // Creates the default values for trial use and yet not registered
        if (trialUsesLeft == VALUE_UNKNOWN)
        {
            trialUsesLeft = TRIAL_NUMBER_OF_USES;
        }
        if (registered == VALUE_UNKNOWN)
        {
            registered = 0;
        }

        /* Serialized data is parsed as a tokenized string for convenience.
         *  The fields are: public key, trial uses left, registered
         */
        String tempString = null;

        // The order must match the parsing in b(): key, trial uses left, registered.
        tempString = "" + publicKey + SEMICOLUMN + trialUsesLeft + SEMICOLUMN + registered + SEMICOLUMN;

        try
        {
            // Opens the record store, creating it if needed
            recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);

            /* Open a stream to write typed data */
            DataOutputStream xdata;
            ByteArrayOutputStream recordStream;
            byte[] inputRecord;

            recordStream = new ByteArrayOutputStream();
            xdata = new DataOutputStream(recordStream);

            // Adds data into xdata
            xdata.writeUTF(tempString);

            // Converts the stream into a byte array
            inputRecord = recordStream.toByteArray();

            // If the RecordStore was 'NEW', creates an enumerator
            try
            {
                // An empty store has no next record id and throws, which leads to addRecord.
                // Otherwise the first record is overwritten, so the store never grows past one
                // record.
                recordEnum = recordStore.enumerateRecords(null, null, false);
                recId = recordEnum.nextRecordId();
            } catch (Exception e)
            {
                recId = VALUE_UNKNOWN;
            }
            if (recId != VALUE_UNKNOWN)
            {
                recordStore.setRecord(recId, inputRecord, 0, inputRecord.length);
            } else
            {
                recordStore.addRecord(inputRecord, 0, inputRecord.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e)
        {
        }
    }

    /** Retrieves data from the recordstore */
    public final void b ()
    {
        int i;
        String dbString = null;

        try
        {
            // Opens the record store, creating it if needed
            recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
            // The store should hold a single record. Extra records mean it cannot be trusted, so
            // it is rebuilt with the values currently in memory.
            if (recordStore.getNumRecords() > 1)
            {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(RECORDSTORE_NAME);
                a();
                return;
            }

            // Enumerate records and reads them from scratch
            recordEnum = recordStore.enumerateRecords(null, null, false);
            recId = recordEnum.nextRecordId();

            byte[] data = recordStore.getRecord(recId);
            ByteArrayInputStream bais =
                    new ByteArrayInputStream(data);
            DataInputStream xdata = new DataInputStream(bais);

            // Assume that there is no data stored yet
            boolean storedData = false;

            // Try to reads data when outside the length of the array

            try
            {
                dbString = xdata.readUTF();
                storedData = true;
            } catch (EOFException e)
            {
                recordStore.closeRecordStore();
            }

            // The data is tokenized and recovered

            if (storedData != false)
            {
                System.out.println("String din bd: " + dbString);
                int j = 0;
                i = 0;

                String key, vst, reg;

                // The record looks like "4096;3;0;", with every field followed by the separator.
                // If one is missing, indexOf returns -1, substring throws, and the outer catch
                // rewrites the store.
                j = dbString.indexOf(SEMICOLUMN);
                key = dbString.substring(i, j);
                i = ++j;
                j = dbString.indexOf(SEMICOLUMN, j);
                vst = dbString.substring(i, j);
                i = ++j;
                j = dbString.indexOf(SEMICOLUMN, j);
                reg = dbString.substring(i, j);

                // The public key
                publicKey = Integer.parseInt(key);
                // Trial uses left
                trialUsesLeft = Integer.parseInt(vst);
                // The app is registered or not
                registered = Integer.parseInt(reg);
            }

        } catch (Exception e)
        {
            // Creates default prefs
            a();
        }

    }

    // Checks the private code against the public key and registers the app
   public final void c() {

       /* For now only ONE registration key ;)*/
       int code = (publicKey >> 4) - (publicKey >> 6) + (publicKey >> 8);

       // The typed text must match the decimal form exactly, so leading zeros, spaces or a decimal
       // point make it fail.
       if ( Integer.toString(code).compareTo(privateCodeField.getString()) == 0)
       {
           registered = 1;
           // Registration is saved at once, so it survives even if the app is not closed through
           // the exit command.
           a();
           showScreen(1);
           showAlert(MSG_REG_OK);
       }
       else
       {
           showAlert(MSG_REG_NOT_OK);
       }
   }

    private boolean checkTrial ()
    {

        if (registered == 1)
        {
            return false;
        }

        // -1 is VALUE_UNKNOWN, meaning nothing has been loaded.
        if (trialUsesLeft == -1)
        {
            trialUsesLeft = TRIAL_NUMBER_OF_USES;
        }

        // With no uses left, the registration screen is shown. trialOver makes the exit command
        // close the app instead of returning to the main screen.
        if (trialUsesLeft == 0)
        {

            showScreen(3);
            trialOver = true;
            showAlert(MSG_TRIAL_OVER);
            return true;
        } else
        {
            // The decrement lives only in memory until a() runs, which happens at exit or on
            // registration.
            trialUsesLeft--;
            return false;
        }
    }


    public void startApp() {
        if (!initialized)
        {
            // Stored state is read only once. Later calls to startApp after a pause keep what is
            // in memory.
            b();
            initialized = true;
        }

        // The display must be set and the controls built before checkTrial, because it may call
        // showScreen.
        display = Display.getDisplay(this);
        createControls();
        System.gc();

        // This runs on every call to startApp, so resuming after a pause also uses up one trial.
        if (!checkTrial())
        {
            showScreen(1);
        }

    }

    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    public void pauseApp() {}

    /** Exits */
    public void exitApp () {

        stopCountdown();
        // Saving here persists the decremented trial count.
        a();
        destroyApp(true);
        notifyDestroyed();
    }

    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    public void destroyApp(boolean unconditional) {
    }

   private void startCountdown() {

        // Cancelling the old timer first ensures only one timer ever drives the countdown.
        stopCountdown();

        // An empty field is out of range too
        try
        {
            // The fields hold at most two characters, so minutes range from 0 to 99.
            minutes = Integer.parseInt(minutesField.getString());
        } catch (NumberFormatException e)
        {
            minutes = VALUE_UNKNOWN;
        }
        try
        {
            seconds = Integer.parseInt(secondsField.getString());
        } catch (NumberFormatException e)
        {
            seconds = VALUE_UNKNOWN;
        }

        if (minutes < 0)
        {
            minutes = defaultMinutes;
            minutesField.setString(Integer.toString(minutes));
        }
        // Minutes have no upper check beyond the two-digit field, but seconds are limited to 0 to
        // 59.
        if (seconds < 0 || seconds > 59)
        {
            seconds = defaultSeconds;
            secondsField.setString(Integer.toString(seconds));
        }

        seconds = Integer.parseInt(secondsField.getString());

        // The fields are read-only while counting down
        minutesField.setConstraints(TextField.UNEDITABLE | TextField.NUMERIC);
        secondsField.setConstraints(TextField.UNEDITABLE | TextField.NUMERIC);

        timerTask = new TimerTask(this, display, period);

        timer = new Timer();
        // A delay of 0 makes the first tick run immediately, then once every period milliseconds.
        timer.scheduleAtFixedRate(timerTask, 0, period);
    }

    // A method to stop the timering
    private void stopCountdown() {

        // Restore the constraint
        minutesField.setConstraints(TextField.NUMERIC);
        secondsField.setConstraints(TextField.NUMERIC);

        // If the timer exists, it's to be cancelled
        if (timer != null) {
            // Cancelling a Timer that is already cancelled has no effect, so this can run before
            // every start and at exit.
            timer.cancel();
        }
    }

    /** Handle user selection */
    public void commandAction(Command c, Displayable d) {

        // Exits or goes back to the main screen
        if (c == exitCommand)
        {
            // Away from the main screen, exit goes back to it, unless the trial is over, in which
            // case it closes the app.
            if (mode != 1 && trialOver != true)
            {
                // Not on the main screen: returns to it
                showScreen(1);
            } else
            {
                // On the main screen or trial over: exits
                exitApp();
            }
        // Starts countdown
        } else if (c == startCommand)
        {
            startCountdown();
        // Stops countdown
        } else if (c == stopCommand)
        {
            stopCountdown();
        // Unlockcommand shows reg menu
        } else if (c == unlockCommand)
        {
            showScreen(3);
        // Checks code
        } else if (c == submitCommand)
        {
            c();
        // Clears code
        } else if (c == clearCommand)
        {
            privateCodeField.setString("");
        }
    }
}
