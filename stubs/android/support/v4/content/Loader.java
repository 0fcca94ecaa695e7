// A stand-in for the Android support library's Loader, written for this project. A loader loads
// data of type D and hands each result to the one listener registered with it; subclasses do the
// loading in onStartLoading / onForceLoad and give the result to deliverResult.
package android.support.v4.content;

import android.content.Context;

public class Loader<D>
{
    /**
     * Told of every result a started loader delivers.
     */
    public interface OnLoadCompleteListener<D>
    {
        void onLoadComplete(Loader<D> loader, D data);
    }

    private final Context context;
    private int id;
    private OnLoadCompleteListener<D> listener;
    private boolean started;
    private boolean reset = true;

    public Loader(Context context)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext()
    {
        return context;
    }

    public int getId()
    {
        return id;
    }

    public void registerListener(int id, OnLoadCompleteListener<D> listener)
    {
        if (this.listener != null)
        {
            throw new IllegalStateException("There is already a listener registered");
        }
        this.id = id;
        this.listener = listener;
    }

    public void unregisterListener(OnLoadCompleteListener<D> listener)
    {
        // Any other listener is silently ignored here; the library throws instead, and also throws
        // when no listener is registered.
        if (this.listener == listener)
        {
            this.listener = null;
        }
    }

    public boolean isStarted()
    {
        return started;
    }

    public boolean isReset()
    {
        return reset;
    }

    /**
     * Hands a result to the registered listener.
     */
    public void deliverResult(D data)
    {
        if (listener != null)
        {
            listener.onLoadComplete(this, data);
        }
    }

    public final void startLoading()
    {
        started = true;
        reset = false;
        onStartLoading();
    }

    protected void onStartLoading()
    {
    }

    /**
     * Loads again, whatever was loaded before.
     */
    public void forceLoad()
    {
        onForceLoad();
    }

    protected void onForceLoad()
    {
    }

    /**
     * The data behind the loader changed: a started loader loads again.
     */
    public void onContentChanged()
    {
        // A change that comes while the loader is stopped is dropped here; the library's loader
        // remembers it and reloads on the next start.
        if (started)
        {
            forceLoad();
        }
    }

    /**
     * Stops the loader for good and lets go of its data.
     */
    public void reset()
    {
        onReset();
        started = false;
        reset = true;
    }

    protected void onReset()
    {
    }
}
