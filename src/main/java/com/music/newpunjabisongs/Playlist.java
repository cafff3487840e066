package com.music.newpunjabisongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A list of tracks with its current track, its play order and its modes. The items don't change
 * after the list is built; the current index and the player state are shared with AudioService.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL }

	/** The owner activity of each playlist id built by a screen, for its expanded and loaded copies. */
	private static final Map<String, String> OWNERS = new ConcurrentHashMap<>();

	public String id;
	public String name;
	public String folder;
	public String ownerClassName;
	public ExpandMode expandMode;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public String author;
	public String description;
	public String imageUrl;

	private volatile List<AudioItem> items;
	/**
	 * -1 means no current track; getItem gives null for it.
	 */
	private volatile int currentIndex = -1;
	/** The play order while shuffled. */
	private volatile int[] order;

	Playlist(String id, String name, String ownerClassName, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		// Copied and wrapped, so later changes to the caller's list don't reach this playlist and
		// the items can't be changed through it.
		this.items = Collections.unmodifiableList(new ArrayList<>(items));
		if (ownerClassName != null && id != null) {
			OWNERS.put(id, ownerClassName);
		}
		// A copy built without an owner, such as a loaded or expanded one, takes the owner
		// recorded for its id by an earlier build.
		this.ownerClassName = ownerClassName != null || id == null ? ownerClassName : OWNERS.get(id);
	}

	/**
	 * @return True if a track of the arrays is remote, so that the list is expanded and saved by
	 * its playlist manager rather than built on the spot.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(trackTypesResId);
		final String[] files = res.getStringArray(trackFilesResId);
		// Only indexes both arrays cover are checked; extra entries of the longer one are ignored.
		for (int i = 0; i < Math.min(types.length, files.length); i++) {
			// Every type other than ASSET counts as remote.
			if (AudioItem.Type.fromLabel(types[i]) != AudioItem.Type.ASSET) {
				return true;
			}
		}
		return false;
	}

	/** Checked before a screen's list meets the service's; nothing needs checking. */
	public static void checkState() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// Read once into a local, so a concurrent takeItemsFrom can't swap the list between the
		// bounds check and the get.
		final List<AudioItem> list = items;
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public String getUri(int index) {
		final AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int indexOf(AudioItem item) {
		final List<AudioItem> list = items;
		for (int i = 0; i < list.size(); i++) {
			// Identity is tried first, so the exact instance wins over an earlier track that
			// merely matches.
			if (list.get(i) == item) {
				return i;
			}
		}
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		final List<AudioItem> list = items;
		for (int i = 0; i < list.size(); i++) {
			// A null uri matches nothing.
			if (uri != null && uri.equals(list.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the previous track of the play order.
	 * @return False at the start of the list, unless all tracks repeat
	 */
	public boolean previous() {
		return step(-1);
	}

	/**
	 * Moves to the next track of the play order.
	 * @return False at the end of the list, unless all tracks repeat
	 */
	public boolean next(AdvanceReason reason) {
		return step(1);
	}

	private boolean step(int delta) {
		final int count = size();
		if (count == 0) {
			return false;
		}
		final int[] playOrder = playOrder();
		int position = -1;
		for (int i = 0; i < count; i++) {
			if (playOrder[i] == currentIndex) {
				position = i;
			}
		}
		int target = position + delta;
		// A current track not in the order, including -1, starts at the first track going forward
		// and the last going back.
		if (position < 0) {
			target = delta > 0 ? 0 : count - 1;
		}
		else if (target < 0 || target >= count) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// Wraps around: with 5 tracks, back from position 0 gives (-1 + 5) % 5 = 4, forward
			// from 4 gives 5 % 5 = 0.
			target = (target + count) % count;
		}
		currentIndex = playOrder[target];
		return true;
	}

	/** Draws a new random play order that starts at the current track. */
	public void shuffle() {
		final List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes);
		// The current track is moved to the front: current 2 and a draw of [4, 2, 0, 1, 3] give
		// [2, 4, 0, 1, 3].
		if (isValidIndex(currentIndex)) {
			indexes.remove(Integer.valueOf(currentIndex));
			indexes.add(0, currentIndex);
		}
		final int[] newOrder = new int[indexes.size()];
		for (int i = 0; i < newOrder.length; i++) {
			newOrder[i] = indexes.get(i);
		}
		// Filled before it is assigned, so readers of order never see a half-built array.
		order = newOrder;
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A new order is drawn when none exists or the list size no longer matches it.
			if (order == null || order.length != size()) {
				shuffle();
			}
			return order;
		}
		// The sequential order is rebuilt on each call and never stored.
		final int[] natural = new int[size()];
		for (int i = 0; i < natural.length; i++) {
			natural[i] = i;
		}
		return natural;
	}

	/** @return True if the other list is the same logical playlist. */
	public boolean isSameList(Playlist other) {
		// Lists without an id are the same only when they are the same instance.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/** @return True if the other object is this very instance. */
	public boolean sameAs(Object other) {
		return this == other;
	}

	/** @return True if the other list plays the same tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (this == other) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			// Sizes are equal and i is in range, so getItem is non-null here.
			if (!getItem(i).matches(other.getItem(i))) {
				return false;
			}
		}
		// In SHUFFLE mode this may draw an order for either list first; two shuffled lists with
		// different draws differ.
		return Arrays.equals(playOrder(), other.playOrder());
	}

	/** Takes the tracks of a reloaded copy of this list, keeping the current track. */
	void takeItemsFrom(Playlist other) {
		final AudioItem current = getCurrentItem();
		items = other.items;
		// Cleared so the next shuffled step draws an order that fits the new items.
		order = null;
		// The current track is looked up again in the new items; -1 if it is gone.
		currentIndex = current == null ? -1 : indexOf(current);
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files. A missing file throws
	 * FileNotFoundException, any other problem an IOException.
	 */
	public static class PlaylistLoader {

		public enum LoadState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;

		/** When the file was saved, in ms; known once load() has run. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.READING || state == LoadState.WRITING;
		}

		private void setState(LoadState newState) {
			// Once CANCELLED, the state stays CANCELLED; later steps can't overwrite it.
			if (state != LoadState.CANCELLED) {
				state = newState;
			}
		}

		/** Reads the file and its save time. */
		public void load(Context context, String fileName) throws IOException {
			setState(LoadState.READING);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName)) {
				final byte[] buffer = new byte[8192];
				int read;
				// A cancel between reads returns without throwing, leaving json and timestamp
				// unset.
				while (!isCancelled() && (read = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, read);
				}
				if (isCancelled()) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// The file must hold a timestamp; a missing key fails the load as an IOException.
				timestamp = json.getLong("timestamp");
			}
			catch (IOException e) {
				setState(LoadState.FAILED);
				throw e;
			}
			catch (JSONException e) {
				setState(LoadState.FAILED);
				throw new IOException(e);
			}
		}

		/** @return The playlist of the file that load() read */
		public Playlist readPlaylist(Context context) throws IOException {
			try {
				// Needs a completed load(); without one the NullPointerException is caught below
				// and rethrown as an IOException.
				final JSONArray array = json.getJSONArray("items");
				final List<AudioItem> items = new ArrayList<>();
				// On cancel the loop stops early; the playlist returned holds the items read so
				// far and the state stays CANCELLED.
				for (int i = 0; i < array.length() && !isCancelled(); i++) {
					final JSONObject item = array.getJSONObject(i);
					final AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title", null),
							item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")));
					audioItem.artist = item.optString("artist", null);
					audioItem.album = item.optString("album", null);
					audioItem.year = item.optString("year", null);
					items.add(audioItem);
				}
				final Playlist result = new Playlist(json.optString("id", null), json.optString("name", null),
						json.optString("ownerClassName", null), items);
				result.folder = json.optString("folder", null);
				result.author = json.optString("author", null);
				result.description = json.optString("description", null);
				result.imageUrl = json.optString("imageUrl", null);
				// shuffleMode and repeatMode are required, and an unknown name fails the read;
				// expandMode is optional.
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				if (json.has("expandMode")) {
					result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				}
				setState(LoadState.DONE);
				return result;
			}
			catch (JSONException | IllegalArgumentException | NullPointerException e) {
				setState(LoadState.FAILED);
				throw new IOException(e);
			}
		}

		/** Writes the playlist to a temporary file, then puts it in place of the old one. */
		public void save(Context context, String fileName) throws IOException {
			setState(LoadState.WRITING);
			// Writing to a separate .tmp file leaves the old file whole until the rename, so a
			// failed write doesn't damage it.
			final String temporaryName = fileName + ".tmp";
			try {
				final JSONObject out = new JSONObject();
				// Read back by load() as timestamp.
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				// JSONObject.put with a null value removes the key, so null fields are absent and
				// optString(key, null) reads them back as null.
				out.put("folder", playlist.folder);
				out.put("ownerClassName", playlist.ownerClassName);
				out.put("author", playlist.author);
				out.put("description", playlist.description);
				out.put("imageUrl", playlist.imageUrl);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				if (playlist.expandMode != null) {
					out.put("expandMode", playlist.expandMode.name());
				}
				final JSONArray array = new JSONArray();
				for (AudioItem audioItem : playlist.items) {
					final JSONObject item = new JSONObject();
					item.put("uri", audioItem.uri);
					item.put("title", audioItem.title);
					item.put("description", audioItem.description);
					item.put("type", audioItem.type.name());
					item.put("artist", audioItem.artist);
					item.put("album", audioItem.album);
					item.put("year", audioItem.year);
					array.put(item);
				}
				out.put("items", array);
				try (OutputStream stream = context.openFileOutput(temporaryName, Context.MODE_PRIVATE)) {
					stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			catch (JSONException e) {
				setState(LoadState.FAILED);
				throw new IOException(e);
			}
			final File temporary = context.getFileStreamPath(temporaryName);
			// A cancel during the write discards the temporary file and throws
			// InterruptedIOException, which callers can tell apart from a failure.
			if (isCancelled()) {
				temporary.delete();
				throw new InterruptedIOException("Saving " + fileName + " was cancelled");
			}
			// The new file takes the old one's place in one rename, so readers see either the old
			// file or the new one.
			if (!temporary.renameTo(context.getFileStreamPath(fileName))) {
				setState(LoadState.FAILED);
				throw new IOException("Unable to replace " + fileName);
			}
			setState(LoadState.DONE);
		}
	}

	/**
	 * Builds a playlist from the four parallel track arrays: files, titles, descriptions and
	 * types. A playlist file entry (a remote .m3u) is fetched and expands into its tracks.
	 */
	public static class PlaylistExpander {

		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		private volatile State state = State.PENDING;
		private final String id;
		private final List<AudioItem> items = new ArrayList<>();

		public String name;
		public String ownerClassName;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String folder;
		public String author;
		public String description;
		public String imageUrl;

		/** For a screen's own list; its name is its id. */
		public PlaylistExpander(Context context) {
			this(null, null);
		}

		/** For the expansion of an existing list, which keeps its id and name. */
		public PlaylistExpander(String id, String name) {
			// A null id makes build() use the name as the id.
			this.id = id;
			this.name = name;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		private void setState(State newState) {
			if (state != State.CANCELLED) {
				state = newState;
			}
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			setState(State.RUNNING);
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				final AudioItem.Type type = AudioItem.Type.fromLabel(at(types, i));
				if (type == AudioItem.Type.PLAYLIST_FILE) {
					try {
						// A listing's tracks are inserted at this entry's place, so the list order
						// follows the arrays.
						addListing(files[i], at(titles, i));
					}
					catch (IOException e) {
						e.printStackTrace();
						// One failed listing fails the whole expansion; build() then returns null
						// and the tracks already added are dropped.
						setState(State.FAILED);
						return this;
					}
				}
				else {
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
				}
			}
			setState(State.DONE);
			return this;
		}

		private static String at(String[] array, int index) {
			// Titles, descriptions or types shorter than files give null for the missing entries.
			return index < array.length ? array[index] : null;
		}

		/** Adds the tracks of a remote .m3u file: one URL a line, # lines skipped. */
		private void addListing(String url, String listTitle) throws IOException {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(url + " answered " + connection.getResponseCode());
				}
				final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while (!isCancelled() && (line = reader.readLine()) != null) {
					line = line.trim();
					if (!line.isEmpty() && !line.startsWith("#")) {
						// Resolved against the listing URL, so a relative line like "song.mp3"
						// points next to the .m3u.
						final String trackUrl = new URL(new URL(url), line).toString();
						// The title is the last path segment, URL-decoded: ".../My%20Song.mp3"
						// gives "My Song.mp3".
						final String fileName = trackUrl.substring(trackUrl.lastIndexOf('/') + 1);
						final String title;
						try {
							title = URLDecoder.decode(fileName, "UTF-8");
						}
						catch (IllegalArgumentException e) {
							throw new IOException("Unreadable track name in " + url, e);
						}
						items.add(new AudioItem(trackUrl, title, listTitle, AudioItem.Type.REMOTE_FILE));
					}
				}
			}
			finally {
				connection.disconnect();
			}
		}

		/** @return The playlist, or null if a listing couldn't be expanded */
		public Playlist build() {
			// A cancelled expander still builds, with the tracks added before the cancel.
			if (state == State.FAILED) {
				return null;
			}
			// Without an id the name becomes the id, which also keys the owner record.
			final Playlist playlist = new Playlist(id != null ? id : name, name, ownerClassName, items);
			playlist.folder = folder;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			return playlist;
		}
	}
}
