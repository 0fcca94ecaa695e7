package com.fendalio.lagudespacito;

/**
 * Forwards Shoutcast info for one item to the owning activity.
 */
final class Audio169611TrackLoadCallback
        implements HtmlFetchTask.TrackLoadListener
{
    public Audio169611TrackLoadCallback(final Audio169611 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onTrackInfoLoaded(ShoutcastInfo shoutcast)
    {
        owner.showTrackInfo(item, shoutcast);
    }
    
    @Override
    public void onHtmlLoaded(final String html, final int responseCode)
    {
        // Keep the returned page for these two error codes
        switch (responseCode)
        {
            // Only these two codes keep the page in lastBadHtml. Any other error code is dropped
            // without changing the owner.
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
    
    final Audio169611 owner;
    final AudioItem item;
}
