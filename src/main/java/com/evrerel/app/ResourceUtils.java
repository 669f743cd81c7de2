package com.evrerel.app;

import android.content.Context;

/**
 * The name the screens share as the source of what is playing: the app's label.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /**
     * The string resource id of the app's label, 0 when the label is not a resource.
     */
    public static int getSourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of the id from getSourceId; the app's label as the system reports it when the id
     * is 0 or -1.
     */
    public static String getSourceName(Context context, int sourceId) {
        if (sourceId > 0) {
            return context.getString(sourceId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
