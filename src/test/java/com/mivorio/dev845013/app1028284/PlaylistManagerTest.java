/*
 * Drives the playlist manager services by calling their request handler directly on the test
 * thread. Their resources return string arrays the test controls, a local HTTP server serves an
 * RSS feed, and a local broadcast receiver records every announcement. Each handled request
 * returns the status the manager stored, read back through its static readStatus, so tests check
 * the stored status, the broadcast sequence and the manager's static current playlist. Saved files
 * live in the application's private storage and persist between requests within a test. The same
 * expand, save and load cycle, the failure paths, cancel handling and the handover to a waiting
 * AudioService are repeated for every class in MANAGERS.
 */
package com.mivorio.dev845013.app1028284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * This prefix is shared by every extra key the managers read and write. Action names instead
     * come from each class's own getActionPrefix.
     */
    private static final String EXTRA = "com.mivorio.dev845013.app1028284.PlaylistManager.extra.";
    /**
     * The feed has three items: two with audio enclosures and one with only a title, and the
     * expand test expects the expanded list to gain just the two enclosure items. The channel
     * description, author, image URL and link are expected to become playlist fields, and the
     * first item's pubDate supplies its year.
     */
    private static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
        + "<title>Feed</title><link>http://localhost/show</link><description>A show</description>"
        + "<itunes:author>Host</itunes:author><image><url>http://localhost/show.png</url><title>Feed</title></image>"
        + "<item><title>Episode 2</title><description>Second</description><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>"
        + "<enclosure url=\"http://localhost/e2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
        + "<item><title>Notes only</title></item>"
        + "<item><title>Episode 1</title><enclosure url=\"http://localhost/e1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
        + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every broadcast the registered receivers got since the last handle call, in delivery
     * order.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private LocalHttpServer server;
    /**
     * These are the four arrays a manager reads, answered for ids 1 to 4: files, titles,
     * descriptions and track types. The first row's second file is the served feed, so that track
     * is a podcast to expand.
     */
    private String[][] arrays;

    @Before
    public void serveFeed() throws Exception {
        // This runs before each test, so every test gets its own server and a fresh arrays table
        // it may change before calling manager.
        server = new LocalHttpServer().serve("/feed.xml", "application/rss+xml", FEED);
        arrays = new String[][] {
            { "chime.ogg", server.url("/feed.xml"), "http://localhost/live" },
            { "Chime", "Feed", "Radio" },
            { "A chime", "", "A stream" },
            { "asset", "podcast", "stream" } };
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** A manager whose resources hold the four arrays as ids 1 to 4, as a screen's R.array would. */
    private <T extends Service> T manager(Class<T> type) throws Exception {
        Resources base = app.getResources();
        // getStringArray maps id n to arrays[n - 1], so the ids 1 to 4 passed in expand select the
        // four arrays. An id of 0 would index -1 and throw.
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays[id - 1];
            }
        };
        // The service is built by reflection, not by a Robolectric controller, so its base context
        // has to be attached by hand before onCreate.
        T service = type.newInstance();
        // attachBaseContext is protected on ContextWrapper, hence the reflective call. The
        // wrapping context answers getResources with the custom Resources and passes everything
        // else to the application.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext",
            ReflectionHelpers.ClassParameter.from(Context.class, new ContextWrapper(app) {
                @Override
                public Resources getResources() {
                    return res;
                }
            }));
        service.onCreate();
        String prefix = prefix(type);
        // The filter lists the five broadcasts a manager sends under its own action prefix.
        // Receivers are never unregistered, so each call to manager adds one more receiver that
        // feeds the same list.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // With the default category in the filter, broadcasts that carry CATEGORY_DEFAULT still
        // match; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return service;
    }

    /**
     * Each manager class has its own static getActionPrefix, so action strings must be built per
     * class.
     */
    private static String prefix(Class<?> type) throws Exception {
        return (String) type.getMethod("getActionPrefix").invoke(null);
    }

    /**
     * Calls a static one-argument method, private ones included. The null receiver works only
     * because the target is static.
     */
    private static Object call(Class<?> type, String name, Class<?> parameter, Object argument) throws Exception {
        Method method = type.getDeclaredMethod(name, parameter);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    /** Runs one request the way the worker thread does, then delivers the broadcasts. */
    private PlaylistStatus handle(Service service, Intent intent) throws Exception {
        // The list is cleared first so that actions() and broadcasts.get(0) describe only this
        // request.
        broadcasts.clear();
        Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // onHandleIntent runs synchronously on the test thread, so the whole request is finished
        // before the looper is idled.
        handle.invoke(service, intent);
        // Local broadcasts reach receivers through the main looper, so idling it delivers them
        // before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return (PlaylistStatus) call(service.getClass(), "readStatus", ContextWrapper.class, app);
    }

    private Intent expand(Class<?> type, String fileName) throws Exception {
        // An empty seed playlist with id Seed/playlist is made current first, and the tests expect
        // the expanded playlist to keep that id.
        call(type, "setCurrentPlaylist", Playlist.class, new Playlist.PlaylistBuilder("Seed/playlist", "Seed").build());
        // Resource ids 1 to 4 pick the arrays through the overridden getStringArray. With
        // SAVE_AFTER_EXPANDING the tests expect PLAYLIST_SAVED after PLAYLIST_EXPANDED and a final
        // status of SAVED.
        return new Intent(prefix(type) + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1)
            .putExtra(EXTRA + "TITLES_RES_ID", 2).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4).putExtra(EXTRA + "FILENAME", fileName)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * MAX_AGE_MILLISECS bounds the age of the saved file. The tests expect FRESH with 86400000
     * (one day) and STALE with 1 ms after a 5 ms sleep.
     */
    private Intent load(Class<?> type, String fileName, long maxAge) throws Exception {
        return new Intent(prefix(type) + "action.LOAD").putExtra(EXTRA + "FILENAME", fileName)
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Keeps only the text after the last dot of each action, so prefix +
     * "broadcast.PLAYLIST_SAVED" becomes PLAYLIST_SAVED, and joins the names with single spaces;
     * no broadcasts gives an empty string.
     */
    private String actions() {
        StringBuilder names = new StringBuilder();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            names.append(action.substring(action.lastIndexOf('.') + 1)).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void expandsAPodcastSavesItAndLoadsItBackWhileFresh() throws Exception {
        Class<Audio589174_PlaylistManager> type = Audio589174_PlaylistManager.class;
        Audio589174_PlaylistManager service = manager(type);

        // The arrays give an asset, a feed and a stream. The feed row is replaced by its two audio
        // episodes in feed order, so the expected result is four tracks: the asset, episode 2,
        // episode 1 and the stream.
        assertEquals(PlaylistStatus.SAVED, handle(service, expand(type, "m74.json")));
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", actions());
        Playlist expanded = Audio589174_PlaylistManager.getCurrentPlaylist();
        assertEquals("Seed/playlist", expanded.id);
        assertEquals(4, expanded.size());
        assertEquals("Chime", expanded.getItem(0).title);
        AudioItem episode = expanded.getItem(1);
        assertEquals("http://localhost/e2.mp3", episode.uri);
        assertEquals("Episode 2", episode.title);
        assertEquals("Second", episode.description);
        // The episode's album and artist are expected to come from the channel title and
        // itunes:author, since the item carries neither.
        assertEquals("Feed", episode.album);
        assertEquals("Host", episode.artist);
        // The year is expected to be the year part of the item's pubDate.
        assertEquals("2024", episode.year);
        assertEquals(AudioItem.Type.REMOTE, episode.type);
        assertEquals("http://localhost/e1.mp3", expanded.getItem(2).uri);
        assertEquals(AudioItem.Type.STREAM, expanded.getItem(3).type);
        assertEquals("A show", expanded.description);
        assertEquals("Host", expanded.author);
        assertEquals("http://localhost/show.png", expanded.imageUrl);
        assertEquals("http://localhost/show", expanded.link);

        // Loading the file just saved with a one-day limit should give FRESH, a single
        // PLAYLIST_LOADED carrying the playlist id, and a current playlist that matches the
        // expanded one track for track.
        assertEquals(PlaylistStatus.FRESH, handle(service, load(type, "m74.json", 86400000L)));
        assertEquals("PLAYLIST_LOADED", actions());
        assertEquals("Seed/playlist", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio589174_PlaylistManager.getCurrentPlaylist();
        assertEquals(true, loaded.matches(expanded));
        assertEquals("Host", loaded.author);

        // The sleep makes the file certainly older than the 1 ms limit in the next load.
        Thread.sleep(5);
        assertEquals(PlaylistStatus.STALE, handle(service, load(type, "m74.json", 1)));
        assertEquals("PLAYLIST_NOT_LOADED", actions());
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A stale load must leave the current playlist as the very same object.
        assertSame(loaded, Audio589174_PlaylistManager.getCurrentPlaylist());

        // A missing file is reported as NOT_FOUND in the STATUS extra of the first broadcast.
        assertEquals(PlaylistStatus.NOT_FOUND, handle(service, load(type, "none.json", 86400000L)));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFeedThatCannotBeReadFailsTheExpand() throws Exception {
        // The array is changed before manager is called, pointing the feed track at a path the
        // server was never told to serve.
        arrays[0][1] = server.url("/gone.xml");
        Audio589174_PlaylistManager service = manager(Audio589174_PlaylistManager.class);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(service, expand(Audio589174_PlaylistManager.class, "m74.json")));
        assertEquals("ERROR", actions());
    }

    @Test
    public void cancelStopsAnExpandWhileItFetchesTheFeed() throws Exception {
        final Class<Audio589174_PlaylistManager> type = Audio589174_PlaylistManager.class;
        final Audio589174_PlaylistManager service = manager(type);
        // A feed server that answers only after the cancel.
        ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        arrays[0][1] = "http://127.0.0.1:" + slow.getLocalPort() + "/feed.xml";
        final Intent expand = expand(type, "cancelled.json");
        // The expand needs its own thread because it blocks on the feed until the test writes a
        // reply.
        Thread worker = new Thread() {
            @Override
            public void run() {
                service.onHandleIntent(expand);
            }
        };
        worker.start();
        // accept returns once the worker has connected, so the fetch is known to be under way
        // before the cancel is sent.
        Socket request = slow.accept();
        BufferedReader headers = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
        // Consumes request lines up to the blank line that ends the headers, so the worker has
        // sent its whole request.
        while (headers.readLine().length() > 0) {
            continue;
        }
        // CANCEL goes in through onStartCommand while onHandleIntent is still blocked reading the
        // socket.
        service.onStartCommand(new Intent(prefix(type) + "action.CANCEL"), 0, 1);
        // A full response is still written so the worker is not left waiting. The test expects the
        // manager to drop this feed because of the cancel.
        request.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: application/rss+xml\r\n\r\n" + FEED).getBytes("UTF-8"));
        request.close();
        slow.close();
        // The join waits at most five seconds, and the checks below read whatever the worker
        // stored by then.
        worker.join(5000);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio589174_PlaylistManager.readStatus(app));
        assertEquals("ERROR", actions());
        // The cancelled expand leaves the current playlist as the empty seed.
        assertEquals(0, Audio589174_PlaylistManager.getCurrentPlaylist().size());
    }

    private static final Class<?>[] MANAGERS = { Audio589172_PlaylistManager.class, Audio589174_PlaylistManager.class,
        Audio589175_PlaylistManager.class, Audio589176_PlaylistManager.class, Audio589177_PlaylistManager.class,
        Audio589179_PlaylistManager.class, Audio589181_PlaylistManager.class, Audio589183_PlaylistManager.class,
        Audio589185_PlaylistManager.class, Audio589187_PlaylistManager.class };

    @Test
    public void everyManagerExpandsSavesAndLoads() throws Exception {
        for (Class<?> type : MANAGERS) {
            Service service = manager(type.asSubclass(Service.class));
            // Each manager saves under its own class name, so no pass reads another manager's
            // file.
            String file = type.getSimpleName() + ".json";
            assertEquals(type.getSimpleName(), PlaylistStatus.SAVED, handle(service, expand(type, file)));
            assertEquals(type.getSimpleName(), "PLAYLIST_EXPANDED PLAYLIST_SAVED", actions());
            assertEquals(4, ((Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null)).size());

            assertEquals(type.getSimpleName(), PlaylistStatus.FRESH, handle(service, load(type, file, 86400000L)));
            assertEquals(type.getSimpleName(), "PLAYLIST_LOADED", actions());
            assertEquals(4, ((Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null)).size());
        }
    }

    @Test
    public void everyManagerFailsTheLoadOfASavedFileThatIsNoPlaylist() throws Exception {
        for (Class<?> type : MANAGERS) {
            Service service = manager(type.asSubclass(Service.class));
            // Both an empty file and non-JSON text must give ERROR_LOADING. The file is rewritten
            // before each load.
            for (String content : new String[] { "", "not json" }) {
                FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE);
                out.write(content.getBytes("UTF-8"));
                out.close();
                String name = type.getSimpleName() + " '" + content + "'";
                assertEquals(name, PlaylistStatus.ERROR_LOADING, handle(service, load(type, "broken.json", 86400000L)));
                assertEquals(name, "PLAYLIST_NOT_LOADED", actions());
                assertEquals(name, "ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            }
        }
    }

    @Test
    public void everyManagerHandsTheExpandedListToAWaitingPlay() throws Exception {
        // Every source the shadow player opens reports a 3000 ms duration with no preparation
        // delay, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        for (Class<?> type : MANAGERS) {
            Service service = manager(type.asSubclass(Service.class));
            // A new AudioService is created for each manager and destroyed at the end of the pass.
            ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
            // A PLAY for the list the manager is about to expand waits for that list.
            audio.get().onStartCommand(new Intent(audio.get().getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Seed/playlist").putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                    PendingIntent.getService(app, 1, load(type, "none.json", 0).setClass(app, type), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
            // After the expand, the waiting AudioService is expected to hold the four-track list
            // and to be playing.
            assertEquals(type.getSimpleName(), PlaylistStatus.SAVED, handle(service, expand(type, "waiting.json")));
            assertEquals(type.getSimpleName(), 4, audio.get().getPlaylist().size());
            assertTrue(type.getSimpleName(), audio.get().isPlaying());
            audio.destroy();
        }
    }

    @Test
    public void everyManagerReportsACancelBeforeAnExpandOnce() throws Exception {
        for (Class<?> type : MANAGERS) {
            Service service = manager(type.asSubclass(Service.class));
            // CANCEL arrives before any expand. The following expand should report
            // CANCELLED_EXPANDING with a single ERROR broadcast.
            service.onStartCommand(new Intent(prefix(type) + "action.CANCEL"), 0, 1);
            assertEquals(type.getSimpleName(), PlaylistStatus.CANCELLED_EXPANDING, handle(service, expand(type, "cancelled.json")));
            assertEquals(type.getSimpleName(), "ERROR", actions());
        }
    }
}
