package com.music.newpunjabisongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player service. The screens bind it, hand it their playlist and start it with the play,
 * pause, stop, next and previous actions; it plays with a MediaPlayer and tells them what happens
 * through local broadcasts. While a track is loaded it runs in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.music.newpunjabisongs.audio.action.";
	private static final String EXTRA_PREFIX = "com.music.newpunjabisongs.extra.";
	private static final String BROADCAST_PREFIX = "com.music.newpunjabisongs.broadcast.";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, which the playlist managers' hooks reach. */
	private static volatile AudioService running;

	/** Where, in ms, the next prepared track starts; used once. */
	public int resumePosition;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private AudioItem currentItem;
	private String nowPlayingText;
	private boolean streaming;
	private boolean autoResume;
	/** The list and track of a play request that waits for its playlist to be loaded. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;

	/** Called by a playlist manager, on its worker thread, once a saved playlist is loaded. */
	public static void onPlaylistLoaded(final Playlist playlist) {
		// Posted to the main thread so the service's fields change only there. The running service
		// is read when the post runs, not when it is queued.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = running;
				if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(playlist);
					// A missing TRACK_INDEX arrives as -1, and play then starts track 0.
					service.play(service.pendingTrackIndex);
				}
			}
		});
		// Queued after the pending play. If this list was just set, it is the service's own list,
		// and takeOver skips it.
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
				// An empty reload never replaces the tracks, and the list already being played is
				// skipped by identity.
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
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		running = null;
		releasePlayer();
		super.onDestroy();
	}

	/** Binding only hands out the service; it never starts playback. */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and only returns START_NOT_STICKY.
		final String action = intent == null ? null : intent.getAction();
		if (getPlayAction().equals(action)) {
			final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			final int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			// A request without PLAYLIST_ID plays from the list already held.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The list isn't here (the screen may be gone): have it loaded, then play
				pendingPlaylistId = playlistId;
				pendingTrackIndex = trackIndex;
				try {
					((PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT")).send();
				}
				catch (PendingIntent.CanceledException e) {
					// The load was canceled, so no loaded list will trigger this play.
					pendingPlaylistId = null;
				}
			}
			else {
				play(trackIndex);
			}
		}
		else if (getPauseAction().equals(action)) {
			// Only Playing pauses. While Preparing, the request is ignored.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getNextAction().equals(action)) {
			moveOn(playlist.next(Playlist.AdvanceReason.MANUAL));
		}
		else if (getPrevAction().equals(action)) {
			// At the start of the list the current track starts over
			playlist.previous();
			startTrack(playlist.getCurrentItem());
		}
		// After the process is killed, the service is not restarted.
		return START_NOT_STICKY;
	}

	/** Plays a track of the playlist; the paused or playing track resumes. */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// An invalid index falls back to the first track.
		final int trackIndex = playlist.isValidIndex(index) ? index : 0;
		final AudioItem item = playlist.getItem(trackIndex);
		playlist.setCurrentIndex(trackIndex);
		// A prepared track that is asked for again resumes without preparing again. While
		// Preparing, it is loaded anew.
		if (hasTrack() && AudioItem.areSame(item, currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
		}
		else {
			startTrack(item);
		}
	}

	/** Starts the playlist's current track, or stops when the list has none left. */
	private void moveOn(boolean moved) {
		if (moved) {
			startTrack(playlist.getCurrentItem());
		}
		else {
			stop();
		}
	}

	private void startTrack(AudioItem item) {
		// Only one MediaPlayer exists at a time, so the old one is released first.
		releasePlayer();
		currentItem = item;
		nowPlayingText = item.title;
		player = new MediaPlayer();
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// The notification reads nowPlayingText and playlist.ownerClassName, so both must be set
		// first.
		startForeground(NOTIFICATION_ID, buildNotification());
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
		try {
			setDataSource(item);
			player.prepareAsync();
		}
		catch (IOException e) {
			// Only a failure to set the source lands here. Errors during async prepare come
			// through onError.
			fail();
		}
	}

	/** Points the player at the track: a bundled asset, its downloaded file, or its URL, which streams. */
	private void setDataSource(AudioItem item) throws IOException {
		final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if (item.isAsset()) {
			final String folder = playlist.folder;
			// An empty or null folder means the uri is the asset path itself.
			try (AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)) {
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			}
		}
		else if (cache != null && cache.isDownloaded(item.uri)) {
			// A downloaded file is used only if a map is registered under "audio_cache.dat".
			player.setDataSource(cache.getFilePath(item.uri));
		}
		else {
			player.setDataSource(item.uri);
			// Set only for this branch, and releasePlayer clears it again.
			streaming = true;
		}
	}

	private Notification buildNotification() {
		final Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
				.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(nowPlayingText)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true)
				.setShowWhen(false)
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The resume position applies once, to this prepare only.
		if (resumePosition > 0) {
			mediaPlayer.seekTo(resumePosition);
		}
		resumePosition = 0;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/** At a track's end the same track plays again, or the next one, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			// ONE_TRACK loops without preparing again. The state stays Playing and nothing is
			// broadcast.
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
		}
		else {
			moveOn(playlist.next(Playlist.AdvanceReason.MANUAL));
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	/** Stops, then reports the error, which the screens show in place of the title that Stopped blanks. */
	private void fail() {
		// stop keeps nowPlayingText, so the error message still names the track.
		stop();
		broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing, nowPlayingText)));
	}

	private void stop() {
		releasePlayer();
		// true also removes the notification.
		stopForeground(true);
		setState(PlaybackState.Stopped);
		// While screens stay bound, the service keeps running after stopSelf.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		streaming = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the playlist so anyone holding it sees the current state.
			playlist.playbackState = newState;
		}
		broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()));
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPrevAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the list to play; with auto-resume on, a stopped service starts its current track. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Auto-resume acts only when stopped, so a track that is playing or paused is never
		// restarted.
		if (autoResume && isStopped() && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
			play(playlist.getCurrentIndex());
		}
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/** @return The track loaded last, or null */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** @return True when a track is prepared, so its position and duration are known. */
	public boolean hasTrack() {
		// Preparing doesn't count, so position and duration read -1 until onPrepared.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** @return The position in ms, or -1 without a track */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** @return The duration in ms, or -1 without a track */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
			// Broadcast only when a seek actually happened.
			broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
		}
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	/** @return True while the current track plays from the network. */
	public boolean isStreaming() {
		return streaming;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}
}
