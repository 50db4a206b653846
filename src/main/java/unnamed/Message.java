package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A typed message with keyed params. On the wire, as DataOutputStream writes them: type, id and
 * param count (shorts), then per param its key (short), kind (byte: 0 int, 1 string, 2 bytes) and
 * value (int, UTF, or int length and the bytes).
 */
public class Message {
  public short type;
  public short id;
  private Vector params = new Vector();

  public Message() {
  }

  public Message(short type) {
    this.type = type;
  }

  public void addParam(Param param) {
    this.params.addElement(param);
  }

  /**
   * The param with that key, or null.
   */
  public Param getParam(short key) {
    for (int i = 0; i < this.params.size(); i++) {
      Param param = (Param) this.params.elementAt(i);
      if (param.key == key) {
        return param;
      }
    }
    return null;
  }

  /**
   * The value of the param with that key when it is of that kind, else null.
   */
  private Object getValue(short key, Class kind) {
    Param param = getParam(key);
    return (param != null && kind.isInstance(param.value)) ? param.value : null;
  }

  public String getString(short key) {
    return (String) getValue(key, String.class);
  }

  public Integer getInteger(short key) {
    return (Integer) getValue(key, Integer.class);
  }

  public byte[] getBytes(short key) {
    return (byte[]) getValue(key, byte[].class);
  }

  public byte[] toBytes() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(this.type);
    out.writeShort(this.id);
    out.writeShort(this.params.size());
    for (int i = 0; i < this.params.size(); i++) {
      Param param = (Param) this.params.elementAt(i);
      out.writeShort(param.key);
      if (param.value instanceof Integer) {
        out.writeByte(0);
        out.writeInt(((Integer) param.value).intValue());
      } else if (param.value instanceof String) {
        out.writeByte(1);
        out.writeUTF((String) param.value);
      } else {
        out.writeByte(2);
        out.writeInt(((byte[]) param.value).length);
        out.write((byte[]) param.value);
      }
    }
    return bytes.toByteArray();
  }

  /**
   * Fills this message from the next one on the stream; EOFException at its end.
   */
  public void read(InputStream in) throws IOException {
    DataInputStream data = new DataInputStream(in);
    this.type = data.readShort();
    this.id = data.readShort();
    for (int count = data.readShort(); count > 0; count--) {
      short key = data.readShort();
      byte kind = data.readByte();
      if (kind == 0) {
        addParam(new Param(key, data.readInt()));
      } else if (kind == 1) {
        addParam(new Param(key, data.readUTF()));
      } else {
        byte[] value = new byte[data.readInt()];
        data.readFully(value);
        addParam(new Param(key, value));
      }
    }
  }

  /**
   * All the messages of a body, in order; none for an empty body.
   */
  public static Message[] parseMessages(byte[] data) throws IOException {
    ByteArrayInputStream in = new ByteArrayInputStream(data);
    Vector messages = new Vector();
    while (in.available() > 0) {
      Message message = new Message();
      message.read(in);
      messages.addElement(message);
    }
    Message[] result = new Message[messages.size()];
    messages.copyInto(result);
    return result;
  }
}
