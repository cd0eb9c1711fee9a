package com.ixsavio.mail.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    public static Date getCurrentTime() {
        return new Date();
    }

    /**
     * The current time formatted with a SimpleDateFormat pattern, such as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentTime(String pattern) {
        // A new SimpleDateFormat per call, since it is not thread-safe; it uses the default time
        // zone and locale, and an invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern).format(getCurrentTime());
    }
}
