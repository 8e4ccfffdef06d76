/*
 * Binds a PlaylistAdapter inside a measured and laid-out RecyclerView, then checks what each row
 * shows and what taps report. A three-track playlist has index 1 current and paused. That row is
 * expected to have a bold title and a visible pause icon, while the other rows hide the icon and
 * are not bold. A tap and a long press on other rows are caught by the two listener lambdas.
 */
package com.mivorio.dev845013.app1028284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void showsTheRowsMarksTheCurrentOneAndReportsClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist p = PlaylistTest.playlist("a", 3);
        p.setCurrentIndex(1);
        p.playerState = AudioService.PlaybackState.Paused;
        // Slot 0 takes the position from the click listener and slot 1 the position from the
        // long-press listener, and -1 means the listener was never called. An array is used
        // because a lambda cannot assign a local variable.
        final int[] chosen = { -1, -1 };
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, position -> chosen[0] = position,
            (menu, position) -> chosen[1] = position, p, R.layout.audio_list_row_audio589174));
        activity.setContentView(list);
        // An explicit 480x800 measure and layout make the RecyclerView create its rows now;
        // without them getChildCount would be 0. The checks below treat child i as position i.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        TextView title = (TextView) list.getChildAt(1).findViewById(R.id.row_title);
        assertEquals("Track 1", title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        ImageView mark = (ImageView) list.getChildAt(1).findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        TextView other = (TextView) list.getChildAt(0).findViewById(R.id.row_title);
        // A row may have no typeface set at all, so a null typeface counts as not bold.
        assertFalse(other.getTypeface() != null && other.getTypeface().getStyle() == Typeface.BOLD);

        // A tap on child 2 should store 2 in chosen[0], and a long press on child 0 should store 0
        // in chosen[1].
        list.getChildAt(2).performClick();
        list.getChildAt(0).performLongClick();
        assertEquals(2, chosen[0]);
        assertEquals(0, chosen[1]);
    }
}
