/*
 * Handles a failed lookup by removing the progress popup and showing a long toast; the info fields
 * keep their old values.
 */
package com.fendalio.lagudespacito;

import android.widget.Toast;

/**
 * Closes the progress popup and reports the failure in a long toast.
 */
final class Audio169611TrackInfoErrorTask
        implements Runnable
{
    public Audio169611TrackInfoErrorTask(final Audio169611 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void run()
    {
        // Dialog 3 is the progress popup
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio169611 owner;
}
