/*
 * Stand-in, under Robolectric, for the content of the outside servers that the tracks' URLs name (served
 * through LocalHttpServer), for the device's decoder and for the system's starting of the services.
 */
package com.mivorio.dev845013.app1028284;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part for the screens under Robolectric: a media server on this machine serving what
 * the screens' track arrays point at (a podcast feed with two episodes, a live stream and its
 * server's status page /7.html, a remote file), the device's decoder (ShadowMediaPlayer), the player
 * service the screens bind, and a loop that runs the services they start.
 */
public class MediaHost implements AutoCloseable {

    private final Application app;
    private final ServiceController<AudioService> playerController;
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    private LocalHttpServer server;
    public final AudioService player;

    /** Serves the URLs of the given screens' arrays, on the port they name. */
    public MediaHost(Application app, Class<?>... screens) throws IOException {
        this.app = app;
        for (Class<?> screen : screens) {
            String[] files = array(screen, "files");
            String[] titles = array(screen, "titles");
            String[] types = array(screen, "types");
            // What the host sends as audio: the bytes of the screen's first asset.
            byte[] audio = read(app.getAssets().open(files[Arrays.asList(types).indexOf("asset")]));
            for (int i = 0; i < files.length; i++) {
                String type = types[i].trim().toLowerCase();
                if (!type.equals("asset")) {
                    URL url = new URL(files[i]);
                    if (server == null) {
                        server = new LocalHttpServer(url.getPort());
                    }
                    if (type.equals("podcast")) {
                        String base = url.getPath().replaceFirst("\\.xml$", "");
                        server.serve(url.getPath(), "application/rss+xml", feed(titles[i], server.url(base), 1, 2))
                            .serve(base + "/1.ogg", "audio/ogg", audio).serve(base + "/2.ogg", "audio/ogg", audio);
                    } else {
                        server.serve(url.getPath(), "audio/ogg", audio);
                    }
                    if (type.equals("stream")) {
                        server.serve("/7.html", "text/html", "<html><body>3,1,9,100,4,64," + titles[i] + "</body></html>");
                    }
                }
            }
        }
        // Every source is a 3 s track that prepares at once; lookups run as they are started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // AsyncTasks here run on the calling thread as soon as they are executed, unlike Android,
        // where doInBackground runs on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        playerController = Robolectric.buildService(AudioService.class).create();
        player = playerController.get();
        // Every bind to AudioService gets this one binder, taken from onBind with a null intent,
        // whereas Android passes onBind the intent used to bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
    }

    private String[] array(Class<?> screen, String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(
            screen.getSimpleName() + "_track_" + name, "array", app.getPackageName()));
    }

    /** Serves a podcast feed again with the given episodes, as its server does once the feed changes. */
    public void serveFeed(String feedUrl, String title, int... episodes) throws IOException {
        String path = new URL(feedUrl).getPath();
        server.serve(path, "application/rss+xml", feed(title, server.url(path.replaceFirst("\\.xml$", "")), episodes));
    }

    private static String feed(String title, String base, int... episodes) {
        StringBuilder rss = new StringBuilder("<rss><channel><title>" + title + "</title><description>Episodes of "
            + title + "</description>");
        for (int i : episodes) {
            rss.append("<item><title>").append(title).append(", part ").append(i).append("</title><description>Part ")
                .append(i).append("</description><pubDate>Mon, 0").append(i).append(" Apr 2019 08:00:00 GMT</pubDate>")
                .append("<enclosure url=\"").append(base).append('/').append(i).append(".ogg\" type=\"audio/ogg\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Opens a screen, runs what it starts until its playlist is there, and lays it out. */
    public <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        run();
        return controller.get();
    }

    /** Runs the started services (the player's commands, the PlaylistManagers' requests) until none is left. */
    public void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            // Intents for services other than AudioService and the _PlaylistManager classes are
            // taken off the queue and never handled, where Android would start them.
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Every command reaches the player with flags 0 and startId 1, while Android gives
                // each start request its own startId.
                player.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Measures and lays out the screen's window at the display's size. */
    public static View layout(Activity activity) {
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, display.widthPixels, display.heightPixels);
        return root;
    }

    @Override
    public void close() {
        // Stopped screens drop their receivers from the local broadcast manager, which outlives a test.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        playerController.destroy();
        if (server != null) {
            server.close();
        }
    }
}
