package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The session with the server, opened by OK on the device screen: over HTTP it polls every 5 s,
 * over a socket ConnectionThread's run loop hands on what arrives. What the server sends is shown
 * on the content screen.
 */
public class Settings implements Runnable, CommandListener {
  public static boolean sessionActive = false;
  public static String serverUrl = null;
  public static String socketHost = null;
  public static String socketPort = null;
  public static String debugTrace = null;
  public boolean reconnectEnabled = false;
  private MIDlet midlet;
  private ConnectionThread thread;
  private Form content = new Form("");

  /**
   * Server-URL "socket://host:port" selects socket mode, any other value is the HTTP server URL;
   * the mode is set before ConnectionThread starts, since its run loops only in socket mode.
   */
  public Settings(MIDlet midlet) {
    this.midlet = midlet;
    String url = midlet.getAppProperty("Server-URL");
    if (url.startsWith("socket://")) {
      DeviceInfo.connectionType = 2;
      socketHost = url.substring(9, url.lastIndexOf(':'));
      socketPort = url.substring(url.lastIndexOf(':') + 1);
    } else {
      DeviceInfo.connectionType = 1;
      serverUrl = url;
    }
    this.thread = ConnectionThread.getInstance(this);
    this.content.addCommand(new Command("Exit", Command.EXIT, 1));
    this.content.setCommandListener(this);
    new Thread(this).start();
  }

  /**
   * Opens the session; over HTTP then polls every 5 s while it is active.
   */
  public void run() {
    openSession();
    while (DeviceInfo.connectionType == 1 && sessionActive) {
      try {
        Thread.sleep(5000L);
      } catch (InterruptedException e) {
      }
      handleEach(this.thread.handleRequest(null, 1));
    }
  }

  /**
   * Hands on one message at a time; one whose handling fails is shown as an error.
   */
  private void handleEach(Message[] messages) {
    for (int i = 0; messages != null && i < messages.length; i++) {
      try {
        handleMessages(new Message[]{messages[i]});
      } catch (Exception e) {
        showError(Strings.get(319) + e.toString());
      }
    }
  }

  /**
   * Sends the opening, in socket mode once the socket is open (a socket that won't open loses the
   * connection); there the reply arrives through ConnectionThread.run.
   */
  private void openSession() {
    if (DeviceInfo.connectionType == 2) {
      try {
        this.thread.openSocket(socketHost, socketPort);
      } catch (Exception e) {
        connectionLost(true);
        return;
      }
    }
    handleEach(this.thread.handleRequest(new Message((short) 100), 1));
  }

  /**
   * Carries out what the server sent: errors, the session reply, page replies, fetches and texts.
   */
  public void handleMessages(Message[] messages) throws IOException {
    for (int i = 0; messages != null && i < messages.length; i++) {
      Message m = messages[i];
      if (m == null) {
        continue;
      }
      if (m.type == 0) {
        showError(m.getString((short) 2));
      } else if (m.type == 100) {
        ConnectionThread.sessionId = m.getString((short) 2);
        sessionActive = true;
        Config.values = m;
        this.reconnectEnabled = true;
        Display.getDisplay(this.midlet).setCurrent(this.content);
      } else if (m.type == 923) {
        if (m.getInteger((short) 1).intValue() != 200) {
          requestFailed("" + m.getInteger((short) 1));
          continue;
        }
        Vector pieces = ConnectionThread.splitTags(new String(m.getBytes((short) 2), "UTF-8"));
        for (int j = 0; j < pieces.size(); j++) {
          if (!((String) pieces.elementAt(j)).startsWith("<")) {
            this.content.append((String) pieces.elementAt(j));
          }
        }
      } else if (m.type == 922 || m.type == 1001 || m.type == 1003) {
        handleMessages(this.thread.handleRequest(m, 2));
      } else if (m.type == 1005) {
        Message resource = this.thread.handleRequest(m, 2)[0];
        if (resource != null) {
          byte[] image = resource.getBytes((short) 1);
          this.content.append(Image.createImage(image, 0, image.length));
        }
      } else {
        this.content.append(m.getString((short) 1));
      }
    }
  }

  /**
   * An error Alert over the current screen, until it is dismissed.
   */
  public void showError(String text) {
    Alert alert = new Alert("Error", text, null, AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    Display.getDisplay(this.midlet).setCurrent(alert);
  }

  /**
   * Tells that a page request failed, and why.
   */
  public void requestFailed(String reason) {
    showError("Request failed: " + reason);
  }

  /**
   * Ends the session and closes the socket; with tell, shows the lost connection.
   */
  public void connectionLost(boolean tell) {
    sessionActive = false;
    this.thread.closeSocket();
    if (tell) {
      showError(Strings.get(274));
    }
  }

  /**
   * One try: the socket reopened and the opening sent again, whose reply enables reconnecting.
   */
  public void reconnect() {
    this.reconnectEnabled = false;
    this.thread.closeSocket();
    openSession();
  }

  /**
   * The content screen's Exit ends the MIDlet.
   */
  public void commandAction(Command c, Displayable d) {
    ((HandlerUIIFace) this.midlet).exitApp();
  }
}
