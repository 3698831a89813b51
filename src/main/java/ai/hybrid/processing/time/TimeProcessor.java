/*
 * Formats a date with the given SimpleDateFormat pattern in UTC, whatever the JVM's default zone
 * is.
 */
package ai.hybrid.processing.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeProcessor {

    public static String formatDate(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
