package cloud.torviria.tunaijitahfid;

/**
 * Failures are only recorded, never reported to the user here.
 */
final class Podcast26295$15 implements PageFetchTask.Callback {
    final Podcast26295 podcast;
    final AudioItem item;

    Podcast26295$15(Podcast26295 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(IcecastInfo track) {
        Podcast26295.access$2700(this.podcast, this.item, track);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 keep the returned HTML. Other errors discard it.
        if (responseCode == -3 || responseCode == -1) {
            this.podcast.lastBadHtml = html;
        }
    }
}
