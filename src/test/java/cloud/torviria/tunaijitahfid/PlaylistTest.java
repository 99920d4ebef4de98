/*
 * Robolectric tests that pin down how Playlist is built, saved, navigated and searched.
 * Playlist.Expander turns parallel arrays of files, titles, descriptions and types into tracks,
 * expanding feed entries from a feed that AppHost serves on the loopback address. Playlist.Loader
 * writes a playlist file and reads it back in two steps, header then tracks. Both Loader and
 * Expander can be cancelled and then give no result. Most tests start from tracks(),
 * Podcast26295's three resource tracks with no network involved.
 */
package cloud.torviria.tunaijitahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlist jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * Three items. The first has an enclosure, an author, a CDATA description and an h:m:s duration.
   * The second has no enclosure, so it must be dropped. The third gives its duration in plain
   * seconds. The channel title is what the album should be, not the title inside image.
   */
  private static final String FEED = "<?xml version=\"1.0\"?>"
      + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
      + "<title>The Show</title><image><title>Logo</title></image>"
      + "<item><title>Two</title><description><![CDATA[<p>Second</p>]]></description>"
      + "<pubDate>Mon, 07 Dec 2026 09:00:00 +0000</pubDate><itunes:author>Ann</itunes:author>"
      + "<enclosure url=\"http://127.0.0.1/two.mp3\" type=\"audio/mpeg\"/><itunes:duration>1:02:03</itunes:duration></item>"
      + "<item><title>No audio</title></item>"
      + "<item><title>One</title><enclosure url=\"http://127.0.0.1/one.mp3\"/><itunes:duration>95</itunes:duration></item>"
      + "</channel></rss>";

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void expandReadsEachFeedItemWithAnEnclosureKeepsPlainEntriesAndHandsOnTheSeedFields() {
    // The returned address is used as the feed entry's file, so Expander downloads this exact
    // document.
    String feedUrl = AppHost.serve("feed.xml", "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8));
    // The id and name come from the constructor. The fields set below are handed unchanged onto
    // the built playlist, as asserted further down.
    Playlist.Expander expander = new Playlist.Expander("list", "Name");
    expander.feedUrl = "seed feed";
    expander.header = "seed header";
    expander.detailActivityClassName = "cloud.torviria.tunaijitahfid.Podcast26294_Episode";
    // The four arrays run in parallel by index. The "podcast_feed" entry is replaced by its feed's
    // items, and the "live_stream" entry stays as one track with its own title.
    Playlist p = expander.expand(new String[] {feedUrl, "http://127.0.0.1/live"}, new String[] {"Feed", "Live"},
        new String[] {"", "On air"}, new String[] {"podcast_feed", "live_stream"}).build();

    // The result is two feed items with enclosures plus the live entry. The item with no enclosure
    // is skipped.
    assertEquals(3, p.size());
    AudioItem two = p.getItem(0);
    assertEquals("Two", two.title);
    assertEquals("<p>Second</p>", two.description);
    assertEquals("Mon, 07 Dec 2026 09:00:00 +0000", two.pubDate);
    assertEquals("http://127.0.0.1/two.mp3", two.fileUrl);
    // 1:02:03 is read as hours, minutes and seconds: 1*3600 + 2*60 + 3 = 3723.
    assertEquals(3723, two.duration);
    assertEquals("Ann", two.artist);
    // The album comes from the channel title, not from the "Logo" title nested in image.
    assertEquals("The Show", two.album);
    assertEquals(95, p.getItem(1).duration);
    // The plain entry follows the feed's items, so the track order follows the order of the input
    // arrays.
    assertEquals("Live", p.getItem(2).title);
    assertTrue(p.getItem(2).type.isLiveStream());
    assertEquals("list", p.id);
    assertEquals("Name", p.name);
    assertEquals("seed feed", p.feedUrl);
    assertEquals("seed header", p.header);
    assertEquals("cloud.torviria.tunaijitahfid.Podcast26294_Episode", p.activityClassName);
    // The subclass name is the class name after its last dot.
    assertEquals("Podcast26294_Episode", p.activitySubclassName);

    // The closing tag has no opening one, so parsing fails. A failed feed makes build return null
    // rather than a partial playlist.
    String bad = AppHost.serve("bad.xml", "application/rss+xml", "<rss><channel></item>".getBytes(StandardCharsets.UTF_8));
    assertNull(new Playlist.Expander("list", "Name").expand(new String[] {bad}, new String[0], new String[0],
        new String[] {"podcast_feed"}).build());
  }

  @Test
  public void onlyArraysWithAFeedAreExpandable() {
    // Only Podcast26294's resource arrays contain a feed entry; Podcast26295 has plain tracks
    // only.
    assertTrue(Playlist.isExpandable(app, R.array.Podcast26294_track_types, R.array.Podcast26294_track_files));
    assertFalse(Playlist.isExpandable(app, R.array.Podcast26295_track_types, R.array.Podcast26295_track_files));
  }

  @Test
  public void aWrittenPlaylistReadsBackWithItsSaveTime() throws Exception {
    Playlist p = tracks();
    p.setCurrentIndex(1);
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    p.playOrder = Playlist.PlayOrder.SHUFFLE;
    p.getItem(0).pubDate = "Mon, 07 Dec 2026 09:00:00 +0000";
    p.getItem(0).duration = 61;
    // This is taken before write, so the saved timestamp must fall between here and the check
    // below.
    long before = System.currentTimeMillis();
    new Playlist.Loader(p).write(app, "list.json");

    Playlist.Loader loader = new Playlist.Loader();
    // readHeader must run first: it sets timestamp and keeps the open file state that readPlaylist
    // then uses.
    loader.readHeader(app, "list.json");
    assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
    assertFalse(loader.hasFailed());
    Playlist read = loader.readPlaylist(app);
    // isIdentical also compares the current index (see the lookup test), so index 1 survived the
    // round trip.
    assertTrue(read.isIdentical(p));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
    assertEquals(Playlist.PlayOrder.SHUFFLE, read.playOrder);
    assertEquals(p.getItem(0).pubDate, read.getItem(0).pubDate);
    assertEquals(61, read.getItem(0).duration);
    assertTrue(read.getItem(2).type.isLiveStream());
    assertEquals("cloud.torviria.tunaijitahfid.Podcast26295_Episode", read.activityClassName);

    // A missing file throws instead of leaving the loader marked as failed.
    assertThrows(FileNotFoundException.class, () -> new Playlist.Loader().readHeader(app, "none.json"));
  }

  @Test
  public void cancelledLoadersAndExpandersStopWithoutAResult() throws Exception {
    new Playlist.Loader(tracks()).write(app, "list.json");
    Playlist.Loader loader = new Playlist.Loader();
    // The state is set before any read, so the loader is cancelled from its start.
    loader.state = Playlist.Loader.LoadState.CANCELLED;
    loader.readHeader(app, "list.json");
    // A cancelled header read leaves timestamp at 0, and readPlaylist then returns null.
    assertEquals(0, loader.timestamp);
    assertNull(loader.readPlaylist(app));
    assertTrue(loader.isCancelled());

    // A write runs to completion, and the loader stays cancelled.
    Playlist.Loader writer = new Playlist.Loader(tracks());
    writer.state = Playlist.Loader.LoadState.CANCELLED;
    // The file is deleted first, so the reader below sees only what this cancelled writer
    // produced.
    app.deleteFile("list.json");
    writer.write(app, "list.json");
    assertTrue(writer.isCancelled());
    Playlist.Loader reader = new Playlist.Loader();
    reader.readHeader(app, "list.json");
    // All three tracks are present, so the cancelled write was not cut short.
    assertEquals(3, reader.readPlaylist(app).size());

    Playlist.Expander expander = new Playlist.Expander("list", "Name");
    expander.cancel();
    // Cancelling before expand makes build return null.
    assertNull(expander.expand(new String[] {"http://127.0.0.1:1/feed.xml"}, new String[0], new String[0],
        new String[] {"podcast_feed"}).build());
    assertTrue(expander.isCancelled());
  }

  @Test
  public void moveToNextFollowsRepeatModeAndPlayOrder() {
    Playlist p = tracks();
    // A new playlist starts with no current track (index -1), and a manual step goes to track 0.
    assertTrue(p.moveToNext(Playlist.AdvanceMode.MANUAL));
    assertEquals(0, p.getCurrentIndex());

    p.setCurrentIndex(2);
    // With repeat OFF, an automatic step from the last track fails and leaves the index where it
    // was.
    assertFalse(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(2, p.getCurrentIndex());
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // ALL_TRACKS wraps forward from 2 to 0, and moveToPrevious wraps back from 0 to 2.
    assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(0, p.getCurrentIndex());
    assertTrue(p.moveToPrevious());
    assertEquals(2, p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK keeps an automatic step on the same track, but a manual step still advances, from
    // 0 to 1.
    assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(2, p.getCurrentIndex());
    p.setCurrentIndex(0);
    assertTrue(p.moveToNext(Playlist.AdvanceMode.MANUAL));
    assertEquals(1, p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.OFF;
    p.setCurrentIndex(0);
    // With repeat OFF there is no previous track before index 0.
    assertFalse(p.moveToPrevious());
    p.playOrder = Playlist.PlayOrder.SHUFFLE;
    // In shuffle, every automatic step succeeds even with repeat OFF. It always lands on a valid
    // index other than the current one, which 20 tries check.
    for (int i = 0; i < 20; i++) {
      int before = p.getCurrentIndex();
      assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
      assertNotEquals(before, p.getCurrentIndex());
      assertTrue(p.isValidIndex(p.getCurrentIndex()));
    }
  }

  @Test
  public void lookupsFindTracksByItemAndUriAndNothingOutOfRange() {
    Playlist p = tracks();
    String[] files = app.getResources().getStringArray(R.array.Podcast26295_track_files);
    // Indexes outside 0..2 give null rather than throwing.
    assertNull(p.getItem(-1));
    assertNull(p.getItem(3));
    assertNull(p.getCurrentItem());
    assertEquals(files[1], p.getItemUri(1));
    assertNull(p.getItemUri(3));
    assertEquals(2, p.indexOfUri(files[2]));
    assertEquals(-1, p.indexOfUri("http://127.0.0.1/other"));

    // A parcelled copy, as the service sends it, is the same track.
    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(p.getItem(1), 0);
    parcel.setDataPosition(0);
    AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
    assertEquals(1, p.indexOfItem(copy));
    copy.title = "Renamed";
    // The title is part of that comparison: a renamed copy is no longer found.
    assertEquals(-1, p.indexOfItem(copy));

    // An out-of-range index resets the current index to -1 instead of keeping the old one.
    p.setCurrentIndex(5);
    assertEquals(-1, p.getCurrentIndex());
    Playlist same = tracks();
    // isSamePlaylist accepts a separately built playlist with the same tracks, and rejects null.
    assertTrue(p.isSamePlaylist(same));
    assertFalse(p.isSamePlaylist(null));
    assertTrue(p.isIdentical(same));
    same.setCurrentIndex(1);
    assertTrue(same.isCurrentIndex(1));
    // Same tracks, but current index -1 against 1, so the playlists are not identical.
    assertFalse(p.isIdentical(same));
  }

  /** Podcast26295's three plain tracks, as its screen builds them. */
  private Playlist tracks() {
    // Expander(app) with addTracks builds from resource arrays without fetching anything. The id
    // and detail class are set before build so they reach the playlist.
    Playlist.Expander builder = new Playlist.Expander(app).addTracks(app, R.array.Podcast26295_track_files,
        R.array.Podcast26295_track_titles, R.array.Podcast26295_track_descriptions, R.array.Podcast26295_track_types);
    builder.id = "Podcast26295/podcast_playlist_1";
    builder.detailActivityClassName = "cloud.torviria.tunaijitahfid.Podcast26295_Episode";
    return builder.build();
  }
}
