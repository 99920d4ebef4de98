/*
 * Gives an asset's file descriptor to the retriever for TrackInfoTask.TagRead, which does the tag
 * reading; only the source step is defined here.
 */
package cloud.torviria.tunaijitahfid;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets, with MediaMetadataRetriever.
 * execute(afd); the descriptor is closed once the retriever has its source.
 */
public class AssetInfoTask extends TrackInfoTask.TagRead<AssetFileDescriptor> {

  public AssetInfoTask(Callback callback) {
    super(callback);
  }

  @Override
  void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
    // The start offset and length pick out the asset's bytes inside the shared file; the finally
    // closes the descriptor even when setDataSource throws.
    try {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    } finally {
      afd.close();
    }
  }
}
