/*
 * Listener for an HtmlFetchTask lookup made for one item of Audio169935. A loaded result goes to
 * the activity's showTrackInfo, and a failure with status -3 or -1 records the URL in lastBadUrl.
 */
package com.fendalio.lagudespacito;

/**
 * The final fields keep the activity and the item referenced for as long as the fetch holds this
 * listener.
 */
final class Audio169935TrackLoadCallback implements HtmlFetchTask.TrackLoadListener {
    final Audio169935 activity;
    final AudioItem item;

    Audio169935TrackLoadCallback(final Audio169935 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastInfo info) {
        // Hands the loaded info to the activity together with the item this listener was created
        // for.
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onLookupFailed(String url, int status) {
        // Only statuses -3 and -1 keep the URL. -3 falls through into -1, which stores
        // the same string again. Other statuses leave lastBadUrl unchanged.
        switch (status) {
            case -3: {
                this.activity.lastBadUrl = url;
            }
            case -1: {
                this.activity.lastBadUrl = url;
            }
        }
    }
}
