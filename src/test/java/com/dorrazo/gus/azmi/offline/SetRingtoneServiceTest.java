/*
 * Tests SetRingtoneService by starting it with an AudioItem, a folder and a ringtone type, then
 * waiting for the single local broadcast it sends, either ACTION_RINGTONE_SET or ACTION_ERROR. A
 * recording media store registered under MediaStore's authority keeps each inserted row. The test
 * can then check the copied file's path, the flag for the sound type, and that the system default
 * for that type points at the latest row.
 */
package com.dorrazo.gus.azmi.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The host's part: the device's media store, which keeps the rows it is given. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows in insertion order; the row at list index n-1 has id n.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after adding, so the first insert gets id 1, matching the
            // minus one in getType.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Looks the row up by the uri's id: id 3 reads rows.get(2) and returns the MIME type
            // stored with it.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        /**
         * The remaining operations change nothing: delete and update report zero rows and query
         * returns no cursor.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaStoreProvider mediaStore;

    @Before
    public void setUp() {
        // Registers the provider under MediaStore.AUTHORITY, so content resolver calls on media
        // store uris reach this instance and its rows list.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Gives the wav extension the MIME type audio/x-wav under Robolectric, so a lookup for
        // bell.wav's extension returns it.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent carrying a category the filter lacks is not delivered, so the default category
        // is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Records only the action, so the test can tell success from error.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private String setSound(AudioItem item, String folder, int type) throws Exception {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Cleared so the count below covers only this call.
        broadcasts.clear();
        // Builds a fresh service for each call and starts it once with start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls for up to 500 rounds of 10 ms, about five seconds, idling the main looper where
        // LocalBroadcastManager delivers its broadcasts. The loop stops as soon as one has
        // arrived.
        for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one broadcast is expected; both a success and an error arriving would fail here.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void setsTrackAsDefaultRingtoneNotificationAndAlarm() throws Exception {
        // An eight-byte file is enough, because the test only compares its length with the copy.
        File track = new File(context.getFilesDir(), "bell.wav");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(new byte[]{'R', 'I', 'F', 'F', 1, 2, 3, 4});
        }
        // A FILE source carries an absolute path, so setSound passes no folder for it.
        AudioItem item = new AudioItem(track.getAbsolutePath(), "Bell", null, AudioItem.Source.FILE);
        // The three arrays run in parallel: index i pairs a sound type with its public directory
        // and its media store flag.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, setSound(item, null, types[i]));

            // The copy is expected in the type's public directory, under the same name and with
            // the same length.
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "bell.wav");
            assertEquals(track.length(), copy.length());
            // The last row is the one inserted in this round.
            ContentValues row = mediaStore.rows.get(mediaStore.rows.size() - 1);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(flags[i]));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            // The default uri's id must equal the row count, which is the id insert gave the
            // newest row.
            assertEquals(mediaStore.rows.size(), ContentUris.parseId(sound));
        }
    }

    @Test
    public void missingAssetEndsInError() throws Exception {
        AudioItem item = new AudioItem("missing.mp3", "Missing", null, AudioItem.Source.ASSET);
        // An asset not found in the folder ends in an error broadcast.
        assertEquals(SetRingtoneService.ACTION_ERROR, setSound(item, "songs", RingtoneManager.TYPE_ALARM));
        // The failed call leaves no default alarm sound set.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
