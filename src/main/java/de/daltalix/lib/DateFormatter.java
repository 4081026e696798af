/*
 * Formats a Date as "dd.MM.yyyy HH:mm:ss Z" in the device's default time zone. It returns an empty
 * string for null input or on any failure. From API 26 it uses java.time; on older versions it
 * uses a shared SimpleDateFormat.
 */
package de.daltalix.lib;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

class DateFormatter {

    /**
     * Shared across calls. Its time zone is reset to the current default on every call, so a
     * changed device zone is picked up.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z", Locale.US);

    static String formatDate(Date date) {
        if (null == date) return ""; //return empty string if no date was given
        try {
            String dateString;

            dateFormat.setTimeZone(TimeZone.getDefault());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DateTimeFormatter pattern = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss Z");
                // The instant is cut to whole seconds, which the pattern does not show anyway. For
                // example, epoch 0 in UTC yields "01.01.1970 00:00:00 +0000".
                ZonedDateTime zonedDate = ZonedDateTime.ofInstant(Instant.ofEpochSecond(TimeUnit.MILLISECONDS.toSeconds(date.getTime())), ZoneId.of(TimeZone.getDefault().getID()));
                dateString = pattern.format(zonedDate);
            } else {
                dateString = dateFormat.format(date);
            }

            return dateString;
        } catch (AssertionError ignore) {
            DebugLog.info("AssertionError occurred while parsing Date to String");
        } catch (Exception ignore) {
            DebugLog.info("Exception occurred while parsing Date to String");
        }
        return "";
    }
}
