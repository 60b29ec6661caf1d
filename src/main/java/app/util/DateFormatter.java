package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The current date and time as text, in the forms used in file names and request parameters.
 */
public class DateFormatter {
    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static String now() {
        return formatNow("yyyyMMddHHmmssSSS");
    }

    public static String currentDate() {
        return formatNow("yyyyMMdd");
    }

    public static String currentTime() {
        return formatNow("HHmmss");
    }

    public static String getDate() {
        return currentDate();
    }

    public static String getTime() {
        return currentTime();
    }
}
