/*
 * Holds the state of one cached audio entry as public fields that callers read and write directly,
 * and defines the status values with their localized labels.
 */
package cloud.torviria.tunaijitahfid;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the stored file of a source URI, whether that file is present,
 * the entry's status and the playback position kept for it.
 */
public class CacheItem {
	/** True while the downloaded file is present in the cache directory. */
	public boolean available;
	/** Bare name of the stored file inside the cache directory; empty before a download. */
	public String fileName = "";
	public CacheStatus status = CacheStatus.NONE;
	/** Playback position in milliseconds; -1 when none is kept. */
	public int rank = -1;
	public String displayName = "";

	/**
	 * Each call returns a new instance, so mutating the result never changes another entry.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * The constant names are written into broadcasts and cache files and read back with valueOf.
	 */
	public enum CacheStatus {
		NONE(R.string.cache_status_none),
		READY(R.string.cache_status_ready),
		QUEUED(R.string.cache_status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.cache_status_downloaded),
		CANCELLED(R.string.cache_status_cancelled),
		ERROR(R.string.cache_status_error),
		PLAYING(R.string.cache_status_playing),
		STREAMING(R.string.cache_status_streaming),
		PAUSED(R.string.cache_status_paused),
		STOPPED(R.string.cache_status_stopped);

		private final int labelId;

		CacheStatus(int labelId) {
			this.labelId = labelId;
		}

		/**
		 * The label is resolved through the given Context, so its text follows the app's language
		 * while the constant name stays fixed.
		 */
		public String getLabel(Context context) {
			return context.getString(labelId);
		}
	}
}
