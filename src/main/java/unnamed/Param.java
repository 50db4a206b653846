package unnamed;

/**
 * One keyed value of a Message: an Integer, a String or a byte array.
 */
public class Param {
  public short key;
  public Object value;

  public Param(short key, int value) {
    this.key = key;
    this.value = new Integer(value);
  }

  public Param(short key, String value) {
    this.key = key;
    this.value = value;
  }

  public Param(short key, byte[] value) {
    this.key = key;
    this.value = value;
  }
}
