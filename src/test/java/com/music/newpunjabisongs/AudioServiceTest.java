package com.music.newpunjabisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The player as a screen drives it: bound, handed a playlist of the real arrays, then sent its intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String EXTRA = "com.music.newpunjabisongs.extra.";
	private static final String BROADCAST = "com.music.newpunjabisongs.broadcast.";
	private static final String STREAM = "http://localhost:8000/";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bindWithPlaylist() throws IOException {
		// The shadow player plays only the sources registered here: the tones, by their place in the resource package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String name : new String[] { "tone_a.wav", "tone_b.wav" }) {
			try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), new MediaInfo(1000, 0));
			}
		}
		final IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(BROADCAST + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(new Intent("com.music.newpunjabisongs.audio.action.START"))).serviceRef.get();
		playlist = buildPlaylist("Audio462569/playlist");
		service.setPlaylist(playlist);
	}

	@After
	public void unregister() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private Playlist buildPlaylist(String name) {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio462569_track_files,
				R.array.Audio462569_track_titles, R.array.Audio462569_track_descriptions, R.array.Audio462569_track_types);
		expander.name = name;
		expander.ownerClassName = "com.music.newpunjabisongs.Audio462569";
		return expander.build();
	}

	private void send(String action, int trackIndex) {
		final Intent intent = new Intent(action, null, app, service.getClass());
		if (trackIndex >= 0) {
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> extras(String action, String extra) {
		final List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if ((BROADCAST + action).equals(intent.getAction())) {
				values.add(intent.getStringExtra(EXTRA + extra));
			}
		}
		return values;
	}

	@Test
	public void playBroadcastsAndRunsInTheForegroundWithTheOwnerAsTapTarget() {
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
		assertEquals(Arrays.asList("Tone A"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		final Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals("com.music.newpunjabisongs.Audio462569", tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void playAfterPauseResumes() {
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), extras("STATE_CHANGED", "STATE"));
	}

	@Test
	public void nextAtTheLastTrackStopsUnlessAllTracksRepeat() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(1000, 0));
		send(service.getPlayAction(), 2);
		assertTrue(service.isStreaming());
		send(service.getNextAction(), -1);
		assertTrue(service.isStopped());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		send(service.getNextAction(), -1);
		assertTrue(service.isPlaying());
		assertEquals("Tone A", service.getNowPlayingText());
	}

	@Test
	public void completionAdvancesAndOneTrackRepeats() {
		send(service.getPlayAction(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void stopBroadcastsStoppedAndLeavesTheForeground() {
		send(service.getPlayAction(), 0);
		send(service.getStopAction(), -1);
		assertEquals("Stopped", extras("STATE_CHANGED", "STATE").get(2));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aDownloadedTrackPlaysFromItsFile() {
		final AudioCacheMap cache = new AudioCacheMap(10, null);
		cache.setFilename(STREAM, "radio.mp3");
		cache.setDownloaded(STREAM, true);
		AudioCacheService.putCache("audio_cache.dat", cache);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(STREAM)), new MediaInfo(1000, 0));
		send(service.getPlayAction(), 2);
		AudioCacheService.putCache("audio_cache.dat", null);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
	}

	@Test
	public void sourceThatFailsBroadcastsError() {
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("Connection refused"));
		send(service.getPlayAction(), 2);
		assertEquals(Arrays.asList("Unable to play Local radio"), extras("ERROR", "ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	@Test
	public void playOfAnotherListLoadsItThenPlays() {
		final Intent load = new Intent("com.music.newpunjabisongs.Audio462569.PlaylistManager.action.LOAD")
				.setClassName(app, "com.music.newpunjabisongs.Audio462569_PlaylistManager");
		final Intent play = new Intent(service.getPlayAction(), null, app, service.getClass())
				.putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", "saved")
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(), load, 0));
		service.onStartCommand(play, 0, 1);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		final Playlist saved = buildPlaylist("saved");
		AudioService.onPlaylistLoaded(saved);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(saved, service.getPlaylist());
		assertEquals("Tone B", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}
}
