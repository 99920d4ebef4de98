package cloud.torviria.tunaijitahfid;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure instead of showing track info.
 */
final class Podcast26295$18 implements Runnable {
    final Podcast26295 podcast;

    Podcast26295$18(Podcast26295 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
