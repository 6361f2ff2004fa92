/*
 * Two static helpers that yield the app's display name: one picks the string resource, and the
 * other resolves it through a context.
 */
package com.zallerel.gheayoubi;

import android.content.Context;

/**
 * The app's name, used where no track gives a text to share.
 */
final class ResourceUtils
{
    /**
     * The resource id of the app-name string; getAppName turns it into the name.
     */
    static int getAppNameResId(Context context)
    {
        return R.string.app_name;
    }

    static String getAppName(Context context,int resId)
    {
        return context.getString(resId);
    }
}
