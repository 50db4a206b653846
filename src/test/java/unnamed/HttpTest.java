/*
 * Runs the MIDlet in HTTP mode against a local HttpServer on a free port. serve records each
 * request as its path, the type of its first message, and its sid and Cookie headers, then answers
 * by path. The "/" path returns openingReply, which tests extend before openSession. The tests
 * cover polling, a failed opening, and the server asking for fetches, a stream and an image.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The MIDlet in HTTP mode against a peer that stands for the server and for the pages it fetches. */
public class HttpTest {
  /**
   * Filled on the server's handler thread while the test thread reads it.
   */
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  /**
   * serve reads this list when the opening arrives, so tests must add to it before calling
   * openSession.
   */
  private final List<Message> openingReply = new ArrayList<>();
  private HttpServer peer;
  private String base;

  @Before
  public void startPeer() throws IOException {
    // Port 0 lets the system pick a free port; base and the phone's URL are built from the port it
    // chose.
    peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    base = "http://127.0.0.1:" + peer.getAddress().getPort();
    peer.createContext("/", this::serve);
    peer.start();
    // Every test starts with this session reply: type 100 whose param 2, "s7", becomes
    // ConnectionThread.sessionId and, as asserted, the path the client polls.
    openingReply.add(message(100, 2, "s7"));
  }

  @After
  public void stopPeer() {
    peer.stop(0);
  }

  private static Message message(int type, int key, String value) {
    Message m = new Message((short) type);
    m.addParam(new Param((short) key, value));
    return m;
  }

  /**
   * A type 922 with the URL as param 2 and the int 1 as param 6.
   */
  private static Message fetch(String url) {
    Message m = message(922, 2, url);
    m.addParam(new Param((short) 6, 1));
    return m;
  }

  private void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    // A body with no messages gives an empty array, so the record leaves out the type, as in "/s7
    // sid=s7 cookie=null".
    Message[] sent = Message.parseMessages(exchange.getRequestBody().readAllBytes());
    requests.add(path + (sent.length > 0 ? " " + sent[0].type : "") + " sid=" + exchange.getRequestHeaders().getFirst("sid")
        + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Any path not listed gets a 200 with an empty body.
    switch (path) {
      case "/" -> {
        for (Message m : openingReply) {
          body.write(m.toBytes());
        }
      }
      case "/s7" -> body.write(message(7, 1, "polled").toBytes());
      // A 302 with a relative Location. The third test expects the client to follow it to /page.
      case "/redirect" -> exchange.getResponseHeaders().add("Location", "/page");
      case "/page" -> {
        // Only /page sets c=1, so requests before it carry no cookie and later ones to the same
        // host carry "c=1".
        exchange.getResponseHeaders().add("Set-Cookie", "c=1; Path=/");
        body.write("<p>page one</p>".getBytes());
      }
      case "/second" -> body.write("<b>second</b>".getBytes());
      case "/stream" -> body.write(message(7, 1, "streamed").toBytes());
      case "/image" -> ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", body);
    }
    // A length of -1 tells HttpServer that no body follows.
    exchange.sendResponseHeaders(path.equals("/redirect") ? 302 : 200, body.size() == 0 ? -1 : body.size());
    exchange.getResponseBody().write(body.toByteArray());
    exchange.close();
  }

  private Phone openSession() throws Exception {
    // No scheme and a trailing slash, so the opening is posted to the peer's "/" path.
    Phone phone = new Phone("127.0.0.1:" + peer.getAddress().getPort() + "/");
    phone.press("OK");
    return phone;
  }

  /**
   * Request 0 is the opening of type 100, sent without a sid. Request 1 is the poll at /s7,
   * carrying sid=s7.
   */
  @Test
  public void okOpensASessionWhosePollShowsTheServersTextUntilARequestTimesOut() throws Exception {
    Phone phone = openSession();
    assertEquals("polled", phone.waitFor("polled"));
    assertEquals("s7", ConnectionThread.sessionId);
    assertEquals("/ 100 sid=null cookie=null", requests.get(0));
    assertEquals("/s7 sid=s7 cookie=null", requests.get(1));

    // Action 3 makes the ConnectionThread disconnect. The test expects the lost-connection text
    // #274 and an ended session.
    new TimeoutTask(ConnectionThread.getInstance(null), 3).run();
    assertEquals("Error: #274", phone.waitFor("#274"));
    assertFalse(Settings.sessionActive);
  }

  @Test
  public void withoutAServerTheOpeningFailureIsShown() throws Exception {
    // Nothing listens on port 1 of the loopback, so the opening cannot be sent.
    Phone phone = new Phone("127.0.0.1:1/");
    phone.press("OK");
    assertTrue(phone.waitFor("#272").startsWith("Error: ERR06: #272"));
  }

  @Test
  public void theServersRequestsFetchPagesStreamsAndResources() throws Exception {
    // Handled in order after the session reply: a fetch that is redirected, a plain fetch, a 1001
    // stream, a 1005 image resource, and an https fetch to port 1 that fails.
    openingReply.add(fetch(base + "/redirect"));
    openingReply.add(fetch(base + "/second"));
    openingReply.add(message(1001, 1, "stream"));
    openingReply.add(message(1005, 1, base + "/image"));
    openingReply.add(fetch("https://127.0.0.1:1/"));
    Phone phone = openSession();
    // The failed https fetch is expected to surface as "Request failed: 404".
    phone.waitFor("Request failed: 404");
    // Dismisses the error alert so the content form is current again.
    phone.press("OK");
    // Tags are dropped: "<p>page one</p>" gives "page one" and "<b>second</b>" gives "second". The
    // streamed type 7's text and the image item follow.
    assertEquals("page onesecondstreamed[image]", phone.waitFor("[image]"));
    // containsAll checks which requests were made, not their order.
    assertTrue(requests.toString(), requests.containsAll(List.of(
        "/redirect sid=s7 cookie=null", "/page sid=s7 cookie=null", "/second sid=s7 cookie=c=1", "/stream sid=s7 cookie=c=1")));
  }
}
