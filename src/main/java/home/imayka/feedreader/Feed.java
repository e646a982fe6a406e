package home.imayka.feedreader;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Rss feed: its items in document order.
 *
 */
public class Feed {

  final List<FeedMessage> entries = new ArrayList<FeedMessage>();

}
