/*
 * Runs the MIDlet in socket mode against a loopback ServerSocket. answerOpening reads one message,
 * checks that it is type 100, and replies with session id s1. The test pushes a text, closes the
 * socket, expects exactly one reconnect with a new opening, then closes everything and expects the
 * lost-connection error.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

/** The MIDlet in socket mode against a peer on a local ServerSocket. */
public class SocketTest {
  private static void answerOpening(Socket socket) throws Exception {
    Message opening = new Message();
    opening.read(socket.getInputStream());
    assertEquals(100, opening.type);
    Message reply = new Message((short) 100);
    reply.addParam(new Param((short) 2, "s1"));
    socket.getOutputStream().write(reply.toBytes());
  }

  @Test
  public void aSocketSessionShowsPushedTextReconnectsOnceThenReportsTheLostConnection() throws Exception {
    ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
    Phone phone = new Phone("socket://127.0.0.1:" + server.getLocalPort());
    phone.press("OK");
    // Blocks until the client, started by OK, connects.
    Socket first = server.accept();
    answerOpening(first);
    Message text = new Message((short) 7);
    text.addParam(new Param((short) 1, "pushed"));
    first.getOutputStream().write(text.toBytes());
    assertEquals("pushed", phone.waitFor("pushed"));

    // Closing the first socket is expected to make the client reconnect, which the second accept
    // waits for.
    first.close();
    Socket second = server.accept();
    answerOpening(second);
    // With the server closed no third connection can be accepted, so losing the second socket must
    // end in #274.
    server.close();
    second.close();
    assertEquals("Error: #274", phone.waitFor("#274"));
    assertFalse(Settings.sessionActive);
  }
}
