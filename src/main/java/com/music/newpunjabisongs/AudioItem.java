package com.music.newpunjabisongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/** The kind of track, from the type strings of the track arrays. */
	public enum Type {
		ASSET("asset"), REMOTE_FILE("remote file"), LIVE_STREAM("live stream"), PLAYLIST_FILE("playlist file");

		private final String label;

		Type(String label) {
			this.label = label;
		}

		/** @return The type whose label this is; an unknown label is a bundled asset. */
		static Type fromLabel(String label) {
			for (Type type : values()) {
				// Matching ignores case and surrounding spaces. A null label counts as empty,
				// which matches no type.
				if (type.label.equalsIgnoreCase(label == null ? "" : label.trim())) {
					return type;
				}
			}
			// So a missing or misspelled type yields ASSET.
			return ASSET;
		}

		public boolean isLive() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Its null uri makes matches() false against every item, itself included. areSame still holds
	 * for it by identity.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** @return The shared item that stands for no track; it matches no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	/** @return True if the other item is the same track. */
	public boolean matches(AudioItem other) {
		// Both uri and type must agree, and an item with a null uri matches nothing.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	/** @return True for a remote file that can be downloaded, which a live stream can't. */
	public boolean isDownloadable() {
		return type == Type.REMOTE_FILE;
	}

	public boolean hasWebUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// The type is stored by enum name, so it must be set before writing.
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The read order must match writeToParcel: uri, title and description, then artist,
			// album, year and the type name.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
