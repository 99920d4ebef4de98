/*
 * Immutable reading of a stream server's listener counts, on-air state, bitrate and current title,
 * built only through the package-private constructor.
 */
package cloud.torviria.tunaijitahfid;

/**
 * Status of the server behind a live stream, as its SHOUTCAST-style status page (7.html) gives
 * it. empty() is one shared instance that stands for "no info"; callers compare it by identity.
 */
public class IcecastInfo {
  /**
   * Because callers compare by identity, only this instance means "no info". A separately built
   * all-zero object is not treated as empty.
   */
  private static final IcecastInfo EMPTY = new IcecastInfo(0, 0, 0, 0, 0, 0, "");

  public final int currentListeners;
  /** 0 when the server has no source (offline), any other value when it is on air. */
  public final int status;
  public final int peakListeners;
  public final int maxListeners;
  public final int uniqueListeners;
  /** In kbit/s. */
  public final int bitrate;
  private final String streamTitle;

  IcecastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String streamTitle) {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    // Storing null as "" here is what lets getStreamTitle never return null.
    this.streamTitle = (streamTitle != null) ? streamTitle : "";
  }

  public static IcecastInfo empty() {
    return EMPTY;
  }

  /**
   * The song now on air; "" when the server gives none, never null.
   */
  public String getStreamTitle() {
    return streamTitle;
  }
}
