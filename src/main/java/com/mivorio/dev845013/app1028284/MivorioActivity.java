/*
 * Shared lifecycle for the playlist screens. onCreate calls the subclass's setContentView hook
 * first, then installs the toolbar when enabled, then turns on Up when a parent screen is
 * reachable. onPostCreate, after the subclass's onCreate has run, hands the toolbar colours to
 * onToolbarSwatchReady and schedules onDelayedAdLoad one second later on the main-thread Handler;
 * onDestroy cancels that pending call. Up starts the remembered parent class with CLEAR_TOP and
 * finishes this screen.
 */
package com.mivorio.dev845013.app1028284;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the screen's layout and toolbar, offers Up to the parent
 * screen, and calls the hooks the screens override.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final long AD_DELAY_MS = 1000;

    /**
     * Created with the activity, so it posts to the looper of the thread that built the activity,
     * the main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    /**
     * Stays null unless Up was enabled in onCreate; onOptionsItemSelected relies on that to leave
     * Home to the superclass.
     */
    private String parentClassName;

    /**
     * Holds no state; any instance gives the same answers.
     */
    public static class ThemeChecker {

        /** Whether the context's theme belongs to the named family; only "material" is known. */
        public boolean isReachable(Context context, String theme) {
            // Material themes (API 21 on) define android:colorPrimary.
            return "material".equals(theme) && Build.VERSION.SDK_INT >= 21
                    && context.getTheme().resolveAttribute(android.R.attr.colorPrimary, new TypedValue(), true);
        }
    }

    /** Sets the screen's layout; it holds a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Full class names of the parent screens; Up leads to the first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** The toolbar's background and foreground colours, -1 for none; after the screen's onCreate. */
    protected abstract void onToolbarSwatchReady(int bgColor, int fgColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // The layout set in the previous step must already contain the toolbar view, so the
            // order of these two steps matters.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        String[] parents = getParentClassNamesArray();
        // The array is read even when no parent is reachable, so the subclass must never return
        // null from it.
        if (isParentReachable() && parents.length > 0 && getSupportActionBar() != null) {
            parentClassName = parents[0];
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has inflated its controls by now.
        onToolbarSwatchReady(isToolbarEnabled() ? ThemeUtils.resolveColor(this, R.attr.colorPrimary) : -1, -1);
        // Posted once per onPostCreate.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // Removes a pending ad load so it cannot run after the screen is gone.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Called a while after the screen opened; the screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int titleResId) {
        // The activity title goes to the toolbar and is not overwritten by onPostCreate.
        setTitle(titleResId);
    }

    /** Ends the screens' onCreateOptionsMenu; the base has no items of its own to add. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Always true, which keeps the menu shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && parentClassName != null) {
            // With CLEAR_TOP, an existing parent instance in the task is brought back and the
            // screens above it are closed.
            startActivity(new Intent().setClassName(this, parentClassName).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
