// Stand-in for the text-to-speech web service that TTSEngine calls: GET /translate_tts?ie=..&tl=..&q=..
// answers the text q spoken in language tl as MP3, made by espeak-ng and lame. Start: java stubs/TtsServer.java PORT
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TtsServer {
  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
    server.createContext("/translate_tts", exchange -> {
      Map<String, String> query = new HashMap<>();
      String raw = exchange.getRequestURI().getRawQuery();
      for(String pair : raw == null ? new String[0] : raw.split("&")) {
        String[] nameValue = pair.split("=", 2);
        query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
      }
      String text = query.get("q");
      if(text == null) {
        exchange.sendResponseHeaders(400, -1);
        exchange.close();
        return;
      }
      List<Process> pipeline = ProcessBuilder.startPipeline(List.of(
          new ProcessBuilder("espeak-ng", "-v", query.getOrDefault("tl", "en"), "--stdout", text),
          new ProcessBuilder("lame", "--quiet", "-", "-")));
      byte[] mp3 = pipeline.get(1).getInputStream().readAllBytes();
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, mp3.length);
      exchange.getResponseBody().write(mp3);
      exchange.close();
    });
    server.start();
  }
}
