/*
 * Drives the default-sound service directly with the extras that the screens send, then checks its
 * results through the system: the default sound's uri, its media store row, its bytes, and the
 * local broadcasts the service sends back. Before each test, a receiver turns every broadcast into
 * a short answer string. Each test then compares the full list of answers with what it expects.
 */
package com.evrerel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setting a playlist item as a default sound, started as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast becomes "ACTION" or "ACTION:message", in the order the receiver gets them.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("com.evrerel.app.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.evrerel.app.SetRingtoneService.ERROR");
        // A filter that names a category accepts intents carrying only that category; without it,
        // broadcasts sent with the default category would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String message = intent.getStringExtra("com.evrerel.app.extra.ERROR_MESSAGE");
                // Keeps the text after the last dot, so ".RINGTONE_SET" gives "RINGTONE_SET", and
                // an error with its message gives "ERROR:Unable to set Intro".
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (message != null ? ":" + message : ""));
            }
        }, filter);
    }

    private void setSound(String url, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.evrerel.app.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(url, "Intro", "", AudioSourceMode.ASSET));
        intent.putExtra("com.evrerel.app.SetRingtoneService.AUDIO_FOLDER", "Audio594811/playlist_1");
        intent.putExtra("com.evrerel.app.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so by the time setSound returns
        // the sound is set or has failed.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    @Test
    public void bundledTrackBecomesEachDefaultSound() throws Exception {
        byte[] asset;
        try (InputStream in = context.getAssets().open("Audio594811/playlist_1/intro.wav")) {
            asset = in.readAllBytes();
        }

        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS };
        String[] columns = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM };

        for (int i = 0; i < types.length; ++i) {
            // Each type starts with no default, so the uri read next can only come from the
            // service.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            setSound("intro.wav", types[i]);

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (Cursor row = context.getContentResolver().query(uri, null, null, null, null)) {
                row.moveToFirst();
                // The file sits in that type's own standard folder, with a trailing slash, and its
                // row has that type's flag set to 1.
                assertEquals(folders[i] + "/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow(columns[i])));
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                // The stored sound is a full byte-for-byte copy of the bundled asset.
                assertArrayEquals(asset, in.readAllBytes());
            }
        }
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), answers);
    }

    @Test
    public void missingAudioIsAnError() {
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);

        // A failed copy gives a single error, named by the item's title and not its file.
        assertEquals(List.of("ERROR:Unable to set Intro"), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
