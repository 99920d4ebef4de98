package cloud.torviria.tunaijitahfid;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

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
   * Reads the tags of the source already set on the retriever.
   */
  static AudioItem readTags(MediaMetadataRetriever retriever) {
    AudioItem metadata = new AudioItem();
    metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
    metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
    metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
    metadata.pubDate = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    return metadata;
  }

  private static String tag(MediaMetadataRetriever retriever, int key) {
    String value = retriever.extractMetadata(key);
    return (value != null) ? value.trim() : "";
  }

  static String describe(Exception e) {
    return (e.getMessage() != null) ? e.getMessage() : e.toString();
  }
}
