/*
 * Drives App end to end in three ways: main called in-process with a bad url, a child JVM started
 * with no arguments, and main on a background thread polling a feed file. In the polling case a
 * local HTTP server stands in at tts.url and records each requested text and the client port it
 * came from. The test rewrites the feed file between rounds and interrupts the app's sleep to
 * force a second read.
 */
package home.imayka.feedreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs App as the program does. By name order the malformed url test runs before the
 * polling test, which starts the one TTSEngine of this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void malformedUrlThrowsBeforeSpeakingStarts() {
    try {
      // The first argument is a valid file url, so the message must name the second one.
      App.main(new String[] {"file:/tmp/feed.xml", "not a url"});
      fail();
    } catch(IllegalArgumentException e) {
      assertEquals("Invalid url: not a url", e.getMessage());
    }
    // Checks by thread name that the failure leaves no TTSEngine thread running.
    assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("TTSEngine")));
  }

  @Test
  public void noArgumentsLogsUsageAndExitsZero() throws Exception {
    // Uses a separate JVM with the same classpath so App's exit code can be read without ending
    // the test JVM; merged stderr captures the usage message wherever it is logged.
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                                         System.getProperty("java.class.path"), App.class.getName())
                                         .redirectErrorStream(true).start();
    // Reading all output before waitFor keeps the child from blocking on a full pipe.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, process.waitFor());
    assertTrue(output, output.contains("Feeds urls are missing"));
  }

  @Test
  public void pollingSpeaksOnlyNewTitlesOldestFirst() throws Exception {
    List<String> spoken = new CopyOnWriteArrayList<>();
    List<Integer> clientPorts = new CopyOnWriteArrayList<>();
    // Port 0 lets the system pick a free port, which is read back when building tts.url.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/translate_tts", exchange -> {
      clientPorts.add(exchange.getRemoteAddress().getPort());
      String query = exchange.getRequestURI().getRawQuery();
      // Takes everything after the first "q=" as the text; this works because q is the last
      // parameter in tts.url.
      spoken.add(URLDecoder.decode(query.substring(query.indexOf("q=") + 2), StandardCharsets.UTF_8));
      // No sound line here, so the player fails on these bytes, and the connection must still be freed.
      exchange.sendResponseHeaders(200, 16384);
      exchange.getResponseBody().write(new byte[16384]);
      exchange.close();
    });
    server.start();
    // The url ends in "q=", so the app appends each title to it.
    System.setProperty("tts.url", "http://localhost:" + server.getAddress().getPort() + "/translate_tts?ie=UTF-8&tl=ru&q=");
    File feed = folder.newFile("feed.xml");
    // Pairs are newest first; the first round only records these, so neither title is ever spoken.
    writeFeed(feed, "Второе", "g2", "First", "g1");
    Thread app = new Thread(() -> App.main(new String[] {feed.toURI().toString()}));
    // Daemon, because the app's polling loop never returns and must not keep the JVM alive.
    app.setDaemon(true);
    app.start();
    try {
      // The first round is over once the app sleeps; the interrupt cuts that pause short.
      waitUntil(() -> app.getState() == Thread.State.TIMED_WAITING);
      // Two new items are added above the old ones; the "&" checks escaping on write and decoding
      // on the server.
      writeFeed(feed, "Четвёртое & last", "g4", "Third", "g3", "Второе", "g2", "First", "g1");
      app.interrupt();
      waitUntil(() -> spoken.size() >= 2);
      // Only new titles are spoken, oldest first: g3 before g4, though g4 comes first in the file.
      assertEquals(List.of("Third", "Четвёртое & last"), spoken);
      // A single client port means both requests used one TCP connection.
      assertEquals("the second title reuses the first one's connection", 1, new HashSet<>(clientPorts).size());
    } finally {
      server.stop(0);
    }
  }

  /**
   * Arguments alternate title, guid, and items are written in argument order.
   */
  private static void writeFeed(File file, String... titlesAndGuids) throws Exception {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss><channel>");
    for(int i = 0; i < titlesAndGuids.length; i += 2) {
      // Only "&" is escaped, and only in titles; guids are written as given.
      xml.append("<item><title>").append(titlesAndGuids[i].replace("&", "&amp;"))
         .append("</title><guid>").append(titlesAndGuids[i + 1]).append("</guid></item>");
    }
    Files.writeString(file.toPath(), xml.append("</channel></rss>"));
  }

  private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    // Polls every 50 ms and fails with "timed out" after 20 seconds.
    for(long deadline = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
    }
  }

}
