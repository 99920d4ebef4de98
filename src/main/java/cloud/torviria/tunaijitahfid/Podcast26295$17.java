package cloud.torviria.tunaijitahfid;

/**
 * Used when no metadata is available. It shows the same dialog with only title and description
 * filled.
 */
final class Podcast26295$17 implements Runnable {
    final Podcast26295 podcast;
    final AudioItem item;

    Podcast26295$17(Podcast26295 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast26295.access$4700(this.podcast);
        Podcast26295.access$4900(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        // Cleared so values from an earlier track are not shown.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast26295.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
