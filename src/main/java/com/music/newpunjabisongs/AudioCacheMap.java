package com.music.newpunjabisongs;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The index of the audio cache: one CacheItem per URI. It holds at most maxEntries items; one more
 * evicts the least recently used item, whose downloaded file is deleted and reported to the delete
 * listener. Every change of an item is reported to the status listener. The methods are
 * synchronized, since the saver writes a map out while the service changes it.
 */
public class AudioCacheMap {

	/** Told of the delete of an evicted item's downloaded file. */
	interface DeleteListener {
		void onDeleted(String fromURI, String toPath, boolean result);
	}

	/** The shared empty map, told apart by identity. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** Added to a file's path while it downloads. */
	static final String PARTIAL_SUFFIX = ".part";

	/** The folder of the downloaded files; the cache service sets it in onCreate. */
	static String directory = "";

	AudioCacheApi.StatusListener statusListener;
	DeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// Access order (true): every get and put moves the entry to the end, so the eldest is the
		// least recently used. Reads through getItem and getStatus count as use too.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Checked after each put. With maxEntries 200, for example, the 201st entry evicts
				// one.
				if (size() <= maxEntries) {
					return false;
				}
				CacheItem item = eldest.getValue();
				// Only a downloaded item has a file to delete. The listener gets delete's result,
				// which is false if the file was already gone.
				if (item.downloaded) {
					File file = new File(directory, item.fileName);
					boolean result = file.delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getPath(), result);
					}
				}
				// The entry is dropped even when the file delete fails.
				return true;
			}
		};
	}

	/** @return The item of the URI, added in state NONE if it is not there. */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			// This put can evict the least recently used item.
			items.put(uri, item);
		}
		return item;
	}

	private void changed(String uri, CacheItem item) {
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, item.state);
		}
	}

	synchronized void setStatus(String uri, CacheItem.CacheState state) {
		CacheItem item = item(uri);
		item.state = state;
		changed(uri, item);
	}

	synchronized void setSize(String uri, int size) {
		CacheItem item = item(uri);
		item.size = size;
		changed(uri, item);
	}

	synchronized void setSizeAndStatus(String uri, int size, CacheItem.CacheState state) {
		CacheItem item = item(uri);
		item.size = size;
		item.state = state;
		changed(uri, item);
	}

	synchronized void setDownloaded(String uri, boolean downloaded) {
		CacheItem item = item(uri);
		item.downloaded = downloaded;
		changed(uri, item);
	}

	synchronized void setFilename(String uri, String filename) {
		CacheItem item = item(uri);
		item.fileName = filename;
		changed(uri, item);
	}

	synchronized CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	synchronized boolean isDownloaded(String uri) {
		return getItem(uri).downloaded;
	}

	synchronized boolean isInCache(String uri) {
		// containsKey leaves the access order alone, unlike get.
		return items.containsKey(uri);
	}

	/** @return The item of the URI, or an empty one. */
	synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	String getDirectory() {
		return directory;
	}

	/** @return A new file name, with the extension of the URI's file. */
	String createFilename(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// With no last segment or no dot, the name has no extension. For example, .../song.mp3
		// gives a random UUID plus ".mp3".
		int dot = name != null ? name.lastIndexOf('.') : -1;
		return UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "");
	}

	/**
	 * @param key A URI of the index, or a file name of the cache folder (the screens pass the item's
	 *            file name).
	 * @return The path of its file.
	 */
	synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// A key not in the index is taken as a file name in the folder.
		return new File(directory, item != null ? item.fileName : key).getPath();
	}

	String getPartialPath(String key) {
		return getFilePath(key) + PARTIAL_SUFFIX;
	}

	/** Takes in the other map's items; where both hold a URI, the other's item wins. */
	synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			// Each put counts as use and can evict this map's eldest items if the total passes the
			// limit.
			items.putAll(other.items);
		}
	}

	/** @return The map stored in the app-private file; FileNotFoundException if there is none. */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		// It is loaded with the default size. If the file holds more items, the eldest are evicted
		// while reading, and their downloaded files are deleted.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// Format: an int count, then for each item its URI, file name, downloaded flag, size
			// and state name, in the order save writes them.
			for (int count = in.readInt(); count > 0; count--) {
				String uri = in.readUTF();
				CacheItem item = map.item(uri);
				item.fileName = in.readUTF();
				item.downloaded = in.readBoolean();
				item.size = in.readInt();
				// valueOf throws IllegalArgumentException, not IOException, for an unknown state
				// name.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			}
		}
		return map;
	}

	/** Stores the map in the app-private file, least recently used item first. */
	synchronized void save(Context context, String filename) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			// The entries are written in access order, and load puts them back in the same order,
			// which keeps the LRU order.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.downloaded);
				out.writeInt(item.size);
				out.writeUTF(item.state.name());
			}
		}
	}
}
