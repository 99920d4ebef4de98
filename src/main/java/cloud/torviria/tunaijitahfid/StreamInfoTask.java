package cloud.torviria.tunaijitahfid;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by its URL (http or https) or local file path, with
 * MediaMetadataRetriever. execute(uri).
 */
public class StreamInfoTask extends TrackInfoTask<String, AudioItem> {
  private final Callback callback;
  private String errorMessage;

  public StreamInfoTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected AudioItem doInBackground(String... uris) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      String uri = uris[0];
      // Only the variant with headers reads from the network; the plain one takes a file path.
      if (uri.startsWith("http://") || uri.startsWith("https://")) {
        retriever.setDataSource(uri, new HashMap<String, String>());
      } else {
        retriever.setDataSource(uri);
      }
      return readTags(retriever);
    } catch (RuntimeException e) {
      errorMessage = describe(e);
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(AudioItem metadata) {
    if (metadata != null) {
      callback.onTrackInfo(metadata);
    } else {
      callback.onError(errorMessage);
    }
  }
}
