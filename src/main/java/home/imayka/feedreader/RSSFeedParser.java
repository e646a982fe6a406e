package home.imayka.feedreader;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * Downloads rss feed by url and converts its items into Feed.
 * Items keep document order, so the newest comes first.
 * The xml parser reads the bytes itself and honours the declared encoding.
 *
 */
public class RSSFeedParser {

  private final String feedUrl;

  public RSSFeedParser(String feedUrl) {
    this.feedUrl = feedUrl;
  }

  public Feed readFeed() throws Exception {
    Feed feed = new Feed();
    try(InputStream in = new URL(feedUrl).openStream()) {
      NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                                             .getElementsByTagName("item");
      for(int i = 0; i < items.getLength(); i++) {
        Element item = (Element) items.item(i);
        feed.entries.add(new FeedMessage(getText(item, "title"), getText(item, "guid")));
      }
    }
    return feed;
  }

  private static String getText(Element item, String tagName) {
    return item.getElementsByTagName(tagName).item(0).getTextContent();
  }

}
