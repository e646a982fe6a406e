package home.imayka.feedreader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Main class
 * Program starts with cmd args where each parameter should be url of rss feed
 * Each 60 sec application checks these rss feeds for new messages (by their guid).
 * If new message was fetched, text of this message become added to the queue of
 * text speaking
 * 
 *
 */
public class App 
{
  private static final long DELAY_BETWEEN_CHECKING = 60000l;  
  private static final Map <String, String> LAST_GUIDS_BY_URLS = new HashMap<String, String>(); 
  public static final Logger LOGGER = LoggerFactory.getLogger(App.class);
  private static final String USAGE = "Feeds urls are missing. Please put in program arguments (for example " + 
                                      "http://k.img.com.ua/rss/ru/all_news2.0.xml)";
  
  /**
   * Starting point of the application.
   * It fetches rss feeds with period in 60sec and speaks news
   * and prints into logs
   */
  public static void main(String[] urls)
  {
	if(urls.length == 0) {
	  LOGGER.info(USAGE);
	  System.exit(0);
	}
	LOGGER.info("App started with. Params count = " + urls.length);
	// Only the URL syntax is checked. One bad argument throws and ends the program before the
	// speaking thread starts.
	validateUrls(urls);
	TTSEngine.getInstance().start();
    // Seeding every URL with a null last guid marks it as not yet fetched. isOldGUID never matches
    // null, so the first fetch returns the whole feed.
    Stream.of(urls).forEach(url -> LAST_GUIDS_BY_URLS.put(url, null));
	while (true) {
	  for(String currentUrl : urls) {
		List<FeedMessage> freshFeedsByCurrentUrl = null;
		try {
	      LOGGER.info("Fetching news from URL " + currentUrl);
		  freshFeedsByCurrentUrl = getFreshFeeds(currentUrl);
		} catch(Exception ex) {
		  // A failed fetch leaves the list null, so this URL's last guid is kept and it is retried
		  // on the next round.
		  LOGGER.error(ex.getMessage());		  
		}
		// A null last guid means no non-empty fetch has succeeded yet. That backlog is remembered
		// but not spoken.
		if(LAST_GUIDS_BY_URLS.get(currentUrl) != null) {
          if(freshFeedsByCurrentUrl != null && !freshFeedsByCurrentUrl.isEmpty()) {
            LOGGER.info(freshFeedsByCurrentUrl.size() + " new news fetched: "  +
                        " from URL " + currentUrl);
            TTSEngine.getInstance().addToQueue(freshFeedsByCurrentUrl.stream()
                                                                     .map(FeedMessage::getTitle)
                                                                     .collect(Collectors.toList()));
          }			  
		} else {
		  LOGGER.info("Skipping old news speaking on first fetch");
		}
		if(freshFeedsByCurrentUrl != null && !freshFeedsByCurrentUrl.isEmpty()) {
		  // Entries are taken as newest first, so index 0 becomes the marker. An empty or failed
		  // fetch never overwrites the marker.
		  LAST_GUIDS_BY_URLS.put(currentUrl, freshFeedsByCurrentUrl.get(0).getGuid());
		}
	  }
	  try {
		LOGGER.info("Sleeping for " + DELAY_BETWEEN_CHECKING + " ms");
	    // An interrupt only cuts this pause short, and polling goes on.
	    Thread.sleep(DELAY_BETWEEN_CHECKING);
	  } catch(InterruptedException ex) {
		LOGGER.error(ex.getMessage());
	  }
	}
  }
  
  /**
   * Downloads all feeds and returns those newer than the last seen guid.
   * 
   * @param url
   */
  private static List<FeedMessage> getFreshFeeds(String url) throws Exception {
	List<FeedMessage> result = new ArrayList<>();
	List<FeedMessage> allFeeds = getAllFeeds(url);
    LOGGER.info("News fetched: " + allFeeds.size());
	for(FeedMessage currentFeedMessage : allFeeds) {
	  // Stops at the first already seen entry. If the remembered guid has dropped out of the feed,
	  // no entry matches and the whole feed counts as new.
	  if(isOldGUID(currentFeedMessage.guid, url)) {
		break;
	  }
	  result.add(currentFeedMessage);
	}
	return result;
  }
  
  private static boolean isOldGUID(String currentGUID, String url) {
	String lastGUIDByUrl = LAST_GUIDS_BY_URLS.get(url);
	return currentGUID.equals(lastGUIDByUrl);
  }
  
  /**
   * Validate rss feeds urls
   * 
   * @param urls
   */
  private static void validateUrls(String[] urls) {
	for(String url : urls) {
      if(!isValidUrl(url)) {
	  throw new IllegalArgumentException("Invalid url: " + url);
      }
	}
  }
  
  private static boolean isValidUrl(String url) {
	boolean errorHappened = false;
	try {
	  new URL(url);
	} catch(MalformedURLException e) {
	  errorHappened = true;
	}
	return !errorHappened;
  }
  
  /**
   * Downloads and converts xml feeds into java model.
   * 
   * @param feedUrl
   */
  private static List<FeedMessage> getAllFeeds(String feedUrl) throws Exception {
	Feed feed = new RSSFeedParser(feedUrl).readFeed();
	return feed.entries;
  }
	
}
