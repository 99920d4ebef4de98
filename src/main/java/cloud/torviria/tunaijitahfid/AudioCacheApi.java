package cloud.torviria.tunaijitahfid;

/**
 * What the list adapter asks of the audio cache. Keys are the source URIs of the tracks.
 */
public interface AudioCacheApi {
	CacheItem.CacheStatus getItemState(String filename);

	/** The position kept for the item in milliseconds, or -1 when there is none. */
	int getItemProgress(String filename);

	interface CacheStateListener {
		void onStatusChanged(String filename, CacheItem.CacheStatus status);
	}
}
