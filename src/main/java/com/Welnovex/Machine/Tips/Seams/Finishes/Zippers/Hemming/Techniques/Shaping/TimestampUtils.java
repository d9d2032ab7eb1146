package com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The text form of the feed's update times.
 */
public final class TimestampUtils {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private TimestampUtils() {
    }

    public static String getCurrentTimestamp() {
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
    }

    /**
     * Gives null for text that is not a timestamp.
     */
    public static Date parseTimestamp(String timestamp) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(timestamp);
        } catch (ParseException e) {
            return null;
        }
    }
}
