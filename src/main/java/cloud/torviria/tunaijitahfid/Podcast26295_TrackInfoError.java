/*
 * Runnable passed to runOnUiThread by Podcast26295_TrackInfoCallback.onError; it closes the
 * progress dialog and shows a long toast on the activity.
 */
package cloud.torviria.tunaijitahfid;

import android.widget.Toast;

/**
 * Dismisses DIALOG_GETTING_TRACK_INFO and reports the failure instead of showing track info.
 */
final class Podcast26295_TrackInfoError implements Runnable {
    final Podcast26295 podcast;

    Podcast26295_TrackInfoError(Podcast26295 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast26295.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
