package com.syvavio.zahrat_althaloth;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/** The frame of the app's activities: content, toolbar with its title, colours and up navigation. */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the activity's layout. */
    protected abstract void setContentView();

    /** Whether the activity colours the status bar itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Abstract; gives the activity's type for analytics.
     */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Only when this is true is the toolbar view looked up and set as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /** A detail activity always leads up to its parent. */
    protected abstract boolean isDetailActivity();

    /** The class names of the activities that may be this one's parent. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Together with isDetailActivity, decides whether the toolbar shows the up arrow.
     */
    protected abstract boolean isParentReachable();

    /** Gives the toolbar colour and its text colour; -1 where the theme's own are used. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar is looked up below, or findViewById finds
        // nothing.
        setContentView();
        // An activity that does not colour the status bar itself gets the theme's
        // colorPrimaryDark.
        if (!getHandleCustomWindowColor())
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without R.id.toolbar gets no toolbar setup and no up arrow from here.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so the toolbar already exists; -1 for both keeps the theme's
        // colours.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Falls back to the window title when there is no support action bar.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleResId);
        else
            setTitle(titleResId);
    }

    /** Shows the menu that the activity inflated. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        // Only the base menu handling runs here; the items are the subclass's.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when an ad may be loaded late; the ads are the activity's own. */
    public void onDelayedAdLoad() {
    }

    /** Finds whether one of an activity's parents is in the app. */
    public static class ParentFinder {

        /**
         * True when some listed parent, other than the activity's own class, can be loaded by
         * name.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Activities outside this frame list no parents.
            if (!(activity instanceof AndromoActivity))
                return false;
            String prefix = activity.getPackageName() + ".";
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                String className = prefix + name;
                // An activity is not its own parent, so its own class name is skipped.
                if (className.equals(activity.getClass().getName()))
                    continue;
                try {
                    // Loading the class shows that the parent is built into the app.
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app
                }
            }
            return false;
        }
    }
}
