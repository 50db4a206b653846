package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The cookies that servers set, per host, sent back on the requests to that host.
 */
public class CookieJar {
  private static Hashtable hosts = new Hashtable();

  /**
   * The host of a URL, with or without a scheme, less its port and path.
   */
  private static String host(String url) {
    int start = url.indexOf("://");
    start = (start == -1) ? 0 : start + 3;
    int end = start;
    while (end < url.length() && ":/?".indexOf(url.charAt(end)) == -1) {
      end++;
    }
    return url.substring(start, end);
  }

  /**
   * Keeps each Set-Cookie value's name=value, up to the first ';', in place of the cookie of that
   * name.
   */
  public static synchronized void store(String url, String[] setCookies) {
    String host = host(url);
    Vector cookies = (Vector) hosts.get(host);
    if (cookies == null) {
      cookies = new Vector();
      hosts.put(host, cookies);
    }
    for (int i = 0; i < setCookies.length; i++) {
      String cookie = setCookies[i];
      if (cookie.indexOf(';') != -1) {
        cookie = cookie.substring(0, cookie.indexOf(';'));
      }
      cookie = cookie.trim();
      String name = cookie.substring(0, cookie.indexOf('=') + 1);
      int j = 0;
      while (j < cookies.size() && !((String) cookies.elementAt(j)).startsWith(name)) {
        j++;
      }
      if (j < cookies.size()) {
        cookies.setElementAt(cookie, j);
      } else {
        cookies.addElement(cookie);
      }
    }
  }

  /**
   * The host's cookies as a Cookie header, "a=1; b=2", or null when it has none.
   */
  public static synchronized String getCookies(String url) {
    Vector cookies = (Vector) hosts.get(host(url));
    if (cookies == null || cookies.isEmpty()) {
      return null;
    }
    StringBuffer header = new StringBuffer();
    for (int i = 0; i < cookies.size(); i++) {
      header.append((i > 0) ? "; " : "").append(cookies.elementAt(i));
    }
    return header.toString();
  }
}
