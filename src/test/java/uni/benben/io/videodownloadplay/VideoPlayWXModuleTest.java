/*
 * Drives VideoPlayWXModule through PluginTestFunction with {type, url} options and reads back the
 * JSON callbacks, whose "message" array starts with a tag such as jindu, lujing or shibai. An HTTP
 * server inside the test serves the files map, logs each path in requests, and stalls any /hold/
 * path until held opens or 20 s pass, which keeps a download half done for the pause and delete
 * tests. Some tests run DownloadTask through TaskDispatcher directly instead. tearDown destroys
 * the module and releases held.
 */
package uni.benben.io.videodownloadplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import uni.benben.io.videodownloadplay.m3u8downloader.DownloadTask;
import uni.benben.io.videodownloadplay.m3u8downloader.OnM3U8DownloadListener;
import uni.benben.io.videodownloadplay.m3u8downloader.TaskDispatcher;
import uni.benben.io.videodownloadplay.m3u8downloader.utils.MUtils;
import uni.benben.io.videodownloadplay.ui.FullScreenActivity;

/** The module as the JS host calls it, against an HTTP server on 127.0.0.1 inside the test. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayWXModuleTest {
    /**
     * The map is keyed by request path; a path not in it answers 404.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * The log lets tests count how often a path was fetched.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * A one-shot latch: once released, every /hold/ request, earlier or later, goes through.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    /**
     * Callbacks arrive on download threads; a blocking queue lets a test wait for them with a
     * timeout.
     */
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    /**
     * Both kinds of callback land in one queue, so the tests do not depend on which one the module
     * uses.
     */
    private final JSCallback callback = new JSCallback() {
        @Override
        public void invoke(Object data) {
            messages.add(String.valueOf(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            messages.add(String.valueOf(data));
        }
    };
    private HttpServer server;
    private String base;
    private Activity activity;
    private VideoPlayWXModule module;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            try {
                if (path.startsWith("/hold/")) {
                    held.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // This restores the interrupt flag, then answers anyway.
                Thread.currentThread().interrupt();
            }
            byte[] body = files.get(path);
            // A length of -1 tells HttpServer there is no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        // A thread pool, so a request stalled on /hold/ does not block the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (int i = 0; i < 3; i++) {
            files.put("/v/seg" + i + ".ts", ("segment " + i).getBytes(StandardCharsets.UTF_8));
        }
        // A relative, a root-relative and an absolute segment URI.
        files.put("/v/index.m3u8", text("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXTINF:9.5,\n/v/seg1.ts\n"
                + "#EXTINF:4,\n" + base + "/v/seg2.ts\n#EXT-X-ENDLIST\n"));
        // The first segment comes at once and the second stalls, so a download of it stops at half
        // way.
        files.put("/p/index.m3u8", text("#EXTM3U\n#EXTINF:5,\n/v/seg0.ts\n#EXTINF:5,\n/hold/seg1.ts\n#EXT-X-ENDLIST\n"));
        // The same playlist under another url gets its own folder and its own task.
        files.put("/q/index.m3u8", files.get("/p/index.m3u8"));
        files.put("/hold/seg1.ts", text("held segment"));
        // 2048 zero bytes, which format as 2.00KB.
        files.put("/v/a.mp4", new byte[2048]);
        activity = Robolectric.setupActivity(Activity.class);
        // With the permissions already granted, the module's calls act at once instead of asking.
        shadowOf(activity.getApplication()).grantPermissions(VideoPlayWXModule.PERMISSIONS);
        module = new VideoPlayWXModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
    }

    @After
    public void tearDown() {
        module.destroy();
        // Releasing held lets a handler still waiting return instead of sitting out its 20 s.
        held.countDown();
        server.stop(0);
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private void call(String type, String url) {
        JSONObject options = new JSONObject();
        options.put("type", type);
        options.put("url", url);
        module.PluginTestFunction(options, callback);
    }

    /** Waits for the next message whose first item is tag, and returns its items. */
    private List<String> await(String tag) throws InterruptedException {
        // Each wait lasts up to 10 s. Messages with other tags are dropped, so an await consumes
        // everything before its match.
        for (String message; (message = messages.poll(10, TimeUnit.SECONDS)) != null; ) {
            List<String> items = JSON.parseObject(message).getJSONArray("message").toJavaList(String.class);
            if (items.get(0).equals(tag)) {
                return items;
            }
        }
        throw new AssertionError("no " + tag + " message");
    }

    /**
     * The same folder DownloadTask writes the url into.
     */
    private File dirOf(String url) {
        return new File(MUtils.getSaveFileDir(url));
    }

    @Test
    public void downloadOfPlaylistSavesSegmentsAndLocalPlaylist() throws Exception {
        String url = base + "/v/index.m3u8";
        call("download", url);
        // A jindu message carries the url at index 2, a lujing message at index 1.
        assertEquals(url, await("jindu").get(2));
        List<String> success = await("lujing");
        assertEquals(url, success.get(1));
        String local = new String(Files.readAllBytes(new File(dirOf(url), "local.m3u8").toPath()), StandardCharsets.UTF_8);
        // TARGETDURATION is the ceiling of the longest duration, 10.0, giving 10.
        assertTrue(local, local.contains("#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.0,\n0.ts\n#EXTINF:9.5,\n1.ts\n"));
        // Durations are written as Java doubles, so "4" in the source comes out as 4.0.
        assertTrue(local, local.endsWith("#EXTINF:4.0,\n2.ts\n#EXT-X-ENDLIST\n"));
        for (int i = 0; i < 3; i++) {
            assertEquals("segment " + i, new String(Files.readAllBytes(new File(dirOf(url), i + ".ts").toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void downloadOfMp4SavesFileUnderNameWithoutTag() throws Exception {
        // The folder is named after the whole url, tag included; the file is named without the
        // tag.
        String url = base + "/v/a.mp4$xunlei";
        call("download", url);
        // Index 3 of lujing is the formatted size: 2048 bytes gives 2.00KB.
        assertEquals("2.00KB", await("lujing").get(3));
        assertEquals(2048, new File(dirOf(url), "a.mp4").length());
    }

    @Test
    public void pauseStopsHeldDownloadAndLaterDownloadFinishesIt() throws Exception {
        String url = base + "/p/index.m3u8";
        call("download", url);
        call("download", url);
        // This is the report after the first of two segments, while the second stalls on /hold/.
        assertEquals("50.0 ", await("jindu").get(1));
        messages.clear();
        long start = System.currentTimeMillis();
        call("pause", url);
        // pause returns quickly even though the worker is blocked reading from the server, because
        // the worker does not hold the lock while it waits.
        assertTrue(System.currentTimeMillis() - start < 5000);
        // The pause is reported as a jindu message still at 50.0, and nothing follows it.
        assertEquals("50.0 ", await("jindu").get(1));
        assertTrue(messages.isEmpty());
        assertFalse(new File(dirOf(url), "local.m3u8").exists());

        // Releasing held also frees the paused worker's request, but its data is discarded once
        // its stop check throws.
        held.countDown();
        call("download", url);
        await("lujing");
        assertTrue(new File(dirOf(url), "local.m3u8").exists());
        // 0.ts from the paused run is reused, not fetched again.
        assertEquals("the kept segment is not fetched again", 1, requests.stream().filter("/v/seg0.ts"::equals).count());
        assertEquals("a url already running is not started twice", 2, requests.stream().filter("/p/index.m3u8"::equals).count());
    }

    @Test
    public void deleteRemovesFoldersOfOneUrlAndOfTwoJoinedByBar() throws Exception {
        // Two of these downloads finish and two stall on /hold/, one of which is deleted while
        // running.
        String mp4 = base + "/v/a.mp4";
        String done = base + "/v/index.m3u8";
        String running = base + "/p/index.m3u8";
        String other = base + "/q/index.m3u8";
        for (String url : new String[]{mp4, done}) {
            call("download", url);
            await("lujing");
        }
        call("download", running);
        call("download", other);
        await("jindu");
        await("jindu");
        messages.clear();
        // delete answers with the plain text "0", not a JSON message.
        call("delete", mp4);
        assertEquals("0", messages.poll(10, TimeUnit.SECONDS));
        assertFalse(dirOf(mp4).exists());
        // Two urls joined by '|' are deleted in one call: one finished and one still running.
        call("delete", done + "|" + running);
        assertEquals("0", messages.poll(10, TimeUnit.SECONDS));
        // Both stalled downloads now go on, but only the one not deleted may write or report.
        held.countDown();
        assertEquals("a download still going reports its success", other, await("lujing").get(1));
        // This gives the deleted worker time to write, if it were going to.
        Thread.sleep(500);
        assertFalse(dirOf(done).exists());
        assertFalse("a deleted download writes nothing more", dirOf(running).exists());
    }

    /** Runs a task through the dispatcher and returns its first success or error. */
    private Object download(String url) throws InterruptedException {
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // keepPieces is true; poll returns null if neither report comes within 10 s.
        DownloadTask task = new DownloadTask(url, true);
        task.setOnProgressListener(new OnM3U8DownloadListener() {
            @Override
            public void onDownloadSuccess(DownloadTask task) {
                results.add(task.getState());
            }

            @Override
            public void onDownloadError(DownloadTask task, Throwable errorMsg) {
                results.add(errorMsg);
            }
        });
        TaskDispatcher.getInstance().enqueue(task);
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void masterPlaylistIsFollowedToItsFirstPlaylist() throws Exception {
        String url = base + "/m/master.m3u8";
        // The first variant, "../v/index.m3u8", resolves to /v/index.m3u8; the second must never
        // be requested.
        files.put("/m/master.m3u8", text("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000\n../v/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000\n/missing.m3u8\n"));
        assertEquals(DownloadTask.State.SUCCESS, download(url));
        // 2.ts shows that all three segments of the /v/ playlist were saved.
        assertTrue(new File(dirOf(url), "2.ts").exists());
        assertFalse(requests.contains("/missing.m3u8"));
    }

    @Test
    public void httpErrorAndPlaylistWithoutSegmentsReachOnDownloadError() throws Exception {
        // The HTTP message comes from open's check of the response code.
        assertTrue(String.valueOf(download(base + "/missing.m3u8")).contains("HTTP 404"));
        files.put("/empty.m3u8", text("#EXTM3U\n#EXT-X-ENDLIST\n"));
        assertTrue(String.valueOf(download(base + "/empty.m3u8")).contains("No segments"));
        call("download", base + "/missing.m3u8");
        // Through the module, the error text arrives at index 1 of a shibai message.
        assertTrue(await("shibai").get(1).contains("HTTP 404"));
    }

    @Test
    public void playOpensScreenThatPlaysTheDownloadedFile() throws Exception {
        // Each file is created empty at the path the module should find, so play opens it instead
        // of downloading: b.mp4 for both mp4 urls, tagged or not, and local.m3u8 for the playlist.
        for (String url : new String[]{base + "/v/b.mp4$xunlei", base + "/v/b.mp4", base + "/v/b.m3u8"}) {
            File file = new File(dirOf(url), url.endsWith("m3u8") ? "local.m3u8" : "b.mp4");
            file.getParentFile().mkdirs();
            file.createNewFile();
            call("play", url);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(FullScreenActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(file.getPath(), intent.getStringExtra("M3U8_URL"));
            // Starting the screen itself checks that its only content view plays that same path.
            FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
            VideoView view = (VideoView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(file.getPath(), shadowOf(view).getVideoPath());
        }
    }

    @Test
    public void playOfEmptyUrlShowsToastAndOfUrlNotOnDiskDownloadsIt() throws Exception {
        call("play", "");
        // An empty url gives this toast and starts no screen.
        assertEquals("播放路径不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        String url = base + "/v/index.m3u8";
        // With the permissions denied, play of a url not on disk starts a permission request,
        // whose intent has an action, instead of the player.
        shadowOf(activity.getApplication()).denyPermissions(VideoPlayWXModule.PERMISSIONS);
        call("play", url);
        assertNotNull("a permission request, not the player", shadowOf(activity).getNextStartedActivity().getAction());
        Thread.sleep(500);
        // Nothing has reached the server in the first 500 ms.
        assertTrue("no download before the permission is granted", requests.isEmpty());
        shadowOf(activity.getApplication()).grantPermissions(VideoPlayWXModule.PERMISSIONS);
        // The grant result now lets the held-back download run.
        module.onRequestPermissionsResult(123, VideoPlayWXModule.PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        File local = new File(dirOf(url), "local.m3u8");
        // The test polls for up to 10 s for the finished playlist.
        for (int i = 0; i < 100 && !local.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(local.exists());
    }

    @Test
    public void lostNetworkShowsToastOnceUntilDestroy() {
        // Two calls, so the single toast checked below shows that repeated calls do not register
        // the listener twice.
        call("pause", base + "/none.m3u8");
        call("pause", base + "/none.m3u8");
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network maps to state 0.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("网络断开，请检查网络", ShadowToast.getTextOfLatestToast());

        // After destroy the receiver is gone, so the same broadcast adds no toast.
        module.destroy();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
