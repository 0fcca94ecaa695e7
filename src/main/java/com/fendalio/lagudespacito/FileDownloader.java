/*
 * Runs each download as an AsyncTask on the shared thread pool and keeps it in downloads, keyed by
 * source URI. onStartCommand either starts a task or cancels the one for a URI. Every task ends in
 * onPostExecute or onCancelled on the main thread, and both go through finish, which drops the
 * task, broadcasts the outcome and stops the service once none remain. The map is touched only on
 * the main thread, so it needs no locking.
 */
package com.fendalio.lagudespacito;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads FROM_URI to the file TO_PATH off the main thread, sending ACCEPT_HEADER as the Accept
 * header and refusing answers whose type starts with one of UNACCEPTABLE_MIME_TYPES. An existing
 * file is kept (and counts as downloaded) unless OVERWRITE is set. Broadcasts DOWNLOADING when the
 * answer is taken, then DOWNLOADED, CANCELLED (on the CANCEL action for that FROM_URI) or ERROR
 * (with ERROR_MESSAGE), each with FROM_URI, TO_PATH and AUTOPLAY; a cancelled or failed download
 * leaves no file behind.
 */
public class FileDownloader
        extends Service
{
    /**
     * A second start for the same URI replaces the entry; finish removes by task, not by key, so
     * the older task's end leaves the newer entry in place.
     */
    private final HashMap<String, DownloadTask> downloads = new HashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String from = intent.getStringExtra("com.fendalio.lagudespacito.extra.FROM_URI");
        if ("com.fendalio.lagudespacito.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            DownloadTask task = downloads.get(from);
            // cancel(true) interrupts the worker and makes the task end in onCancelled instead of
            // onPostExecute; with no such task and nothing running, the service stops itself.
            if (task != null) task.cancel(true);
            else if (downloads.isEmpty()) stopSelf();
        }
        else
        {
            DownloadTask task = new DownloadTask(intent);
            downloads.put(from, task);
            // THREAD_POOL_EXECUTOR lets several downloads run at once instead of queuing on
            // AsyncTask's serial default executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * The action is the broadcast prefix plus what, and the job's FROM_URI, TO_PATH and AUTOPLAY
     * (false when absent) are copied so receivers can match the broadcast to their request.
     */
    private void broadcast(Intent job, String what, String message)
    {
        Intent intent = new Intent("com.fendalio.lagudespacito.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fendalio.lagudespacito.extra.FROM_URI", job.getStringExtra("com.fendalio.lagudespacito.extra.FROM_URI"));
        intent.putExtra("com.fendalio.lagudespacito.extra.TO_PATH", job.getStringExtra("com.fendalio.lagudespacito.extra.TO_PATH"));
        intent.putExtra("com.fendalio.lagudespacito.extra.AUTOPLAY", job.getBooleanExtra("com.fendalio.lagudespacito.extra.AUTOPLAY", false));
        if (message != null) intent.putExtra("com.fendalio.lagudespacito.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * One download; its result is null on success, else the error message.
     */
    final class DownloadTask
            extends AsyncTask<Void, Void, String>
    {
        final Intent job;
        final File target;

        DownloadTask(Intent job)
        {
            this.job = job;
            target = new File(job.getStringExtra("com.fendalio.lagudespacito.extra.TO_PATH"));
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // An existing target without OVERWRITE counts as success at once: no connection is
            // made, no DOWNLOADING is sent, and DOWNLOADED follows.
            if (target.exists() && !job.getBooleanExtra("com.fendalio.lagudespacito.extra.OVERWRITE", false)) return null;
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) new URL(job.getStringExtra("com.fendalio.lagudespacito.extra.FROM_URI")).openConnection();
                String accept = job.getStringExtra("com.fendalio.lagudespacito.extra.ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any status but 200 becomes an error message such as HTTP 404 Not Found, and the
                // task's end then deletes the target.
                if (code != HttpURLConnection.HTTP_OK) return "HTTP " + code + " " + connection.getResponseMessage();
                String type = connection.getContentType();
                ArrayList<String> unacceptable = job.getStringArrayListExtra("com.fendalio.lagudespacito.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptable != null)
                {
                    for (String refused : unacceptable)
                    {
                        // Only the answer's type is lowercased, so the refused prefixes must be
                        // given in lower case; with text/ refused, Text/HTML; charset=utf-8 is
                        // turned away.
                        if (type.toLowerCase().startsWith(refused)) return "Unacceptable content type " + type;
                    }
                }
                // Sent from the worker thread once the answer is accepted, before any byte is
                // written.
                broadcast(job, "DOWNLOADING", null);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target))
                {
                    byte[] buffer = new byte[8192];
                    int count;
                    // isCancelled is checked before each read, so a cancel stops the copy after at
                    // most one more 8192-byte chunk; the streams close through try-with-resources.
                    while (!isCancelled() && (count = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, count);
                    }
                }
                return null;
            }
            catch (IOException e)
            {
                // The exception's toString, class name and message, becomes ERROR_MESSAGE; an
                // interruption from cancel(true) can land here too, but a cancelled task reports
                // through onCancelled and this result goes unused.
                return e.toString();
            }
            finally
            {
                // disconnect runs on every path, the early returns included.
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String error)
        {
            // An error deletes the partial file, or the file that was already there when OVERWRITE
            // was set.
            if (error != null) target.delete();
            finish(this, error == null ? "DOWNLOADED" : "ERROR", error);
        }

        @Override
        protected void onCancelled()
        {
            // onCancelled runs on the main thread after doInBackground has returned, so the copy
            // loop is no longer writing when the file is deleted.
            target.delete();
            finish(this, "CANCELLED", null);
        }
    }

    private void finish(DownloadTask task, String what, String message)
    {
        // Removed by value, because the key for this URI may already point to a newer task.
        downloads.values().remove(task);
        broadcast(task.job, what, message);
        if (downloads.isEmpty()) stopSelf();
    }
}
