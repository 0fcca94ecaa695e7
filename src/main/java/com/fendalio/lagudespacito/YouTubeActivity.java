/*
 * Fills in the base activity's hooks: the layout, the feed URL from a string resource and a
 * VideoAdapter; both refresh hooks do nothing here.
 */
package com.fendalio.lagudespacito;

/**
 * The app's video feed screen: the videos of the feed named by YouTubeActivity_feed_url. The base
 * shows and hides the refresh spinner itself.
 */
public class YouTubeActivity extends YouTubeActivityBase {
    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.YouTubeActivity_feed_url);
    }

    @Override
    protected VideoAdapter createAdapter() {
        return new VideoAdapter(this);
    }

    @Override
    protected void onRefreshStarting() {
    }

    @Override
    protected void onRefreshFinished() {
    }
}
