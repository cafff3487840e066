package com.music.newpunjabisongs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status of a live stream from its server's /7.html page.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo2> {

	/** Receives the status, on the main thread. */
	interface ResultListener {
		/** Called once; TrackInfo2.empty() if the lookup failed. */
		void onResult(TrackInfo2 info);

		/**
		 * Called before onResult if the lookup failed.
		 *
		 * @param url The stream URL given to execute()
		 * @param code -1 if the server gave no status page, -3 if the page didn't parse, -2 on an I/O error
		 */
		void onError(String url, int code);
	}

	/** The most of the page that is read; a server that streams audio here is cut off. */
	private static final int PAGE_LIMIT = 4096;

	private final ResultListener listener;
	private String url;
	/**
	 * Stays 0 on success; set in doInBackground and read in onPostExecute, which AsyncTask runs
	 * after it.
	 */
	private int error;

	RemoteInfoTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo2 doInBackground(String... params) {
		url = params[0];
		try {
			final URL stream = new URL(url);
			// Same protocol, host and port as the stream, with the path replaced; the stream's own
			// path and query are dropped.
			final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// The server sends the audio stream instead of the page to clients that aren't browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = -1;
					return TrackInfo2.empty();
				}
				final InputStream in = connection.getInputStream();
				final byte[] page = new byte[PAGE_LIMIT];
				int length = 0;
				int count;
				// Reads until 4096 bytes or the end of the stream; a longer page is cut off, not
				// an error.
				while (length < page.length && (count = in.read(page, length, page.length - length)) > 0) {
					length += count;
				}
				// A multibyte character split at the limit decodes as a replacement character.
				final TrackInfo2 info = TrackInfo2.parse(new String(page, 0, length, StandardCharsets.UTF_8));
				if (info == null) {
					error = -3;
					return TrackInfo2.empty();
				}
				return info;
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			error = -2;
			return TrackInfo2.empty();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo2 info) {
		// onError runs before onResult only when a code was set.
		if (error != 0) {
			listener.onError(url, error);
		}
		listener.onResult(info);
	}
}
