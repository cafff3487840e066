package com.music.newpunjabisongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the file of FROM_URI to TO_PATH, one intent at a time, writing to the partial path
 * first. A response that is not 200 or whose type is in UNACCEPTABLE_MIME_TYPES fails. Results are
 * local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that echo the request's
 * extras, AUDIO_CACHE_FILENAME among them. A CANCEL intent is taken in onStartCommand, so it
 * stops the running download of its URI and the ones queued before it.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.music.newpunjabisongs.extra.";
	private static final String ACTION_CANCEL = "com.music.newpunjabisongs.FileDownloader.action.CANCEL";

	/** The TIMESTAMP of the latest cancel of each URI. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before the worker queue
		// reaches it, so a cancel recorded here can stop a download that is already running.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// The downloads it cancels were queued before it, so they are all done with.
			cancelTimes.remove(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
			return;
		}
		// This service writes TO_PATH only by renaming a finished, uncancelled download, so
		// TO_PATH never holds a part file from here.
		File partial = new File(intent.getStringExtra(EXTRA + "TO_PATH") + AudioCacheMap.PARTIAL_SUFFIX);
		try {
			send(result(download(intent, partial) ? "DOWNLOADED" : "CANCELLED", intent));
		} catch (IOException e) {
			// Any I/O failure removes the partial file, even if nothing was written yet.
			partial.delete();
			send(result("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
		}
	}

	/** @return false if the download was cancelled; the partial file is then deleted. */
	private boolean download(Intent intent, File partial) throws IOException {
		String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		// A cancel whose timestamp is at or after this request's stops it before any connection is
		// made or DOWNLOADING is sent.
		if (isCancelled(fromURI, timestamp)) {
			return false;
		}
		send(result("DOWNLOADING", intent));
		HttpURLConnection connection = (HttpURLConnection) new URL(fromURI).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(fromURI + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, lower-cased: "Audio/MPEG;
			// charset=x" is tested as "audio/mpeg", so the list entries must be lower-case.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException(fromURI + ": unacceptable type " + type);
			}
			// total is -1 when the server sends no Content-Length.
			long total = connection.getContentLengthLong(), done = 0, reported = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
				byte[] buffer = new byte[8192];
				// Checked before each read, so a cancel stops the download within one 8192-byte
				// read.
				for (int n; !isCancelled(fromURI, timestamp) && (n = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, n);
					done += n;
					// reported starts at 0, so the first chunk always sends PROGRESS; after that
					// at most one every 500 ms.
					if (System.currentTimeMillis() - reported >= 500) {
						reported = System.currentTimeMillis();
						send(result("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
		} finally {
			connection.disconnect();
		}
		// Checked again because the loop also ends on a cancel; a cancelled download is never
		// renamed into place.
		if (isCancelled(fromURI, timestamp)) {
			partial.delete();
			return false;
		}
		if (!partial.renameTo(new File(intent.getStringExtra(EXTRA + "TO_PATH")))) {
			throw new IOException("cannot rename " + partial);
		}
		return true;
	}

	private boolean isCancelled(String fromURI, long timestamp) {
		Long cancelTime = cancelTimes.get(fromURI);
		// A cancel covers requests stamped at or before it; requests of the URI stamped later
		// still run.
		return cancelTime != null && cancelTime >= timestamp;
	}

	/** @return The broadcast of the outcome, with the request's extras. */
	private static Intent result(String outcome, Intent request) {
		// All request extras are copied, so a receiver can tell which request a broadcast answers.
		return new Intent("com.music.newpunjabisongs.FileDownloader.broadcast." + outcome).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
