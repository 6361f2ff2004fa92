package com.zallerel.gheayoubi;

import android.content.Context;

/**
 * The app's name, used where no track gives a text to share.
 */
final class ResourceUtils
{
    /**
     * The resource id of the app-name string; getDefaultName turns it into the name.
     */
    static int getDefaultColor(Context context)
    {
        return R.string.app_name;
    }

    static String getDefaultName(Context context,int resId)
    {
        return context.getString(resId);
    }
}
