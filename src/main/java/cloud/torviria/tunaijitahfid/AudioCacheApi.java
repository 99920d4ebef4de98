/*
 * Lets the list adapter read each track's cache status and stored position, and lets a listener
 * hear when a track's status changes.
 */
package cloud.torviria.tunaijitahfid;

/**
 * What the list adapter asks of the audio cache. Keys are the source URIs of the tracks.
 */
public interface AudioCacheApi {
	CacheItem.CacheStatus getItemState(String uri);

	/** The position kept for the item in milliseconds, or -1 when there is none. */
	int getItemProgress(String uri);

	interface CacheStateListener {
		void onStatusChanged(String uri, CacheItem.CacheStatus status);
	}
}
