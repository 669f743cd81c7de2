package com.evrerel.app;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: the screens' calls run and do
 * nothing, and the ad container stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Would load an ad into the container; the stand-in leaves it empty.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would resume the ad service when a screen comes back; the stand-in does nothing.
     */
    public static void resume() {
    }
}
