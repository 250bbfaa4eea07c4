// Stand-in for Google's com.google.android.instantapps.InstantApps (not served; Stripe's payment controller asks it): the app is never an instant app.
package com.google.android.instantapps;

import android.content.Context;

public class InstantApps {
    public static boolean isInstantApp(Context context) {
        return false;
    }
}
