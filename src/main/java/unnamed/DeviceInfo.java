/*
 * Builds the first screen from the JAD's MIDlet-Version, the form's size, the platform property
 * and four network system properties, and keeps the version, size and user agent in static fields
 * for other classes to read. OK creates a Settings, whose constructor starts the session. Any
 * other command calls exitApp on the MIDlet, which must therefore implement HandlerUIIFace.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * The first screen: lists what the device tells of itself. OK opens the session, Exit ends the
 * MIDlet.
 */
public class DeviceInfo extends Form implements CommandListener {
  /**
   * Set only by the constructor: until a DeviceInfo is built, these fields hold null or 0.
   */
  public static String version = null;
  public static int screenWidth;
  public static int screenHeight;
  public static String userAgent = null;
  /**
   * 1 HTTP, 2 socket; set by Settings from the JAD's Server-URL.
   */
  public static int connectionType;
  private MIDlet midlet;
  private Command ok = new Command("OK", Command.OK, 1);

  /**
   * The midlet must implement HandlerUIIFace. Otherwise the cast in commandAction throws
   * ClassCastException when Exit is pressed.
   */
  public DeviceInfo(MIDlet midlet) {
    super("Device");
    this.midlet = midlet;
    version = midlet.getAppProperty("MIDlet-Version");
    // The size is what the Form reports for itself.
    screenWidth = getWidth();
    screenHeight = getHeight();
    userAgent = System.getProperty("microedition.platform");

    String[] labels = {"Version", "Screen", "Cell id", "LAC", "MNC", "MCC", "User agent"};
    // A property the device does not define comes back as null, and the concatenation below then
    // shows it as the text "null".
    String[] values = {version, screenWidth + " x " + screenHeight, getCellId(), getLac(), getMnc(),
        getMcc(), userAgent};
    for (int i = 0; i < labels.length; i++) {
      append(new StringItem(labels[i] + ": ", values[i] + "\n"));
    }
    addCommand(this.ok);
    addCommand(new Command("Exit", Command.EXIT, 1));
    setCommandListener(this);
  }

  /**
   * Only ok is compared, so Exit, or any other command added later, ends the MIDlet.
   */
  public void commandAction(Command c, Displayable d) {
    if (c == this.ok) {
      // The Settings constructor starts its own thread, so the UI thread returns at once.
      new Settings(this.midlet);
    } else {
      ((HandlerUIIFace) this.midlet).exitApp();
    }
  }

  /**
   * System.getProperty returns null where the device does not define the property. The other three
   * getters behave the same way.
   */
  public static String getCellId() {
    return System.getProperty("com.sonyericsson.net.cellid");
  }

  public static String getLac() {
    return System.getProperty("com.sonyericsson.net.lac");
  }

  public static String getMnc() {
    return System.getProperty("com.sonyericsson.net.mnc");
  }

  public static String getMcc() {
    return System.getProperty("com.sonyericsson.net.mcc");
  }

  /**
   * Prints the line to standard output; the flag is false at every call.
   */
  public static void log(String text, boolean flag) {
    System.out.println(text);
  }
}
