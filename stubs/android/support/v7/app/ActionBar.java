// A stand-in for the Android support library's ActionBar, written for this project. It wraps the
// platform android.app.ActionBar of the activity. The app calls it under shrunk member names.
package android.support.v7.app;

public class ActionBar
{
    private final android.app.ActionBar platformBar;

    ActionBar(android.app.ActionBar platformBar)
    {
        this.platformBar = platformBar;
    }

    /**
     * Shrunk name; nothing at the call site tells what it does, so it does nothing.
     */
    public void a()
    {
    }

    /**
     * Shrunk name; nothing at the call site tells what it does, so it does nothing.
     */
    public void b()
    {
    }

    /**
     * Shrunk name; nothing at the call site tells what it does, so it does nothing.
     */
    public void c()
    {
    }

    /**
     * Shows or hides Up on the home button (setDisplayHomeAsUpEnabled).
     */
    public void a(boolean showHomeAsUp)
    {
        platformBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /**
     * Shrunk name; nothing at the call site tells what it does, so it does nothing.
     */
    public void b(boolean enabled)
    {
    }

    /**
     * Sets the title.
     */
    public void a(CharSequence title)
    {
        platformBar.setTitle(title);
    }
}
