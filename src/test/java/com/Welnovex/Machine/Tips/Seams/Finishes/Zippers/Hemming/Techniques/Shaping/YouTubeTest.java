/*
 * Runs the YouTube71387 screen, YouTubeService and FeedProvider together under Robolectric,
 * against a local HTTP server that serves feed files from a temporary folder. Before each test, a
 * two-video file is written, named after the channel_id parameter of the YouTube71387_url string.
 * Robolectric only records started services, so runStartedService runs the recorded intent by
 * hand. It then idles the main looper so the service's broadcasts reach the activity. listOf waits
 * for the list's loader, which queries off the main thread.
 */
package com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import feed.YouTubeFeedServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {

    private static Path folder;
    private static HttpServer server;
    private static Path channelFile;

    @BeforeClass
    public static void startFeedServer() throws Exception {
        folder = Files.createTempDirectory("feeds");
        // One server is started for the whole class and stopped after it; each test's setup
        // rewrites the channel file it serves.
        server = YouTubeFeedServer.start(8739, folder);
    }

    @AfterClass
    public static void stopFeedServer() {
        server.stop(0);
    }

    private ShadowApplication app;

    @Before
    public void serveTwoVideos() throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.YouTube71387_url);
        channelFile = folder.resolve(Uri.parse(url).getQueryParameter("channel_id"));
        // Each line holds one video, with its id, title, publish time and description separated by
        // tabs. The titles and the vid2 link asserted below come from these lines.
        serve("vid1\tThreading the machine\t2026-01-02T10:00:00+00:00\tUpper thread first\n"
                + "vid2\tSewing a French seam\t2026-01-03T10:00:00+00:00\tNo raw edges\n");
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    private static void serve(String videos) throws Exception {
        Files.write(channelFile, videos.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the service that the activity started, then delivers its broadcasts. */
    private void runStartedService() {
        Intent started = app.getNextStartedService();
        assertNotNull(started);
        // handleIntent runs onHandleIntent on this thread, so the download and the database writes
        // are finished when it returns.
        Robolectric.buildIntentService(YouTubeService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The loader queries on a background thread: idles the main looper until the list shows rows. */
    private static RecyclerView listOf(YouTube71387 activity, int rows) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Polls up to 500 times at 10 ms, about 5 seconds in all, and then fails if the row count
        // never matched.
        for (int i = 0; i < 500 && list.getChildCount() != rows; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getChildCount());
        return list;
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(android.R.id.text1)).getText().toString();
    }

    private static String lastUpdate() {
        try (Cursor channel = RuntimeEnvironment.getApplication().getContentResolver()
                .query(FeedContract.ChannelsTable.CONTENT_URI, null, null, null, null)) {
            // Each test here makes a single channel, so a second row would mean that insert did
            // not de-duplicate by link.
            assertEquals(1, channel.getCount());
            channel.moveToFirst();
            return channel.getString(channel.getColumnIndexOrThrow("last_update"));
        }
    }

    private static MenuItem refreshItem(YouTube71387 activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void openingListsTheFeedsVideosAndPlaysATappedOne() throws Exception {
        YouTube71387 activity = Robolectric.buildActivity(YouTube71387.class).setup().get();
        runStartedService();
        RecyclerView list = listOf(activity, 2);
        assertEquals("Threading the machine", title(list, 0));
        assertEquals("Sewing a French seam", title(list, 1));
        // The stored update time must parse in TimestampUtils' format.
        assertNotNull(TimestampUtils.parseTimestamp(lastUpdate()));

        list.getChildAt(1).performClick();
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=vid2"),
                app.getNextStartedActivity().getData());
    }

    @Test
    public void onlyRefreshReloadsWithinFiveMinutesAndKeepsJustTheFeedsVideos() throws Exception {
        Robolectric.buildActivity(YouTube71387.class).setup();
        runStartedService();

        YouTube71387 again = Robolectric.buildActivity(YouTube71387.class).setup().get();
        // A second screen opened right after the load starts no download, yet it still lists the
        // two stored rows.
        assertNull(app.getNextStartedService());
        listOf(again, 2);

        serve("vid3\tInvisible zipper\t2026-01-04T10:00:00+00:00\tPress the coils\n");
        // The refresh item starts a download even though the last one is recent.
        shadowOf(again).clickMenuItem(R.id.refresh);
        runStartedService();
        // Only vid3 is left, so the refresh run also deleted the stored videos that are missing
        // from the new feed.
        assertEquals("Invisible zipper", title(listOf(again, 1), 0));
    }

    @Test
    public void staleOrUnreadableUpdateTimeRefreshes() {
        Robolectric.buildActivity(YouTube71387.class).setup();
        runStartedService();
        String sixMinutesAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - 6 * 60 * 1000));
        // Empty text, text that is not a time, and a time six minutes old each make a newly opened
        // screen start a download.
        for (String lastUpdate : new String[]{"", "not a time", sixMinutesAgo}) {
            ContentValues values = new ContentValues();
            values.put("last_update", lastUpdate);
            // With no selection, this updates every channel row, which here is the single row made
            // above.
            RuntimeEnvironment.getApplication().getContentResolver()
                    .update(FeedContract.ChannelsTable.CONTENT_URI, values, null, null);
            Robolectric.buildActivity(YouTube71387.class).setup();
            assertNotNull(lastUpdate, app.getNextStartedService());
        }
    }

    @Test
    public void failedDownloadStillStopsTheSpinner() throws Exception {
        // Deleting the file served for this channel makes the download fail.
        Files.delete(channelFile);
        YouTube71387 activity = Robolectric.buildActivity(YouTube71387.class).setup().get();
        // The refresh item's action view is present while loading and gone after the service's
        // final broadcast, even when the download failed.
        assertNotNull(refreshItem(activity).getActionView());
        runStartedService();
        assertNull(refreshItem(activity).getActionView());
    }

    @Test
    public void aChannelInsertedTwiceKeepsOneId() {
        ContentValues channel = new ContentValues();
        channel.put("title", "feed");
        channel.put("link", "http://127.0.0.1/feed");
        Uri first = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(FeedContract.ChannelsTable.CONTENT_URI, channel);
        // The second insert with the same link returns the first row's URI.
        assertEquals(first, RuntimeEnvironment.getApplication().getContentResolver()
                .insert(FeedContract.ChannelsTable.CONTENT_URI, channel));
        lastUpdate(); // asserts that the channels table holds one row
    }
}
