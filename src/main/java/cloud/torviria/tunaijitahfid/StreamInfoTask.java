/*
 * A TagRead whose source is a String. setSource chooses the MediaMetadataRetriever overload by
 * scheme, while the background read, the tag extraction and the callback come from
 * TrackInfoTask.TagRead.
 */
package cloud.torviria.tunaijitahfid;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its URL (http or https) or local file path, with
 * MediaMetadataRetriever. execute(uri).
 */
public class StreamInfoTask extends TrackInfoTask.TagRead<String> {

  public StreamInfoTask(Callback callback) {
    super(callback);
  }

  @Override
  void setSource(MediaMetadataRetriever retriever, String uri) {
    // Only the variant with headers reads from the network; the plain one takes a file path.
    if (uri.startsWith("http://") || uri.startsWith("https://")) {
      retriever.setDataSource(uri, new HashMap<String, String>());
    } else {
      // Any other string, such as an absolute file path, is passed to the path variant.
      retriever.setDataSource(uri);
    }
  }
}
