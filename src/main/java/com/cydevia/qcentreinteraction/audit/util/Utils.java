package com.cydevia.qcentreinteraction.audit.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils {

    /**
     * The date format of the factbases and of the tracker data file.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    public static final long MILLIS_IN_DAY = 24L * 3600 * 1000;

    public static String getStrDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /**
     * Rounds to two decimals: 1.499 gives 1.5.
     */
    public static double roundToHundreds(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /**
     * The number of whole days from the epoch to the date's local day, so that the difference of
     * two dates is their distance in days.
     */
    public static int getDaysInDate(Date date) {
        long local = date.getTime() + TimeZone.getDefault().getOffset(date.getTime());
        return (int) Math.floorDiv(local, MILLIS_IN_DAY);
    }
}
