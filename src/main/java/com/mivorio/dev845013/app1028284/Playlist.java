/*
 * Holds the ordered tracks and play state of one playlist and moves the current index by the play
 * and repeat modes. next and previous go through step, which walks the list's own order or, in
 * SHUFFLE, a permutation built lazily by shuffle. toJson and fromJson give the persisted form that
 * PlaylistLoader writes and reads with a top-level timestamp, while PlaylistBuilder turns a
 * screen's parallel string arrays into a Playlist and expands podcast feeds into episodes over
 * HTTP. Both helpers use LoaderState, in which CANCELLED is final once set. loadMode and
 * playerState are never serialised, so a reloaded playlist starts from their defaults.
 */
package com.mivorio.dev845013.app1028284;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a cursor (the current index) and its play modes. Playlists come from a
 * PlaylistBuilder (the four resource arrays of a screen) or a PlaylistLoader (a saved JSON file).
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL is a skip asked for by the user; COMPLETED is the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * The identity used by isSamePlaylist; a playlist whose id is null never matches any other.
     */
    public String id;
    public String title;
    /** The asset folder: asset tracks are opened as "folder/uri", or "uri" when it is empty. */
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    /** The class name of the screen that built the list. */
    public String ownerClassName;
    /**
     * Neither this nor playerState is written by toJson.
     */
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex and fromJson do not range-check, and any invalid
     * value makes getCurrentItem return null.
     */
    private int currentIndex = -1;
    /** The play order while shuffled, a permutation of the indices; null until shuffled. */
    private int[] order;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // A negative index never counts as current, even when currentIndex is itself -1.
        return index >= 0 && index == currentIndex;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, so an equal but separate AudioItem is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, and a null argument never matches, since
            // equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist: the same id, whatever version of its tracks either holds. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean matches(Object other) {
        // The size check comes first, so the loop below can index the other list with the same
        // positions.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Two playlists that were never shuffled both hold null, and Arrays.equals counts them as
        // equal.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new play order that starts with the current track, so shuffling never skips it. */
    public void shuffle() {
        // Every index except the current one; when currentIndex is -1 that means all indices.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        if (isValidIndex(currentIndex)) {
            // With four tracks and current 2, the rest [0, 1, 3] may shuffle to [3, 0, 1], giving
            // the order [2, 3, 0, 1].
            rest.add(0, currentIndex);
        }
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
    }

    /**
     * Moves to the next track in play order. At the end of the list only ALL_TRACKS wraps round,
     * and a completed track under ONE_TRACK stays current. False when there is nowhere to go.
     */
    public boolean next(AdvanceReason reason) {
        // ONE_TRACK holds only on completion; a manual skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Under ONE_TRACK the end of the list does not wrap; only ALL_TRACKS does.
        return step(1);
    }

    public boolean previous() {
        return step(-1);
    }

    private boolean step(int delta) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A stale order from before tracks were added or removed is replaced, which also makes
        // positionOf find every index.
        if (shuffled && (order == null || order.length != count)) {
            shuffle();
        }
        // With no valid current track the move lands on position 0 for either direction, the first
        // track in play order.
        int position = 0;
        if (isValidIndex(currentIndex)) {
            // Sequential with five tracks and current 4, next gives position 5, which becomes (5 +
            // 5) % 5 = 0 under ALL_TRACKS; previous from 0 gives (-1 + 5) % 5 = 4.
            position = positionOf(currentIndex) + delta;
            if (position < 0 || position >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    // A failed step leaves currentIndex unchanged.
                    return false;
                }
                position = (position + count) % count;
            }
        }
        // In SHUFFLE a position maps back to a track index through order; otherwise position and
        // index are the same.
        currentIndex = shuffled ? order[position] : position;
        return true;
    }

    private int positionOf(int index) {
        // When sequential the loop does not run and the index is its own position.
        for (int position = 0; shuffleMode == ShuffleMode.SHUFFLE && position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return index;
    }

    /** Whether any entry of the arrays is of a type that expanding resolves (a podcast feed). */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Entries beyond the shorter array are ignored, and a PODCAST entry with an empty file
        // does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The screens call this before they sync their list with the service's. A Playlist keeps no
     * state shared between instances, so there is nothing to check.
     */
    public static void checkConsistency() {
    }

    /**
     * org.json drops a key whose value is null, so absent fields come back as null through
     * optString in fromJson.
     */
    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                .put("description", item.description).put("type", item.type.name())
                .put("album", item.album).put("artist", item.artist).put("year", item.year));
        }
        return new JSONObject().put("id", id).put("title", title).put("folder", folder)
            .put("description", description).put("author", author).put("imageUrl", imageUrl)
            .put("link", link).put("ownerClassName", ownerClassName)
            .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
            .put("currentIndex", currentIndex).put("tracks", tracks);
    }

    /**
     * shuffleMode, repeatMode, currentIndex, tracks and each track's type are required and throw
     * JSONException when missing; every other field may be absent.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist();
        p.id = json.optString("id", null);
        p.title = json.optString("title", null);
        p.folder = json.optString("folder", null);
        p.description = json.optString("description", null);
        p.author = json.optString("author", null);
        p.imageUrl = json.optString("imageUrl", null);
        p.link = json.optString("link", null);
        p.ownerClassName = json.optString("ownerClassName", null);
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // Not range-checked; an index past the track list simply leaves no current item.
        p.currentIndex = json.getInt("currentIndex");
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
            item.album = t.optString("album", null);
            item.artist = t.optString("artist", null);
            item.year = t.optString("year", null);
            p.items.add(item);
        }
        return p;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir, with the time it was saved.
     * The managers cancel it by setting state to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {

        /**
         * CANCELLED is terminal: moveTo never leaves it.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because a manager sets CANCELLED from the main thread while load or save runs
         * on a worker.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in wall-clock milliseconds. */
        public long timestamp;

        /**
         * Null from the no-argument constructor, which is only for loading; save needs a playlist.
         */
        private final Playlist playlist;
        /**
         * Kept from load until getPlaylist, which parses it each time it is called.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The file was read but holds no playlist. */
        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private void moveTo(LoaderState next) {
            // A cancel made mid-operation survives the later moves to DONE or FAILED.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Reads the file and its timestamp; a missing file throws FileNotFoundException, and a file
         * that holds no playlist moves to FAILED and throws IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            moveTo(LoaderState.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                // A cancel stops the read early, so the partial text usually fails to parse;
                // IOException is still thrown, but the state stays CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp counts as holding no playlist and moves to FAILED as
                // well.
                timestamp = json.getLong("timestamp");
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Returns a new Playlist on every call; the context is not used.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                return fromJson(json);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            moveTo(LoaderState.RUNNING);
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                // The timestamp sits at the top level next to the playlist's own keys, where load
                // reads it back.
                out.write(playlist.toJson().put("timestamp", System.currentTimeMillis()).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // The exception skips the move to DONE; openFileOutput has already truncated the
                // file.
                throw new IOException(e);
            } finally {
                out.close();
            }
            moveTo(LoaderState.DONE);
        }
    }

    /**
     * Builds a Playlist from a screen's four parallel arrays (files, titles, descriptions, types).
     * A PODCAST entry is fetched and replaced by its episodes, so the String-array form runs on a
     * PlaylistManager's worker thread, where cancel() stops it between entries and episodes.
     */
    public static class PlaylistBuilder {

        /**
         * Applies to both connecting and reading, so a stalled feed fails after 20 s with an
         * IOException, failing the build.
         */
        private static final int TIMEOUT_MILLIS = 20000;
        /**
         * The first standalone run of four digits in a pubDate, normally the year of an RFC 822
         * date.
         */
        private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");

        public String id;
        public String title;
        public String ownerClassName;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel is called from the main thread while addTracks runs on a worker.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** A screen's builder; it sets the id, modes and owner through the fields. */
        public PlaylistBuilder(Context context) {
        }

        /**
         * Builds only from the shown fields; folder is never set by this builder.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Checked before each entry and each feed event; build returns null once it is set.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        private void moveTo(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }

        /** From resource arrays, on the UI thread: for lists that hold no PODCAST entry. */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            try {
                // The arrays are parallel: files sets the length, and the other three must be at
                // least as long.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.parse(types[i]);
                    if (type == AudioItem.Type.PODCAST) {
                        // A feed entry is replaced by its episodes; its title and description from
                        // the arrays are not used.
                        addEpisodes(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                moveTo(PlaylistLoader.LoaderState.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                moveTo(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /**
         * Fetches an RSS feed and adds each episode that has an enclosure as a REMOTE track (the
         * feed's title as its album, the year of its date). The channel's description, author,
         * image and link fill the header fields that are still empty.
         */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                XmlPullParser parser = Xml.newPullParser();
                // Tag names keep their prefix, as in "itunes:author".
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                String channelTitle = null;
                String text = "";
                AudioItem episode = null;
                boolean inImage = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    // Null for TEXT events; the tag checks below only compare it under START_TAG
                    // and END_TAG.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Cleared at each start tag so an empty element does not pick up the
                        // previous element's text.
                        text = "";
                        if ("item".equals(name)) {
                            episode = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                        } else if ("image".equals(name)) {
                            inImage = true;
                        } else if ("enclosure".equals(name) && episode != null) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(name) && imageUrl == null) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        // Only the last text event before an end tag is kept; whitespace between
                        // tags is trimmed to "".
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG) {
                        // Tags inside an item are matched first, so an episode's title,
                        // description and author never overwrite the channel's.
                        if (episode != null) {
                            if ("title".equals(name)) {
                                episode.title = text;
                            } else if ("description".equals(name)) {
                                episode.description = text;
                            } else if ("itunes:author".equals(name)) {
                                episode.artist = text;
                            } else if ("pubDate".equals(name)) {
                                Matcher year = YEAR.matcher(text);
                                episode.year = year.find() ? year.group() : null;
                            } else if ("item".equals(name)) {
                                // Items without an enclosure url are dropped.
                                if (episode.uri != null) {
                                    episode.album = channelTitle;
                                    // The channel author is used as a fallback only if it appeared
                                    // in the feed before this item.
                                    episode.artist = episode.artist != null ? episode.artist : author;
                                    items.add(episode);
                                }
                                episode = null;
                            }
                        } else if (inImage) {
                            // Inside the channel's image element only url is taken, and only when
                            // no image is set yet; this branch also keeps the image's own title
                            // and link from being read as the channel's.
                            imageUrl = "url".equals(name) && imageUrl == null ? text : imageUrl;
                            inImage = !"image".equals(name);
                        } else if ("title".equals(name)) {
                            // Unlike the other header fields, the channel title is overwritten by
                            // each later channel-level title.
                            channelTitle = text;
                        } else if ("description".equals(name) && description == null) {
                            description = text;
                        } else if ("itunes:author".equals(name) && author == null) {
                            author = text;
                        } else if ("link".equals(name) && link == null) {
                            link = text;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when the build was cancelled or a feed could not be read. */
        public Playlist build() {
            // A builder that never ran addTracks is still PENDING and yields an empty playlist.
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.ownerClassName = ownerClassName;
            p.description = description;
            p.author = author;
            p.imageUrl = imageUrl;
            p.link = link;
            p.loadMode = loadMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // The playlist gets its own list, so later addTracks calls on this builder do not
            // change it, although the AudioItem objects are shared.
            p.items.addAll(items);
            return p;
        }
    }
}
