// A stand-in for the Android support library's AppCompatActivity, written for this project.
// It is a plain platform Activity: the support action bar is the platform one, a Toolbar is set
// through Activity.setActionBar, and the loader manager is this project's small LoaderManager.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity
{
    private LoaderManager loaderManager;

    /**
     * Makes the toolbar this screen's action bar (Activity.setActionBar). As with the platform
     * call, the window must not have an action bar of its own already.
     */
    public void setSupportActionBar(Toolbar toolbar)
    {
        setActionBar(toolbar);
    }

    /**
     * The platform action bar, wrapped; null when the window has none.
     */
    public ActionBar getSupportActionBar()
    {
        android.app.ActionBar platformBar = getActionBar();
        // A new wrapper on every call; the library hands back the same ActionBar each time.
        return platformBar == null ? null : new ActionBar(platformBar);
    }

    /**
     * The object to keep across a configuration change; none by default. Subclasses override it.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance()
    {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * The loader manager of this activity, made on first use; its loaders end with the activity.
     */
    public LoaderManager getSupportLoaderManager()
    {
        if (loaderManager == null)
        {
            loaderManager = new LoaderManager(this);
        }
        return loaderManager;
    }
}
