/*
 * Stand-in for the translation web page (http://translate.google.com.vn/m) that
 * app.files.google posts each row to; that site cannot be reached here.
 * MicroEmulator's JVM reaches it through http.proxyHost/http.proxyPort.
 *
 * It takes the form "sl=auto&tl=vn&text=<row>", the row form-encoded, and
 * translates the row into Vietnamese word by word from glossary.txt beside
 * this file (one "english=vietnamese" a line); words it does not know stay as
 * they are. The answer holds the text in <div dir="ltr" class="t0">, every
 * non-ASCII or markup character written as &#N;.
 *
 * Run: java stubs/TranslateStub.java PORT [GLOSSARY]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class TranslateStub {
  public static void main(String[] args) throws Exception {
    Path glossaryFile = Path.of(args.length > 1 ? args[1] : "stubs/glossary.txt");
    Map<String, String> glossary = new HashMap<>();
    try (BufferedReader r = Files.newBufferedReader(glossaryFile, StandardCharsets.UTF_8)) {
      for (String line; (line = r.readLine()) != null; ) {
        int eq = line.indexOf('=');
        if (eq > 0) {
          glossary.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
        }
      }
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
      int at = body.indexOf("text=");
      int end = at < 0 ? -1 : body.indexOf('&', at);
      String text = at < 0 ? ""
          : URLDecoder.decode(body.substring(at + 5, end < 0 ? body.length() : end), StandardCharsets.UTF_8);
      String page = "<html><body><div dir=\"ltr\" class=\"t0\">"
          + escape(translate(text, glossary)) + "</div></body></html>";
      byte[] answer = page.getBytes(StandardCharsets.US_ASCII);
      exchange.getResponseHeaders().set("Content-Type", "text/html");
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    server.start();
    System.out.println("translation stand-in on 127.0.0.1:" + args[0] + ", " + glossary.size() + " words");
  }

  static byte[] readAll(InputStream in) throws java.io.IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  /** Replaces each run of letters found in the glossary; everything else is kept. */
  static String translate(String text, Map<String, String> glossary) {
    StringBuilder out = new StringBuilder();
    int i = 0;
    while (i < text.length()) {
      int start = i;
      if (Character.isLetter(text.charAt(i))) {
        while (i < text.length() && Character.isLetter(text.charAt(i))) {
          i++;
        }
        String word = text.substring(start, i);
        String vietnamese = glossary.get(word.toLowerCase());
        out.append(vietnamese == null ? word : vietnamese);
      } else {
        out.append(text.charAt(i++));
      }
    }
    return out.toString();
  }

  static String escape(String s) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c > 126 || c == '&' || c == '<' || c == '>' || c == '"') {
        out.append("&#").append((int) c).append(';');
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }
}
