package cloud.torviria.tunaijitahfid;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets, with MediaMetadataRetriever.
 * execute(afd); the descriptor is closed when the read ends.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {
  private final Callback callback;
  private String errorMessage;

  public AssetInfoTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
    AssetFileDescriptor afd = descriptors[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
      try {
        afd.close();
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
