package unnamed;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the MIDlet's UI and shapes the URLs that it opens.
 */
public class HandlerUI {
  private static String suffix = null;

  /**
   * Keeps the JAD's Connection-Suffix (the handler is the MIDlet), then shows the first screen.
   */
  public HandlerUI(HandlerUIIFace handler) {
    suffix = ((MIDlet) handler).getAppProperty("Connection-Suffix");
    handler.startPoint();
  }

  /**
   * The url, with the Connection-Suffix appended when withSuffix and one is set.
   */
  public static String addSuffix(String url, boolean withSuffix) {
    return (withSuffix && suffix != null) ? url + suffix : url;
  }

  /**
   * Logs the request under way; sets nothing, since it is also called after the connection is open.
   */
  public static void logRequest(HttpConnection c) {
    DeviceInfo.log("Request " + c.getRequestMethod() + " " + c.getURL(), false);
  }
}
