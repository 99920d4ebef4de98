/*
 * AsyncTask base shared by the track-info reads. TagRead fixes the result to AudioItem and sets
 * the flow: doInBackground creates a MediaMetadataRetriever, lets the subclass set the source,
 * reads four tags through readTags and releases the retriever. onPostExecute then sends a non-null
 * result to onTrackInfo and a null one to onError, with the message saved during the background
 * step.
 */
package cloud.torviria.tunaijitahfid;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background reads behind the track-info dialog: PageFetchTask for a live stream's
 * server status, StreamInfoTask and AssetInfoTask for the tags of a file. Results are handed to
 * the callback on the main thread. cancel(true) stops a task; a cancelled task calls nothing back.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

  /**
   * Result of a tag read. metadata carries title, artist, album and pubDate (the year tag), each
   * "" when the file has no such tag.
   */
  public interface Callback {
    void onTrackInfo(AudioItem metadata);

    void onError(String message);
  }

  /**
   * A tag read: the subclass sets the retriever's source from execute's parameter; the tags, or
   * the error, go to the callback.
   */
  abstract static class TagRead<Source> extends TrackInfoTask<Source, AudioItem> {
    private final Callback callback;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask runs doInBackground
     * before onPostExecute, which carries the value across.
     */
    private String errorMessage;

    TagRead(Callback callback) {
      this.callback = callback;
    }

    abstract void setSource(MediaMetadataRetriever retriever, Source source) throws IOException;

    @SafeVarargs
    @Override
    protected final AudioItem doInBackground(Source... sources) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        // Only the first parameter is used. Calling execute with none throws
        // ArrayIndexOutOfBoundsException, which is caught below and reported through onError.
        setSource(retriever, sources[0]);
        return readTags(retriever);
      } catch (IOException | RuntimeException e) {
        // Some exceptions have no message, so toString supplies at least the class name; onError
        // therefore never gets null from this path.
        errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
        return null;
      } finally {
        // release runs whether the read worked or not, freeing the retriever; its IOException is
        // only logged, so it cannot replace the result.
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

  /**
   * Reads the tags of the source already set on the retriever.
   */
  private static AudioItem readTags(MediaMetadataRetriever retriever) {
    AudioItem metadata = new AudioItem();
    metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
    metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
    metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
    metadata.pubDate = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    return metadata;
  }

  private static String tag(MediaMetadataRetriever retriever, int key) {
    String value = retriever.extractMetadata(key);
    // Missing tags become "" and present ones are trimmed, so callers can copy the fields without
    // null checks.
    return (value != null) ? value.trim() : "";
  }
}
