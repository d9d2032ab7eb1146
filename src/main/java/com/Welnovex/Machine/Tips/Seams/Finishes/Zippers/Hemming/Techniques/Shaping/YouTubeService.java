/*
 * Handles each request on the IntentService worker thread. It reads the URL, CHANNEL_ID and
 * REMOVE_ITEMS_NOT_IN_FEED extras and announces the start with a broadcast. It then downloads and
 * parses the feed in readFeed, and storeItems writes the entries into the items table. The closing
 * broadcast is sent from a finally block, so listeners hear of the end even when the download or
 * the parse fails.
 */
package com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads a channel's video feed into FeedProvider's items, between a FEED_STARTING and a
 * FEED_PROCESSED broadcast.
 */
public class YouTubeService extends IntentService {

    private static final String TAG = "YouTubeService";

    /** The entry's elements and the item columns that they fill. */
    private static final Map<String, String> COLUMNS = new HashMap<>();

    static {
        // Keys keep their namespace prefixes because readFeed turns namespace processing off, so
        // getName returns names such as yt:videoId.
        COLUMNS.put("yt:videoId", "video_id");
        COLUMNS.put("title", "title");
        COLUMNS.put("published", "pubdate");
        COLUMNS.put("media:description", "description");
    }

    public YouTubeService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        sendBroadcast(new Intent(YouTubeActivityBase.FEED_START_ACTION).putExtra("URL", url)
                .putExtra("STARTING", true));
        try {
            // A missing CHANNEL_ID extra gives -1, which is then stored as each item's channel_id.
            storeItems(intent.getLongExtra("CHANNEL_ID", -1), readFeed(url),
                    intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        } catch (IOException | XmlPullParserException e) {
            // Network and XML errors are only logged. Since they arise in readFeed, before
            // storeItems runs, the stored items stay as they were.
            Log.w(TAG, "Feed not loaded: " + url, e);
        } finally {
            sendBroadcast(new Intent(YouTubeActivityBase.FEED_PROCESSED_ACTION).putExtra("URL", url)
                    .putExtra("STARTING", false));
        }
    }

    private List<ContentValues> readFeed(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            List<ContentValues> items = new ArrayList<>();
            ContentValues item = null;
            // A ContentValues is open only between an entry's start and end tags. Elements outside
            // entries, such as the feed's own title, are skipped because item is null there.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                 event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && "entry".equals(name)) {
                    item = new ContentValues();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(name)) {
                    items.add(item);
                    item = null;
                } else if (event == XmlPullParser.START_TAG && item != null) {
                    if ("media:thumbnail".equals(name)) {
                        // The thumbnail's URL is an attribute rather than text. With namespaces
                        // off, the attribute is looked up with a null namespace.
                        item.put("thumb", parser.getAttributeValue(null, "url"));
                    } else if (COLUMNS.containsKey(name)) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // which the loop's next call then moves past.
                        item.put(COLUMNS.get(name), parser.nextText());
                    }
                }
            }
            return items;
        } finally {
            connection.disconnect();
        }
    }

    private void storeItems(long channelId, List<ContentValues> items, boolean removeOthers) {
        ContentResolver cr = getContentResolver();
        String channel = Long.toString(channelId);
        String now = TimestampUtils.getCurrentTimestamp();
        List<String> videoIds = new ArrayList<>();
        for (ContentValues item : items) {
            String videoId = item.getAsString("video_id");
            videoIds.add(videoId);
            item.put("channel_id", channelId);
            item.put("last_update", now);
            // Upserts each row, keyed on channel and video id: the row is updated when it exists
            // and inserted only when the update matched none. Every item in one run gets the same
            // last_update.
            if (cr.update(FeedContract.ItemsTable.CONTENT_URI, item, "channel_id=? AND video_id=?",
                    new String[]{channel, videoId}) == 0) {
                cr.insert(FeedContract.ItemsTable.CONTENT_URI, item);
            }
        }
        if (removeOthers) {
            // The placeholders are built before the channel id is put in front. With vid1 and vid2
            // they are ?,?, and the arguments become channel, vid1, vid2 for channel_id=? AND
            // video_id NOT IN (?,?).
            String placeholders = TextUtils.join(",", Collections.nCopies(videoIds.size(), "?"));
            videoIds.add(0, channel);
            cr.delete(FeedContract.ItemsTable.CONTENT_URI,
                    "channel_id=? AND video_id NOT IN (" + placeholders + ")",
                    videoIds.toArray(new String[0]));
        }
    }
}
