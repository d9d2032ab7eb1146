package com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping;

/**
 * The video list of the channel that the string YouTube71387_url names.
 */
public class YouTube71387 extends YouTubeActivityBase {

    @Override
    protected String getFeedUrl() {
        return getString(R.string.YouTube71387_url);
    }

    @Override
    protected void onRefreshStarted() {
        startRefreshing();
    }

    @Override
    protected void onRefreshStopped() {
    }
}
