/*
 * Each start command gets its own ReadTask. The task parses the binary listing on a background
 * thread and reports back on the main thread through reply, which broadcasts the outcome and stops
 * the service once no task is left. The byte layout is the one AudioCacheSaver writes, so the two
 * must change together.
 */
package com.fendalio.lagudespacito;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.fendalio.lagudespacito.CacheItem.CacheItemState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a cache listing file (FILENAME, among the app's private files, as {@link AudioCacheSaver}
 * writes it) off the main thread and broadcasts LOADED with the listing as AUDIO_CACHE; a file not
 * written yet gives an empty listing. A failed read broadcasts ERROR, and a read cut short by the
 * service's end CANCELLED; every reply carries the FILENAME it was asked for.
 */
public class AudioCacheLoader
        extends Service
{
    /**
     * Holds the tasks still running. It is touched only on the main thread, by the start command,
     * onPostExecute and onCancelled, so it needs no lock.
     */
    private final ArrayList<ReadTask> tasks = new ArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start reads the file named in its own Intent, and several reads may be pending at
        // once.
        ReadTask task = new ReadTask(intent.getStringExtra("com.fendalio.lagudespacito.extra.FILENAME"));
        tasks.add(task);
        task.execute();
        // The service is not restarted if the process is killed, so reads in progress then send no
        // broadcast.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        for (ReadTask task : tasks)
        {
            // Each cancelled task later reaches onCancelled and broadcasts CANCELLED.
            task.cancel(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void reply(ReadTask task, String what, AudioCacheMap cache)
    {
        // The task is removed first so that the isEmpty check below stops the service only after
        // its last reply.
        tasks.remove(task);
        Intent intent = new Intent("com.fendalio.lagudespacito.AudioCacheLoader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fendalio.lagudespacito.extra.FILENAME", task.filename);
        // ERROR and CANCELLED replies carry no listing.
        if (cache != null) intent.putExtra("com.fendalio.lagudespacito.extra.AUDIO_CACHE", cache);
        sendBroadcast(intent);
        if (tasks.isEmpty()) stopSelf();
    }

    /**
     * Reads one listing file; null means it could not be read.
     */
    final class ReadTask
            extends AsyncTask<Void, Void, AudioCacheMap>
    {
        final String filename;

        ReadTask(String filename)
        {
            this.filename = filename;
        }

        @Override
        protected AudioCacheMap doInBackground(Void... params)
        {
            AudioCacheMap cache = new AudioCacheMap();
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename))))
            {
                // A count of zero or less reads no items and gives an empty listing.
                for (int n = in.readInt(); n > 0; n--)
                {
                    CacheItem item = new CacheItem();
                    // The read order must match AudioCacheSaver: URI, file name, saved flag, state
                    // name, progress.
                    String key = in.readUTF();
                    item.path = in.readUTF();
                    item.saved = in.readBoolean();
                    // An unknown state name throws IllegalArgumentException, which is caught below
                    // and turns the whole read into ERROR.
                    item.state = CacheItemState.valueOf(in.readUTF());
                    item.progress = in.readInt();
                    cache.items.put(key, item);
                }
            }
            catch (FileNotFoundException e)
            {
                // Nothing saved under this name yet: the listing starts empty.
            }
            catch (IOException | IllegalArgumentException e)
            {
                // A truncated file, for example one ending partway through an item, raises
                // EOFException here, so the reply is ERROR with no listing.
                return null;
            }
            return cache;
        }

        @Override
        protected void onPostExecute(AudioCacheMap cache)
        {
            reply(this, cache != null ? "LOADED" : "ERROR", cache);
        }

        @Override
        protected void onCancelled()
        {
            reply(this, "CANCELLED", null);
        }
    }
}
