/*
 * Base activity for the app's screens. onCreate calls setContentLayout and then applyColors(-1,
 * -1), both hooks that subclasses fill in. The options menu is built from the class names in the
 * activity_000_classes string array. Each other screen becomes a secondary item carrying an
 * explicit Intent, with an About item added last. onOptionsItemSelected starts whatever Intent the
 * chosen item holds.
 */
package com.fendalio.lagudespacito;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the screen's content through setContentLayout and then its
 * colours through applyColors; the options menu made by createOptionsMenu leads to the other screens
 * named by getActivityClasses and to the About screen.
 */
public abstract class AndromoActivity
        extends AppCompatActivity
{
    /**
     * Decides whether a screen may show ads. Ads are a stand-in here, so it never allows them.
     */
    public static class AdHelper
    {
        /**
         * Ignores both arguments and always answers false.
         */
        public boolean shouldShow(Context context, String adType)
        {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The superclass call must come before the content view is set, as AppCompatActivity
        // requires.
        super.onCreate(savedInstanceState);

        setContentLayout();
        // -1 keeps the background and takes the accent from the theme; the controls a screen
        // inflates later are not there yet.
        applyColors(-1, -1);
    }

    /**
     * Sets this screen's content view; screens override it.
     */
    protected void setContentLayout()
    {
    }

    /**
     * Applies a background and an accent colour; -1 leaves that colour to the theme. Screens
     * override it.
     */
    protected void applyColors(int backgroundColor, int accentColor)
    {
    }

    /**
     * Whether this screen shows ads; screens override it.
     */
    protected boolean shouldShowAds()
    {
        return false;
    }

    protected void setActivityTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /**
     * The class names of the screens the options menu leads to.
     */
    public String[] getActivityClasses()
    {
        // Read from resources on every call; createOptionsMenu reads it once each time the menu is
        // built.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return createOptionsMenu(getMenuInflater(), menu);
    }

    /**
     * Adds an item for each screen of getActivityClasses other than this one, labelled with its
     * title string (ClassName_activity_title) or else its manifest label, and an About item.
     * A screen with neither is not declared, so it is left out.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu)
    {
        PackageManager pm = getPackageManager();
        for (String className : getActivityClasses())
        {
            // Full class names are compared, so the current screen is never listed in its own
            // menu.
            if (className.equals(getClass().getName()))
            {
                continue;
            }
            ComponentName component = new ComponentName(this, className);
            CharSequence label;
            // The string name comes from the simple class name: for a.b.PlayerScreen it looks up
            // PlayerScreen_activity_title. getIdentifier gives 0 when no such string exists, and
            // the manifest label is used instead.
            int titleResId = getResources().getIdentifier(className.substring(className.lastIndexOf('.') + 1) + "_activity_title", "string", getPackageName());
            if (titleResId != 0)
            {
                label = getString(titleResId);
            }
            else
            {
                try
                {
                    label = pm.getActivityInfo(component, 0).loadLabel(pm);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // NameNotFoundException means the class has no manifest entry, so no item is
                    // added for it.
                    continue;
                }
            }
            // Every item has the id Menu.NONE, so items are told apart only by the Intent they
            // carry, which onOptionsItemSelected starts.
            menu.add(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, label).setIntent(new Intent().setComponent(component));
        }
        // Added after the loop, so About follows every screen item added here.
        menu.add(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, R.string.menu_about).setIntent(new Intent(this, AndromoAboutActivity.class));
        // The superclass result decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Starts the screen of an item added by createOptionsMenu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // An item without an Intent is passed on to the superclass.
        if (item.getIntent() != null)
        {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
