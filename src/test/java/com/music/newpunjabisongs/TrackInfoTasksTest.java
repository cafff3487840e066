/*
 * Tests RemoteInfoTask and AssetInfoTask by running each as an AsyncTask and then draining the
 * main looper so that their listeners run. A local HttpServer on a free port answers only /7.html,
 * with whatever status and body the current test stored, while the task is handed a ";stream.mp3"
 * URL on that host. Parsed values therefore arrive only if the task derives the page from the
 * stream URL. The asset case drives MediaMetadataRetriever through Robolectric's shadow, which
 * stores tags or an exception per data source.
 */
package com.music.newpunjabisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The lookups as the screens start them, on a stream server's /7.html page and on a bundled track. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    /**
     * These are volatile because the server's handler thread reads the status and page that lookUp
     * sets on the test thread.
     */
    private volatile int status;
    private volatile String page;
    /**
     * Records the order of listener callbacks, for example "[error URL -3, result]"; lookUp clears
     * it before each run.
     */
    private final List<String> calls = new ArrayList<>();
    private TrackInfo2 result;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which lookUp reads back through getAddress. A
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The exact byte length is sent as the response length, so the client receives a
            // fixed-length body rather than a chunked one.
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Runs one RemoteInfoTask to completion against the local server and returns the URL it was
     * given, which the error callback is expected to echo.
     */
    private String lookUp(int status, String page) throws Exception {
        this.status = status;
        this.page = page;
        calls.clear();
        final String url = "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
        finish(new RemoteInfoTask(new RemoteInfoTask.ResultListener() {
            @Override
            public void onResult(TrackInfo2 info) {
                calls.add("result");
                result = info;
            }

            @Override
            public void onError(String url, int code) {
                calls.add("error " + url + " " + code);
            }
        }).execute(url));
        return url;
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits at most ten seconds for the background work and throws a TimeoutException
        // otherwise. onPostExecute is posted to the main looper, so idle() is what actually runs
        // it and the listener.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteInfoReadsTheSevenValues() throws Exception {
        // The body holds comma-separated values: the first six are read as the numbers 12, 1, 30,
        // 100, 9 and 128 in the order asserted below, and the rest, including its comma, becomes
        // the title.
        lookUp(200, "<html><head></head><body>12,1,30,100,9,128,Singer - Song, Part 2</body></html>");
        assertEquals("[result]", calls.toString());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Singer - Song, Part 2", result.getStreamTitle());
    }

    @Test
    public void remoteInfoFailureReportsTheUrlThenEmpty() throws Exception {
        String url = lookUp(200, "<html><body>It works!</body></html>");
        // A 200 page without the values reports code -3, and a 404 reports -1. Each error is
        // followed by a result call that carries the shared TrackInfo2.empty() instance.
        assertEquals("[error " + url + " -3, result]", calls.toString());
        assertSame(TrackInfo2.empty(), result);
        url = lookUp(404, "Not found");
        assertEquals("[error " + url + " -1, result]", calls.toString());
        assertSame(TrackInfo2.empty(), result);
    }

    @Test
    public void assetInfoReadsTheTagsOrGivesNull() throws Exception {
        final TrackInfo[] info = new TrackInfo[1];
        // The shadow keys metadata by data source, so the source is built from the same
        // descriptor, offset and length that the task will receive.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_a.wav");
        final DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        finish(new AssetInfoTask(result -> info[0] = result).execute(afd));
        assertEquals("Singer", info[0].artist);
        assertEquals("Tones", info[0].album);
        assertEquals("2024", info[0].year);

        // A fresh descriptor is opened whose source is set to throw. assertNull then shows that
        // the listener was called again with null, overwriting the earlier result.
        afd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_a.wav");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new IllegalArgumentException());
        finish(new AssetInfoTask(result -> info[0] = result).execute(afd));
        assertNull(info[0]);
    }
}
