/*
 * Launches the screen Host gives and prints its title, then each track in the recycler's adapter
 * as a one-based number and its title.
 */
package com.fendalio.lagudespacito;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: starts the launcher activity and prints what its screen shows, its title
 * and its track list. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start()
    {
        Activity screen = new Host().launch().get();
        System.out.println(screen.getTitle());
        // Reading the adapter, not child views, prints every track even if not laid out.
        PlaylistAdapter tracks = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < tracks.getItemCount(); i++)
        {
            System.out.println((i + 1) + ". " + tracks.getItem(i).title);
        }
    }
}
