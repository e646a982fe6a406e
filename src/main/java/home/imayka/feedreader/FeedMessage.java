package home.imayka.feedreader;

/**
 * 
 * One rss feed item: its title and guid.
 *
 */
public class FeedMessage {

  final String title;
  final String guid;

  public FeedMessage(String title, String guid) {
    this.title = title;
    this.guid = guid;
  }

  public String getTitle() {
    return title;
  }

  public String getGuid() {
    return guid;
  }

}
