/*
 * Stand-in for the client's server, which can't be had: an HTTP port and a socket port that speak
 * the project's Message format. It opens sessions, fetches the pages that a 922 asks for and
 * answers with a 923, serves stored streams, and takes messages to push from its console:
 *   java -cp target/classes stubs/ServerStub.java HTTP_PORT SOCKET_PORT
 * Console lines: "TYPE KEY=VALUE ..." (digits make an int param, else a string) is queued for every
 * session and written to every socket; "stream NAME TYPE KEY=VALUE ..." is served at /NAME.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.util.*;
import unnamed.Message;
import unnamed.Param;

public class ServerStub {
  static final Map<String, List<Message>> queues = new HashMap<>();
  static final Map<String, byte[]> streams = new HashMap<>();
  static final List<OutputStream> sockets = new ArrayList<>();

  public static void main(String[] args) throws Exception {
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    http.createContext("/", ServerStub::serveHttp);
    http.start();
    ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 0, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      while (true) {
        try {
          Socket socket = server.accept();
          new Thread(() -> serveSocket(socket)).start();
        } catch (IOException e) {
          return;
        }
      }
    }).start();
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = console.readLine()) != null; ) {
      String[] words = line.trim().split(" +");
      try {
        if (words[0].equals("stream")) {
          synchronized (queues) {
            streams.put(words[1], parse(words, 2).toBytes());
          }
        } else if (!words[0].isEmpty()) {
          push(parse(words, 0));
        }
      } catch (RuntimeException e) {
        System.out.println("not understood: " + e);
      }
    }
  }

  static Message parse(String[] words, int first) {
    Message m = new Message(Short.parseShort(words[first]));
    for (int i = first + 1; i < words.length; i++) {
      short key = Short.parseShort(words[i].substring(0, words[i].indexOf('=')));
      String value = words[i].substring(words[i].indexOf('=') + 1);
      m.addParam(value.matches("\\d+") ? new Param(key, Integer.parseInt(value)) : new Param(key, value));
    }
    return m;
  }

  static void push(Message m) {
    synchronized (queues) {
      for (List<Message> queue : queues.values()) {
        queue.add(m);
      }
      System.out.println("queued for " + queues.size() + " session(s)");
    }
    synchronized (sockets) {
      for (OutputStream out : sockets) {
        write(out, List.of(m));
      }
    }
  }

  static void write(OutputStream out, List<Message> messages) {
    try {
      synchronized (out) {
        for (Message m : messages) {
          out.write(m.toBytes());
        }
        out.flush();
      }
    } catch (IOException e) {
      System.out.println("write failed: " + e);
    }
  }

  /** A stored stream's bytes, or the replies to a session's messages and what is queued for it. */
  static void serveHttp(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(1);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] stream;
    synchronized (queues) {
      stream = streams.get(path);
    }
    if (stream != null) {
      body.write(stream);
    } else {
      System.out.println(exchange.getRequestMethod() + " /" + path + " " + exchange.getRequestHeaders().entrySet());
      for (Message m : Message.parseMessages(exchange.getRequestBody().readAllBytes())) {
        for (Message reply : handle(m)) {
          body.write(reply.toBytes());
        }
      }
      synchronized (queues) {
        List<Message> queue = queues.getOrDefault(path, new ArrayList<>());
        for (Message m : queue) {
          body.write(m.toBytes());
        }
        queue.clear();
      }
    }
    exchange.sendResponseHeaders(200, body.size() == 0 ? -1 : body.size());
    exchange.getResponseBody().write(body.toByteArray());
    exchange.close();
  }

  static void serveSocket(Socket socket) {
    OutputStream out = null;
    try (socket) {
      out = socket.getOutputStream();
      synchronized (sockets) {
        sockets.add(out);
      }
      System.out.println("socket from " + socket.getRemoteSocketAddress());
      while (true) {
        Message m = new Message();
        m.read(socket.getInputStream());
        write(out, handle(m));
      }
    } catch (IOException e) {
      System.out.println("socket closed: " + e);
    } finally {
      synchronized (sockets) {
        sockets.remove(out);
      }
    }
  }

  /** 100 opens a session, 922 is fetched; anything else is printed. */
  static List<Message> handle(Message m) {
    StringBuilder text = new StringBuilder("message " + m.type);
    for (short key = 0; key < 10; key++) {
      if (m.getParam(key) != null) {
        text.append(" ").append(key).append("=").append(m.getParam(key).value);
      }
    }
    System.out.println(text);
    Message reply = new Message(m.type == 922 ? (short) 923 : m.type);
    reply.id = m.id;
    if (m.type == 100) {
      synchronized (queues) {
        String id = "s" + (queues.size() + 1);
        queues.put(id, new ArrayList<>());
        reply.addParam(new Param((short) 2, id));
      }
    } else if (m.type == 922) {
      fetch(m, reply);
    } else {
      return List.of();
    }
    return List.of(reply);
  }

  /** The page of param 2, posting param 3 when set: 923 with the code, the bytes when 200, 5 and 6 copied. */
  static void fetch(Message m, Message reply) {
    int code = 404;
    byte[] page = null;
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(m.getString((short) 2)).openConnection();
      if (m.getString((short) 3) != null) {
        c.setDoOutput(true);
        c.getOutputStream().write(m.getString((short) 3).getBytes());
      }
      code = c.getResponseCode();
      page = code == 200 ? c.getInputStream().readAllBytes() : null;
    } catch (IOException e) {
      System.out.println("fetch failed: " + e);
    }
    reply.addParam(new Param((short) 1, code));
    if (page != null) {
      reply.addParam(new Param((short) 2, page));
    }
    for (short key = 5; key <= 6; key++) {
      if (m.getParam(key) != null) {
        reply.addParam(m.getParam(key));
      }
    }
  }
}
