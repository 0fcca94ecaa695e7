/*
 * Application subclass that prepares the process: attachBaseContext installs MultiDex before
 * onCreate runs, and onCreate caches the resources and application context in static fields and
 * touches several singletons, so they are built at startup instead of on first use.
 */
package com.fendalio.lagudespacito;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication
        extends AirBopApplication
{
	@Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // This must run in attachBaseContext, after super, so classes in secondary dex files can
        // be loaded before any other app code needs them.
        MultiDex.install(this);
    }
    
	/* (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        libraryHandle = a.a;
        
        resources = getResources();
        appContext = getApplicationContext();
        
        // The following will force initialization of these instances
        AppSettings settings1 = AppSettings.Holder.INSTANCE;
        // Each read returns the same holder instance; only the first access triggers the holder's
        // class initialization, so the later reads add nothing.
        AppSettings settings2 = AppSettings.Holder.INSTANCE;
        AppSettings settings3 = AppSettings.Holder.INSTANCE;
        AppSettings settings4 = AppSettings.Holder.INSTANCE;
        AdsHelper.getInstance();
        AppRegistry registry1 = AppRegistry.Holder.INSTANCE;
        AppRegistry registry2 = AppRegistry.Holder.INSTANCE;
    }
    
    private a libraryHandle;
    
    /**
     * Null until onCreate has run.
     */
    private static Context appContext;
    
    private static Resources resources;
}
