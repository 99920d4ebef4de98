package cloud.torviria.tunaijitahfid;

/**
 * Failures are only recorded, never reported to the user here: the dialog then shows without
 * stream info.
 */
final class Podcast26295$15 implements PageFetchTask.Callback {
    final Podcast26295 podcast;
    final AudioItem item;

    Podcast26295$15(Podcast26295 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(IcecastInfo track) {
        Podcast26295.access$2700(this.podcast, this.item, track);
    }

    @Override
    public final void onNoInfo(String url) {
        // The failed url is remembered, so the next request for it skips the page fetch.
        this.podcast.lastBadHtml = url;
        Podcast26295.access$2700(this.podcast, this.item, IcecastInfo.empty());
    }
}
