package lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on 127.0.0.1 for tests: serves files put in {@link #files}, answering ranges when
 * {@link #ranges} is set and sending each file in 1 KB pieces {@link #delay} ms apart, and keeps
 * the last request's body and Cookie header. A page set in {@link #page} answers every request.
 */
public final class WebServer implements HttpHandler {
  /**
   * Maps a request path to the bytes served for it.
   */
  public final Hashtable files = new Hashtable();
  /**
   * When false, the Range header is ignored and the whole file is sent with 200.
   */
  public boolean ranges = true;
  public int delay;
  public volatile String page;
  public volatile String body;
  public volatile String cookie;
  public volatile String range;
  private final HttpServer server;

  public WebServer() throws IOException {
    // Port 0 takes any free port; port() and url() read it back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + port() + path;
  }

  public void stop() {
    server.stop(0);
  }

  public void handle(HttpExchange ex) throws IOException {
    InputStream in = ex.getRequestBody();
    ByteArrayOutputStream read = new ByteArrayOutputStream();
    // The body is read in full before answering.
    for (int c; (c = in.read()) != -1; ) {
      read.write(c);
    }
    body = new String(read.toByteArray(), "UTF-8");
    cookie = ex.getRequestHeaders().getFirst("Cookie");
    range = ex.getRequestHeaders().getFirst("Range");
    // A page overrides files for every path.
    byte[] data = page != null ? page.getBytes("UTF-8") : (byte[]) files.get(ex.getRequestURI().getPath());
    if (data == null) {
      // A length of -1 means no body.
      ex.sendResponseHeaders(404, -1);
      ex.close();
      return;
    }
    int from = 0;
    if (ranges) {
      ex.getResponseHeaders().set("Accept-Ranges", "bytes");
      if (range != null) {
        // Only the form "bytes=N-" is read: substring(6) skips "bytes=". "bytes=1024-" gives from
        // 1024, and the answer always runs to the end of the file.
        from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
      }
    }
    // For a 40 KB file from 1024, this answers 206 with 39936 bytes. "bytes=0-" answers 200.
    ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
    OutputStream out = ex.getResponseBody();
    try {
      // Each piece is flushed so the client sees progress. With delay 50, 40 pieces take about two
      // seconds.
      for (int i = from; i < data.length; i += 1024) {
        out.write(data, i, Math.min(1024, data.length - i));
        out.flush();
        if (delay > 0) {
          Thread.sleep(delay);
        }
      }
    } catch (Exception e) {
      // the phone hung up
    }
    ex.close();
  }
}
