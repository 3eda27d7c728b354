/*
 * Stand-in for the printer's web server, which is a device and not part of this project.
 * It serves the applet's page (alleVel.jnlp) and jar to the applet host, and answers the
 * applet's Update Printer POST to /mcjava with one line made from the form body it received.
 * Run from the project's root, after the build, as root (port 80): java stubs/PrinterStub.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class PrinterStub {
  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
    server.createContext("/alleVel.jnlp", ex -> serveFile(ex, Path.of("src/main/jnlp/alleVel.jnlp"),
                                                          "application/x-java-jnlp-file"));
    server.createContext("/alleVel.jar", ex -> serveFile(ex, Path.of("target/alleVel.jar"),
                                                         "application/java-archive"));
    server.createContext("/mcjava", PrinterStub::update);
    server.start();
    System.out.println("printer stand-in on http://localhost/alleVel.jnlp");
  }

  private static void serveFile(HttpExchange ex, Path file, String type) throws IOException {
    if (!Files.exists(file)) {
      reply(ex, 404, "text/plain", ("missing " + file + "\n").getBytes(StandardCharsets.UTF_8));
      return;
    }
    reply(ex, 200, type, Files.readAllBytes(file));
  }

  /** Prints the form body and answers with the media name and how many settings came with it. */
  private static void update(HttpExchange ex) throws IOException {
    if (!"POST".equals(ex.getRequestMethod())) {
      reply(ex, 405, "text/plain", new byte[0]);
      return;
    }
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    System.out.println("POST /mcjava: " + body);
    String medianame = null;
    int settings = 0;
    for (String pair : body.split("&")) {
      if (pair.isEmpty()) continue;
      settings++;
      if (pair.startsWith("medianame=")) medianame = pair.substring("medianame=".length());
    }
    String line = medianame == null
        ? "No medianame in the request; nothing updated"
        : "Printer updated " + medianame + " with " + settings + " settings";
    System.out.println("reply: " + line);
    reply(ex, 200, "text/plain", (line + "\n").getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    boolean head = "HEAD".equals(ex.getRequestMethod());
    ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
    if (!head && body.length > 0) {
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    }
    ex.close();
  }
}
