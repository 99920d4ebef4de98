/*
 * Takes a TrackInfoTask tag read for one item and copies it into Podcast26295's track-info fields;
 * the title and description always come from the item, not from the tags. Success and failure both
 * clear pendingTask and pendingItem before anything is shown.
 */
package cloud.torviria.tunaijitahfid;

/**
 * Dismisses DIALOG_GETTING_TRACK_INFO and shows DIALOG_TRACK_INFO with the fetched details. A
 * failed read ends in Podcast26295_TrackInfoError's toast instead.
 */
final class Podcast26295_TrackInfoCallback implements TrackInfoTask.Callback {
    final Podcast26295 podcast;
    final AudioItem item;

    Podcast26295_TrackInfoCallback(Podcast26295 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioItem metadata) {
        this.podcast.removeDialog(Podcast26295.DIALOG_GETTING_TRACK_INFO);
        this.podcast.pendingTask = null;
        // The title comes from the item, not from metadata.title, so the dialog keeps the
        // playlist's name for the track.
        this.podcast.trackInfoTitle = this.item.title;
        // With no metadata the fields are cleared, so values from an earlier track are not shown.
        if (metadata != null) {
            this.podcast.trackInfoArtist = metadata.artist;
            this.podcast.trackInfoAlbum = metadata.album;
            // The year tag is stored in pubDate by TrackInfoTask.readTags, which is why it fills
            // trackInfoYear.
            this.podcast.trackInfoYear = metadata.pubDate;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Always cleared for this path.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        // Set before DIALOG_TRACK_INFO is shown.
        this.podcast.showingTrackInfo = true;
        this.podcast.pendingItem = null;
        this.podcast.showDialog(Podcast26295.DIALOG_TRACK_INFO);
    }

    @Override
    public final void onError(String message) {
        this.podcast.pendingTask = null;
        this.podcast.pendingItem = null;
        // The dialog removal and the toast run in Podcast26295_TrackInfoError through
        // runOnUiThread.
        this.podcast.runOnUiThread(new Podcast26295_TrackInfoError(this.podcast));
    }
}
