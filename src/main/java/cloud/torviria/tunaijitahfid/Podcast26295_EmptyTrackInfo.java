/*
 * Closes the progress dialog, clears the pending request on Podcast26295, fills its track-info
 * fields from the item alone, and then opens the track-info dialog.
 */
package cloud.torviria.tunaijitahfid;

/**
 * Used when no metadata is available. It shows the same dialog with only title and description
 * filled.
 */
final class Podcast26295_EmptyTrackInfo implements Runnable {
    final Podcast26295 podcast;
    final AudioItem item;

    Podcast26295_EmptyTrackInfo(Podcast26295 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast26295.DIALOG_GETTING_TRACK_INFO);
        // pendingTask and pendingItem are cleared before the dialog opens, so the screen no longer
        // sees a request in flight.
        this.podcast.pendingTask = null;
        this.podcast.pendingItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        // Cleared so values from an earlier track are not shown.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // The scroll offset is reset so the new text opens at the top, not at the previous track's
        // offset.
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast26295.DIALOG_TRACK_INFO);
    }
}
