package com.evrerel.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist item as the default ringtone, notification sound or alarm sound: copies its
 * audio (a bundled asset, or the file at its url) to the matching public folder of external
 * storage, registers the copy with the media store and makes it the default of that type. It
 * answers with a RINGTONE_SET or an ERROR local broadcast.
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
            File file = copyToStorage(item, folder, type);
            Uri uri = register(file, item, type);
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

    /** Copies the item's audio into Ringtones/, Notifications/ or Alarms/ under its file name. */
    private File copyToStorage(AudioItem item, String folder, int type) throws IOException {
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                        Environment.DIRECTORY_RINGTONES);
        File dir = Environment.getExternalStoragePublicDirectory(directory);

        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }

        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        InputStream in;

        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        } else {
            in = new URL(item.url).openStream();
        }

        try {
            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** Enters the copy in the media store as a sound of the type; an older entry for it is replaced. */
    private Uri register(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(path));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null ? item.title : file.getName()));
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null ? mimeType : "audio/*"));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = getContentResolver().insert(contentUri, values);

        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }
}
