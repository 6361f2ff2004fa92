/*
 * Each call resolves one attribute against the theme of the context it is given, and no state is
 * kept. The answer therefore depends on that context's theme, for instance one wrapped by
 * createThemedContext.
 */
package com.zallerel.gheayoubi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from a context's theme.
 */
final class ThemeUtils
{
    /**
     * The colour a theme attribute holds (the default colour of a colour state list), or 0 when
     * the theme does not set it.
     */
    static int resolveColor(Context context,int attr)
    {
        // The one-element array makes index 0 of the result the requested attribute, resolved
        // through the theme.
        TypedArray array=context.obtainStyledAttributes(new int[]{attr});
        int color=array.getColor(0,0);
        // recycle returns the array to a shared pool and it must not be read afterwards, which is
        // why the colour is copied out first.
        array.recycle();
        return color;
    }

    /**
     * The resource id a theme attribute refers to, for example a style, or 0 when the theme does
     * not set it or holds a plain value there.
     */
    static int resolveThemeAttr(Context context,int attr)
    {
        TypedValue value=new TypedValue();
        // With resolveRefs true, references are followed to the final value. resourceId is 0 for
        // an inline value such as a literal colour.
        if(context.getTheme().resolveAttribute(attr,value,true)) return value.resourceId;
        return 0;
    }

    /**
     * A context whose theme is the given style laid over the context's own theme.
     */
    static Context createThemedContext(Context context,int themeRes)
    {
        return new ContextThemeWrapper(context,themeRes);
    }

    /**
     * The primary text colour of the (toolbar-themed) context.
     */
    static int getToolbarTextColor(Context context)
    {
        return resolveColor(context,android.R.attr.textColorPrimary);
    }

    /**
     * A less emphatic form of activeColor: the same colour at half its alpha.
     */
    static int blendColors(Context context,int activeColor)
    {
        // The RGB bits are kept and the alpha is halved with integer division. For example,
        // 0xFF2196F3 has alpha 255, which becomes 127 (0x7F), giving 0x7F2196F3. A fully
        // transparent colour stays at alpha 0.
        return (activeColor&0x00FFFFFF)|((Color.alpha(activeColor)/2)<<24);
    }
}
