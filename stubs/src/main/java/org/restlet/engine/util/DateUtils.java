// Stand-in for Restlet (org.restlet.engine.util.DateUtils): parsing of the date formats HTTP headers use.
package org.restlet.engine.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP date parsing.
 */
public final class DateUtils {

    /** RFC 1123 (the preferred one), RFC 1036 and ANSI C asctime(). */
    private static final String[] HTTP_FORMATS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE MMM d HH:mm:ss yyyy",
    };

    private DateUtils() {
    }

    /**
     * @return the date written in one of the HTTP date formats, such as
     *         "Sun, 06 Nov 1994 08:49:37 GMT", or null when the text is in none of them.
     */
    public static Date parse(String date) {
        if (date == null) {
            return null;
        }
        for (String pattern : HTTP_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            format.setLenient(false);
            try {
                return format.parse(date.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
