/*
 * Fetches and parses the one-line status page of a stream server and reports the result through a
 * Callback. doInBackground turns the stream URL into the page URL, reads at most about 16 KB of
 * the body and hands the text to parse. Any failure along that path, such as a bad URL, a non-200
 * answer, an I/O error, or a body without seven fields or with a non-numeric count, becomes a null
 * result. onPostExecute then sends either onInfoReceived or onNoInfo, using the url field that
 * doInBackground stored.
 */
package cloud.torviria.tunaijitahfid;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the status page of a live stream's SHOUTCAST-style server: 7.html beside the stream's
 * URL (scheme://host:port/7.html). The page body is one comma-separated line: current
 * listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title (the
 * title may itself hold commas). execute(streamUrl).
 */
public class PageFetchTask extends TrackInfoTask<String, IcecastInfo> {
  private static final int TIMEOUT_MS = 15000;
  /** A status page is one short line; a server that sends its stream instead is cut off here. */
  private static final int MAX_PAGE_BYTES = 16 * 1024;

  /**
   * onNoInfo gets the stream URL given to execute when the page cannot be read or parsed.
   */
  public interface Callback {
    void onInfoReceived(IcecastInfo info);

    void onNoInfo(String url);
  }

  private final Callback callback;
  /**
   * Set first thing in doInBackground, before anything can fail, so that onNoInfo always reports
   * the URL the task was given.
   */
  private String url;

  public PageFetchTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected IcecastInfo doInBackground(String... urls) {
    url = urls[0];
    HttpURLConnection connection = null;
    try {
      URL streamUrl = new URL(url);
      URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(),
          "/7.html");
      connection = (HttpURLConnection) pageUrl.openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      // A SHOUTCAST server answers the page only to a client that names itself a browser.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      // Any other status ends as a null result, which onPostExecute reports through onNoInfo.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }
      return parse(readPage(connection.getInputStream()));
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(IcecastInfo info) {
    if (info != null) {
      callback.onInfoReceived(info);
    } else {
      callback.onNoInfo(url);
    }
  }

  private static String readPage(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      // The limit is checked before each read, so the page can exceed it by up to one buffer: at
      // 16383 bytes another 4096-byte read is still allowed, for a maximum of 20479 bytes.
      while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
        page.write(buffer, 0, count);
      }
      return page.toString(StandardCharsets.UTF_8.name());
    } finally {
      in.close();
    }
  }

  /**
   * Null when the body does not hold the seven fields or a count is not a number.
   */
  private static IcecastInfo parse(String page) {
    String text = page;
    String lower = page.toLowerCase(Locale.US);
    int bodyTag = lower.indexOf("<body");
    if (bodyTag >= 0) {
      // If the opening tag has no '>', indexOf gives -1 and start becomes 0. Without a closing
      // body tag, the text runs to the end of the page.
      int start = lower.indexOf('>', bodyTag) + 1;
      int end = lower.indexOf("</body", start);
      text = page.substring(start, (end >= 0) ? end : page.length());
    }
    // Drops any remaining markup and decodes entities such as &amp; in the title.
    text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    // The limit of 7 keeps any further commas inside the last field. For example,
    // "12,1,40,100,30,128,Artist, Live" gives the title "Artist, Live".
    String[] fields = text.split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    try {
      // The six counts and the title are passed in the order they appear on the page.
      return new IcecastInfo(number(fields[0]), number(fields[1]), number(fields[2]),
          number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static int number(String field) {
    // Surrounding spaces are allowed, but an empty or non-numeric field throws
    // NumberFormatException, which parse turns into null.
    return Integer.parseInt(field.trim());
  }
}
