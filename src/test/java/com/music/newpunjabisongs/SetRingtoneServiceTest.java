/*
 * Runs SetRingtoneService on the test thread with a bundled asset and checks the broadcast it
 * sends and the sound it installs. setRingtone registers a receiver for RINGTONE_SET and ERROR,
 * starts the service with the item, a folder and TYPE_RINGTONE, then idles the main looper so the
 * local broadcasts arrive before it unregisters. One test expects the asset copied into a folder
 * named by Environment.DIRECTORY_RINGTONES, flagged as a ringtone in the media store and set as
 * the default. The other passes a folder the asset cannot be read from and expects ERROR and no
 * default.
 */
package com.music.newpunjabisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.music.newpunjabisongs.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty list.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	/** Runs the service as a screen starts it, for the first tone as ringtone. */
	private void setRingtone(String folder) {
		// The device's type table, which the media store reads the file type from
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		};
		final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The first test passes a null folder and compares the copy with tone_a.wav at the root of
		// the assets.
		final Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("tone_a.wav", "Tone A", null, AudioItem.Type.ASSET))
				.putExtra(PREFIX + "AUDIO_FOLDER", folder)
				.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// handleIntent does the work synchronously; the idle after it delivers the queued local
		// broadcasts before the receiver is removed.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void bundledTrackBecomesTheDefaultRingtone() throws IOException {
		setRingtone(null);
		assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), broadcasts);
		final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// The default ringtone URI points at a media store row; DATA gives the copied file's path
		// and IS_RINGTONE its flag, at indexes 0 and 1 in projection order.
		try (Cursor row = app.getContentResolver().query(ringtone, new String[] { MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE }, null, null, null);
				AssetFileDescriptor asset = app.getAssets().openFd("tone_a.wav")) {
			row.moveToFirst();
			final File copy = new File(row.getString(0));
			assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
			// A length equal to the bundled asset's shows the whole file was copied.
			assertEquals(asset.getLength(), copy.length());
			assertEquals(1, row.getInt(1));
		}
		assertEquals("Tone A is now the default sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingAssetBroadcastsError() {
		setRingtone("missing");
		assertEquals(Arrays.asList(PREFIX + "ERROR"), broadcasts);
		// No default ringtone is set when the copy fails.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
