/*
 * Handles a failed lookup on Audio169935 by removing the progress dialog and showing a long toast,
 * leaving the info fields untouched.
 */
package com.fendalio.lagudespacito;

import android.widget.Toast;

final class Audio169935TrackInfoErrorTask implements Runnable {
    final Audio169935 activity;

    Audio169935TrackInfoErrorTask(final Audio169935 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
