/*
 * Listener for an HtmlFetchTask lookup tied to one item of Audio169931. A success opens the info
 * dialog with the Shoutcast data, and a failure may store the URL in lastBadUrl.
 */
package com.fendalio.lagudespacito;

final class Audio169931TrackLoadCallback implements HtmlFetchTask.TrackLoadListener {
    final Audio169931 activity;
    final AudioItem item;

    Audio169931TrackLoadCallback(Audio169931 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastInfo info) {
        // The item used is the one captured at construction.
        this.activity.showTrackInfoDialog(this.item, info);
    }

    @Override
    public final void onLookupFailed(String url, int status) {
        // Only statuses -3 and -1 keep the URL. -3 falls through into -1, which stores
        // the same string again. Any other status leaves lastBadUrl unchanged.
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
