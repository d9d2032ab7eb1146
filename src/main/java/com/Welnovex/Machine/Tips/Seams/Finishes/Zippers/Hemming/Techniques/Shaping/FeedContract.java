package com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping;

import android.net.Uri;

/**
 * The URIs of FeedProvider's tables.
 */
public final class FeedContract {

    public static final String AUTHORITY = "com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping.feed";

    private FeedContract() {
    }

    /** A feed: _id, title, link, last_update. */
    public static final class ChannelsTable {
        public static final String NAME = "channels";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
    }

    /** A feed's videos: _id, channel_id, title, video_id, description, pubdate, thumb, last_update. */
    public static final class ItemsTable {
        public static final String NAME = "items";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
    }
}
