package com.fendalio.lagudespacito;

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
    public final void onHtmlLoaded(String sHTML, int status) {
        // Only statuses -3 and -1 keep the fetched HTML. -3 falls through into -1, which stores
        // the same string again. Other statuses leave lastHtml unchanged.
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
