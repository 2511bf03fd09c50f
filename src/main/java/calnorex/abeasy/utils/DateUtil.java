package calnorex.abeasy.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Parses the text of Date.toString(), e.g. "Thu Mar 03 13:05:00 GMT+08:00 2016"; null if it
     * does not have that form.
     */
    public static Date convertStringToDateGMT(String dateString) {
        try {
            // Locale.US makes day and month names parse as English on any device language. A new
            // format is built per call because SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
