/*
 * Each start command gets its own WriteTask. The task serialises the listing it was handed on a
 * background thread, and reply broadcasts the outcome on the main thread and stops the service
 * once no task is left. The byte layout is the one AudioCacheLoader reads back.
 */
package com.fendalio.lagudespacito;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Writes the listing it is given (AUDIO_CACHE) to a file (FILENAME, among the app's private files)
 * off the main thread and broadcasts SAVED; a failed write broadcasts ERROR, and a write cut short
 * by the service's end CANCELLED. Every reply carries the FILENAME it was asked for.
 */
public class AudioCacheSaver
        extends Service
{
    /**
     * Holds the pending writes. It changes only on the main thread, so it needs no lock.
     */
    private final ArrayList<WriteTask> tasks = new ArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        WriteTask task = new WriteTask(intent.getStringExtra("com.fendalio.lagudespacito.extra.FILENAME"), (AudioCacheMap) intent.getParcelableExtra("com.fendalio.lagudespacito.extra.AUDIO_CACHE"));
        tasks.add(task);
        task.execute();
        // The service is not restarted after the process is killed, so a write in progress then
        // sends no broadcast.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        for (WriteTask task : tasks)
        {
            // Each cancelled task reports CANCELLED through onCancelled.
            task.cancel(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void reply(WriteTask task, String what)
    {
        tasks.remove(task);
        Intent intent = new Intent("com.fendalio.lagudespacito.AudioCacheSaver.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fendalio.lagudespacito.extra.FILENAME", task.filename);
        sendBroadcast(intent);
        // The service stops only when this was the last pending task, so every concurrent write
        // gets its reply.
        if (tasks.isEmpty()) stopSelf();
    }

    /**
     * Writes one listing file: the item count, then per item its URI, file name, saved flag,
     * state and progress.
     */
    final class WriteTask
            extends AsyncTask<Void, Void, Boolean>
    {
        final String filename;
        final AudioCacheMap cache;

        WriteTask(String filename, AudioCacheMap cache)
        {
            this.filename = filename;
            this.cache = cache;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // MODE_PRIVATE replaces any earlier file with this name, so each save rewrites the
            // whole listing.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE))))
            {
                // This is the same monitor that AudioCacheMap's synchronized setters take, so the
                // listing can't change while it is written.
                synchronized (cache)
                {
                    // Changing this layout needs the same change in AudioCacheLoader.ReadTask.
                    out.writeInt(cache.items.size());
                    for (Map.Entry<String, CacheItem> entry : cache.items.entrySet())
                    {
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        out.writeUTF(item.path);
                        out.writeBoolean(item.saved);
                        out.writeUTF(item.state.name());
                        out.writeInt(item.progress);
                    }
                }
                return true;
            }
            catch (IOException e)
            {
                // Any I/O failure, including one while opening the file, becomes an ERROR
                // broadcast.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved)
        {
            reply(this, saved ? "SAVED" : "ERROR");
        }

        @Override
        protected void onCancelled()
        {
            reply(this, "CANCELLED");
        }
    }
}
