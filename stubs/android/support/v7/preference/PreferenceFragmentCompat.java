// A stand-in for the Android support library's PreferenceFragmentCompat, written for this project.
// It is a platform Fragment showing an (empty) list, and calls the hook a() when created.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

@SuppressWarnings("deprecation")
public class PreferenceFragmentCompat extends Fragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // An empty ListView, unlike the library, whose preference list is a RecyclerView.
        ListView list = new ListView(inflater.getContext());
        list.setId(android.R.id.list);
        return list;
    }

    /**
     * Shrunk name of the hook subclasses override to set up their preferences; called from
     * onCreate. Here it does nothing.
     */
    public void a()
    {
    }
}
