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
        this.activity.showTrackInfoDialog(this.item, info);
    }

    @Override
    public final void onHtmlLoaded(String sHTML, int status) {
        // Only statuses -3 and -1 keep the fetched HTML. -3 falls through into -1, which stores
        // the same string again. Any other status leaves lastHtml unchanged.
        switch (status) {
            case -3: {
                this.activity.lastHtml = sHTML;
            }
            case -1: {
                this.activity.lastHtml = sHTML;
            }
        }
    }
}
