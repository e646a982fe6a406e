/*
 * Writes a windows-1251 feed to a temporary file and reads it through RSSFeedParser by file url,
 * checking that titles and guids come back in document order and that the Cyrillic text is decoded
 * using the declared encoding.
 */
package home.imayka.feedreader;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RSSFeedParserTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void readsItemsInDocumentOrderInDeclaredEncoding() throws Exception {
    File file = folder.newFile("feed.xml");
    // The channel's own title sits outside any item and must not be read. The second item has its
    // guid before its title, and the first guid has an attribute, so values are found by tag name.
    Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"windows-1251\"?><rss><channel><title>Лента</title>"
                                + "<item><title>Новость</title><guid isPermaLink=\"false\">n2</guid></item>"
                                + "<item><guid>n1</guid><title>Older</title></item></channel></rss>")
                                .getBytes(Charset.forName("windows-1251")));
    List<FeedMessage> entries = new RSSFeedParser(file.toURI().toString()).readFeed().entries;
    assertEquals(List.of("Новость", "Older"), entries.stream().map(FeedMessage::getTitle).collect(Collectors.toList()));
    assertEquals(List.of("n2", "n1"), entries.stream().map(FeedMessage::getGuid).collect(Collectors.toList()));
  }

}
