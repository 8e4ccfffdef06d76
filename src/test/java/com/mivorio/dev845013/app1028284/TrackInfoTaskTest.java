/*
 * Runs the app's three metadata lookups (OnlineMetadataTask, AssetInfoTask and
 * RemoteTrackInfoTask) as AsyncTasks and records every callback they make into one list. run
 * clears the shared Recorder and blocks on the task's get() for the background work. It then idles
 * the main looper so callbacks posted there are delivered before the list is read. The online task
 * is pointed at a LocalHttpServer that serves the status page /7.html beside the stream URL. The
 * file tasks read tags that ShadowMediaMetadataRetriever is told to return for given data sources.
 */
package com.mivorio.dev845013.app1028284;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Implements both listener interfaces so one object can be handed to every task; metadata
     * objects, error strings and nulls all land in calls in the order the callbacks arrive.
     */
    private static final class Recorder implements OnlineMetadataTask.TrackListener, TrackInfoCallback {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onTrackMetadata(StreamStatus metadata) {
            calls.add(metadata);
        }

        @Override
        public void onError(String uri, int code) {
            // Errors are recorded as the URI and the code joined by a space, such as "<uri> -1",
            // so one list can hold them next to metadata.
            calls.add(uri + " " + code);
        }

        @Override
        public void onTrackInfo(TrackMetadata metadata) {
            calls.add(metadata);
        }
    }

    private static List<Object> run(TrackInfoTask<?> task, Recorder recorder, Object param) throws Exception {
        recorder.calls.clear();
        // get() waits only for the background work; onPostExecute is posted to the paused main
        // looper and runs on the idle call below.
        task.execute(param).get();
        shadowOf(Looper.getMainLooper()).idle();
        return recorder.calls;
    }

    @Test
    public void onlineMetadataTaskParsesTheStreamServersStatusPage() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The body is six comma-separated numbers followed by the song title, which itself
            // contains a comma; the asserts below show that the title keeps everything after the
            // sixth comma.
            server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>");
            Recorder recorder = new Recorder();
            List<Object> calls = run(new OnlineMetadataTask(recorder), recorder, server.url("/stream"));

            assertEquals(1, calls.size());
            StreamStatus metadata = (StreamStatus) calls.get(0);
            assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(metadata.currentListeners,
                    metadata.onlineStatus, metadata.peakListeners, metadata.maxListeners,
                    metadata.uniqueListeners, metadata.bitrate));
            assertEquals("Artist - Song, Live", metadata.getSongTitle());
        }
    }

    @Test
    public void onlineMetadataTaskReportsEachFailureWithItsCodeThenNoMetadata() throws Exception {
        Recorder recorder = new Recorder();
        String uri;
        try (LocalHttpServer server = new LocalHttpServer()) {
            uri = server.url("/stream");
            server.serve("/7.html", 404, "text/html", new byte[0]);
            // Each failure has its own code: a 404 gives -1, a page without the numbers gives -3,
            // and a refused connection gives -2. In every case onError comes first and is followed
            // by one null metadata callback.
            assertEquals(Arrays.asList(uri + " -1", null), run(new OnlineMetadataTask(recorder), recorder, uri));
            server.serve("/7.html", "text/html", "<html><body>Welcome</body></html>");
            assertEquals(Arrays.asList(uri + " -3", null), run(new OnlineMetadataTask(recorder), recorder, uri));
        }
        // Runs after the try block has closed the server, so nothing listens on the port any more.
        assertEquals(Arrays.asList(uri + " -2", null), run(new OnlineMetadataTask(recorder), recorder, uri));
    }

    @Test
    public void fileTasksReadTagsThroughMediaMetadataRetriever() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        // The descriptor spans offset 0 and length 100 of an empty temp file, and the data source
        // below is built from the same descriptor, offset and length. That makes it match what the
        // task hands the retriever, so the shadow answers with the registered tags without reading
        // the file.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        Recorder recorder = new Recorder();
        // get(0) is the TrackMetadata from onTrackInfo; only the four tags registered above are
        // compared.
        TrackMetadata tags = (TrackMetadata) run(new AssetInfoTask(recorder), recorder, asset).get(0);
        assertEquals(Arrays.asList("Artist", "Album", "1999", "Jazz"),
                Arrays.asList(tags.artist, tags.album, tags.year, tags.genre));

        // The shadow stands in for the device's reader, so these URIs are never fetched.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://host.test/a.mp3",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
        tags = (TrackMetadata) run(new RemoteTrackInfoTask(recorder), recorder, "http://host.test/a.mp3").get(0);
        assertEquals("Remote artist", tags.artist);
        // The shadow throws this exception when this URL is set as the data source, and the task
        // then reports a single null, as the next assert shows.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://host.test/b.mp3",
                new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        // The cast makes asList build a one-element list holding null, instead of taking null as
        // the whole varargs array.
        assertEquals(Arrays.asList((Object) null),
                run(new RemoteTrackInfoTask(recorder), recorder, "http://host.test/b.mp3"));
    }
}
