package cloud.torviria.tunaijitahfid;

/**
 * Dismisses dialog 3 and shows dialog 2 with the fetched details. A failed read ends in
 * Podcast26295$18's toast instead.
 */
final class Podcast26295$16 implements TrackInfoTask.Callback {
    final Podcast26295 podcast;
    final AudioItem item;

    Podcast26295$16(Podcast26295 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioItem metadata) {
        this.podcast.removeDialog(3);
        Podcast26295.access$4700(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        // With no metadata the fields are cleared, so values from an earlier track are not shown.
        if (metadata != null) {
            this.podcast.trackInfoArtist = metadata.artist;
            this.podcast.trackInfoAlbum = metadata.album;
            this.podcast.trackInfoYear = metadata.pubDate;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Always cleared for this path.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast26295.access$4500(this.podcast);
        // Set before dialog 2 is shown.
        this.podcast.showingTrackInfo = true;
        Podcast26295.access$4900(this.podcast);
        this.podcast.showDialog(2);
    }

    @Override
    public final void onError(String message) {
        Podcast26295.access$4700(this.podcast);
        Podcast26295.access$4900(this.podcast);
        this.podcast.runOnUiThread(new Podcast26295$18(this.podcast));
    }
}
