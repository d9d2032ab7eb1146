/*
 * Shows the items of one YouTube feed, read from a content provider, and refreshes them through
 * YouTubeService. loadFeed finds or creates the channel row for the subclass's feed URL and starts
 * the service when forced or when the row's last_update is blank, unparseable or more than five
 * minutes old. Broadcasts from the service drive the refresh indicator: the start receiver shows
 * it, and the response receiver hides it and stamps last_update once the matching URL finishes. A
 * non-null responseReceiver marks a refresh in flight. onPause tears down both receivers and the
 * service, and onResume registers the start receiver again and reloads.
 */
package com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.Date;

/**
 * Subclasses supply the feed URL and the refresh start and stop hooks; loader id 1 feeds the list
 * through swapCursor.
 */
public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements
        LoaderManager.LoaderCallbacks {

    /**
     * Position of this class in the activity_000_classes array; stays -1 when no entry matches.
     */
    int activityIndex = -1;

    static final String FEED_PROCESSED_ACTION =
        "com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping.intent.action.FEED_PROCESSED";
    final static String FEED_START_ACTION =
        "com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping.intent.action.FEED_STARTING";

    /**
     * Non-null only while a refresh started by loadFeed is waiting for its completion broadcast.
     */
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;
    private MenuItem refreshItem;
    /**
     * Set by loadFeed from the channel URI; stays -1 if the channel query returns no row.
     */
    private long channelId = -1;
    /**
     * Records a refresh that began before the menu existed, so onCreateOptionsMenu can show it
     * later.
     */
    private boolean refreshPending;
    /**
     * This activity's own feed URL; onCreate sets it.
     */
    private String feedUrl;

    protected abstract String getFeedUrl();

    /**
     * The null check keeps onCreate followed by onResume from registering a second start receiver.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter startFilter =
                    new IntentFilter(FEED_START_ACTION);
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    public final void loadFeed(boolean force, boolean loadMore) {
        // A refresh is already in flight, so both forced and unforced calls are dropped until its
        // completion broadcast arrives.
        if (responseReceiver != null) {
            return;
        }
        if (feedUrl == null || feedUrl.equals("")) {
            return;
        }
        ContentResolver cr = getContentResolver();

        ContentValues channelValues = new ContentValues();
        channelValues.put("title", feedUrl);
        channelValues.put("link", feedUrl);
        // The channel is inserted on every load, and a known link keeps its row; the returned URI
        // both finds that row and supplies channelId.
        Uri channelUri = cr.insert(FeedContract.ChannelsTable.CONTENT_URI, channelValues);

        String currentDate = TimestampUtils.getCurrentTimestamp();

        boolean refresh = false;
        Cursor cursor = cr.query(channelUri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The row id comes from the insert URI, not from a cursor column.
            channelId = ContentUris.parseId(channelUri);

            // A forced load skips the age check entirely.
            if (force) {
                refresh = true;
            } else {
                String lastUpdate =
                    cursor.getString(cursor.getColumnIndexOrThrow("last_update"));

                if (lastUpdate == null || lastUpdate.equals("")) {
                    refresh = true;
                } else {
                    Date lastUpdateDate = TimestampUtils.parseTimestamp(lastUpdate);
                    if (lastUpdateDate != null) {
                        // Skip the refresh if the last update was less than 5 minutes ago
                        Calendar lastUpdateCalendar = Calendar.getInstance();
                        lastUpdateCalendar.setTime(lastUpdateDate);
                        lastUpdateCalendar.add(Calendar.MINUTE, 5);
                        Date lastWithinReferenceDate = lastUpdateCalendar.getTime();
                        // Example: last_update 10:00 gives a reference of 10:05; at 10:03 the
                        // comparison is positive and nothing reloads, at 10:06 it is negative and
                        // a refresh starts. Exactly 10:05 also skips.
                        Date currentDateDate = TimestampUtils.parseTimestamp(currentDate);

                        int comparison;
                        if (lastWithinReferenceDate != null &&
                            currentDateDate != null) {
                            comparison = lastWithinReferenceDate.compareTo(currentDateDate);
                        } else {
                            // If the current time cannot be parsed, the comparison is treated as
                            // stale so a refresh happens.
                            comparison = -1;
                        }
                        if (comparison < 0) {
                            refresh = true;
                        }
                    } else {
                        refresh = true;
                    }
                }
            }
            cursor.close();
        }

        if (!refresh) {
            unregisterResponseReceiver();
            return;
        }

        // onRefreshStarted runs only for unforced loads, such as those from onCreate and onResume.
        if (!force) {
            onRefreshStarted();
        }

        IntentFilter filter = new IntentFilter(FEED_PROCESSED_ACTION);

        filter.addCategory(Intent.CATEGORY_DEFAULT);

        // Registered before the service starts, so the completion broadcast cannot arrive before
        // anything is listening for it.
        responseReceiver = new YouTubeResponseReceiver();
        registerReceiver(responseReceiver, filter);

        // Blanking last_update means a refresh cut short by onPause leaves a stale row, and the
        // next unforced load refreshes again.
        ContentValues clearUpdateTime = new ContentValues();
        clearUpdateTime.put("last_update", "");
        cr.update(FeedContract.ChannelsTable.CONTENT_URI, clearUpdateTime,
                "_id=?", new String[]{"" + channelId});

        Intent intent = new Intent(this, YouTubeService.class);
        intent.putExtra("URL", feedUrl);
        intent.putExtra("CHANNEL_ID", channelId);
        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
        // loadMore is passed through as NEXT_PAGE; the URL and CHANNEL_ID extras are what the
        // receivers and the service match on.
        intent.putExtra("NEXT_PAGE", loadMore);
        startService(intent);
    }

    protected abstract void onRefreshStopped();

    protected abstract void onRefreshStarted();

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    public final void forceRefresh() {
        loadFeed(true, false);
    }

    /**
     * Without a menu item yet, the request is only remembered in refreshPending.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * onRefreshStopped always runs, even when no menu item exists to reset.
     */
    protected final void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        onRefreshStopped();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * loadFeed runs before initLoader so that onCreateLoader sees the channelId it sets.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedUrl = getFeedUrl();
        // The class name is matched against package name plus "." plus each array entry; the first
        // match wins.
        if (activityIndex == -1) {
            String[] itemClasses =
                getResources().getStringArray(R.array.activity_000_classes);
            String currentClass = this.getClass().getName();
            String baseName = this.getPackageName() + ".";

            for (int i = 0; i < itemClasses.length; i++) {
                if (currentClass.equals(baseName + itemClasses[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }
        registerStartReceiver();
        loadFeed(false, false);
        // No loader is started for an empty or null feed URL, so the list stays unfilled.
        if (feedUrl != null && !feedUrl.equals("")) {
            LoaderManager loaderManager = getSupportLoaderManager();
            loaderManager.initLoader(1, null, this);
        }
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Selects the items of the current channel. If the refresh-dates preferences hold a value
     * keyed by the channel id, only items whose last_update is at or after it are returned.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection;
        String selection;
        String[] vals;
        projection = new String[]{
            "_id",
            "title",
            "video_id",
            "description",
            "pubdate",
            "thumb",
        };
        String channelIdStr = Long.toString(channelId);
        selection = "channel_id = ?";
        vals = new String[]{channelIdStr};
        SharedPreferences refreshDates =
            getSharedPreferences("com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping.YouTubeRefreshDates", MODE_PRIVATE);
        String lastChannelUpdate = null;
        if (refreshDates != null) {
            lastChannelUpdate = refreshDates.getString(channelIdStr, null);
        }

        if (lastChannelUpdate != null) {
            selection += " AND last_update >= ?";
            vals = new String[] {channelIdStr, lastChannelUpdate};
        }
        return new CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI,
                                projection, selection, vals, null);
    }

    /**
     * refreshItem is set here, and any refresh flagged as pending before the menu existed now
     * shows its progress view.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.youtube, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    /**
     * Only loader id 1 updates the list; results from any other id are ignored.
     */
    @Override
    public void onLoadFinished(Loader loader, Object result) {
        Cursor cursor = (Cursor) result;
        switch (loader.getId()) {
            case 1:
                swapCursor(cursor);
                break;
        }
    }

    /**
     * Passing null lets the list drop its reference to the old cursor.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The refresh menu item forces a reload but still yields to a refresh already in flight.
        if (itemId == R.id.refresh) {
            loadFeed(true, false);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Receivers and the service are stopped together, so a refresh in progress ends without its
     * completion broadcast and last_update stays blank.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        stopRefreshing();
        stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        registerStartReceiver();
        loadFeed(false, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Registered only for FEED_PROCESSED_ACTION while loadFeed's refresh runs.
     */
    public class YouTubeResponseReceiver extends BroadcastReceiver {
        /**
         * Called when a broadcast matching this receiver's filter arrives; tracks the start and
         * the completion of the refresh of this activity's feed.
         *
         * @param context An Android context
         * @param intent  An Intent carrying the feed URL and whether the refresh is starting
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            // Broadcasts for other feed URLs are ignored; a STARTING flag only shows the
            // indicator.
            if (!intent.getAction().equals(FEED_START_ACTION)) {
                if (url == null || !url.equals(feedUrl)) {
                    return;
                }
                if (!starting) {
                    // Unregistering clears responseReceiver, which lets the next loadFeed call
                    // proceed.
                    stopRefreshing();
                    unregisterResponseReceiver();
                    // The fresh stamp makes unforced loads within the next five minutes skip the
                    // service.
                    String currentDate = TimestampUtils.getCurrentTimestamp();
                    ContentResolver cr = getContentResolver();

                    ContentValues updateTime = new ContentValues();
                    updateTime.put("last_update", currentDate);
                    cr.update(FeedContract.ChannelsTable.CONTENT_URI, updateTime,
                            "_id=?",
                            new String[]{"" + channelId});
                    return;
                }
            }
            startRefreshing();
        }
    }

    /**
     * Shows the indicator when the service reports it is starting this activity's feed, including
     * refreshes not started by loadFeed.
     */
    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl)) {
                startRefreshing();
            }
        }
    }


}
