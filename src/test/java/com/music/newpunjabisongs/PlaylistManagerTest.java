/*
 * Drives Audio462569_PlaylistManager as an intent service on the test thread and checks the
 * broadcasts it sends and the status it records. Each test builds a LOAD or EXPAND intent and
 * hands it to run. run creates the service, calls handleIntent synchronously, then idles the main
 * looper so LocalBroadcastManager delivers the queued broadcasts into received. EXPAND needs a
 * placeholder set first through the static setCurrentPlaylist, so the current playlist is shared
 * state that every expand call overwrites. Listing tests point a manager's track arrays at a local
 * HTTP server started before each test, and the cancel tests call onStartCommand directly to send
 * CANCEL before or during an expansion.
 */
package com.music.newpunjabisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio462569's playlist manager, started with the intents its screen sends; the other eleven run the same code. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Name inside the app's private files directory, where getFileStreamPath and openFileOutput
	 * resolve it; LOAD reads from it and EXPAND saves to it.
	 */
	private static final String FILE = "Audio462569_playlist.json";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), passed as the maximum age so that a file
	 * saved moments earlier counts as fresh.
	 */
	private static final long DAY = 86400000L;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast the receiver gets, in arrival order; run clears it first, so each call sees
	 * only its own broadcasts.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private HttpServer server;

	@Before
	public void listen() throws Exception {
		final IntentFilter filter = new IntentFilter();
		// Listens for the five result actions, so an error shows up in received as well as the
		// expected outcome.
		for (String action : new String[] { Audio462569_PlaylistManager.MANAGER_BROADCAST_ERROR,
				Audio462569_PlaylistManager.MANAGER_BROADCAST_PLAYLIST_LOADED, Audio462569_PlaylistManager.MANAGER_BROADCAST_PLAYLIST_NOT_LOADED,
				Audio462569_PlaylistManager.MANAGER_BROADCAST_PLAYLIST_EXPANDED, Audio462569_PlaylistManager.MANAGER_BROADCAST_PLAYLIST_SAVED }) {
			filter.addAction(action);
		}
		// Intent matching only needs each category of the broadcast to be in the filter, so
		// intents without categories still match after DEFAULT is added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Port 0 lets the system pick a free port, which managerOfList reads back from getAddress;
		// tests that need a listing add their own context.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.start();
	}

	@After
	public void stop() {
		// Unregistering stops later broadcasts from landing in this test's list.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	/** Hands the intent, as startService records it, to a new manager; returns the broadcast actions. */
	private List<String> run(Intent intent) {
		// Under Robolectric, startService only records the intent, and getNextStartedService
		// returns it with its component set, in the form a screen's startService call would
		// produce.
		app.startService(intent);
		return run(Robolectric.buildIntentService(Audio462569_PlaylistManager.class, shadowOf(app).getNextStartedService()));
	}

	private List<String> run(IntentServiceController<?> controller) {
		received.clear();
		// create runs onCreate, then handleIntent calls onHandleIntent on this thread, so the work
		// is finished when it returns.
		controller.create().handleIntent();
		// LocalBroadcastManager delivers through the main looper, so without idling here received
		// would still be empty.
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> actions = new ArrayList<>();
		for (Intent intent : received) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	/**
	 * Status extra of the newest broadcast; it throws IndexOutOfBoundsException when nothing was
	 * broadcast.
	 */
	private String lastStatus() {
		return received.get(received.size() - 1).getStringExtra(Audio462569_PlaylistManager.MANAGER_EXTRA_STATUS);
	}

	/**
	 * maxAge is the oldest saved file LOAD accepts: DAY keeps a just-saved file fresh, while 1
	 * makes it stale once more than a millisecond has passed.
	 */
	private Intent load(long maxAge) {
		final Intent intent = new Intent(Audio462569_PlaylistManager.MANAGER_ACTION_LOAD, null, app, Audio462569_PlaylistManager.class);
		intent.putExtra(Audio462569_PlaylistManager.MANAGER_EXTRA_FILENAME, FILE);
		intent.putExtra(Audio462569_PlaylistManager.MANAGER_EXTRA_MAXAGE, maxAge);
		return intent;
	}

	/** The screen's EXPAND, after it has handed the manager its empty placeholder list. */
	private Intent expand() {
		final Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
		placeholder.name = "Audio462569/playlist_2";
		// The placeholder goes into static state, replacing whatever list an earlier test or run
		// left there.
		Audio462569_PlaylistManager.setCurrentPlaylist(placeholder.build());
		final Intent intent = new Intent(Audio462569_PlaylistManager.MANAGER_ACTION_EXPAND, null, app, Audio462569_PlaylistManager.class);
		// The arrays are passed as resource ids, not values, so the manager reads them through its
		// own getResources, which managerOfList overrides.
		intent.putExtra(Audio462569_PlaylistManager.MANAGER_EXTRA_FILES_RES_ID, R.array.Audio462569_track_files);
		intent.putExtra(Audio462569_PlaylistManager.MANAGER_EXTRA_TITLES_RES_ID, R.array.Audio462569_track_titles);
		intent.putExtra(Audio462569_PlaylistManager.MANAGER_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio462569_track_descriptions);
		intent.putExtra(Audio462569_PlaylistManager.MANAGER_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio462569_track_types);
		intent.putExtra(Audio462569_PlaylistManager.MANAGER_EXTRA_FILENAME, FILE);
		// Makes EXPAND write the expanded list to FILE, which the following loads read back.
		intent.putExtra(Audio462569_PlaylistManager.MANAGER_EXTRA_SAVE_AFTER_EXPANDING, true);
		return intent;
	}

	/** A manager whose track arrays hold one .m3u entry at the given path of the local server. */
	private Audio462569_PlaylistManager managerOfList(String path) {
		// Built on the port picked in listen, so the manager's request reaches the handler the
		// test registers for path.
		final String url = "http://localhost:" + server.getAddress().getPort() + path;
		final Resources real = app.getResources();
		// Only the files and types arrays are replaced, each with a single entry; titles and
		// descriptions still come from the real resources.
		final Resources withList = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return id == R.array.Audio462569_track_files ? new String[] { url }
						: id == R.array.Audio462569_track_types ? new String[] { "playlist file" } : super.getStringArray(id);
			}
		};
		// The manager is instantiated directly so that getResources can be overridden;
		// IntentServiceController.of then attaches it as a service.
		return new Audio462569_PlaylistManager() {
			@Override
			public Resources getResources() {
				return withList;
			}
		};
	}

	@Test
	public void expandedListIsSavedAndLoadsBackFresh() {
		// Before anything is saved, LOAD finds no file and reports NOT_LOADED with status
		// NOT_FOUND.
		assertEquals(Audio462569_PlaylistManager.MANAGER_BROADCAST_PLAYLIST_NOT_LOADED, run(load(DAY)).get(0));
		assertEquals(PlaylistStatus.NOT_FOUND.name(), lastStatus());

		final Intent expand = expand();
		// The player receives the placeholder before EXPAND runs; the check after the expansion
		// still expects it to see three tracks.
		final AudioService player = Robolectric.buildService(AudioService.class).create().get();
		player.setPlaylist(Audio462569_PlaylistManager.getCurrentPlaylist());
		assertEquals(Audio462569_PlaylistManager.MANAGER_BROADCAST_PLAYLIST_EXPANDED, run(expand).get(0));
		// getStatus returns the stored status as an enum, while lastStatus gives the name carried
		// in the broadcast.
		assertEquals(PlaylistStatus.SAVED, Audio462569_PlaylistManager.getStatus(app));
		assertTrue(app.getFileStreamPath(FILE).exists());
		final Playlist expanded = Audio462569_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		// The player of the list gets the expanded tracks
		assertEquals(3, player.getPlaylist().size());

		// A second LOAD within a day of saving reads FILE back and reports FRESH.
		assertEquals(Audio462569_PlaylistManager.MANAGER_BROADCAST_PLAYLIST_LOADED, run(load(DAY)).get(0));
		assertEquals(PlaylistStatus.FRESH, Audio462569_PlaylistManager.getStatus(app));
		final Playlist loaded = Audio462569_PlaylistManager.getCurrentPlaylist();
		// The loaded list must be a new object that matches the expanded one in both items and
		// order.
		assertTrue(loaded != expanded && loaded.isSameList(expanded) && loaded.hasSameOrder(expanded));
		assertEquals("Local radio", loaded.getItem(2).title);
		// Item types survive the save and load: the third track is live and the first is an asset.
		assertTrue(loaded.getItem(2).type.isLive() && loaded.getItem(0).isAsset());
	}

	@Test
	public void staleAndCorruptFilesAreNotLoaded() throws Exception {
		// Expanding with SAVE_AFTER_EXPANDING writes FILE for the loads below.
		run(expand());
		// Sleeping 5 ms makes the file older than the 1 ms maximum age passed next, so LOAD
		// reports STALE.
		Thread.sleep(5);
		assertEquals(Audio462569_PlaylistManager.MANAGER_BROADCAST_PLAYLIST_NOT_LOADED, run(load(1)).get(0));
		assertEquals(PlaylistStatus.STALE.name(), lastStatus());

		// Overwrites FILE with JSON cut off after its first key, which cannot be parsed.
		try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("{\"timestamp\": ".getBytes(StandardCharsets.UTF_8));
		}
		// With an unparseable file, LOAD reports ERROR_LOADING rather than STALE or NOT_FOUND.
		assertEquals(Audio462569_PlaylistManager.MANAGER_BROADCAST_PLAYLIST_NOT_LOADED, run(load(0)).get(0));
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), lastStatus());
	}

	@Test
	public void listingExpandsIntoItsTracks() {
		// Besides its two URLs, the listing holds a header line, an EXTINF line and a blank line;
		// only the two URLs are expected to become tracks, in file order.
		server.createContext("/list.m3u", exchange -> {
			final byte[] body = "#EXTM3U\n#EXTINF:-1,One\nhttp://localhost/one.mp3\n\nhttp://localhost/two.mp3\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		final Intent intent = expand();
		// A controller is passed instead of an intent because the manager here is the one built by
		// managerOfList, not one from startService.
		assertEquals(Audio462569_PlaylistManager.MANAGER_BROADCAST_PLAYLIST_EXPANDED,
				run(IntentServiceController.of(managerOfList("/list.m3u"), intent)).get(0));
		final Playlist expanded = Audio462569_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, expanded.size());
		assertEquals("http://localhost/two.mp3", expanded.getUri(1));
		// A track taken from a listing is expected to be downloadable.
		assertTrue(expanded.getItem(0).isDownloadable());
	}

	@Test
	public void listingWithAnUnreadableNameFailsToExpand() {
		server.createContext("/odd.m3u", exchange -> {
			// A bare % that is not followed by two hex digits is not a valid percent escape in a
			// URL.
			final byte[] body = "http://localhost/100%.mp3\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// The failure comes as ERROR with status ERROR_EXPANDING, not as EXPANDED with fewer
		// tracks.
		assertEquals(Audio462569_PlaylistManager.MANAGER_BROADCAST_ERROR,
				run(IntentServiceController.of(managerOfList("/odd.m3u"), expand())).get(0));
		assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), lastStatus());
	}

	@Test
	public void cancelBeforeExpandIsReportedOnce() {
		final Intent intent = expand();
		// create only runs onCreate; the intent is not handled yet.
		final Audio462569_PlaylistManager manager = Robolectric.buildIntentService(Audio462569_PlaylistManager.class, intent).create().get();
		// CANCEL goes straight through onStartCommand, with start id 1, before the expand intent
		// is handled.
		manager.onStartCommand(new Intent(Audio462569_PlaylistManager.MANAGER_ACTION_CANCEL, null, app, Audio462569_PlaylistManager.class), 0, 1);
		// Clearing after the cancel leaves only the broadcasts caused by handling the expand
		// intent.
		received.clear();
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one broadcast: the cancelled expansion is reported once, with no further result
		// after it.
		assertEquals(1, received.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), lastStatus());
	}

	@Test
	public void cancelDuringExpandOfSlowListing() throws Exception {
		final CountDownLatch requested = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		server.createContext("/slow.m3u", exchange -> {
			// A length of 0 makes HttpServer send the body chunked, so the header line can be
			// flushed before the rest of the body exists.
			exchange.sendResponseHeaders(200, 0);
			final OutputStream body = exchange.getResponseBody();
			body.write("#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
			body.flush();
			// Signals that the manager has started reading the listing.
			requested.countDown();
			try {
				// Holds back the rest of the body until the test has sent CANCEL; the 5 s bound
				// lets a stuck test still end.
				release.await(5, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
			body.write("http://localhost/late.mp3\n".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		final Audio462569_PlaylistManager manager = managerOfList("/slow.m3u");
		final Intent intent = expand();
		IntentServiceController.of(manager, intent).create();
		received.clear();
		// onHandleIntent runs on its own thread because it blocks on the held listing while the
		// test thread sends CANCEL.
		final Thread worker = new Thread(() -> manager.onHandleIntent(intent));
		worker.start();
		// Waiting for the request makes CANCEL arrive in the middle of the expansion rather than
		// before it starts.
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		manager.onStartCommand(new Intent(Audio462569_PlaylistManager.MANAGER_ACTION_CANCEL, null, app, Audio462569_PlaylistManager.class), 0, 2);
		// Releasing only after CANCEL lets the blocked read finish with the cancel already
		// recorded.
		release.countDown();
		// The join is bounded so that a manager that never returns cannot hang the test run.
		worker.join(5000);
		// Delivers the broadcasts the worker queued while it ran.
		shadowOf(Looper.getMainLooper()).idle();
		// The cancelled expansion is reported as ERROR carrying CANCELLED_EXPANDING, not as
		// EXPANDED with the late track.
		assertEquals(Audio462569_PlaylistManager.MANAGER_BROADCAST_ERROR, received.get(0).getAction());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), lastStatus());
	}
}
