/*
 * Drives SetRingtoneService directly under Robolectric with one asset track, then checks both what
 * it broadcasts and what it leaves in the system settings. setSound registers a local receiver for
 * the success and error actions and calls onHandleIntent on a freshly created service on the test
 * thread. It then idles the main looper so broadcasts queued there reach the receiver before the
 * list is returned. The tests read Settings.System afterwards to see whether the ringtone or alarm
 * entry was written.
 */
package com.mivorio.dev845013.app1028284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> setSound(String asset, int type) {
        final List<String> reports = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Every category an intent carries must be in the filter for it to match, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot of the action, so an action ending in
                // ".ERROR" is recorded as ERROR; with no dot, lastIndexOf gives -1 and the whole
                // action is kept.
                reports.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
            .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(asset, "Chime", "", AudioItem.Type.ASSET))
            .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
            .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // The service's work runs synchronously on this thread, but broadcasts posted to the main
        // looper are only delivered by the idle call below.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return reports;
    }

    @Test
    public void setsAnAssetTrackAsRingtone() throws Exception {
        assertEquals("[RINGTONE_SET]", setSound("chime.ogg", RingtoneManager.TYPE_RINGTONE).toString());
        String uri = Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE);
        // The track must have been stored in the external media table, so the setting holds a
        // content URI under it rather than an asset path.
        assertTrue(uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        InputStream copy = app.getContentResolver().openInputStream(Uri.parse(uri));
        int length = 0;
        // Counts bytes one read() at a time until -1 marks the end, so a truncated copy gives a
        // shorter length and fails the assert below.
        while (copy.read() >= 0) {
            length++;
        }
        copy.close();
        assertEquals(4810, length);
    }

    @Test
    public void aTrackThatCannotBeReadIsReported() {
        assertEquals("[ERROR]", setSound("missing.ogg", RingtoneManager.TYPE_ALARM).toString());
        // A track that fails to read must leave the alarm setting unwritten, so getString gives
        // null.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
