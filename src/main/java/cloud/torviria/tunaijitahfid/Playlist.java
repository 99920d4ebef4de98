/*
 * Keeps an ordered list of AudioItem tracks together with a current index, which moveToNext and
 * moveToPrevious step through according to the repeat mode and play order. Expander is the only
 * code that fills a new Playlist. It either adds array entries one to one, or fetches podcast_feed
 * entries over HTTP and turns each RSS item that has an enclosure into a track; build then copies
 * its settings and collected items into the playlist. Loader saves a playlist to a JSON file in
 * private storage and restores it from there. Loader and Expander use volatile flags so that the
 * main thread can cancel work running on a worker thread, whereas Playlist itself has no
 * synchronization.
 */
package cloud.torviria.tunaijitahfid;

import android.content.Context;
import android.content.res.Resources;
import android.os.Debug;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index and the play settings of a list screen. The list screens
 * build it from their four string arrays (files, titles, descriptions, track types) with
 * {@link Expander}; the playlist managers expand its podcast feeds and keep it as JSON with
 * {@link Loader}.
 */
public class Playlist {

    public enum RepeatMode { OFF, ALL_TRACKS, ONE_TRACK }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    /** MANUAL keeps the tracks in the order the arrays or the feed give them. */
    public enum SortMode { MANUAL }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has completed. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * One generator serves the shuffle picks of every playlist.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    /** Sub-folder of assets/ that holds the embedded tracks; null or empty for assets/ itself. */
    public String audioFolder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    /** The player's state, mirrored here by the screens and the service. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * The episode screen that shows this list's tracks: a screen without a list of its own adopts
     * the player's list when its class name equals activityClassName or contains
     * activitySubclassName (the simple class name).
     */
    public String activityClassName;
    public String activitySubclassName;
    // Playlist-level data that an expansion hands on from the seed playlist.
    public String header;
    public String metadata;
    public String settings;
    public String options;
    public String baseUrl;
    public String feedUrl;
    public String imageUrl;
    public String description;

    /**
     * Filled only by Expander.build and Loader.fromJson. No other method adds or removes tracks
     * once a playlist is built.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Always either -1 or a valid index. setCurrentIndex maps anything out of range to -1, and the
     * move methods only step to valid indexes.
     */
    private int currentIndex = -1;

    public Playlist() {
    }

    /**
     * True when a debugger is attached.
     */
    public static boolean isDebug() {
        return Debug.isDebuggerConnected();
    }

    /**
     * True when the arrays hold a podcast feed, which a playlist manager must expand into its
     * episodes.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // The loop is bounded by both arrays, so a types array longer than files never reads past
        // the end of files. A feed entry with an empty file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST_FEED
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for -1 or any other index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no track current.
     */
    public void setCurrentIndex(int index) {
        // For example, with three tracks, setCurrentIndex(3) or setCurrentIndex(-5) leaves the
        // index at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard makes isCurrentIndex(-1) false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    /**
     * The cache key of the track at index: its source. Null out of range.
     */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.fileUrl : null;
    }

    public int indexOfItem(AudioItem item) {
        // Returns the first matching index, so with duplicate tracks the later copies are never
        // found.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // An exact, case-sensitive match on fileUrl. When several tracks share a source, the
            // first index wins.
            if (items.get(i).fileUrl.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist id; false for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Same playlist with the same tracks and the same current index; false for null.
     */
    public boolean isIdentical(Playlist other) {
        // The cheap checks on id, index and size run before the track-by-track comparison.
        if (!isSamePlaylist(other) || other.currentIndex != currentIndex || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the track before the current one. At the first track it wraps to the last only
     * with repeat ALL_TRACKS; otherwise it returns false and stays.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track (-1), this test fails. Repeat ALL_TRACKS then starts at the last
        // track; otherwise the method returns false and leaves -1.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Moves to the next track following the play order and repeat mode; false when there is no
     * track to move to. A completed track (AUTOMATIC) with ONE_TRACK stays current. SHUFFLE picks
     * a random other track. SEQUENTIAL wraps at the end with ALL_TRACKS and stops there otherwise.
     */
    public boolean moveToNext(AdvanceMode advanceMode) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // With no current track, the first call picks the starting track, index 0 in SEQUENTIAL
        // order or any random index in SHUFFLE order. It does this whatever the advance and repeat
        // modes are.
        if (!isValidIndex(currentIndex)) {
            currentIndex = (playOrder == PlayOrder.SHUFFLE) ? RANDOM.nextInt(size) : 0;
            return true;
        }
        // Only a completed track repeats under ONE_TRACK. A MANUAL next still moves on according
        // to the play order.
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (playOrder == PlayOrder.SHUFFLE) {
            // A single track has no other track to pick, so the index stays put. The call reports
            // true, meaning replay, under ALL_TRACKS or ONE_TRACK, and false under OFF.
            if (size == 1) {
                return repeatMode != RepeatMode.OFF;
            }
            // A random index among the others: skip over the current one.
            int next = RANDOM.nextInt(size - 1);
            // For example, with size 5 and current 2, nextInt(4) gives 0 to 3. Values 0 and 1 stay
            // as they are, while 2 and 3 become 3 and 4, so each other track is equally likely and
            // the current one is never chosen. With two or more tracks, shuffle always moves, even
            // with repeat OFF.
            currentIndex = (next >= currentIndex) ? next + 1 : next;
            return true;
        }
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        // For example, with three tracks and current 2, ALL_TRACKS wraps to 0, while OFF returns
        // false and stays on 2.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * The one builder of playlists. A list screen builds its seed with {@link #Expander(Context)},
     * {@link #addTracks} and {@link #build()}; a playlist manager builds the expanded list with
     * {@link #Expander(String, String)}, {@link #expand} and {@link #build()} on its worker
     * thread, and may {@link #cancel()} it from the main thread.
     */
    public static class Expander {
        /**
         * Matched against the namespace the parser reports, because namespace processing is
         * switched on in addFeedItems.
         */
        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        /**
         * Applies separately to connecting and to each read.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String name;
        /** MANUAL, the only mode: build() keeps the tracks in the order they were added. */
        public SortMode sortMode = SortMode.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Full class name of the episode screen; build() fills activityClassName from it. */
        public String detailActivityClassName;
        public String header;
        public String metadata;
        public String settings;
        public String options;
        public String baseUrl;
        public String feedUrl;
        public String imageUrl;
        public String description;

        /**
         * Kept in the order added. build copies this list into each playlist it makes.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * True only while expand runs; isPending reads it together with finished.
         */
        private volatile boolean running;
        /**
         * Set when expand ends, even after a failure, so a finished expansion is never pending
         * again.
         */
        private volatile boolean finished;
        /**
         * Set only for errors that happen while the expansion was not cancelled.
         */
        private volatile boolean failed;
        private volatile boolean cancelled;
        /**
         * The connection of the feed fetch in progress, kept so that cancel can close it from
         * another thread; null between fetches.
         */
        private volatile HttpURLConnection connection;

        /**
         * The context is not kept: addTracks reads the arrays through its own.
         */
        public Expander(Context context) {
        }

        public Expander(String id, String name) {
            // This form is used for expansion; the id and name become those of the built playlist.
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of the arrays, feeds included as plain entries.
         */
        public Expander addTracks(Context context, int filesResId, int titlesResId,
                                  int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The loop runs over files. A shorter titles, descriptions or types array gives null
            // for the missing entries; for example, with three files and two titles, the third
            // title is null.
            for (int i = 0; i < files.length; i++) {
                addEntry(files, titles, descriptions, types, i);
            }
            return this;
        }

        /**
         * Fetches each podcast_feed entry over HTTP and adds one track per RSS item that has an
         * enclosure; other entries are added as they are. Blocks: run it off the main thread. A
         * feed that cannot be fetched or parsed makes build() return null.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // From here on, isPending is false.
            running = true;
            try {
                // Checked before each entry, so a cancel between entries stops the loop with no
                // error. build then returns null because cancelled is set.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (AudioItem.TrackType.fromName(entry(types, i)) == AudioItem.TrackType.PODCAST_FEED) {
                        addFeedItems(files[i]);
                    } else {
                        addEntry(files, titles, descriptions, types, i);
                    }
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // A connection closed by cancel() may also end in a RuntimeException.
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            } finally {
                running = false;
                finished = true;
            }
            return this;
        }

        public boolean isPending() {
            // Also true for a seed builder that only used addTracks, because only expand sets
            // these flags.
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Safe from any thread: a running fetch is cut off by closing its connection.
         */
        public void cancel() {
            // The flag is set before the disconnect, so a worker whose read then fails treats the
            // error as a cancel rather than a failure.
            cancelled = true;
            // A local copy is taken because the worker can clear the field at any moment.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /**
         * Null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = detailActivityClassName;
            // The text after the last dot: "a.b.Episodes" gives "Episodes". A name without a dot
            // gives lastIndexOf -1, so the whole name is kept.
            if (detailActivityClassName != null) {
                playlist.activitySubclassName =
                        detailActivityClassName.substring(detailActivityClassName.lastIndexOf('.') + 1);
            }
            playlist.header = header;
            playlist.metadata = metadata;
            playlist.settings = settings;
            playlist.options = options;
            playlist.baseUrl = baseUrl;
            playlist.feedUrl = feedUrl;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            // The item references are copied into the new list. The new playlist starts with no
            // current track (-1).
            playlist.items.addAll(items);
            return playlist;
        }

        private void addEntry(String[] files, String[] titles, String[] descriptions, String[] types,
                              int i) {
            // files[i] must exist; the other arrays may be shorter and then give null through
            // entry.
            items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                    AudioItem.TrackType.fromName(entry(types, i))));
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : null;
        }

        private void addFeedItems(String url) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before connect, so that cancel can close the connection while it is still
            // connecting.
            connection = c;
            try {
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                c.connect();
                // A cancel() before the connection was made could not close it: checked here.
                if (cancelled) {
                    // Returning adds no items, and expand's loop then stops on the cancelled flag.
                    return;
                }
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // The exception reaches expand, which marks the expansion failed unless it was
                    // cancelled, and build then returns null.
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = c.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    // A null encoding leaves the parser to detect the encoding from the document
                    // itself.
                    parser.setInput(in, null);
                    parseFeed(parser);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before the disconnect so that a later cancel does not touch a connection
                // that is already finished.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * RSS 2.0: channel title, then per item title, description, pubDate, enclosure url and
         * the iTunes author, subtitle and duration.
         */
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Copied into the album and source of every item that follows.
            String channelTitle = null;
            AudioItem item = null;
            // Cancellation is checked at every event. Items already added remain in the list, but
            // build returns null.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                // End tags are handled before the start-tag filter. An item is kept only if its
                // enclosure gave a non-empty fileUrl.
                if (event == XmlPullParser.END_TAG && item != null && "item".equals(parser.getName())) {
                    if (item.fileUrl.length() > 0) {
                        items.add(item);
                    }
                    item = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                String namespace = parser.getNamespace();
                // Only an item tag with no namespace starts a new track.
                if ("".equals(namespace) && "item".equals(tag)) {
                    item = new AudioItem();
                    item.album = channelTitle;
                    item.source = channelTitle;
                } else if (item == null) {
                    // The first title in the channel is its own; an image title comes later.
                    if ("".equals(namespace) && "title".equals(tag) && channelTitle == null) {
                        channelTitle = parser.nextText();
                    }
                } else if (ITUNES_NAMESPACE.equals(namespace)) {
                    if ("duration".equals(tag)) {
                        // nextText consumes the text up to the element's end tag, so the loop
                        // never sees these end tags; only the end tag of item matters to it.
                        item.duration = parseDuration(parser.nextText());
                    } else if ("author".equals(tag)) {
                        item.artist = parser.nextText();
                    } else if ("subtitle".equals(tag)) {
                        item.subtitle = parser.nextText();
                    }
                } else if ("".equals(namespace)) {
                    if ("title".equals(tag)) {
                        item.title = parser.nextText();
                    } else if ("description".equals(tag)) {
                        item.description = parser.nextText();
                    } else if ("pubDate".equals(tag)) {
                        item.pubDate = parser.nextText();
                    } else if ("enclosure".equals(tag)) {
                        String enclosureUrl = parser.getAttributeValue(null, "url");
                        // A missing url attribute gives "", so the item is dropped at its end tag.
                        // A later enclosure in the same item overwrites an earlier one.
                        item.fileUrl = (enclosureUrl != null ? enclosureUrl.trim() : "");
                    }
                }
            }
        }

        /**
         * "H:MM:SS", "MM:SS" or plain seconds; 0 when unreadable.
         */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // Each part multiplies the running total by 60. For example, "1:02:03" gives
                    // (1*60+2)*60+3 = 3723, "90:00" gives 5400, "45" gives 45, and "12.7" is cut
                    // down to 12.
                    seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
                }
            } catch (NumberFormatException e) {
                // An empty or non-numeric part, as in "" or "1:xx", gives 0 for the whole value.
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files:
     * {"header": {"timestamp": save time in epoch ms}, "playlist": {...}}. A reading loader is
     * made with {@link #Loader()}, a writing one with {@link #Loader(Playlist)}.
     */
    public static class Loader {
        public enum LoadState { IDLE, READING, WRITING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread; the worker never overwrites CANCELLED. */
        public volatile LoadState state = LoadState.IDLE;
        /** Save time read by readHeader, epoch ms. */
        public long timestamp;

        /**
         * Null in a reading loader; only write uses it.
         */
        private final Playlist playlist;
        /**
         * The file's parsed JSON. readHeader stores it so that readPlaylist can build the playlist
         * without reading the file again, which means readPlaylist needs readHeader to have run
         * first.
         */
        private JSONObject content;

        public Loader() {
            this(null);
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }

        /**
         * CANCELLED is the only state that cannot be left. FINISHED and FAILED are overwritten by
         * the next read or write.
         */
        private boolean moveTo(LoadState next) {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Reads the file and its header's timestamp. Throws FileNotFoundException when there is
         * no such file and IOException when it cannot be read or is not a saved playlist.
         * Returns early, without a timestamp, once cancelled.
         */
        public void readHeader(Context context, String filename) throws IOException {
            // A loader cancelled before the read starts returns at once, leaving no content and no
            // timestamp.
            if (!moveTo(LoadState.READING)) {
                return;
            }
            try {
                // A missing file raises FileNotFoundException, which the IOException branch below
                // records as FAILED before rethrowing it.
                String text = readText(context.openFileInput(filename));
                // readText stops early once cancelled, so partial text is never parsed.
                if (isCancelled()) {
                    return;
                }
                content = new JSONObject(text);
                // A missing header or timestamp raises JSONException, which becomes FAILED and an
                // IOException.
                timestamp = content.getJSONObject("header").getLong("timestamp");
                moveTo(LoadState.FINISHED);
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
                throw new IOException("not a saved playlist: " + filename, e);
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist of the file readHeader read; null once cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // Without content from readHeader, this returns null and leaves the state unchanged.
            if (content == null || !moveTo(LoadState.READING)) {
                return null;
            }
            try {
                Playlist p = fromJson(content.getJSONObject("playlist"));
                moveTo(LoadState.FINISHED);
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoadState.FAILED);
                throw new IOException("bad playlist in saved file", e);
            }
        }

        /**
         * Writes the playlist with the current time as its save time. The file is written beside
         * the old one and then renamed over it, so a reader never sees half a file. A write runs
         * to completion even when cancelled.
         */
        public void write(Context context, String filename) throws IOException {
            // The result is ignored, so a cancelled loader still writes while its state stays
            // CANCELLED.
            moveTo(LoadState.WRITING);
            File target = context.getFileStreamPath(filename);
            // The temporary file sits in the same directory as the target, so the rename stays
            // within one file system.
            File temp = context.getFileStreamPath(filename + ".tmp");
            try {
                JSONObject header = new JSONObject();
                // This is the value readHeader later reads back as the timestamp.
                header.put("timestamp", System.currentTimeMillis());
                JSONObject file = new JSONObject();
                file.put("header", header);
                file.put("playlist", toJson(playlist));
                Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8);
                try {
                    writer.write(file.toString());
                } finally {
                    writer.close();
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot rename " + temp + " to " + target);
                }
                moveTo(LoadState.FINISHED);
            } catch (JSONException | IOException e) {
                // On any failure the temporary file is removed, and the previous target file is
                // left as it was.
                temp.delete();
                moveTo(LoadState.FAILED);
                // JSONException is wrapped so that callers handle a single exception type.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        private String readText(InputStream in) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[8192];
                // Cancellation is checked after each read of up to 8192 chars. The text returned
                // may then be partial, so callers check isCancelled before using it.
                for (int n; (n = reader.read(buffer)) != -1 && !isCancelled(); ) {
                    text.append(buffer, 0, n);
                }
                return text.toString();
            } finally {
                reader.close();
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // putOpt leaves out null values, and string() reads an absent key back as null.
            // currentIndex, duration and type are always written.
            json.putOpt("id", p.id);
            json.putOpt("name", p.name);
            json.putOpt("audioFolder", p.audioFolder);
            json.put("repeatMode", p.repeatMode.name());
            json.put("playOrder", p.playOrder.name());
            json.put("currentIndex", p.currentIndex);
            json.putOpt("activityClassName", p.activityClassName);
            json.putOpt("activitySubclassName", p.activitySubclassName);
            json.putOpt("header", p.header);
            json.putOpt("metadata", p.metadata);
            json.putOpt("settings", p.settings);
            json.putOpt("options", p.options);
            json.putOpt("baseUrl", p.baseUrl);
            json.putOpt("feedUrl", p.feedUrl);
            json.putOpt("imageUrl", p.imageUrl);
            json.putOpt("description", p.description);
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject i = new JSONObject();
                i.put("fileUrl", item.fileUrl);
                i.putOpt("title", item.title);
                i.putOpt("description", item.description);
                i.putOpt("artist", item.artist);
                i.putOpt("album", item.album);
                i.putOpt("pubDate", item.pubDate);
                i.putOpt("source", item.source);
                i.putOpt("subtitle", item.subtitle);
                i.put("duration", item.duration);
                i.put("type", item.type.name());
                array.put(i);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.name = string(json, "name");
            p.audioFolder = string(json, "audioFolder");
            // A missing key raises JSONException, and an unknown name makes valueOf raise
            // IllegalArgumentException; readPlaylist turns both into IOException.
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
            p.activityClassName = string(json, "activityClassName");
            p.activitySubclassName = string(json, "activitySubclassName");
            p.header = string(json, "header");
            p.metadata = string(json, "metadata");
            p.settings = string(json, "settings");
            p.options = string(json, "options");
            p.baseUrl = string(json, "baseUrl");
            p.feedUrl = string(json, "feedUrl");
            p.imageUrl = string(json, "imageUrl");
            p.description = string(json, "description");
            JSONArray array = json.getJSONArray("items");
            for (int n = 0; n < array.length(); n++) {
                JSONObject i = array.getJSONObject(n);
                // Only fileUrl and type are required; the other fields may be absent.
                AudioItem item = new AudioItem(i.getString("fileUrl"), string(i, "title"),
                        string(i, "description"), AudioItem.TrackType.valueOf(i.getString("type")));
                item.artist = string(i, "artist");
                item.album = string(i, "album");
                item.pubDate = string(i, "pubDate");
                item.source = string(i, "source");
                item.subtitle = string(i, "subtitle");
                // A missing duration gives 0.
                item.duration = i.optInt("duration");
                p.items.add(item);
            }
            // Set after the items are added, so the saved index is checked against the restored
            // list and becomes -1 if it is out of range.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for an absent key and for a JSON null, so either gives a Java
            // null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
