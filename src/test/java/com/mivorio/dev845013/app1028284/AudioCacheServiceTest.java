/*
 * Drives AudioCacheService under Robolectric against a local HTTP server, running each helper
 * service it starts by hand. A test sends a command, takes the next started service intent, and
 * runs it synchronously. It then idles the main looper so the local broadcasts land in broadcasts
 * and lastBroadcast. Downloads that must be interrupted run on a real worker thread while the
 * server is held busy, so a cancel can arrive mid-transfer. The service list lets one test start a
 * second service, and tearDown destroys them all along with the receiver and the server.
 */
package com.mivorio.dev845013.app1028284;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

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
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The package prefix shared by every action and extra name built below.
     */
    private static final String P = "com.mivorio.dev845013.app1028284.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<ServiceController<AudioCacheService>>();
    private Intent lastBroadcast;
    private LocalHttpServer server;
    private BroadcastReceiver receiver;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        IntentFilter filter = new IntentFilter();
        // Listens for all five cache broadcasts; each is recorded by the part after the broadcast
        // prefix, such as "DOWNLOADED".
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
                // Kept so a test can read the extras of the last broadcast.
                lastBroadcast = intent;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service under test is the first one created; tests that need another one add it
        // later.
        service = startService();
    }

    /** The broadcast manager outlives a test, so every receiver leaves with it. */
    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    private AudioCacheService startService() {
        // Inserts at the front, so services.get(0) is always the newest controller and remove(0)
        // takes that one off.
        services.add(0, Robolectric.buildService(AudioCacheService.class).create());
        return services.get(0).get();
    }

    private void command(String action, String uri) {
        // Every command uses start id 1 and carries the URI as FROM_URI.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
    }

    /** Runs the loader, saver or downloader the service started, and delivers its broadcasts. */
    private void run(Class<? extends android.app.IntentService> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails the test if the next started service is not of the expected class, so the order of
        // starts is checked too.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // handleIntent does the work on the test thread and finishes before the looper idles.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        // Delivers the broadcasts that the work posted to the main thread.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs a download request on a worker and hands its downloader to during while the transfer waits. */
    private void downloadHeld(Intent request, Consumer<FileDownloader> during) throws Exception {
        // Built but not run; the worker below calls onHandleIntent on it directly.
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // An unfinished request holds the server's only thread, so the download waits for during.
        try (Socket blocker = new Socket("127.0.0.1", new URL(server.url("/")).getPort())) {
            // Sends a request line with no closing blank line, so the server keeps reading this
            // request's headers.
            blocker.getOutputStream().write("GET / HTTP/1.1\r\n".getBytes(StandardCharsets.UTF_8));
            Thread worker = new Thread(() -> downloader.onHandleIntent(request));
            worker.start();
            // Polls every 5 ms until the downloader sets progressListener; during runs only after
            // that.
            while (downloader.progressListener == null) {
                Thread.sleep(5);
            }
            during.accept(downloader);
            // Finishing the held request frees the server to answer the download.
            blocker.getOutputStream().write("\r\n".getBytes(StandardCharsets.UTF_8));
            // Waits for onHandleIntent to return before the looper is idled and the broadcasts are
            // delivered.
            worker.join();
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void downloadCachesTheTrackAndStartsTheAutoplayIntent() throws Exception {
        server.serve("/t.mp3", "audio/mpeg", "audio bytes");
        String url = server.url("/t.mp3");
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // AUTOPLAY comes with a PendingIntent for AudioService's PLAY action, which the test
        // expects to be started once the file is cached.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        run(FileDownloader.class);

        CacheItem item = service.getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals("audio bytes", new String(Files.readAllBytes(new File(service.getFilePath(url)).toPath()), StandardCharsets.UTF_8));
        assertEquals("audio/*", server.acceptHeaders.get("/t.mp3"));
        assertEquals("[DOWNLOADED]", broadcasts.toString());
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void aRefusedMimeTypeIsAnError() {
        // A text/html page, which the downloader refuses by its content type.
        server.serve("/page", "text/html; charset=utf-8", "<html></html>");
        String url = server.url("/page");
        command("DOWNLOAD", url);
        run(FileDownloader.class);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertEquals("[ERROR]", broadcasts.toString());
        assertEquals(url, lastBroadcast.getStringExtra(P + "extra.FILE"));
        // The error message names the refused type, and no partial file stays behind.
        assertTrue(lastBroadcast.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void aTrackAlreadyCachedLeavesNoDownloadRunning() throws Exception {
        server.serve("/a.mp3", "audio/mpeg", "a").serve("/b.mp3", "audio/mpeg", "b");
        // Switches to a named cache file and loads it before any download, so the saver writes to
        // kept_cache.dat.
        service.setCurrentFile("kept_cache.dat");
        run(AudioCacheLoader.class);
        command("DOWNLOAD", server.url("/a.mp3"));
        run(FileDownloader.class);
        run(AudioCacheSaver.class);

        // A repeated request for a cached URI starts no downloader at all.
        command("DOWNLOAD", server.url("/a.mp3"));
        assertEquals(null, shadowOf(app).getNextStartedService());
        command("DOWNLOAD", server.url("/b.mp3"));
        run(FileDownloader.class);
        run(AudioCacheSaver.class);

        // After the second download finishes, the service has left the foreground and shows no
        // notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("kept_cache.dat")).isCached(server.url("/b.mp3")));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        server.serve("/d.mp3", "audio/mpeg", "audio");
        String url = server.url("/d.mp3");
        command("DOWNLOAD", url);
        run(FileDownloader.class);
        String path = service.getFilePath(url);
        // Runs AsyncTasks inline from here on, so the delete ends within the idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        command("DELETE", url);
        shadowOf(getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(service.getItem(url).downloaded);
        // One broadcast for each finished step: the download, then the delete.
        assertEquals("[DOWNLOADED, DELETED]", broadcasts.toString());
    }

    @Test
    public void savedEntriesComeBackOnLoad() {
        service.setCurrentFile("saved_cache.dat");
        run(AudioCacheLoader.class);
        // Sets an entry by hand as cached, DOWNLOADED and progress 7; all three must survive the
        // save and the reload.
        service.setItemCached("k", true);
        service.setItemStatus("k", CacheItem.CacheState.DOWNLOADED);
        service.setCacheProgress("k", 7);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        run(AudioCacheSaver.class);
        // As in a new process: only the file holds the entries now.
        services.remove(0).destroy();
        AudioCacheService.putCache("saved_cache.dat", null);

        AudioCacheService other = startService();
        // The second service loads the same file through the FILENAME extra before that file is
        // made current.
        other.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "saved_cache.dat"), 0, 1);
        run(AudioCacheLoader.class);
        other.setCurrentFile("saved_cache.dat");

        CacheItem item = other.getItem("k");
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(7, item.progress);
        assertEquals("[ERROR, SAVED]", broadcasts.toString());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedInThatFile() throws Exception {
        server.serve("/u.mp3", "audio/mpeg", "audio");
        String url = server.url("/u.mp3");
        service.setCurrentFile("first_cache.dat");
        run(AudioCacheLoader.class);
        command("DOWNLOAD", url);
        // Takes the queued download request before switching files, so the request was issued
        // while first_cache.dat was current.
        Intent request = shadowOf(app).getNextStartedService();
        service.setCurrentFile("second_cache.dat");
        // Clears the queue so that run below finds the updater the download starts, not an older
        // intent.
        shadowOf(app).clearStartedServices();
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        run(AudioCacheUpdater.class);

        // The URL is marked in the file that was current when it was requested, and the
        // now-current cache has no entry for it.
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("first_cache.dat")).isCached(url));
        assertFalse(service.hasItem(url));
        assertEquals("[ERROR, DOWNLOADED]", broadcasts.toString());
    }

    @Test
    public void aCancelledDownloadReportsCancelled() throws Exception {
        server.serve("/c.mp3", "audio/mpeg", "audio");
        String url = server.url("/c.mp3");
        command("DOWNLOAD", url);
        // The cancel is issued while the transfer is held. cancelDownload starts a cancel intent,
        // which is delivered straight to the running downloader with start id 2.
        downloadHeld(shadowOf(app).getNextStartedService(), downloader -> {
            service.cancelDownload(url);
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        });

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        // A cancelled download sends none of the watched broadcasts.
        assertEquals("[]", broadcasts.toString());
    }

    @Test
    public void aCancelWithNoExtrasCancelsTheRunningDownload() throws Exception {
        server.serve("/c.mp3", "audio/mpeg", "audio");
        String url = server.url("/c.mp3");
        command("DOWNLOAD", url);
        // A CANCEL with no FROM_URI stops whatever download is running.
        downloadHeld(shadowOf(app).getNextStartedService(), downloader -> downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 2));

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelThatMatchesNoRunningDownloadIsNotRunAsADownload() {
        server.serve("/q.mp3", "audio/mpeg", "audio");
        String url = server.url("/q.mp3");
        command("DOWNLOAD", url);
        // The cancel arrives before the downloader has started any work.
        service.cancelDownload(url);
        run(FileDownloader.class);
        // Nothing was running when the cancel came, so the downloader queued it behind the download.
        run(FileDownloader.class);

        // The download still completed, so the early cancel changed nothing.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertEquals("[DOWNLOADED]", broadcasts.toString());
    }

    @Test
    public void downloadsEndingAfterACacheFileSwitchLeaveTheForeground() throws Exception {
        server.serve("/page", "text/html; charset=utf-8", "<html></html>").serve("/c.mp3", "audio/mpeg", "audio");
        String url = server.url("/c.mp3");
        service.setCurrentFile("left_cache.dat");
        run(AudioCacheLoader.class);
        command("DOWNLOAD", server.url("/page"));
        command("DOWNLOAD", url);
        // Both downloads are queued while left_cache.dat is current; the first is refused as
        // text/html and the second is cancelled during transfer.
        Intent refused = shadowOf(app).getNextStartedService(), cancelled = shadowOf(app).getNextStartedService();
        // Both of them end after the switch to next_cache.dat.
        service.setCurrentFile("next_cache.dat");
        Robolectric.buildIntentService(FileDownloader.class, refused).create().handleIntent();
        downloadHeld(cancelled, downloader -> downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url), 0, 2));

        // With neither download still running, the service must be out of the foreground with no
        // notification left.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
    }
}
