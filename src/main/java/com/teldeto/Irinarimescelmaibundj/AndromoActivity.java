/*
 * Gives the audio screens one lifecycle, always in the same order. First the subclass's
 * setContentView() runs. Then the toolbar and the Up arrow are set up, and the subclass's own
 * onCreate continues after its super call. Last, onPostCreate hands the primary colour to
 * onToolbarSwatchReady. The other protected methods are hooks with neutral defaults (no parent, no
 * Up arrow, empty analytics type) that subclasses override. Up navigation and ParentReachability
 * both resolve the parent through parentClass, so both depend on getParentClassNamesArray().
 */
package com.teldeto.Irinarimescelmaibundj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate inflates the content through setContentView() and sets
 * R.id.toolbar up as the support action bar; Up goes to the parent screen named by
 * getParentClassNamesArray(), or just finishes when there is none.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Inflates the screen's layout. Called from onCreate right after super.onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the findViewById calls below, because the toolbar and every other
        // view come from the layout the subclass inflates here.
        setContentView();
        if (isToolbarEnabled()) {
            // A layout without R.id.toolbar keeps the action bar the theme supplies, or none, so
            // getSupportActionBar below can return null.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // The default isParentReachable() returns false, so the arrow appears only in subclasses
        // that override it.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so the views it inflates (music_controls) exist.
        // -1 lets the subclass take the icon colour from ?attr/toolbar_theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Without an installed action bar the window title is set instead, so the text is not lost.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** Called once after the content is inflated with the toolbar colour and -1. */
    protected void onToolbarSwatchReady(int barColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }

    /** Adds the base's default items when addDefaultItems is set (there are none); shows the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For Up, the parent is relaunched with FLAG_ACTIVITY_CLEAR_TOP, which brings an existing
        // parent instance in the task forward and clears the screens above it. With no resolvable
        // parent, Up only finishes.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = parentClass(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // This runs in both branches, so Up always closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected String getActivityTitleForAnalytics() {
        // The current window title is used, which setToolbarTitle may have set when there is no
        // action bar; a null title becomes the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Fully-qualified class names of the parent screen; element 0 is used for Up. */
    public String[] getParentClassNamesArray() {
        // With this default, parentClass returns null and Up only finishes the screen.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** True shows the Up arrow. */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** The class named by element 0 of the parent array, or null when it is empty or unknown. */
    static Class<?> parentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        // A subclass may return null as well as an empty array; both mean there is no parent.
        if (names == null || names.length == 0) {
            return null;
        }
        // Only element 0 is used. A name that resolves to no class counts as no parent, so Up does
        // not fail.
        try {
            return Class.forName(names[0]);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Tells whether the activity's parent screen exists. */
    public static class ParentReachability {
        /** The style is not used. */
        public boolean isReachable(AndromoActivity activity, String style) {
            return parentClass(activity) != null;
        }
    }
}
