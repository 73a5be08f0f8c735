// Stand-in for the old Dropbox SDK (com.dropbox.client2.RESTUtility): the date format of Dropbox metadata.
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RESTUtility {

    private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    private RESTUtility() {
    }

    /**
     * Parses a metadata date such as "Mon, 07 Jan 2013 10:15:00 +0000"; null for null.
     *
     * @throws IllegalArgumentException for any other text
     */
    public static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            return newFormat().parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a Dropbox date: " + date, e);
        }
    }

    /** The metadata text of date, the inverse of parseDate. */
    static String formatDate(Date date) {
        return newFormat().format(date);
    }

    private static SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
