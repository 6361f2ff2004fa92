// Stand-in for the app's door to an ad network (outside code). It shows no ad: both calls do nothing.
package com.zallerel.gheayoubi;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    public static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
