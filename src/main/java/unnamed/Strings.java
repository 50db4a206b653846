package unnamed;

/**
 * The program's texts and its URL rules. The string table is hidden: get names the entry instead.
 */
public class Strings {
  /**
   * A placeholder naming entry id, "#" + id.
   */
  public static String get(int id) {
    return "#" + id;
  }

  /**
   * Trimmed, with http:// in front when the url has no scheme.
   */
  public static String normalizeUrl(String url) {
    url = url.trim();
    return (url.indexOf("://") == -1) ? "http://" + url : url;
  }

  /**
   * The url when it has a scheme; else "/x" joined to base's host[:port] and any other url to
   * base's folder. The base may be a bare host, host:port/path or a full URL.
   */
  public static String resolveUrl(String base, String url) {
    if (url.indexOf("://") != -1) {
      return url;
    }
    base = normalizeUrl(base);
    int hostEnd = base.indexOf('/', base.indexOf("://") + 3);
    if (hostEnd == -1) {
      hostEnd = base.length();
      base += "/";
    }
    if (url.startsWith("/")) {
      return base.substring(0, hostEnd) + url;
    }
    return base.substring(0, base.lastIndexOf('/') + 1) + url;
  }
}
