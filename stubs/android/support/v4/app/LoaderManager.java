// A stand-in for the Android support library's LoaderManager, written for this project. It belongs
// to one activity: initLoader makes a loader through the callbacks, starts it, and hands every
// result to onLoadFinished on the main thread; when the activity is destroyed each loader is reset
// (onLoaderReset first, if it had delivered data).
package android.support.v4.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;
import android.util.SparseArray;

public class LoaderManager
{
    public interface LoaderCallbacks<D>
    {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final SparseArray<Entry<?>> entries = new SparseArray<Entry<?>>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A manager for this activity's loaders; they are reset when the activity is destroyed.
     */
    public LoaderManager(final Activity activity)
    {
        // Only destruction is watched: unlike the support library, loaders are not stopped when
        // the activity stops and are not kept across a configuration change, so destroying the
        // activity always resets them.
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityDestroyed(Activity destroyed)
            {
                if (destroyed == activity)
                {
                    destroyLoaders();
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState)
            {
            }

            @Override
            public void onActivityStarted(Activity a)
            {
            }

            @Override
            public void onActivityResumed(Activity a)
            {
            }

            @Override
            public void onActivityPaused(Activity a)
            {
            }

            @Override
            public void onActivityStopped(Activity a)
            {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState)
            {
            }
        });
    }

    /**
     * Makes and starts the loader with this id, or, if there is one already, takes the new
     * callbacks and gives them its last result.
     */
    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback)
    {
        Entry<D> entry = (Entry<D>) entries.get(id);
        if (entry != null)
        {
            entry.callbacks = callback;
            if (entry.hasData)
            {
                entry.deliver(entry.data);
            }
            return entry.loader;
        }
        Loader<D> loader = callback.onCreateLoader(id, args);
        if (loader == null)
        {
            throw new IllegalArgumentException("onCreateLoader returned null for id " + id);
        }
        entry = new Entry<D>(loader, callback);
        entries.put(id, entry);
        loader.registerListener(id, entry);
        loader.startLoading();
        return loader;
    }

    private void destroyLoaders()
    {
        for (int i = 0; i < entries.size(); i++)
        {
            entries.valueAt(i).destroy();
        }
        entries.clear();
    }

    private final class Entry<D> implements Loader.OnLoadCompleteListener<D>
    {
        final Loader<D> loader;
        LoaderCallbacks<D> callbacks;
        D data;
        boolean hasData;
        boolean destroyed;

        Entry(Loader<D> loader, LoaderCallbacks<D> callbacks)
        {
            this.loader = loader;
            this.callbacks = callbacks;
        }

        @Override
        public void onLoadComplete(final Loader<D> source, final D result)
        {
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                deliver(result);
            }
            else
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        deliver(result);
                    }
                });
            }
        }

        void deliver(D result)
        {
            if (destroyed)
            {
                return;
            }
            data = result;
            hasData = true;
            callbacks.onLoadFinished(loader, result);
        }

        void destroy()
        {
            destroyed = true;
            if (hasData)
            {
                callbacks.onLoaderReset(loader);
            }
            loader.unregisterListener(this);
            loader.reset();
            data = null;
            hasData = false;
        }
    }
}
