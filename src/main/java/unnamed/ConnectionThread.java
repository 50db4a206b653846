/*
 * A single shared network thread that carries protocol messages over HTTP or a raw socket, chosen
 * by DeviceInfo.connectionType. getInstance creates and starts it; handleRequest then dispatches
 * each outgoing message by type, sending https fetches, streams and resources through httpRequest,
 * following redirects for plain 922 fetches, and otherwise POSTing the serialized message to
 * Settings.serverUrl and parsing the reply into messages. In socket mode handleRequest only
 * writes, and run reads incoming messages from the socket opened by openSocket and passes them to
 * Settings.handleMessages. Timers bound each HTTP exchange, and cleanup closes every HTTP stream
 * and cancels the exchange timer after each one.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class ConnectionThread extends Thread {
  /**
   * Shared by all instances; appended to the server URL for most requests and sent as the sid
   * header while a session is active.
   */
  public static String sessionId = null;
  private Settings settings;
  /**
   * Set by openSocket and cleared by closeSocket; run polls socketIn and handleRequest writes to
   * socketOut when connectionType is 2.
   */
  private InputStream socketIn;
  private OutputStream socketOut;
  private StreamConnection socket;
  /**
   * Streams of the current main HTTP exchange; closeHttp closes them and sets them to null.
   */
  private HttpConnection httpConn;
  private InputStream httpIn;
  private OutputStream httpOut;
  /**
   * Connection used by httpRequest for side fetches; closeSecondary releases it.
   */
  private HttpConnection secondaryConn;
  private OutputStream secondaryOut;
  private InputStream secondaryIn;
  private ByteArrayOutputStream buffer;
  private InputStream pendingIn;
  private byte[] payload;
  /**
   * Message run is currently reading; set to null after a failed read so it is not dispatched.
   */
  private Message currentMessage;
  /**
   * httpTimer bounds httpRequest to 30 s; timeoutTimer bounds main HTTP exchanges, see
   * startTimeout.
   */
  private Timer httpTimer;
  private Timer timeoutTimer;
  /**
   * The one shared instance, created and cleared only while holding lock.
   */
  private static ConnectionThread instance = null;
  /**
   * Guards creation and reset of the shared instance.
   */
  private static Object lock = new Object();

  /**
   * Starting the thread in the constructor means run begins as soon as getInstance creates the
   * object.
   */
  private ConnectionThread(Settings settings) {
    this.settings = settings;
    start();
  }

  /**
   * Drops the reference so the next getInstance builds and starts a new thread; the old thread is
   * not stopped here.
   */
  public static void resetInstance() {
    synchronized (lock) {
      instance = null;
    }
  }

  /**
   * The settings argument is used only on first creation; later calls return the existing instance
   * and ignore it.
   */
  public static ConnectionThread getInstance(Settings settings) {
    synchronized (lock) {
      if (instance == null) {
        instance = new ConnectionThread(settings);
      }
      return instance;
    }
  }

  /**
   * True only in socket mode with an open socket; in HTTP mode this always reports false.
   */
  public final synchronized boolean isConnected() {
    if (DeviceInfo.connectionType == 2 && this.socket != null) {
      return true;
    }
    return false;
  }

  /**
   * Replaces any running timer, then schedules a TimeoutTask with code 3 after 30 s while a
   * session is active, or after 120 s otherwise.
   */
  private void startTimeout() {
    cancelTimeout();
    this.timeoutTimer = new Timer();
    this.timeoutTimer.schedule(new TimeoutTask(this, 3),
        Settings.sessionActive ? 30000L : 120000L);
  }

  private void cancelTimeout() {
    if (this.timeoutTimer != null) {
      this.timeoutTimer.cancel();
      this.timeoutTimer = null;
    }
  }

  /**
   * Closes both HTTP connections, then reports the loss through connectionLost inside a session or
   * as an error message outside one; the socket is left open.
   */
  public final void disconnect() {
    closeHttp();

    if (Settings.sessionActive)
      this.settings.connectionLost(true);
    else
      this.settings.showError(Strings.get(274));
  }

  /**
   * Close errors are swallowed, and the finally block nulls the fields so a repeated call does
   * nothing; the secondary connection is closed as well.
   */
  public final void closeHttp() {
    try {
      if (httpIn != null) httpIn.close();
      if (httpConn != null) httpConn.close();
      if (httpOut != null) httpOut.close();
    } catch (Exception e) {
    } finally {
      this.httpOut = null;
      this.httpConn = null;
      this.httpIn = null;
    }
    closeSecondary();
  }

  public final void closeSecondary() {
    try {
      if (secondaryIn != null)
        this.secondaryIn.close();

      if (secondaryOut != null)
        this.secondaryOut.close();

      if (this.secondaryConn != null)
        this.secondaryConn.close();
    } catch (Exception e) {
    } finally {
      this.secondaryConn = null;
      this.secondaryIn = null;
      this.secondaryOut = null;
    }
  }

  public final void clearBuffers() {
    this.pendingIn = null;
    this.buffer = null;
  }

  /**
   * Branch order decides the route: an https 922 uses httpRequest whatever the connection type or
   * mode; types 1001/1003 and 1005 are fetched the same way; a plain 922 with mode 2 under HTTP is
   * fetched with redirects; anything else under HTTP, including a null request, is POSTed to the
   * server; under a socket the request is written and null returned, the reply arriving through
   * run. Synchronized so only one exchange uses the shared connection fields at a time.
   */
  public final synchronized Message[] handleRequest(Message request, int mode) {
    Message m;

    // Param 2 of a 922 carries the target URL and must be present here.
    if ((request != null) && (request.type == 922) && (((request.getString((short) 2).startsWith("https"))))) {
      Message response = new Message((short) 923);
      byte[] data = httpRequest(request.getString((short) 2), request.getString((short) 3));
      response.id = request.id;

      // httpRequest returns null on any failure, which is reported as 404 with no body.
      if (data == null) {
        response.addParam(new Param((short) 1, 404));
      } else {
        response.addParam(new Param((short) 1, 200));
        response.addParam(new Param((short) 2, data));
      }

      return new Message[]{response};
    } else if ((request != null) && ((request.type == 1001) || (request.type == 1003))) {
      // Type 1003 asks fetchStream for a 1004 reply, and 1001 asks for a 1002.
      return new Message[]{fetchStream(request.id, request.getString((short) 1),
          request.type == 1003)};
    } else if ((request != null) && (request.type == 1005)) {
      return new Message[]{fetchResource(request.id, request.getString((short) 1))};
    } else if ((request != null) && (DeviceInfo.connectionType == 1) && (request.type == 922) && (mode == 2)) {
      int responseCode;
      byte[] body;
      short messageId = request.id;
      String url = request.getString((short) 2);
      int cacheMode = 1;

      if (request.getInteger((short) 4) != null) {
        cacheMode = request.getInteger((short) 4);
      }

      try {
        // Follows up to 5 301/302s by resolving Location against the current url and reconnecting;
        // each pass restarts the timeout. Any other non-200 code, or a sixth redirect, is returned
        // as param 1 of a 923 reply.
        int redirects = 0;
        do {
          cancelTimeout();

          startTimeout();

          // addSuffix is applied to every connect, redirect targets included.
          this.httpConn = (HttpConnection) Connector.open(
                    HandlerUI.addSuffix(url, true),
                    Connector.READ_WRITE);

          setRequestHeaders(this.httpConn, url, cacheMode);

          // A param 3 body turns the request into a form POST; otherwise an empty GET is sent by
          // opening and flushing the output stream.
          if (request.getString((short) 3) != null) {
            this.httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            this.httpConn.setRequestMethod("POST");
            this.payload = request.getString((short) 3).getBytes();
            this.httpConn.setRequestProperty("Content-Length",
                    Integer.toString(this.payload.length));
            this.httpOut = this.httpConn.openOutputStream();
            this.httpOut.write(this.payload);
          } else {
            HandlerUI.logRequest(this.httpConn);
            this.httpConn.setRequestMethod("GET");
            this.httpOut = this.httpConn.openOutputStream();
            this.httpOut.flush();
          }

          responseCode = this.httpConn.getResponseCode();

          // The post-increment lets five redirects through: on the sixth 302, redirects is 5, so 5
          // < 5 fails and the code is returned as a 923 reply with 302 in param 1.
          if ((responseCode != 200) && ((responseCode == 302) || (responseCode == 301))
              && (redirects++ < 5)) {
            HandlerUI.logRequest(this.httpConn);
            // The resolved Location becomes the new url, which is also the key for cookies stored
            // after the final response.
            url = Strings.resolveUrl(url,
                    this.httpConn.getHeaderField("Location"));
            this.httpOut.close();
            this.httpConn.close();
          } else if (responseCode != 200) {
            Message m3 = new Message((short) 923);
            m3.id = request.id;
            m3.addParam(new Param((short) 1, responseCode));
            return new Message[]{m3};
          }

        } while (responseCode != 200);

        // The timer is cancelled once a 200 arrives, so reading the body runs without it.
        cancelTimeout();

        this.httpIn = this.httpConn.openInputStream();
        storeCookies(this.httpConn, url);

        String contentLength = this.httpConn.getHeaderField("Content-Length");
        // Without a usable Content-Length (missing or "0") the body is read byte by byte until end
        // of stream; a non-numeric value throws and ends in the ERR02 reply.
        if ((contentLength == null) || (contentLength.equals("0"))) {
          ByteArrayOutputStream bais = new ByteArrayOutputStream();
          int rawData;
          while ((rawData = this.httpIn.read()) != -1) {
            bais.write(rawData);
          }

          body = bais.toByteArray();
        } else {
          int length = Integer.parseInt(contentLength);
          body = readBody(this.httpIn, length);
        }

        Message m3 = new Message((short) 923);
        m3.id = messageId;

        if (body == null) {
          m3.addParam(new Param((short) 1, 404));
        } else {
          m3.addParam(new Param((short) 1, 200));
          m3.addParam(new Param((short) 2, body));

          // Params 5 and 6 of the request are echoed into the reply; param 6 must be present,
          // since intValue is called on it directly.
          if (request.getParam((short) 5) != null) {
            m3.addParam(new Param((short) 5, request.getString((short) 5)));
          }
          m3.addParam(new Param((short) 6, request.getInteger((short) 6).intValue()));
        }

        return new Message[]{m3};
      } catch (ConnectionNotFoundException e) {
        // Failures become a type 0 message with the request id and an error text in param 2; the
        // finally block closes the connections and cancels the timer on every path, the returns
        // above included.
        m = new Message((short) 0);
        m.id = messageId;
        m.addParam(new Param((short) 2,
            "ERR01: " + Strings.get(272) + " url:" + url));
      } catch (SecurityException e) {
        m = new Message((short) 0);
        m.id = messageId;
        m.addParam(new Param((short) 2, Strings.get(376) + " :" + e.getMessage()));
      } catch (Exception ex) {
        ex.printStackTrace();
        m = new Message((short) 0);
        m.id = messageId;
        m.addParam(new Param((short) 2, "ERR02: " + Strings.get(272) + " :" + ex.getMessage() + " url:" + url));
      } finally {
        cleanup();
      }

      return new Message[]{m};
    } else if (DeviceInfo.connectionType == 1) {
      // Clears references left from an earlier exchange before a new one starts.
      this.httpConn = null;
      this.httpIn = null;
      this.httpOut = null;

      short messageId=-1;
      if(request!=null)
          messageId=request.id;
      try {
        startTimeout();

        String url = Settings.serverUrl;

        // Only types 200, 100, 2 and 904 go to the bare server URL; any other request, a null one
        // included, gets sessionId appended when it is set.
        if (!(request != null && ((request.type == 200) ||
                (request.type == 100) || (request.type == 2) || (request.type == 904)))) {
          if (sessionId != null)
            url += sessionId;
        }

        if (!url.startsWith("http://")) {
          url = "http://" + url;
        }

        this.httpConn = (HttpConnection) Connector.open(
                HandlerUI.addSuffix(url, true),
                Connector.READ_WRITE);

        setRequestHeaders(this.httpConn, url, 1);

        // A null request polls the server with an empty GET; otherwise the serialized message is
        // POSTed with content type image/gif.
        if (request == null) {
            this.httpConn.setRequestMethod("GET");
            this.httpOut = this.httpConn.openOutputStream();
            this.httpOut.flush();
        } else {
            this.httpConn.setRequestProperty("Content-Type", "image/gif");
            this.httpConn.setRequestMethod("POST");
            this.payload = request.toBytes();
            this.httpConn.setRequestProperty("Content-Length", Integer.toString(this.payload.length));
            this.httpOut = this.httpConn.openOutputStream();
            System.out.println("data to send" + payload.length);
            this.httpOut.write(this.payload);
        }

        // A non-200 code is thrown so it ends as an ERR06 reply carrying the method and the code.
        if (this.httpConn.getResponseCode() != 200) {
         throw new Exception("ERR03: " + this.httpConn.getRequestMethod() + ":Response Code: " + this.httpConn.getResponseCode() + " " + (request != null ? request.getString((short) 3) : null));
        }

        this.httpIn = this.httpConn.openInputStream();
        String contentLength = this.httpConn.getHeaderField("Content-Length");
        if ((contentLength == null) || (contentLength.equals("0"))) {
          ByteArrayOutputStream bais = new ByteArrayOutputStream();
          int rawData;
          while ((rawData = this.httpIn.read()) != -1) {
            bais.write(rawData);
          }

          // The body is turned into the returned messages by Message.parseMessages.
          return Message.parseMessages(bais.toByteArray());
        } else {
          int length = Integer.parseInt(contentLength);
          byte[] data = readBody(this.httpIn, length);
          return Message.parseMessages(data);
        }
      } catch (ConnectionNotFoundException e) {
        e.printStackTrace();
        // messageId stays -1 when the request was null, so the error reply carries -1.
        m = new Message((short) 0);
        m.id = messageId;
        m.addParam(new Param((short) 2, "ERR04: " + Strings.get(272)));
        return new Message[]{m};
      } catch (SecurityException e) {
        e.printStackTrace();
        m = new Message((short) 0);
        m.id = messageId;
        m.addParam(new Param((short) 2, "ERR05: " + Strings.get(376) + " :" +
            e.getMessage()));
        return new Message[]{m};
      } catch (Exception e) {
        e.printStackTrace();
        m = new Message((short) 0);
        m.id = messageId;
        m.addParam(new Param((short) 2, "ERR06: " + Strings.get(272) + " :" + e.getMessage()));
        return new Message[]{m};
      } finally {
        cleanup();
      }

    } else if (DeviceInfo.connectionType == 2) {
      // A null request or a closed socket throws here and is returned as a type 0 error without an
      // id.
      try {
        OutputStream out = this.socketOut;
        out.write(request.toBytes());
        out.flush();
      } catch (Exception e) {
        m = new Message((short) 0);
        m.addParam(new Param((short) 2, Strings.get(272)));
        return new Message[]{m};
      }
    }
    return null;
  }

  /**
   * Closes the main and secondary HTTP connections and cancels timeoutTimer; httpTimer is not
   * touched.
   */
  private void cleanup() {
    closeHttp();
    cancelTimeout();
  }

  /**
   * Opens the socket with the timeouts flag false, records host and port in Settings, then notify
   * wakes run, which waits on this object while socketIn is null; the method is synchronized so
   * notify can be called.
   */
  public final synchronized void openSocket(String host, String port) {
    try {
      this.socket =
          (StreamConnection) Connector.open(
          HandlerUI.addSuffix("socket://" + host + ":" + port, true),
          Connector.READ_WRITE, false);

      this.socketOut = this.socket.openOutputStream();
      this.socketIn = this.socket.openInputStream();

      Settings.socketHost = host;
      Settings.socketPort = port;
      notify();
    } catch (Exception e) {
      // Any failure is rethrown unchecked, wrapped in a new Exception that carries only the
      // original's text.
      throw sneakyThrow(new Exception(e.toString()));
    }
  }

  /**
   * Close errors are swallowed; a failing close skips the remaining closes, but the fields are
   * still nulled, so run goes back to waiting.
   */
  public final void closeSocket() {
    try {
      if (this.socketIn != null) {
        this.socketIn.close();
      }

      if (this.socketOut != null) {
        this.socketOut.close();
      }

      if (this.socket != null)
        this.socket.close();
    } catch (Exception e) {
    }

    this.socketIn = null;
    this.socketOut = null;
    this.socket = null;
  }

  /**
   * connectionType is checked once at start, so the loop runs only in socket mode and the thread
   * otherwise ends at once. Each turn reads one message from socketIn and hands it to
   * handleMessages; while no socket is open it waits up to 1 s per turn, woken early by
   * openSocket.
   */
  public final void run() {
    if (DeviceInfo.connectionType == 2)
      while (true) {
        if (this.socketIn != null) {
          this.currentMessage = new Message();
          try {
            this.currentMessage.read(this.socketIn);
          } catch (Exception e) {
            // A read failure discards the message; inside a session it also reconnects or reports
            // the lost connection.
            if (Settings.sessionActive) {
              if (this.settings.reconnectEnabled) {
                this.settings.reconnect();
              } else {
                // The accumulated debugTrace is logged with the read error and then cleared.
                DeviceInfo.log(Settings.debugTrace + ":D11:RDF:" + e, false);
                this.settings.connectionLost(true);
                Settings.debugTrace = null;
              }
            }
            this.currentMessage = null;

          }

          if (this.currentMessage != null) {
            try {
              this.settings.handleMessages(new Message[]{this.currentMessage});
            } catch (Exception ex) {
              ex.printStackTrace();
              // Dispatch errors are appended to debugTrace; failed 923 replies go to
              // requestFailed, others are logged and shown as an error.
              Settings.debugTrace = Settings.debugTrace + ":D9:PR:" + this.currentMessage.type + ":EX:" + ex;

              if (this.currentMessage.type == 923)
                this.settings.requestFailed(ex.getMessage());
              else {
                DeviceInfo.log(Settings.debugTrace, false);
                this.settings.showError(Strings.get(319) + ex);
              }
              Settings.debugTrace = null;
            }
          }
        } else {
          synchronized (this) {
            try {
              wait(1000L);
            } catch (Exception e) {
            }
          }
        }
      }
  }

  /**
   * Splits markup into alternating text and tag pieces, keeping inner spacing. Example: "a
   * <b>c</b> d" yields "a ", "<b>", "c", "</b>", " d"; each tag keeps its angle brackets, and text
   * after the last tag is added at the end.
   */
  public static Vector splitTags(String content) {
    Vector result = new Vector();
    String node = "";
    while(content != null) {
      content = content.trim();
      if(content.length() == 0)
        break;
      if(node.length() > 0)
        node = node + " ";
      int found;
      do {
        if((found = content.indexOf("<")) != -1) {
          String textNode = node + content.substring(0, found);
          if(textNode.length() > 0)
            result.addElement(textNode);
          node = "<";
          content = content.substring(found + 1);
        }
        if((found = content.indexOf(">")) != -1) {
          String textNode = node + content.substring(0, found + 1);
          if(textNode.length() > 0)
            result.addElement(textNode);
          node = "";
          content = content.substring(found + 1);
        }
      } while(content.indexOf("<") != -1 || content.indexOf(">") != -1);
      node = node + content;
      break;
    }
    if(node.length() > 0)
      result.addElement(node);
    return result;
  }

  /**
   * GETs url, or POSTs body as a form when it is non-null, on the secondary connection under a 30
   * s TimeoutTask with code 2, stores the response cookies and returns the body; any failure, a
   * non-200 code included, returns null.
   */
  private synchronized byte[] httpRequest(String url, String body) {
    url = Strings.normalizeUrl(url);
    byte res[];
    try {
      // Any timer left by an earlier call is cancelled before the new one is scheduled.
      if (this.httpTimer != null) {
        this.httpTimer.cancel();
        this.httpTimer = null;
      }

      this.httpTimer = new Timer();
      this.httpTimer.schedule(new TimeoutTask(this, 2), 30000L);
      this.secondaryConn = (HttpConnection) Connector.open(
                HandlerUI.addSuffix(url, true),
                Connector.READ_WRITE);

      setRequestHeaders(this.secondaryConn, url, 1);

      if (body == null) {
        this.secondaryConn.setRequestMethod("GET");
        this.httpOut = this.secondaryConn.openOutputStream();
        this.httpOut.flush();
      } else {
        HandlerUI.logRequest(this.secondaryConn);
        this.secondaryConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        this.secondaryConn.setRequestMethod("POST");
        byte[] bodyBytes = body.getBytes();
        this.secondaryConn.setRequestProperty("Content-Length", Integer.toString(bodyBytes.length));
        this.secondaryOut = this.secondaryConn.openOutputStream();
        this.secondaryOut.write(bodyBytes);
      }

      if (this.secondaryConn.getResponseCode() != 200) {
        throw new Exception();
      }

      this.secondaryIn = this.secondaryConn.openInputStream();

      storeCookies(this.secondaryConn, url);

      String contentLength = this.secondaryConn.getHeaderField("Content-Length");
      // A missing, unparsable or non-positive Content-Length falls back to reading until end of
      // stream.
      int length = 0;

      if (contentLength != null) {
        try {
          length = Integer.parseInt(contentLength);
        } catch (Exception e) {
        }
      }

      if (length > 0) {
        byte tmp[] = readBody(this.secondaryIn, length);
        // cleanup also closes the main HTTP streams, not only the secondary ones.
        cleanup();
        return tmp;
      }
      ByteArrayOutputStream bais = new ByteArrayOutputStream();
      int rawData;
      while ((rawData=this.secondaryIn.read()) != -1) {
        bais.write(rawData);
      }

      res = bais.toByteArray();
      cleanup();
      return res;
      
    } catch (Exception e) {
      cleanup();
      return null;
    } finally {
      cleanup();
    }
  }

  /**
   * Walks headers by index until both key and value are null, since the count isn't known; every
   * Set-Cookie value is kept, whatever the key's case.
   */
  private static void storeCookies(HttpConnection connection, String url) throws IOException {
    Vector cookies = new Vector(5);
    int i = 0;
    while(true) {
      String key = connection.getHeaderFieldKey(i);
      String value = connection.getHeaderField(i);
      if(key == null && value == null)
        break;
      if (key != null && key.equalsIgnoreCase("Set-Cookie")) {
        cookies.addElement(value);
      }
      i++;
    }
    // An empty array is passed when no Set-Cookie header came back.
    String sCookies[] = new String[cookies.size()];
    cookies.copyInto(sCookies);
    CookieJar.store(url, sCookies);
  }

  private static void setRequestHeaders(HttpConnection connection, String url, int cacheMode)
      throws IOException {
    connection.setRequestProperty(Strings.get(193), DeviceInfo.version);
    connection.setRequestProperty("sw", String.valueOf(DeviceInfo.screenWidth));
    connection.setRequestProperty("sh", String.valueOf(DeviceInfo.screenHeight));
    connection.setRequestProperty("cellid", DeviceInfo.getCellId());
    connection.setRequestProperty("lac", DeviceInfo.getLac());
    connection.setRequestProperty("mnc", DeviceInfo.getMnc());
    connection.setRequestProperty("mcc", DeviceInfo.getMcc());
    connection.setRequestProperty("ver", DeviceInfo.version);
    connection.setRequestProperty("lang", Config.values.getString((short) 6));
    connection.setRequestProperty("epoch", String.valueOf(System.currentTimeMillis()));
    if (Settings.sessionActive) {
      connection.setRequestProperty("sid", sessionId);
    }

    if (DeviceInfo.userAgent != null) {
      if (Config.values.getString((short) 1) != null)
        connection.setRequestProperty("User-Agent", DeviceInfo.userAgent + " " + Config.values.getString((short) 1));
      else {
        connection.setRequestProperty("User-Agent", DeviceInfo.userAgent);
      }
    }
    String cookies;
    if ((cookies = CookieJar.getCookies(url)) != null) {
      connection.setRequestProperty("Cookie", cookies);
    }
    if (cacheMode == 1)
      connection.setRequestProperty("Pragma", "no-cache");
  }

  /**
   * Returns a 1005 message with the fetched bytes in param 1 and the given id, or null when the
   * fetch fails.
   */
  private synchronized Message fetchResource(short messageId, String resourceUrl) {
    Message m = new Message((short) 1005);
    byte data[] = httpRequest(resourceUrl, null);
    if (data != null) {
      try {
        m.addParam(new Param((short) 1, data));
        m.id = messageId;
        return m;
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Resolves streamUrl against serverUrl, or socketHost when serverUrl is null, fetches it, and
   * reads the bytes into a message created as 1004 when encode is set or 1002 otherwise; any
   * failure returns null.
   */
  private synchronized Message fetchStream(short messageId, String streamUrl, boolean encode) {
    Message m = new Message(((encode) ? (short) 1004 : (short) 1002));
    String url = (Settings.serverUrl != null) ? Settings.serverUrl : Settings.socketHost;
    byte[] data = null;
    if ((data = httpRequest(Strings.resolveUrl(url, streamUrl), null)) != null) {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      try {
        m.read(bais);
        m.id = messageId;
      } catch (Exception e) {
        return null;
      }
      return m;
    } else {
      return null;
    }
  }

  // Reads a body of the given declared length, growing the buffer as data arrives.
  private static byte[] readBody(InputStream in, int length) throws IOException {
    if (length < 0) {
      throw new IOException("Content-Length: " + length);
    }
    // The initial capacity is capped at 4096, so a large declared length is not allocated up
    // front.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
    byte[] chunk = new byte[4096];
    int remaining = length;
    while (remaining > 0) {
      // Each read asks for at most the remaining count, so nothing past the declared length is
      // consumed; for a length of 5000, reads of up to 4096 and then up to 904.
      int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
      // An early end of stream throws instead of returning a short body.
      if (n == -1) {
        throw new IOException("Unexpected end of stream");
      }
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
