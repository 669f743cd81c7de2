package com.evrerel.app;

import android.content.Context;

/**
 * The listener's preferred kind of source, read by the screens when they start. It is kept in
 * the preferences file "com.evrerel.app.PodcastPreferences" under "SOURCE_MODE" (an
 * AudioSourceMode name); STREAM when none is stored.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static AudioSourceMode getSourceMode(Context context) {
        String mode = context.getSharedPreferences("com.evrerel.app.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("SOURCE_MODE", AudioSourceMode.STREAM.name());
        return AudioSourceMode.valueOf(mode);
    }
}
