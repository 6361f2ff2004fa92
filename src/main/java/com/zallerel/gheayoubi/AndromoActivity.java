/*
 * Base activity for the audio screens that builds the screen and its action bar in a fixed order
 * and gives subclasses hooks to override. onCreate calls the abstract setContentView first and
 * then shows or hides the action bar according to isToolbarEnabled. Up is enabled only when
 * isParentReachable and getParentClassNamesArray both allow it. onPostCreate reports toolbar
 * colours of -1 and posts onDelayedAdLoad to the decor view. ThemeHelper lets a subclass test its
 * theme's resource name, and onRetainNonConfigurationInstance is routed to a hook that returns
 * null unless it is overridden.
 */
package com.zallerel.gheayoubi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the audio screens. The platform action bar is the toolbar. onCreate sets the subclass
 * layout through setContentView() before it returns, so a subclass can look up its views right
 * after calling super.onCreate.
 */
public abstract class AndromoActivity extends Activity
{
    /**
     * Tells whether the screen's theme is of a given kind, by the theme's resource name.
     */
    public static class ThemeHelper
    {
        /**
         * True when the resource name of the activity's theme (the application theme when the
         * activity names none) contains themeName, in any letter case.
         */
        boolean isTheme(Context context,String themeName)
        {
            // Starts from the application theme. An Activity context replaces it with the theme of
            // its own manifest entry, and any other context keeps the application theme.
            int themeRes=context.getApplicationInfo().theme;

            if(context instanceof Activity)
            {
                try
                {
                    // getThemeResource returns the activity's own theme, or the application theme
                    // when the activity sets none, so both cases give a usable id.
                    themeRes=context.getPackageManager().getActivityInfo(((Activity)context).getComponentName(),0).getThemeResource();
                }
                catch(PackageManager.NameNotFoundException e)
                {
                    // The application theme stands
                }
            }

            // An id of 0 means no theme is set, so there is no entry name to look up and the
            // answer is false.
            if(themeRes==0) return false;

            String name=context.getResources().getResourceEntryName(themeRes);
            return name.toLowerCase(Locale.ROOT).contains(themeName.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The subclass sets its layout
        setContentView();

        // getActionBar is null when the theme has no action bar, and then neither showing nor
        // hiding is attempted.
        ActionBar actionBar=getActionBar();
        if(actionBar!=null)
        {
            // The title is copied from the activity label only when the bar is shown. Subclasses
            // may replace it afterwards through setToolbarTitle.
            if(isToolbarEnabled())
            {
                actionBar.setTitle(getTitle());

                // Up is offered only when a parent screen is named and can be reached
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length>0);
                actionBar.show();
            }
            else actionBar.hide();
        }
    }

    /**
     * Runs after the subclass's onCreate, so its views (and any inflated stubs) exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // No palette colour is taken from any image, so the toolbar keeps its theme colours
        onToolbarSwatchReady(-1,-1);

        // The ad is loaded once the content is on screen
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public final void run()
            {
                // Posting defers the call to a later turn of the main thread's queue, after
                // onPostCreate and the rest of start-up have returned.
                onDelayedAdLoad();
            }
        });
    }

    /**
     * The framework asks for the object to keep across a configuration change. The subclass
     * answers through onRetainCustomNonConfigurationInstance.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // The framework's call is forwarded unchanged, so the subclass override decides what
        // survives a rotation.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        // By default nothing is kept, and a recreated screen starts from its saved instance state
        // alone.
        return null;
    }

    protected void setToolbarTitle(int stringRes)
    {
        ActionBar actionBar=getActionBar();
        // Without an action bar the title is not shown anywhere.
        if(actionBar!=null) actionBar.setTitle(stringRes);
    }

    /**
     * The subclasses inflate their own menu items and then end here. The base adds no items of
     * its own for either value of the flag (the callers always pass false), and the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater,Menu menu,boolean flag)
    {
        // The inflater and the flag are not used here. The result is Activity's default for the
        // menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Sets the subclass layout. Called from onCreate. */
    protected abstract void setContentView();

    /** Whether the action bar is shown. */
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /** Whether the parent screens named by getParentClassNamesArray can be reached by Up. */
    protected boolean isParentReachable()
    {
        return false;
    }

    /** Fully qualified class names of the parent screens, the first one used by Up. */
    public String[] getParentClassNamesArray()
    {
        // An empty array by default, which keeps Up off in onCreate even when isParentReachable
        // returns true.
        return new String[0];
    }

    /**
     * The toolbar colours are settled. -1 for either colour means none; the theme colours apply.
     */
    protected void onToolbarSwatchReady(int backgroundColor,int textColor)
    {
    }

    /** Called once, after the content is first shown. */
    public void onDelayedAdLoad()
    {
    }

    // The app has no detail screens, no analytics and no custom window colour, so the base reads
    // none of these four.
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();
}
