package com.music.newpunjabisongs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The player service.
 */
public class AudioService extends Service {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	/** The running service, which the playlist managers' hooks reach. */
	private static volatile AudioService running;

	private Playlist playlist;

	/** Called by a playlist manager, on its worker thread, once a saved playlist is loaded. */
	public static void onPlaylistLoaded(Playlist playlist) {
		takeOver(playlist);
	}

	/** Called by a playlist manager, on its worker thread, once a playlist is expanded. */
	public static void onPlaylistExpanded(Playlist playlist) {
		takeOver(playlist);
	}

	/** A running service that plays the same list takes over its reloaded tracks. */
	private static void takeOver(final Playlist reloaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = running;
				if (service != null && reloaded != null && reloaded.size() > 0 && reloaded != service.playlist
						&& reloaded.isSameList(service.playlist)) {
					service.playlist.takeItemsFrom(reloaded);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy() {
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
