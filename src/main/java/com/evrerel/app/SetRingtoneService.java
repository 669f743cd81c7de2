package com.evrerel.app;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist item as the default ringtone, notification sound or alarm sound: copies its
 * audio (a bundled asset, the downloaded file, or the file at its url) to the matching public
 * folder of external storage, registers the copy with the media store and makes it the default
 * of that type. It answers with a RINGTONE_SET or an ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.evrerel.app.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.evrerel.app.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;

        try {
            Uri uri = store(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                    getString(R.string.unable_to_set_sound, item.title));
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the item's audio into Ringtones/, Notifications/ or Alarms/ of external storage
     * under its file name and enters it in the media store as a sound of the type. From Android
     * 10 the media store makes the file and the copy is written through it; before, the file is
     * written first and an older entry for it is replaced.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                        Environment.DIRECTORY_RINGTONES);
        String name = Uri.parse(item.url).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null ? item.title : name));
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null ? mimeType : "audio/*"));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        String cached = AudioService.getCachedPath(item.url);
        InputStream in = (item.isAsset() ?
                getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url) :
                cached != null ? new FileInputStream(cached) : new URL(item.url).openStream());
        Uri uri;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = resolver.insert(contentUri, values);

                if (uri == null) {
                    throw new IOException("The media store did not take " + name);
                }
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);

                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }

                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));

                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                        new String[] { file.getAbsolutePath() });
                uri = resolver.insert(contentUri, values);

                if (uri == null) {
                    throw new IOException("The media store did not take " + file);
                }
            }
        } finally {
            in.close();
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
