/*
 * One daemon thread speaks queued text one item at a time: addToQueue puts strings on a blocking
 * queue, while run takes each one, fetches audio for it from the TTS URL and plays the stream,
 * then pauses. Text queued before start() waits in the queue until the thread runs.
 */
package home.imayka.feedreader;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javazoom.jl.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * TTS (text to speech) engine.
 * works with google tts rest api
 * Uses javazoom JLayer library for playing sound stream
 * 
 *
 */
public class TTSEngine extends Thread {
  
  private static final long DELAY_BETWEEN_SPEAKING = 500l;
  /**
   * The tts.url system property overrides this base, and the encoded text is appended as is.
   */
  private static final String GOOGLE_TTS_BASE_URL = System.getProperty("tts.url", "http://translate.google.com/translate_tts?ie=UTF-8&tl=ru&q=");
  public static final Logger LOGGER = LoggerFactory.getLogger(TTSEngine.class);
  private BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
  
  
  private TTSEngine() {
	// As a daemon it does not keep the JVM alive once every non-daemon thread ends.
	setDaemon(true);
	setName(getClass().getSimpleName());
  }
	  
  @Override
  public void run() {
	while(!isInterrupted()) {
	  try {
		sayText(queue.take());
	  } catch(Exception e) {
	    e.printStackTrace();
	  }
	}
  }
  
  private void sayText(String text) throws Exception {
	LOGGER.info("Saying text: " + text);
	String encoded = URLEncoder.encode(text, "UTF-8");
	URL url = new URL(GOOGLE_TTS_BASE_URL + encoded);
    URLConnection urlConn = url.openConnection();
    urlConn.addRequestProperty("User-Agent", "Mozilla");    
    try(InputStream audioSrc = urlConn.getInputStream()) {
      Player player = new Player(audioSrc);
      player.play();
    }
    Thread.sleep(DELAY_BETWEEN_SPEAKING);
  }
  
  
  private static TTSEngine instance = new TTSEngine();
  
  public static TTSEngine getInstance() {
	return instance;
  }
  
  public void addToQueue(List<String> newsToSpeak) {
	/*
	 * In order to reverse order speaking we interate news list from the end to the beginning 
	 */
	for(int i = newsToSpeak.size() - 1; i >= 0; i--) {
	  try {
		queue.put(newsToSpeak.get(i));
	  } catch(InterruptedException e) {
	    e.printStackTrace();
	  }
	}
  }

}
