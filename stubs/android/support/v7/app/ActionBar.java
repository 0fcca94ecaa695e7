// A stand-in for the Android support library's ActionBar, written for this project. It wraps the
// platform android.app.ActionBar of the activity. The app calls some members under shrunk names.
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

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp)
    {
        platformBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /**
     * Shrunk name; nothing at the call site tells what it does, so it does nothing.
     */
    public void b(boolean enabled)
    {
    }

    public void setTitle(CharSequence title)
    {
        platformBar.setTitle(title);
    }
}
