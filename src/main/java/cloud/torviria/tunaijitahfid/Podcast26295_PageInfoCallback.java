/*
 * Passes a PageFetchTask result on to Podcast26295.showTrackInfo: the server info on success,
 * IcecastInfo.empty() on failure. The dialog opens either way.
 */
package cloud.torviria.tunaijitahfid;

/**
 * Failures are only recorded, never reported to the user here: the dialog then shows without
 * stream info.
 */
final class Podcast26295_PageInfoCallback implements PageFetchTask.Callback {
    final Podcast26295 podcast;
    final AudioItem item;

    Podcast26295_PageInfoCallback(Podcast26295 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(IcecastInfo track) {
        // The item given at construction is passed through, so the dialog names the track that was
        // asked for.
        this.podcast.showTrackInfo(this.item, track);
    }

    @Override
    public final void onNoInfo(String url) {
        // The failed url is remembered, so the next request for it skips the page fetch.
        this.podcast.lastBadHtml = url;
        this.podcast.showTrackInfo(this.item, IcecastInfo.empty());
    }
}
