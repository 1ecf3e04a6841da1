/*
 * Template for every screen. onCreate calls the subclass's setContentView hook and then wires the
 * Toolbar and the Up arrow. onPostCreate reads the theme colours and always passes them to
 * onToolbarSwatchReady. Up presses are resolved by NavigationHelper.findParent against the
 * subclass's list of parent class names. Subclasses answer the abstract questions, and the base
 * consults them at fixed points in this lifecycle.
 */
package com.zennerel.lagunatalpilihan;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout through the setContentView() hook, puts the Toolbar
 * (R.id.toolbar) in place of the action bar, colours it from the theme's toolbar_theme and tells
 * the screen those colours, and offers Up navigation when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Null when the layout has no R.id.toolbar; both onCreate and onPostCreate allow for that.
     */
    private Toolbar toolbar;

    /**
     * The subclass's views exist once this returns: the setContentView() hook runs right after
     * super.onCreate, then the toolbar is set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, or the toolbar lookup finds no view.
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A toolbar that is present but not enabled stays an ordinary view, though onPostCreate
        // still colours it.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
        // This may be the theme's own action bar, or null when the toolbar was not installed and
        // the theme has none.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The arrow follows the subclass's isParentReachable answer; when Up is pressed,
            // onOptionsItemSelected checks again with findParent.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it built there (e.g. from a ViewStub) can take
     * the toolbar's colours. Without a toolbar_theme both colours are -1.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = -1;
        int textColor = -1;
        // A result of 0 from ThemeUtils is taken to mean no toolbar_theme is set.
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            background = ThemeUtils.getThemeColor(this, theme);
            // The title colour is derived from the background colour by ThemeUtils, not read from
            // the theme.
            textColor = ThemeUtils.getPrimaryTextColor(background);
            if (toolbar != null) {
                toolbar.setBackgroundColor(background);
                toolbar.setTitleTextColor(textColor);
            }
        }
        // Called on every path, with the -1 values when there is no theme, so a subclass gets this
        // callback once per onPostCreate.
        onToolbarSwatchReady(background, textColor);
    }

    /**
     * Up (android.R.id.home) goes back to the reachable parent screen and closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The parent is resolved again on each press rather than cached.
            String parent = NavigationHelper.findParent(this);
            if (parent != null) {
                // An explicit component in this package, named by class name.
                Intent intent = new Intent().setClassName(this, parent);
                // If the parent is already in the task, every screen above it is closed rather
                // than a second copy being stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finishing keeps this screen off the back stack when no parent instance was below
                // it.
                finish();
                return true;
            }
        }
        // Other items, and Up with no reachable parent, get the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by a subclass's onCreateOptionsMenu(Menu) after it inflated its own items. This base
     * has no items of its own to add, so addCommonItems changes nothing; the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Sets the toolbar's title (the window title when there is no action bar). */
    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /** Sets the screen's layout; called from onCreate right after super.onCreate. */
    protected abstract void setContentView();

    /** Whether the layout's Toolbar replaces the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether the screen shows one item of a list rather than a list. */
    protected abstract boolean isDetailActivity();

    /** Whether Up navigation can reach a parent screen; the Up arrow shows only then. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens that may be this one's parent, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The screen's title as analytics would report it. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind as analytics would report it. */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * The toolbar's colours are known: its background and title text colour (-1 = none).
     */
    protected abstract void onToolbarSwatchReady(int background, int titleTextColor);

    /**
     * Decides whether Up navigation can reach a parent screen.
     */
    public static class NavigationHelper {

        public NavigationHelper() {
        }

        /**
         * True when a parent named by the activity's getParentClassNamesArray() is an activity of
         * this package. The style names how the Up affordance looks; the app has the one style.
         */
        public boolean isParentReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * The first named parent, other than the activity itself, that the package manager knows
         * as an activity of this package; null when there is none.
         */
        static String findParent(Activity activity) {
            // Only AndromoActivity subclasses declare parents; any other activity gets null.
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            // Names are tried in array order. Example: for {"A", "B"} where only B is a registered
            // activity, the result is "B".
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            PackageManager pm = activity.getPackageManager();
            for (String name : names) {
                // The activity's own class is skipped, so a screen listed as its own parent is
                // never chosen.
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        // getActivityInfo throws NameNotFoundException unless the component is
                        // declared in this package; the returned info itself is not needed.
                        pm.getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an activity of this package: try the next name
                    }
                }
            }
            // Also null for an empty array.
            return null;
        }
    }
}
