package com.music.newpunjabisongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache service driven by its own intents, as the screens drive it, with the intents it starts
 * handed to the helper services, and a server on localhost for the remote files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EXTRA = "com.music.newpunjabisongs.extra.";
	private static final String SHARED = "audio_cache.dat", SCREEN = "Audio468810_cache.dat", OTHER = "other_cache.dat";
	private static final byte[] SONG = "not really a song".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SONG.length);
			exchange.getResponseBody().write(SONG);
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
			filter.addAction("com.music.newpunjabisongs.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		for (ServiceController<AudioCacheService> controller : services) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		for (String name : new String[] {SHARED, SCREEN, OTHER}) {
			AudioCacheService.putCache(name, null);
		}
		server.stop(0);
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/** @return An intent of the cache service, in the form the screens send it. */
	private Intent cacheIntent(String action, String uri) {
		return new Intent("com.music.newpunjabisongs.AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", uri);
	}

	private AudioCacheService start(Intent intent) {
		services.add(Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1));
		return services.get(services.size() - 1).get();
	}

	/** @return A service set up as a screen's connection does: the shared index, then the screen's own. */
	private AudioCacheService connect() {
		AudioCacheService service = start(cacheIntent("START", null));
		service.setCurrentFile(SHARED);
		service.preload(SCREEN);
		return service;
	}

	/**
	 * Hands each intent the app starts to the helper service it names, as the system would, until
	 * none is left, running the posted work in between.
	 *
	 * @return The intents for other services.
	 */
	@SuppressWarnings("unchecked")
	private List<Intent> runServices() throws Exception {
		List<Intent> others = new ArrayList<>();
		for (;;) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return others;
			}
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
			} else {
				others.add(intent);
			}
		}
	}

	/** @return The extra of each broadcast of the action received so far. */
	private List<String> received(String action, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith(".broadcast." + action)) {
				values.add(intent.getStringExtra(EXTRA + extra));
			}
		}
		return values;
	}

	@Test
	public void downloadStoresTheFileAndMarksItsItem() throws Exception {
		String uri = url("/song.mp3");
		AudioCacheService service = start(cacheIntent("DOWNLOAD", uri));
		assertTrue(runServices().isEmpty());
		assertTrue(service.isDownloaded(uri));
		assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		assertFalse(new File(service.getPartialPath(uri)).exists());
		assertTrue(received("STATUS_CHANGE", "STATUS").contains("DOWNLOADED"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// A second request finds the file and leaves the service out of the foreground.
		service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 2);
		assertTrue(runServices().isEmpty());
		assertEquals(1, received("ALREADY_IN_CACHE", "FROM_URI").size());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void autoplaySendsThePlayIntentOnceDownloaded() throws Exception {
		String uri = url("/song.mp3");
		Intent play = new Intent("com.music.newpunjabisongs.audio.action.PLAY", null, app, AudioService.class);
		Intent download = cacheIntent("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0));
		AudioCacheService service = start(download);
		assertEquals(FileDownloader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		List<Intent> others = runServices();
		assertEquals(1, others.size());
		assertEquals(play.getAction(), others.get(0).getAction());
		assertTrue(service.isDownloaded(uri));
	}

	@Test
	public void deleteRemovesTheFileAndClearsItsItem() throws Exception {
		String uri = url("/song.mp3");
		AudioCacheService service = start(cacheIntent("DOWNLOAD", uri));
		runServices();
		File file = new File(service.getFilePath(uri));
		service.onStartCommand(cacheIntent("DELETE", uri), 0, 2);
		runServices();
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(uri));
		assertEquals(List.of(file.getPath()), received("DELETED", "TO_PATH"));
	}

	@Test
	public void aMissingFileOrAnHtmlPageLeavesNoFileAndReportsAnError() throws Exception {
		String missing = url("/missing.mp3"), page = url("/page.mp3");
		AudioCacheService service = start(cacheIntent("DOWNLOAD", missing));
		service.onStartCommand(cacheIntent("DOWNLOAD", page), 0, 2);
		runServices();
		for (String uri : new String[] {missing, page}) {
			assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
			assertFalse(service.isDownloaded(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
			assertFalse(new File(service.getPartialPath(uri)).exists());
		}
		List<String> errors = received("ERROR", "FILE");
		assertEquals(2, errors.size());
		assertTrue(errors.get(0), errors.get(0).contains("404"));
		assertTrue(errors.get(1), errors.get(1).contains("text/html"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void theIndexIsSavedAndReadBackAfterARestart() throws Exception {
		String uri = url("/song.mp3");
		AudioCacheService service = connect();
		service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 2);
		runServices();
		String path = service.getFilePath(uri);
		services.remove(0).destroy();
		runServices();
		// The process ends: the registry of maps goes with it.
		AudioCacheService.putCache(SHARED, null);

		AudioCacheService again = connect();
		runServices();
		assertTrue(again.isDownloaded(uri));
		assertEquals(path, again.getFilePath(uri));
		assertTrue(new File(path).exists());
	}

	@Test
	public void anOlderScreenIndexIsMergedIntoTheSharedOneAndDeleted() throws Exception {
		String kept = url("/kept.mp3"), older = url("/older.mp3");
		for (String[] index : new String[][] {{SHARED, kept}, {SCREEN, older}}) {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.setStatus(index[1], CacheItem.CacheState.QUEUED);
			map.save(app, index[0]);
		}
		AudioCacheService service = connect();
		runServices();
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(kept).state);
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(older).state);
		assertFalse(app.getFileStreamPath(SCREEN).exists());
		services.remove(0).destroy();
		runServices();
		AudioCacheMap saved = AudioCacheMap.load(app, SHARED);
		assertTrue(saved.isInCache(kept) && saved.isInCache(older));
	}

	@Test
	public void aDownloadEndingAfterASwitchIsRecordedInTheIndexItWasMadeFor() throws Exception {
		String uri = url("/song.mp3");
		AudioCacheService service = connect();
		runServices();
		service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 2);
		service.setCurrentFile(OTHER);
		runServices();
		AudioCacheMap shared = AudioCacheMap.load(app, SHARED);
		assertTrue(shared.isDownloaded(uri));
		assertTrue(new File(shared.getFilePath(uri)).exists());
		assertFalse(service.isInCache(uri));
		assertEquals(List.of(uri), received("DOWNLOADED", "FROM_URI"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aFullIndexEvictsItsLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
		AudioCacheMap.directory = app.getFilesDir().getPath();
		List<String> deleted = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> deleted.add(uri + " " + result));
		for (String uri : new String[] {"a", "b"}) {
			map.setFilename(uri, uri + ".mp3");
			map.setDownloaded(uri, true);
			assertTrue(new File(map.getFilePath(uri)).createNewFile());
		}
		map.getItem("a");
		map.setStatus("c", CacheItem.CacheState.QUEUED);
		assertEquals(List.of("b true"), deleted);
		assertFalse(map.isInCache("b") || new File(app.getFilesDir(), "b.mp3").exists());
		assertTrue(map.isInCache("a") && new File(app.getFilesDir(), "a.mp3").exists());
	}
}
