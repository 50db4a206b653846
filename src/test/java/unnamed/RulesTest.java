/*
 * Checks the pure rules without a device. These are Message's wire format and parsing, URL
 * normalizing and resolving, CookieJar's per-host replacement, and how splitTags separates text
 * from tags.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.List;
import org.junit.Test;

public class RulesTest {
  @Test
  public void messagesKeepEveryParamKindAndTheirOrderOnTheWire() throws Exception {
    Message text = new Message((short) 7);
    text.addParam(new Param((short) 1, "hi"));
    // Type 7 gives 0,7; id 0 gives 0,0; one param gives 0,1; key 1 gives 0,1; kind 1 marks a
    // string; the UTF length 2 gives 0,2; then 'h','i'.
    assertArrayEquals(new byte[] {0, 7, 0, 0, 0, 1, 0, 1, 1, 0, 2, 'h', 'i'}, text.toBytes());

    Message page = new Message((short) 923);
    page.id = 5;
    page.addParam(new Param((short) 1, 200));
    page.addParam(new Param((short) 2, new byte[] {1, 2, 3}));
    // The non-ASCII character checks that writeUTF and readUTF round-trip.
    page.addParam(new Param((short) 5, "tag ä"));
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(page.toBytes());
    body.write(text.toBytes());
    Message[] parsed = Message.parseMessages(body.toByteArray());
    assertEquals(2, parsed.length);
    assertEquals(923, parsed[0].type);
    assertEquals(5, parsed[0].id);
    assertEquals(Integer.valueOf(200), parsed[0].getInteger((short) 1));
    assertArrayEquals(new byte[] {1, 2, 3}, parsed[0].getBytes((short) 2));
    assertEquals("tag ä", parsed[0].getString((short) 5));
    // Key 1 holds an Integer, so getString returns null rather than failing. Key 6 is absent.
    assertNull(parsed[0].getString((short) 1));
    assertNull(parsed[0].getParam((short) 6));
    assertEquals("hi", parsed[1].getString((short) 1));
    assertEquals(0, Message.parseMessages(new byte[0]).length);

    // Reads the same bytes one message at a time. After two messages the stream is empty, so a
    // third read hits EOFException.
    ByteArrayInputStream in = new ByteArrayInputStream(body.toByteArray());
    Message first = new Message();
    first.read(in);
    assertEquals("tag ä", first.getString((short) 5));
    new Message().read(in);
    assertThrows(EOFException.class, () -> new Message().read(in));
  }

  @Test
  public void urlsAreNormalizedAndResolvedAgainstTheirBase() {
    assertEquals("http://a/b", Strings.normalizeUrl(" a/b "));
    assertEquals("https://a/", Strings.normalizeUrl("https://a/"));
    assertEquals("https://b/x", Strings.resolveUrl("http://a:8/p/q", "https://b/x"));
    assertEquals("http://a:8/x", Strings.resolveUrl("http://a:8/p/q", "/x"));
    assertEquals("http://a:8/p/x", Strings.resolveUrl("a:8/p/q", "x"));
    // A bare host has no '/' after the scheme, so "/" is appended and "x" joins the root.
    assertEquals("http://a/x", Strings.resolveUrl("a", "x"));
  }

  @Test
  public void cookiesAreKeptPerHostAndReplacedByName() {
    // The host is "h1" for both URLs, since the scheme, port and path are dropped. ";" and the
    // attributes after it are cut off.
    CookieJar.store("http://h1:80/a", new String[] {"a=1; Path=/", "b=2"});
    CookieJar.store("h1/b", new String[] {"a=3"});
    // a=3 replaces a=1 in place, so the order stays a then b, even for an https URL.
    assertEquals("a=3; b=2", CookieJar.getCookies("https://h1/c"));
    assertNull(CookieJar.getCookies("http://h2/"));
  }

  @Test
  public void splitTagsSeparatesTextFromTags() {
    // The whole string's outer spaces go, text before a tag keeps its space, an unclosed "<y"
    // stays one piece, and a lone '>' is plain text.
    assertEquals(List.of("a ", "<b>", "c"), ConnectionThread.splitTags(" a <b>c "));
    assertEquals(List.of("x ", "<y"), ConnectionThread.splitTags("x <y"));
    assertEquals(List.of("a>", "b"), ConnectionThread.splitTags("a>b"));
  }
}
