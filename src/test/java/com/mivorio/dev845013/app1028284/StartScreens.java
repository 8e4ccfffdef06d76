/*
 * Finds every launcher activity of the app's package through the package manager and opens each in
 * turn inside one MediaHost. Each laid-out window is drawn into a bitmap, saved as a PNG, and
 * followed by printing its toolbar title and the visible texts and buttons of its track list and
 * control bar. The MediaHost is built from the full list of screens before any is opened, because
 * its constructor sets up the server for the track URLs of all of them. shown walks a view group
 * depth-first and skips anything not visible, so hidden views and all their children are never
 * printed.
 */
package com.mivorio.dev845013.app1028284;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README, "Start"; not part of the test run): opens each launcher screen under
 * Robolectric with the media host running, saves a screenshot of it as target/screens/Screen.png
 * and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreens {

    @Test
    public void opensEachLauncherScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Class<?>> screens = new ArrayList<Class<?>>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // The activity classes must be on the test classpath; a missing one throws
            // ClassNotFoundException and ends the run.
            screens.add(Class.forName(info.activityInfo.name));
        }
        File dir = new File("target/screens");
        // mkdirs gives false when the folder already exists, which is ignored; FileOutputStream
        // then overwrites the PNGs of an earlier run.
        dir.mkdirs();
        try (MediaHost host = new MediaHost(app, screens.toArray(new Class<?>[0]))) {
            for (Class<?> screen : screens) {
                Activity activity = host.open(screen.asSubclass(Activity.class));
                View root = MediaHost.layout(activity);
                // The bitmap takes the root's size after layout; with the configured
                // w360dp-h640dp-xhdpi qualifiers (density 2) that is 720 by 1280 pixels.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File png = new File(dir, screen.getSimpleName() + ".png");
                try (OutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                // Each screen needs views with the ids toolbar, recycler and music_controls; if
                // one is missing, findViewById gives null and getTitle or shown throws a
                // NullPointerException.
                System.out.println(screen.getSimpleName() + ": \"" + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()
                    + "\"\n  tracks: " + shown((ViewGroup) activity.findViewById(R.id.recycler), new StringBuilder())
                    + "\n  controls: " + shown((ViewGroup) activity.findViewById(R.id.music_controls), new StringBuilder())
                    + "\n  screenshot: " + png.getPath());
            }
        }
    }

    /** The texts and the buttons (by id) a view group shows, in order. */
    private static StringBuilder shown(ViewGroup group, StringBuilder out) {
        // Children are visited in index order, and nested groups are flattened into the same
        // builder, so one line lists a whole row's texts in order.
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            } else if (view instanceof ViewGroup) {
                shown((ViewGroup) view, out);
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                // A row's title view gets a leading "| " so each track's start is visible; for
                // example, a title "A" followed by a text "B" prints "| A B ".
                out.append(view.getId() == R.id.row_title ? "| " : "").append(((TextView) view).getText()).append(' ');
            } else if (view instanceof ImageButton) {
                // Buttons are printed by their id's entry name, so an ImageButton without an id
                // would make getResourceEntryName throw.
                out.append('[').append(view.getResources().getResourceEntryName(view.getId())).append("] ");
            }
        }
        return out;
    }
}
