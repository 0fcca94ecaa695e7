// A stand-in for the Android support library's CursorLoader, written for this project. It queries the
// ContentResolver on the calling (main) thread, and watches the uri with a ContentObserver so that
// a change queries again and delivers the new cursor.
package android.support.v4.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class CursorLoader extends Loader<Cursor>
{
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;
    private final ContentObserver observer;
    private boolean observing;
    private Cursor cursor;

    public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        super(context);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        this.observer = new ContentObserver(new Handler(Looper.getMainLooper()))
        {
            @Override
            public void onChange(boolean selfChange)
            {
                onContentChanged();
            }
        };
    }

    @Override
    protected void onStartLoading()
    {
        if (!observing)
        {
            // Watches the uri and its descendants through the resolver, whereas the library's
            // CursorLoader registers its observer on each cursor it loads.
            getContext().getContentResolver().registerContentObserver(uri, true, observer);
            observing = true;
        }
        if (cursor != null)
        {
            deliverResult(cursor);
        }
        else
        {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad()
    {
        Cursor result = getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        if (result != null)
        {
            // Fills the cursor's window now, as a background load would.
            result.getCount();
        }
        deliverResult(result);
    }

    /**
     * Keeps the new cursor, hands it on while started, and closes the one it replaces.
     */
    @Override
    public void deliverResult(Cursor data)
    {
        if (isReset())
        {
            if (data != null && !data.isClosed())
            {
                data.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted())
        {
            super.deliverResult(data);
        }
        if (old != null && old != data && !old.isClosed())
        {
            old.close();
        }
    }

    @Override
    protected void onReset()
    {
        if (observing)
        {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observing = false;
        }
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }
        cursor = null;
    }
}
