package com.jalsaro.suaraadzanmerduoffline;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the action bar, offers Up only when a
 * parent screen can be reached, and hands the action bar's colours to the screen once it is built.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether an activity has a parent screen to go up to: another activity of this app named
     * in its getParentClassNamesArray.
     */
    static class ParentChecker {

        boolean isParentReachable(Activity activity, String theme) {
            return getParent(activity) != null;
        }

        ComponentName getParent(Activity activity) {
            if (activity instanceof AndromoActivity) {
                String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
                for (String name : parents) {
                    // Parent names are relative to this app's package: a name "Home" becomes the
                    // package name plus ".Home".
                    ComponentName parent = new ComponentName(activity, activity.getPackageName() + "." + name);
                    // A screen that names itself as its parent is skipped, so Up never reopens the
                    // same screen.
                    if (!parent.getClassName().equals(activity.getClass().getName())) {
                        try {
                            // getActivityInfo throws for a class that is not a declared activity
                            // of this app; the first declared parent in the array is the one used.
                            activity.getPackageManager().getActivityInfo(parent, 0);
                            return parent;
                        } catch (PackageManager.NameNotFoundException e) {
                            // not an activity of this app
                        }
                    }
                }
            }
            return null;
        }
    }

    protected abstract boolean isToolbarEnabled();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected abstract boolean isParentReachable();

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the screen is built, with the action bar's colour (-1 for none) and the colour of
     * the content drawn on it.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();
        // With the toolbar disabled the action bar is hidden; a theme without an action bar (null)
        // is left alone.
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        } else if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar_theme resource (0) the content colour handed on is -1.
            int contentColor = toolbarTheme != 0
                    ? ThemeUtils.getContentColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1;
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), contentColor);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchEnabled) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = new ParentChecker().getParent(this);
            if (parent != null) {
                // CLEAR_TOP brings back an existing parent by removing the screens above it
                // instead of stacking a new one; this screen finishes either way.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * What a screen keeps across a configuration change; handed on from the framework's
     * onRetainNonConfigurationInstance.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Final, so subclasses keep state across a configuration change only through
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
