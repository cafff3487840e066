package com.music.newpunjabisongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part for the screens under Robolectric: it stands in for the device's decoder by
 * registering the bundled tracks with the media shadows, binds the real AudioService, and starts the
 * services that the app asks for, as the system would.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	/** The service intents the app has started, in order. */
	final List<Intent> started = new ArrayList<>();
	private int startId;

	AppHost() throws IOException {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		final String[][] tags = { { "Singer A", "Tones", "2024" }, { "Singer B", "Tones", "2025" } };
		final String[] files = { "tone_a.wav", "tone_b.wav" };
		for (int i = 0; i < files.length; i++) {
			try (AssetFileDescriptor fd = app.getAssets().openFd(files[i])) {
				final DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags[i][0]);
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags[i][1]);
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tags[i][2]);
			}
		}
		// The device's type table, which the media store reads a new ringtone's type from
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
	}

	/** @return The app's launcher activities, as the launcher lists them */
	List<String> launcherActivities() {
		final List<String> names = new ArrayList<>();
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			names.add(info.activityInfo.name);
		}
		return names;
	}

	/** Starts a screen as the launcher does, and lets it settle. */
	<T extends Activity> T launch(Class<T> screen) {
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
		final T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	/** Runs the main looper and the services that were started, until nothing more is asked for. */
	void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			start(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		started.add(intent);
		try {
			final Class<?> service = Class.forName(intent.getComponent().getClassName());
			if (service == AudioService.class) {
				audioService.onStartCommand(intent, 0, ++startId);
			}
			else if (IntentService.class.isAssignableFrom(service)) {
				Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
			}
			else {
				Robolectric.buildService((Class<android.app.Service>) service, intent).create().startCommand(0, ++startId);
			}
		}
		catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
