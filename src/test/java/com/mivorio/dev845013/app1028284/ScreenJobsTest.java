/*
 * Runs the jobs of every playlist screen, one parameter per screen Activity class, each through a
 * MediaHost that opens and lays out the screen before each test and closes afterwards. Resource
 * names are built from the screen's simple class name, so each screen's own files, titles and
 * types arrays decide what its list should show. The tests act through the screen's views, its
 * options menu and its row context menu. After each action they call host.run() before checking
 * host.player, the dialogs, the toasts or the intents the screen started.
 */
package com.mivorio.dev845013.app1028284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs every playlist screen does (GUIDE jobs 1-5), through the screen as the launcher opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenJobsTest {

    /**
     * The name pattern puts the screen class in each test's display name, so a failure shows which
     * screen it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] { { Audio589172.class }, { Audio589174.class }, { Audio589175.class }, { Audio589176.class }, { Audio589177.class }, { Audio589179.class }, { Audio589181.class }, { Audio589183.class }, { Audio589185.class }, { Audio589187.class } });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the screen class for the current run, handed in by the runner from screens().
     */
    private final Class<? extends Activity> type;
    private MediaHost host;
    private Activity screen;

    public ScreenJobsTest(Class<? extends Activity> type) {
        this.type = type;
    }

    @Before
    public void open() throws Exception {
        host = new MediaHost(app, type);
        screen = host.open(type);
        // Tests read and click rows of the RecyclerView right away, so the screen must be laid out
        // first.
        MediaHost.layout(screen);
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Builds a name from the screen and the suffix: for Audio589174, kind "array" and
     * "_track_titles" look up Audio589174_track_titles. getIdentifier returns 0 when no such
     * resource exists.
     */
    private int id(String kind, String name) {
        return app.getResources().getIdentifier(type.getSimpleName() + name, kind, app.getPackageName());
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(id("array", "_track_" + name));
    }

    /**
     * The adapter is read from the screen's list on every call, so it always reflects whatever
     * that list holds at that moment.
     */
    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The entry of the screen's context menu for a row, as the screen builds it. */
    private MenuItem contextItem(int row, int title) {
        // The screen fills a real context menu for the row, and the entry is then found by its
        // shown title. An AssertionError names any title the screen did not add.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ItemContextMenuListener) screen).onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no " + screen.getString(title));
    }

    /** The first row of the given type. */
    private int row(AudioItem.Type kind) {
        // The list must contain a row of the given kind; every screen here is tested for an asset
        // row, and the info test also needs a stream row.
        int row = 0;
        while (adapter().getItem(row).type != kind) {
            row++;
        }
        return row;
    }

    private String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A view that is not VISIBLE yields null, so a test can expect a hidden section, not
        // merely empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensAndListsItsTracks() {
        // The toolbar title must equal the screen's own _activity_title string.
        assertEquals(app.getString(id("string", "_activity_title")), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        String[] titles = array("titles");
        String[] types = array("types");
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < titles.length; i++) {
            // The manager expands a feed into its episodes (two on the media host).
            expected.addAll(types[i].equals("podcast") ? Arrays.asList(titles[i] + ", part 1", titles[i] + ", part 2")
                : Arrays.asList(titles[i]));
        }
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            shown.add(adapter().getItem(i).title);
        }
        // Order matters: the shown titles must follow the arrays row by row, with each feed's
        // episodes taking its place.
        assertEquals(expected, shown);
        assertEquals(expected.get(0), text(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0), R.id.row_title));
    }

    @Test
    public void aTapPlaysTheTrackThroughAudioService() {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // The tapped second row must become the player's track, its title must appear both in the
        // player's now-playing text and on the screen, and pause must replace play.
        host.run();
        assertTrue(host.player.isPlaying());
        assertEquals(adapter().getItem(1).title, host.player.getNowPlayingText());
        assertEquals(adapter().getItem(1).title, text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theControlsReachTheService() {
        screen.findViewById(R.id.play).performClick();
        host.run();
        // Play starts at the first track and next moves the player to index 1.
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals(1, host.player.getPlaylist().getCurrentIndex());
        assertTrue(host.player.isPlaying());
        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(host.player.isPaused());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; progress 1500 is
        // expected to become the player position.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.run();
        assertEquals(1500, host.player.getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndRefreshExpandsAgain() {
        // Options are chosen by passing bare menu items that carry only the id.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        Playlist before = host.player.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, before.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());

        // While the refresh runs, its toolbar item shows an action view. After host.run() the view
        // is gone, the player holds a new playlist object of the same size, and shuffle and repeat
        // have carried over.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertNotSame(before, host.player.getPlaylist());
        assertEquals(before.size(), adapter().getItemCount());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
    }

    @Test
    public void aRefreshThatMovesThePlayingTrackKeepsItCurrent() throws Exception {
        // Uses the first feed in the arrays and plays its second episode.
        int feed = Arrays.asList(array("types")).indexOf("podcast");
        String episode = array("titles")[feed] + ", part 2";
        int row = 0;
        while (!adapter().getItem(row).title.equals(episode)) {
            row++;
        }
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.run();
        // The feed drops its first episode, so the playing one moves up a row.
        host.serveFeed(array("files")[feed], array("titles")[feed], 2);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.run();
        // The episode is matched by title because its row has moved.
        assertEquals(episode, host.player.getPlaylist().getCurrentItem().title);
    }

    @Test
    public void aScreenLeftWhilePausedStopsBlinking() {
        // A second instance of the same screen is opened apart from the host's own screen.
        ActivityController<? extends Activity> left = Robolectric.buildActivity(type).setup();
        host.run();
        left.get().findViewById(R.id.play).performClick();
        host.run();
        left.get().findViewById(R.id.pause).performClick();
        host.run();
        left.pause().stop().destroy();
        // After destroy, 500 ms of main-looper time pass, and the current-time view must then be
        // VISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, left.get().findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void trackInfoShowsTheTagsOrTheStreamStatusOrSaysItCannot() throws Exception {
        int asset = row(AudioItem.Type.ASSET);
        // The device's tag reader: the test gives it the values it reads from the asset (an artist, a year, a genre).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor fd = app.getAssets().openFd(adapter().getItem(asset).uri);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Voices");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        // Track info is requested for the asset row through the real context menu entry.
        screen.onContextItemSelected(contextItem(asset, R.string.audio_context_menu_track_info));
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.findViewById(R.id.scrollview);
        // A screen that shows the genre in the year section says so in its heading.
        String year = app.getString(R.string.track_info_genre).equals(text(info, R.id.year_heading)) ? "Speech" : "2019";
        // Fields are listed in display order: title, artist, album (hidden), year or genre, stream
        // status (hidden) and description.
        assertEquals(Arrays.asList(adapter().getItem(asset).title, "Mivorio Voices", null, year, null,
            adapter().getItem(asset).description),
            Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                text(info, R.id.year_text), text(info, R.id.shoutcast_text), text(info, R.id.description_text)));

        // Robolectric's showDialog prepares a dialog only when it creates it, so the shown one is removed.
        screen.removeDialog(2);
        // For the stream row the info shows a status line that begins with the online text instead
        // of tags.
        screen.onContextItemSelected(contextItem(row(AudioItem.Type.STREAM), R.string.audio_context_menu_track_info));
        host.run();
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));

        // Dialog 3 prepared with no track to look up.
        screen.showDialog(3);
        host.run();
        // With no track to look up, the screen shows this toast instead of the dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackInfoLookupPendingAtARotationRestartsBeforeThePlaylistIsBack() {
        int asset = row(AudioItem.Type.ASSET);
        // The lookup is held, so it is still pending when the screen rotates.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Choosing the entry starts the lookup, which the held executor never runs.
        screen.onContextItemSelected(contextItem(asset, R.string.audio_context_menu_track_info));
        // Later tasks run inline again, so the lookup restarted by the rotated screen completes at
        // once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bundle state = new Bundle();
        // The saved state is handed to a new instance, the way a rotation recreates the screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        ActivityController<? extends Activity> rotated = Robolectric.buildActivity(type).setup(state);
        // Robolectric keeps no managed dialog across it: dialog 3 comes back as the system restores
        // it, before the manager has sent the playlist.
        rotated.get().showDialog(3);
        host.run();
        // The restored dialog must show the asset's title, so the pending lookup was carried in
        // the saved state.
        assertEquals(adapter().getItem(asset).title, text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
        rotated.pause().stop().destroy();
    }

    @Test
    public void setAsRingtoneStartsSetRingtoneService() {
        // The ringtone job is tried with storage permission granted and external storage mounted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int asset = row(AudioItem.Type.ASSET);
        screen.onContextItemSelected(contextItem(asset, R.string.audio_context_menu_ringtone));
        // The started service must be SetRingtoneService, carrying the row's item and
        // TYPE_RINGTONE.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(adapter().getItem(asset).uri, ((AudioItem) started.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
        assertEquals(RingtoneManager.TYPE_RINGTONE, started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    @Test
    public void shareSendsTheText() {
        int asset = row(AudioItem.Type.ASSET);
        screen.onContextItemSelected(contextItem(asset, R.string.audio_context_menu_share));
        // Share must start an ACTION_SEND activity whose text is listening_to filled in with the
        // track's title.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, adapter().getItem(asset).title), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
