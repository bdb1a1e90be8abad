// STAND-IN for Meetii's signaling server, which can't be had here: only the route the app calls,
// POST /contacts/decline with a JSON body {"roomCode":"..."}. Each declined roomCode is recorded
// (and printed when run by itself); any other request there (not a POST, or no roomCode) gets
// 400, other paths 404.
// Run it by itself with: java stubs/signaling/SignalingServer.java [port]
package signaling;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SignalingServer {
  private static final Pattern ROOM_CODE =
      Pattern.compile("^\\s*\\{.*\"roomCode\"\\s*:\\s*\"([^\"\\\\]*)\".*}\\s*$", Pattern.DOTALL);

  private final HttpServer server;
  private final boolean print;
  /** The roomCodes declined so far, in order. */
  public final List<String> declined = new CopyOnWriteArrayList<>();

  /** Starts serving on 127.0.0.1; port 0 takes a free one. */
  public SignalingServer(int port, boolean print) throws IOException {
    this.print = print;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The base URL the app's setting meetii.signaling.base takes. */
  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 404;
    if (exchange.getRequestURI().getPath().equals("/contacts/decline")) {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Matcher m = ROOM_CODE.matcher(body);
      if (exchange.getRequestMethod().equals("POST") && m.matches()) {
        declined.add(m.group(1));
        if (print) System.out.println("declined " + m.group(1));
        status = 204;
      } else {
        status = 400;
      }
    }
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    SignalingServer server = new SignalingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787, true);
    System.out.println("signaling stand-in on " + server.baseUrl());
  }
}
