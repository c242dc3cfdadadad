package com.dorrazo.gus.azmi.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset from the
 * playlist's asset folder, or a file) to the shared folder for that sound type, registers the copy
 * with the media store as that kind of sound and makes it the default for the type. Broadcasts
 * RINGTONE_SET when done, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PACKAGE_NAME = "com.dorrazo.gus.azmi.offline";
    public static final String EXTRA_AUDIO_ITEM = PACKAGE_NAME + ".SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PACKAGE_NAME + ".SetRingtoneService.AUDIO_FOLDER";
    /** A RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PACKAGE_NAME + ".SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PACKAGE_NAME + ".SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = PACKAGE_NAME + ".SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ACTION_RINGTONE_SET;
        try {
            File target = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : target.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(target.getName())));
            values.put(MediaStore.MediaColumns.SIZE, target.length());
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A copy set before under the same name is registered anew.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
            Uri uri = getContentResolver().insert(table, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + target);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // setActualDefaultRingtoneUri returns quietly when the sound is not taken.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("The default sound was not set to " + uri);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = ACTION_ERROR;
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the track into the shared folder for the sound type, under its own file name. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        final String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot make " + dir);
        }
        File target = new File(dir, new File(item.uri).getName());
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : new FileInputStream(item.uri);
        try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return target;
    }
}
