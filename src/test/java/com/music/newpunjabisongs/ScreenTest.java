/*
 * Runs the same checks against each of twelve playlist screens, one parameter set per screen name.
 * The name picks the activity class and its own resources (name + "_track_titles",
 * "_activity_title" and "_track_descriptions"), so each screen is checked against its own data.
 * AppHost launches the screen and exposes the application, the bound audioService and the intents
 * recorded in started; settle is called after each simulated action before the player or the views
 * are checked. Screens whose title array has exactly three entries count as expandable and also
 * get the stream-status and refresh checks.
 */
package com.music.newpunjabisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each job of each playlist screen, through the screen as the launcher starts it, with the real player bound. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * Prefix of the extra keys SetRingtoneService reads; AUDIO_ITEM and RINGTONE_TYPE are appended
	 * to it.
	 */
	private static final String RINGTONE_EXTRA = "com.music.newpunjabisongs.SetRingtoneService.";
	/**
	 * Group ids of the row context-menu entries; contextMenu picks the first entry of the given
	 * group.
	 */
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio462569" }, { "Audio462572" }, { "Audio462576" }, { "Audio462577" }, { "Audio462580" }, { "Audio462581" },
				{ "Audio462582" }, { "Audio468342" }, { "Audio468810" }, { "Audio497220" }, { "Audio497236" }, { "Audio497265" } });
	}

	private final String name;
	private AppHost host;
	private Activity screen;
	private String[] titles;

	public ScreenTest(String name) {
		this.name = name;
	}

	@Before
	public void launch() throws Exception {
		host = new AppHost();
		// Titles are read before launch, so every test has the expected row count and text;
		// getIdentifier returns 0 for a name it cannot find.
		titles = host.app.getResources().getStringArray(resource("array", name + "_track_titles"));
		screen = host.launch(Class.forName("com.music.newpunjabisongs." + name).asSubclass(Activity.class));
	}

	private int resource(String type, String resourceName) {
		return host.app.getResources().getIdentifier(resourceName, type, host.app.getPackageName());
	}

	/**
	 * True for the three-track screens, the only ones the refresh and stream-status checks run on.
	 */
	private boolean expandable() {
		return titles.length == 3;
	}

	private ViewGroup rows() {
		// The rows are children of the recycler's first child, not of the recycler itself.
		return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	private void click(int viewId) {
		screen.findViewById(viewId).performClick();
		host.settle();
	}

	private void menu(int itemId) {
		shadowOf(screen).clickMenuItem(itemId);
		host.settle();
	}

	/** Opens a row's context menu as a long press does, and picks the entry of a group. */
	private void contextMenu(int position, int group) {
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// createContextMenu lets the row's own listener fill the menu, as a long press would.
		rows().getChildAt(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				host.settle();
				return;
			}
		}
		throw new AssertionError("No entry of group " + group + " for row " + position);
	}

	private String text(int viewId) {
		return ((TextView) screen.findViewById(viewId)).getText().toString();
	}

	/** Waits, boundedly, for a background lookup to bring up the track info dialog. */
	private View trackInfoDialog() throws InterruptedException {
		// At most 100 rounds of settle plus a 50 ms sleep, about 5 s in all, before giving up.
		for (int i = 0; i < 100; i++) {
			host.settle();
			final Dialog dialog = ShadowDialog.getLatestDialog();
			// The track info dialog is recognised by its title_text view; any other latest dialog
			// is passed over.
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return dialog.findViewById(R.id.scrollview);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No track info dialog");
	}

	@Test
	public void opensWithItsTitleAndTracks() {
		assertEquals(host.app.getString(resource("string", name + "_activity_title")), screen.getActionBar().getTitle());
		assertEquals(titles.length, rows().getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) rows().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void launchWithATrackPlaysIt() {
		// A second instance of the same screen, built from its launch intent plus AutoPlayTrack 1,
		// should start the second track without a click.
		Robolectric.buildActivity(screen.getClass(), new Intent(screen.getIntent()).putExtra("AutoPlayTrack", 1)).setup();
		host.settle();
		assertTrue(host.audioService.isPlaying());
		assertEquals(titles[1], host.audioService.getNowPlayingText());
	}

	@Test
	public void rowPlaysAndControlsActOnThePlayer() {
		// Row 1 is the second track, so titles[1] is expected both in the player and in the
		// track_title view.
		rows().getChildAt(1).performClick();
		host.settle();
		assertTrue(host.audioService.isPlaying());
		assertEquals(titles[1], text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		// prev from the second track goes to the first, and next returns to the second.
		click(R.id.prev);
		assertEquals(titles[0], host.audioService.getNowPlayingText());
		click(R.id.next);
		assertEquals(titles[1], host.audioService.getNowPlayingText());
		menu(R.id.stop);
		assertTrue(host.audioService.isStopped());
	}

	/** Whether the elapsed time hides at some moment within the next second. */
	private boolean timeBlinks() {
		boolean hidden = false;
		// Four idles of 250 ms cover one second of main-looper time; a single sample with the time
		// hidden is enough to return true.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			hidden |= screen.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
		}
		return hidden;
	}

	@Test
	public void elapsedTimeBlinksOnlyWhilePaused() {
		rows().getChildAt(0).performClick();
		host.settle();
		click(R.id.pause);
		// While paused the time must hide at least once within a second; while playing it must
		// stay visible in all four samples.
		assertTrue(timeBlinks());
		click(R.id.play);
		assertFalse(timeBlinks());
	}

	@Test
	public void shuffleAndRepeatAreSetShownAndKept() {
		rows().getChildAt(0).performClick();
		host.settle();
		click(R.id.indicator_shuffle);
		assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
		// The repeat indicator is expected to toast repeating_current_song; the menu then sets
		// ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		// Both modes are expected to be stored by enum name in the preferences file named after
		// AudioActivity.
		final android.content.SharedPreferences prefs = host.app.getSharedPreferences("com.music.newpunjabisongs.AudioActivity", 0);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void shareSendsWhatIsPlaying() {
		rows().getChildAt(0).performClick();
		host.settle();
		menu(R.id.share);
		Intent sent = shadowOf(host.app).getNextStartedActivity();
		// Unwrapping a chooser lets the check pass whether the screen sends the intent directly or
		// inside a chooser.
		if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
			sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(host.app.getString(R.string.listening_to, titles[0]), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTagsOrTheStreamStatus() throws Exception {
		contextMenu(0, TRACK_INFO);
		View dialog = trackInfoDialog();
		assertEquals(titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Singer A", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(host.app.getResources().getStringArray(resource("array", name + "_track_descriptions"))[0],
				((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		// The stream-status part runs only on three-track screens, using row 2.
		if (expandable()) {
			// removeDialog drops the managed dialog with id 2, so the next showDialog for that id
			// builds it anew instead of reusing the first one.
			screen.removeDialog(2);
			// The port and path are fixed, so row 2's stream must lead the lookup to
			// localhost:8000/7.html for the dialog to appear.
			final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
			server.createContext("/7.html", exchange -> {
				// The assertions below expect the first and fifth comma fields, 3 and 2, in the
				// listeners text, and the last field in the title.
				final byte[] page = "<html><body>3,1,9,100,2,128,Singer - Song</body></html>".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			});
			server.start();
			try {
				contextMenu(2, TRACK_INFO);
				dialog = trackInfoDialog();
			}
			finally {
				// Stopped even when the dialog never appears, so port 8000 is free for the next
				// screen's run.
				server.stop(0);
			}
			final String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
			assertTrue(status, status.contains(host.app.getString(R.string.metadata_current_listeners, 3, 2)));
			assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().contains("Singer - Song"));
		}
	}

	@Test
	public void soundsReachTheRingtoneServiceOnceAllowed() {
		// Mounted storage is where the sound goes; setting the write-settings op to errored makes
		// the screen ask for that access first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final ShadowAppOpsManager appOps = shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE));
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(1, RINGTONE);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// Accepting the prompt is expected to open ACTION_MANAGE_WRITE_SETTINGS for a result.
		final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The op is allowed before the result is delivered; after that result the screen is
		// expected to ask for WRITE_EXTERNAL_STORAGE.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is recorded for the app and reported through onRequestPermissionsResult, after
		// which the row 1 ringtone request is expected to reach the service.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		host.settle();
		contextMenu(0, NOTIFICATION);
		contextMenu(0, ALARM);
		final List<String> sounds = new ArrayList<>();
		// Collects the title and type of every intent started for SetRingtoneService, in start
		// order.
		for (Intent intent : host.started) {
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				sounds.add(((AudioItem) intent.getParcelableExtra(RINGTONE_EXTRA + "AUDIO_ITEM")).title + " " + intent.getIntExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", 0));
			}
		}
		// Groups 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and
		// TYPE_ALARM 4, so the alarm entry shows 4; row 1's ringtone comes first, once both
		// permissions are in place.
		assertEquals(Arrays.asList(titles[1] + " 1", titles[0] + " 2", titles[0] + " 4"), sounds);
		// A default alarm URI shows the alarm request was carried out and not only started.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void refreshExpandsTheListAgain() throws Exception {
		if (!expandable()) {
			// Screens that cannot expand must not offer refresh in their options menu.
			final MenuBuilder options = new MenuBuilder(screen);
			screen.onCreateOptionsMenu(options);
			assertFalse(options.findItem(R.id.refresh) != null);
			return;
		}
		// Cleared so that the EXPAND started by refresh is the first entry.
		host.started.clear();
		menu(R.id.refresh);
				assertEquals("com.music.newpunjabisongs." + name + ".PlaylistManager.action.EXPAND", host.started.get(0).getAction());
		// After the expansion the list still shows one row per title.
		assertEquals(titles.length, rows().getChildCount());
	}

	/**
	 * The small 320×260dp configuration is where the last row is reached by scrolling, which the
	 * check compares against that row's top.
	 */
	@Test
	@Config(qualifiers = "w320dp-h260dp")
	public void goToCurrentTrackScrollsToThePlayingRow() {
		final int last = titles.length - 1;
		menu(R.id.goto_current_track);
		// With nothing played yet, the menu only toasts no_current_track.
		assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		rows().getChildAt(last).performClick();
		host.settle();
		menu(R.id.goto_current_track);
		// Idling lets any pending scroll finish before scrollY is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(rows().getChildAt(last).getTop(), screen.findViewById(R.id.recycler).getScrollY());
	}

	@Test
	public void actionOnAStalePositionShowsTheError() {
		// Its id equals the row count, one past the last row index; with group SHARE it acts as a
		// context pick on a row that does not exist.
		final RoboMenuItem item = new RoboMenuItem(titles.length);
		item.setGroupId(SHARE);
		screen.onContextItemSelected(item);
		assertEquals(host.app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
	}
}
