package unnamed;

/**
 * What the server's session reply sets: param 1 the user-agent suffix, param 6 the language.
 */
public class Config {
  public static Message values = new Message();
}
