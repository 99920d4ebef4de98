/*
 * Carries one track's metadata and source, and sorts the source by its prefix: http(s) is remote,
 * a slash or file: is local, and anything else that is not empty is an asset. Those tests decide
 * how the player opens the track and whether it may be downloaded. The item is Parcelable: fields
 * are written in a fixed order, read back in the same order by the Parcel constructor, and the
 * type travels as its ordinal.
 */
package cloud.torviria.tunaijitahfid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. fileUrl is the track's source: an http(s) URL, an absolute file path
 * (or file: URL), or an asset name under the playlist's audio folder. It is also the key of the
 * track in the audio cache and in {@link Playlist#indexOfUri(String)}.
 */
public class AudioItem implements Parcelable {

    /**
     * The values of the Podcast2629x_track_types arrays: "audio_file", "live_stream" and
     * "podcast_feed".
     */
    public enum TrackType {
        /**
         * The ordinal is what travels in a Parcel, so the order of these constants must not
         * change.
         */
        AUDIO_FILE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An unknown or missing value is taken as a plain audio file.
         */
        public static TrackType fromName(String value) {
            // Matching is exact and case-sensitive: "Live_Stream" or null gives AUDIO_FILE.
            if ("live_stream".equals(value)) {
                return LIVE_STREAM;
            }
            if ("podcast_feed".equals(value)) {
                return PODCAST_FEED;
            }
            return AUDIO_FILE;
        }
    }

    /**
     * Shared by every caller of getEmpty; its fileUrl is "", so isUnplayable is true for it.
     */
    private static final AudioItem EMPTY = new AudioItem();

    /**
     * Starts as "", and the constructor turns null into "", so the prefix tests below can call
     * startsWith directly.
     */
    public String fileUrl = "";
    public String title;
    public String description;
    public String artist;
    public String album;
    /** Publication date as the source gives it; read with DateParser.parse. */
    public String pubDate;
    public String source;
    public String subtitle;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType type = TrackType.AUDIO_FILE;

    public AudioItem() {
    }

    public AudioItem(String fileUrl, String title, String description, TrackType type) {
        this.fileUrl = (fileUrl != null ? fileUrl : "");
        this.title = title;
        this.description = description;
        this.type = (type != null ? type : TrackType.AUDIO_FILE);
    }

    /**
     * The shared item that stands for "no track".
     */
    public static AudioItem getEmpty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return fileUrl.startsWith("http://") || fileUrl.startsWith("https://");
    }

    public boolean isLocalFile() {
        return fileUrl.startsWith("/") || fileUrl.startsWith("file:");
    }

    /**
     * An asset of the app, found under assets/ and the playlist's audio folder.
     */
    public boolean isEmbedded() {
        return fileUrl.length() > 0 && !isRemote() && !isLocalFile();
    }

    /**
     * A remote track that can be stored in the audio cache; a live stream has no end to download.
     */
    public boolean isDownloadable() {
        // A PODCAST_FEED item with an http URL counts as downloadable; only LIVE_STREAM is left
        // out.
        return isRemote() && !type.isLiveStream();
    }

    /**
     * A track without a source cannot be played, streamed or downloaded.
     */
    public boolean isUnplayable() {
        return fileUrl.length() == 0;
    }

    /**
     * Same source, title and type. Parcelled copies of a track are the same track.
     */
    public boolean isSameTrack(AudioItem other) {
        // description and the other fields are not compared, so two items with the same source but
        // different titles are different tracks.
        return other != null
                && fileUrl.equals(other.fileUrl)
                && (title == null ? other.title == null : title.equals(other.title))
                && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and an item are not, in either order.
        return a == b || (a != null && a.isSameTrack(b));
    }

    protected AudioItem(Parcel in) {
        fileUrl = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        pubDate = in.readString();
        source = in.readString();
        subtitle = in.readString();
        duration = in.readInt();
        // The stored ordinal must index values(), which holds as long as the constants keep their
        // order.
        type = TrackType.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileUrl);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(pubDate);
        dest.writeString(source);
        dest.writeString(subtitle);
        dest.writeInt(duration);
        dest.writeInt(type.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
