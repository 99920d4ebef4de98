/*
 * Keeps per-track cache entries in an access-ordered LinkedHashMap, and removeEldestEntry enforces
 * the capacity. Readers get copies, setters create an entry on first use, and status listeners are
 * called outside the lock. save and load turn the map into the JSON file and back, and mergeFrom
 * folds one map into another. getDirectory is the same for every map, so createFilename checks
 * each name against the disk as well as against this map's entries.
 */
package cloud.torviria.tunaijitahfid;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the source URI of each track. At most capacity
 * entries are kept; the least recently used entry beyond that is dropped and its stored file
 * deleted. The main thread changes a map while the loader, saver and updater read or write it on
 * their worker threads, so every access is synchronized.
 *
 * A cache file holds the map as JSON: {"version":1,"items":[{"key":..., "file":..., "available":
 * ..., "status":..., "rank":..., "name":...}, ...]}, written by save and read by load.
 */
public class AudioCacheMap {
	/** Not a working map: it keeps no entry. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	/**
	 * Stored in each saved file under "version"; load reads only "items".
	 */
	private static final int FILE_VERSION = 1;

	/** Told of every status change. */
	public AudioCacheApi.CacheStateListener stateListener;
	/** Told when the map deletes the file of an entry it drops. */
	public DeleteListener deleteListener;

	private final int capacity;
	/**
	 * Access order (the third argument, true) moves an entry to the end on every get or put, so
	 * the eldest entry is the least recently used one; reads such as getStatus change the order
	 * too.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Called after each put. Example: with capacity 2, putting a third key makes size 3,
			// so the eldest entry is dropped and its file deleted. With capacity 0, as for EMPTY,
			// every put is dropped at once.
			if (size() <= capacity) {
				return false;
			}
			// Runs inside put, so the delete listener is called while this map's lock is held.
			deleteStoredFile(eldest.getKey(), eldest.getValue());
			return true;
		}
	};

	public interface DeleteListener {
		void onDeleted(String key, String fullPath, boolean success);
	}

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String key) {
		// containsKey does not count as an access, so this check leaves the LRU order alone; a
		// null key gives false.
		return key != null && items.containsKey(key);
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// An entry that is known but whose download was never recorded gives false.
		return item != null && item.available;
	}

	public synchronized CacheItem.CacheStatus getStatus(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	public synchronized int getProgress(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// -1 for an unknown key is the same "no position" value that AudioCacheApi.getItemProgress
		// promises.
		return item != null ? item.rank : -1;
	}

	/** A copy of the entry, or an empty item for an unknown key. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// A copy, so callers cannot change the stored entry without the lock.
		return item != null ? copy(item) : CacheItem.empty();
	}

	public void setStatus(String key, CacheItem.CacheStatus status) {
		if (key == null || status == null) {
			return;
		}
		// The lock covers only the write; the listener is called after it is released, so listener
		// code runs without this map locked.
		synchronized (this) {
			// entry creates the item on first use, so setting a status on an unknown key adds it
			// and may push out the eldest entry.
			entry(key).status = status;
		}
		notifyStatus(key, status);
	}

	public synchronized void setRank(String key, int rank) {
		if (key != null) {
			entry(key).rank = rank;
		}
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		if (key != null) {
			entry(key).available = downloaded;
		}
	}

	public void setRankAndStatus(String key, int rank, CacheItem.CacheStatus status) {
		if (key == null || status == null) {
			return;
		}
		synchronized (this) {
			CacheItem item = entry(key);
			item.rank = rank;
			item.status = status;
		}
		notifyStatus(key, status);
	}

	public synchronized void setFilename(String key, String filename) {
		if (key != null) {
			// null is stored as "", so getPath and deleteStoredFile can test the length without a
			// null check.
			entry(key).fileName = filename != null ? filename : "";
		}
	}

	/** Absolute path of the entry's stored file, or "" when it has none. */
	public synchronized String getPath(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// An empty fileName means the entry has no stored file, and no path is built for it.
		if (item == null || item.fileName.length() == 0) {
			return "";
		}
		// The path is only built from the shared folder; whether the file exists is not checked.
		return new File(getDirectory(), item.fileName).getAbsolutePath();
	}

	public synchronized String getDisplayName(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.displayName : "";
	}

	/**
	 * The app's podcast folder on external storage (what getExternalFilesDir(DIRECTORY_PODCASTS)
	 * gives), shared by every map.
	 */
	public String getDirectory() {
		// Example: package cloud.torviria.tunaijitahfid gives <external
		// storage>/Android/data/cloud.torviria.tunaijitahfid/files/Podcasts.
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_PODCASTS);
		return dir.getAbsolutePath();
	}

	/**
	 * A file name for the download of fromUri: the last segment of its path, numbered when another
	 * entry holds that name or a file of that name exists.
	 */
	public synchronized String createFilename(String fromUri) {
		String base = lastSegment(fromUri).replaceAll("[^A-Za-z0-9._-]", "_");
		// An empty name, or one starting with a dot, gets an "audio" prefix: ".mp3" becomes
		// "audio.mp3".
		if (base.length() == 0 || base.startsWith(".")) {
			base = "audio" + base;
		}
		int dot = base.lastIndexOf('.');
		// After the prefix step the name never starts with a dot, so dot is -1 or the start of the
		// extension. Example: song.v2.mp3 splits into song.v2 and .mp3.
		String stem = dot > 0 ? base.substring(0, dot) : base;
		String extension = dot > 0 ? base.substring(dot) : "";
		String name = base;
		// The bare name is tried first, then numbers from 1 with the extension kept: song.mp3,
		// song-1.mp3, song-2.mp3, until a name is free.
		for (int n = 1; isNameTaken(name, fromUri); n++) {
			name = stem + "-" + n + extension;
		}
		return name;
	}

	/**
	 * Adds other's entries to this map. For a key in both, other's entry wins, except that this
	 * map's stored file, position and status are kept where other's entry has none.
	 */
	public void mergeFrom(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		// The snapshot is taken under other's lock before this map is locked, so the two locks are
		// never held at the same time.
		List<Map.Entry<String, CacheItem>> entries = other.snapshot();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				CacheItem item = entry.getValue();
				CacheItem mine = items.get(entry.getKey());
				// Items from the snapshot are copies, so they can be changed and stored directly.
				if (mine != null) {
					// Example: other says not downloaded while this map has a.mp3 downloaded; the
					// merged entry keeps available true and a.mp3.
					if (!item.available && mine.available) {
						item.available = true;
						item.fileName = mine.fileName;
					}
					if (item.rank < 0) {
						item.rank = mine.rank;
					}
					if (item.status == CacheItem.CacheStatus.NONE) {
						item.status = mine.status;
					}
				}
				// put marks the key as most recently used and may push out the eldest entry beyond
				// the capacity.
				items.put(entry.getKey(), item);
			}
		}
	}

	/**
	 * Writes the map to file through a temporary file, so a failed write leaves the old file. The
	 * map stays locked until the file is in place, so of two saves of one map the later one holds
	 * the later entries.
	 */
	public synchronized void save(File file) throws IOException {
		JSONArray array = new JSONArray();
		try {
			// snapshot re-enters the lock that is already held and lists the entries eldest first;
			// load puts them back in that order, so the LRU order survives a save and load.
			for (Map.Entry<String, CacheItem> entry : snapshot()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("key", entry.getKey()).put("file", item.fileName)
						.put("available", item.available).put("status", item.status.name())
						.put("rank", item.rank).put("name", item.displayName));
			}
			byte[] data = new JSONObject().put("version", FILE_VERSION).put("items", array).toString()
					.getBytes(StandardCharsets.UTF_8);
			// The temporary file sits next to the target, with ".tmp" added to its path.
			File temp = new File(file.getPath() + ".tmp");
			try (OutputStream out = new FileOutputStream(temp)) {
				out.write(data);
			}
			// When the rename fails, the temporary file is removed and the old file is left as it
			// was.
			if (!temp.renameTo(file)) {
				temp.delete();
				throw new IOException("Cannot replace " + file);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Adds the entries of a file written by save. */
	public void load(File file) throws IOException {
		byte[] data;
		try (InputStream in = new FileInputStream(file)) {
			data = new byte[(int) file.length()];
			int read = 0;
			// The loop is needed because one read may return fewer bytes than asked; -1 ends it
			// early.
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		}
		try {
			// Parsing happens before the lock is taken, so only the puts below hold it.
			JSONArray array = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("items");
			synchronized (this) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					CacheItem item = new CacheItem();
					item.fileName = object.optString("file", "");
					item.available = object.optBoolean("available", false);
					try {
						// optString gives "" for a missing status, which valueOf rejects, so a
						// missing or unknown name becomes NONE.
						item.status = CacheItem.CacheStatus.valueOf(object.optString("status"));
					} catch (IllegalArgumentException e) {
						item.status = CacheItem.CacheStatus.NONE;
					}
					// Missing fields fall back to "", false, -1 and "", so partial entries still
					// load.
					item.rank = object.optInt("rank", -1);
					item.displayName = object.optString("name", "");
					// getString throws for an entry without a key, which fails the whole load as
					// an IOException; entries put before it stay in the map.
					items.put(object.getString("key"), item);
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Copies both keys and items so callers can walk and change them without holding this map's
	 * lock.
	 */
	private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), copy(entry.getValue())));
		}
		return entries;
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			// A new entry's display name is the URI's last segment, percent-decoded:
			// .../My%20Talk.mp3 gives "My Talk.mp3".
			item.displayName = Uri.decode(lastSegment(key));
			items.put(key, item);
		}
		return item;
	}

	private boolean isNameTaken(String name, String key) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// The entry for the same key does not count, so a track can keep the name it already
			// has.
			if (!entry.getKey().equals(key) && name.equals(entry.getValue().fileName)) {
				return true;
			}
		}
		// A file of that name on disk counts as taken, even when no entry names it.
		return new File(getDirectory(), name).exists();
	}

	private void deleteStoredFile(String key, CacheItem item) {
		// Entries without a file, or whose file is already gone, are dropped without calling the
		// listener.
		if (item.fileName.length() > 0) {
			File file = new File(getDirectory(), item.fileName);
			if (file.exists()) {
				boolean success = file.delete();
				if (deleteListener != null) {
					deleteListener.onDeleted(key, file.getAbsolutePath(), success);
				}
			}
		}
	}

	private void notifyStatus(String key, CacheItem.CacheStatus status) {
		// The field is read once into a local, so a change between the test and the call cannot
		// lead to a call on null.
		AudioCacheApi.CacheStateListener listener = stateListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	private static String lastSegment(String uri) {
		if (uri == null) {
			return "";
		}
		// Cuts from the first ? or # to the end, then keeps what follows the last slash; a URI
		// without slashes is returned whole.
		String path = uri.replaceFirst("[?#].*$", "");
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.available = item.available;
		copy.fileName = item.fileName;
		copy.status = item.status;
		copy.rank = item.rank;
		copy.displayName = item.displayName;
		return copy;
	}
}
