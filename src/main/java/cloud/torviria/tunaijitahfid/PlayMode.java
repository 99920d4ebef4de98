package cloud.torviria.tunaijitahfid;

/**
 * How the episode screens' play button plays a track. The names are the entry values of the
 * DEFAULT_PLAY_MODE preference (res/xml/podcast_preferences.xml).
 */
public enum PlayMode
{
    // play the track from its source at once
    STREAM,
    // download the track into the cache, then play the downloaded file
    DOWNLOAD_AND_PLAY
}
