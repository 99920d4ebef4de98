/*
 * Handles requests as an IntentService. onStartCommand records cancels on the main thread, and
 * onHandleIntent runs queued intents one by one on the worker thread. download() checks for a
 * cancel before connecting and after each read, streams the body into the target file and reports
 * each stage by local broadcast. The cancelRequests set is the only state the two threads share.
 */
package cloud.torviria.tunaijitahfid;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread. Each request ends with
 * exactly one of DOWNLOADED, CANCELLED or ERROR; DOWNLOADING and PROGRESS come before it. A CANCEL
 * is taken in onStartCommand on the main thread, so it reaches a download that is running or
 * still queued; a cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "cloud.torviria.tunaijitahfid.FileDownloader.action.CANCEL";
	private static final String BROADCAST_DOWNLOADING = "cloud.torviria.tunaijitahfid.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = "cloud.torviria.tunaijitahfid.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADED = "cloud.torviria.tunaijitahfid.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "cloud.torviria.tunaijitahfid.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "cloud.torviria.tunaijitahfid.FileDownloader.broadcast.ERROR";

	private static final String K_FROM_URI = "cloud.torviria.tunaijitahfid.extra.FROM_URI";
	private static final String K_TO_PATH = "cloud.torviria.tunaijitahfid.extra.TO_PATH";
	private static final String K_ACCEPT_HEADER = "cloud.torviria.tunaijitahfid.extra.ACCEPT_HEADER";
	private static final String K_UNACCEPTABLE_MIME_TYPES = "cloud.torviria.tunaijitahfid.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String K_AUTOPLAY = "cloud.torviria.tunaijitahfid.extra.AUTOPLAY";
	private static final String K_AUTOPLAY_INTENT = "cloud.torviria.tunaijitahfid.extra.AUTOPLAY_INTENT";
	private static final String K_AUDIO_CACHE_FILENAME = "cloud.torviria.tunaijitahfid.extra.AUDIO_CACHE_FILENAME";
	private static final String K_PROGRESS_BYTES = "cloud.torviria.tunaijitahfid.extra.PROGRESS_BYTES";
	private static final String K_TOTAL_BYTES = "cloud.torviria.tunaijitahfid.extra.TOTAL_BYTES";
	private static final String K_ERROR_MESSAGE = "cloud.torviria.tunaijitahfid.extra.ERROR_MESSAGE";

	/**
	 * Limits progress broadcasts to at most one per quarter second while bytes arrive, plus one
	 * final report after the last read.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/** Source URIs whose cancel has arrived and not yet been taken by a request. */
	private final Set<String> cancelRequests = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(K_FROM_URI);
			if (fromUri != null) {
				cancelRequests.add(fromUri);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fromUri = intent.getStringExtra(K_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Every request queued before this cancel has run, so a cancel no request took is stale.
			if (fromUri != null) {
				cancelRequests.remove(fromUri);
			}
		} else {
			download(intent, fromUri, intent.getStringExtra(K_TO_PATH));
		}
	}

	private void download(Intent request, String fromUri, String toPath) {
		// A missing or empty source or destination ends with ERROR before the network or the
		// cancel set is touched.
		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
			sendError(request, "No source or destination");
			return;
		}
		// remove both tests for a cancel and consumes it, so one cancel stops at most one request
		// for that URI.
		if (cancelRequests.remove(fromUri)) {
			send(reply(BROADCAST_CANCELLED, request));
			return;
		}
		send(reply(BROADCAST_DOWNLOADING, request));
		File target = new File(toPath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra(K_ACCEPT_HEADER);
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any code outside 200–299 ends with ERROR, e.g. "HTTP 404 Not Found", before the
			// target file is opened.
			if (code < 200 || code > 299) {
				sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String contentType = connection.getContentType();
			// Parameters after ';' are dropped and the type is lower-cased, so "Audio/MPEG;
			// charset=x" becomes "audio/mpeg" before the list lookup.
			String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> unacceptable = request.getStringArrayListExtra(K_UNACCEPTABLE_MIME_TYPES);
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				sendError(request, getString(R.string.error_unacceptable_mime_type, mimeType));
				return;
			}

			// getContentLengthLong gives -1 when the length is unknown, so PROGRESS then carries 0
			// as the total.
			long total = Math.max(connection.getContentLengthLong(), 0L);
			long done = 0;
			long lastReport = 0;
			boolean cancelled = false;
			File folder = target.getParentFile();
			if (folder != null) {
				// If the folder cannot be made, the failure surfaces as the IOException from
				// opening the output stream below.
				folder.mkdirs();
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) >= 0) {
					// The cancel is checked after each read and before the write, so the chunk
					// just read is dropped. The streams close at the end of the try, before the
					// partial file is deleted.
					if (cancelRequests.remove(fromUri)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					long now = System.currentTimeMillis();
					// lastReport starts at 0, so the first chunk always reports. With chunks
					// arriving every 100 ms, a report goes out at most on every third chunk.
					if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
						lastReport = now;
						sendProgress(request, done, total);
					}
				}
			}
			if (cancelled) {
				target.delete();
				send(reply(BROADCAST_CANCELLED, request));
				return;
			}
			// This final PROGRESS carries the full byte count even when the interval skipped the
			// last report.
			sendProgress(request, done, total);
			Intent downloaded = reply(BROADCAST_DOWNLOADED, request);
			// The autoplay flag and PendingIntent pass through to the DOWNLOADED receiver; this
			// service never acts on them.
			downloaded.putExtra(K_AUTOPLAY, request.getBooleanExtra(K_AUTOPLAY, false));
			PendingIntent autoplayIntent = request.getParcelableExtra(K_AUTOPLAY_INTENT);
			if (autoplayIntent != null) {
				downloaded.putExtra(K_AUTOPLAY_INTENT, autoplayIntent);
			}
			send(downloaded);
		} catch (IOException | RuntimeException e) {
			target.delete();
			// Some exceptions carry no message; toString then gives at least the class name.
			sendError(request, e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Copying the request's source, destination and cache file name into every broadcast lets
	 * receivers match each reply to its request.
	 */
	private Intent reply(String action, Intent request) {
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(K_FROM_URI, request.getStringExtra(K_FROM_URI));
		reply.putExtra(K_TO_PATH, request.getStringExtra(K_TO_PATH));
		reply.putExtra(K_AUDIO_CACHE_FILENAME, request.getStringExtra(K_AUDIO_CACHE_FILENAME));
		return reply;
	}

	private void sendProgress(Intent request, long done, long total) {
		Intent progress = reply(BROADCAST_PROGRESS, request);
		progress.putExtra(K_PROGRESS_BYTES, done);
		progress.putExtra(K_TOTAL_BYTES, total);
		send(progress);
	}

	private void sendError(Intent request, String message) {
		Intent error = reply(BROADCAST_ERROR, request);
		error.putExtra(K_ERROR_MESSAGE, message);
		send(error);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
