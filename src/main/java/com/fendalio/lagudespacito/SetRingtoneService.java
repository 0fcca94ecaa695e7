/*
 * Handles one request per intent on the IntentService worker thread. The type extra chooses the
 * shared folder and the media-store flag. The audio stream is then opened from assets or the
 * network, and a media-store row is made for it. On API 29 and later, the row is inserted first
 * and the bytes are written through it. Before that, the file is written to the public folder
 * first and the row points at its path. The new row's URI then becomes the default for the type,
 * and the outcome is broadcast.
 */
package com.fendalio.lagudespacito;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: puts its audio (a bundled
 * asset or a file on the server) into the shared Ringtones, Notifications or Alarms folder, through
 * the media store from API 29 on and as a file added to it before, and sets it as the default for
 * that type. Broadcasts RINGTONE_SET when done, ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * The extras and actions are private strings, so senders and receivers elsewhere must use
     * these same literal values.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.fendalio.lagudespacito.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.fendalio.lagudespacito.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.fendalio.lagudespacito.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.fendalio.lagudespacito.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.fendalio.lagudespacito.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type reads as TYPE_RINGTONE, and any unknown value falls to the default branch
        // (Ringtones, IS_RINGTONE) while still being passed unchanged to
        // setActualDefaultRingtoneUri.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        String flag;
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        try
        {
            // The URL's last path segment names both the stored file and the row, e.g.
            // "songs/a.mp3" gives "a.mp3".
            String name = Uri.parse(item.url).getLastPathSegment();
            InputStream in;
            // Asset paths are relative to the optional folder extra; an empty or missing folder
            // opens item.url at the assets root.
            if (item.isAsset())
            {
                in = getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
            }
            else
            {
                in = new URL(item.url).openStream();
            }
            ContentResolver resolver = getContentResolver();
            Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is always audio/mpeg, whatever the source.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // The true flag marks the row as a ringtone, notification or alarm sound, so that
            // type's pickers list it.
            values.put(flag, true);
            // A row left from an earlier copy of the same name in the folder is replaced. From API
            // 29 on the store writes the file itself, after the row is added; before, the app
            // writes it and adds the row by its path.
            boolean throughStore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            if (throughStore)
            {
                // Matches rows with the same folder and file name; the relative path carries a
                // trailing slash, the form in which the store records it.
                try (Cursor earlier = resolver.query(media, new String[] {MediaStore.MediaColumns._ID},
                        MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                        new String[] {directory + "/", name}, null))
                {
                    // The query may give a null cursor, which counts as no earlier rows.
                    while (earlier != null && earlier.moveToNext())
                    {
                        resolver.delete(ContentUris.withAppendedId(media, earlier.getLong(0)), null, null);
                    }
                }
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is ignored; if the folder can't be made, the FileOutputStream
                // throws and ERROR is broadcast.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // Removing any row for the same path before inserting keeps one file from ending
                // up with two rows.
                resolver.delete(media, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = resolver.insert(media, values);
            if (uri == null)
            {
                throw new IOException("Media store refused " + name);
            }
            if (throughStore)
            {
                try
                {
                    // Only on this path is the input consumed, after the row exists; copy closes
                    // both the input and the store's output stream.
                    copy(in, resolver.openOutputStream(uri));
                }
                catch (IOException | RuntimeException e)
                {
                    // A row whose bytes can't be written goes.
                    resolver.delete(uri, null, null);
                    // Rethrown so the outer catch sends the ERROR broadcast.
                    throw e;
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(ACTION_RINGTONE_SET));
        }
        catch (IOException | RuntimeException e)
        {
            // This also catches a null item extra, which fails at item.url with a
            // NullPointerException.
            sendBroadcast(new Intent(ACTION_ERROR));
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1; try-with-resources closes both streams
     * even when a read or write fails, so callers must not reuse them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try (InputStream source = in; OutputStream target = out)
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1)
            {
                target.write(buffer, 0, count);
            }
        }
    }
}
