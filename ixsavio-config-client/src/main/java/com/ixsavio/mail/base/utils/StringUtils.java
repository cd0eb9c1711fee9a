package com.ixsavio.mail.base.utils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        // Whitespace such as " " counts as not empty.
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * False for null, and for any text with a character outside US-ASCII.
     */
    public static boolean isPureAscii(String str) {
        // A new encoder per call, since a CharsetEncoder is not thread-safe; the empty string
        // counts as ASCII.
        return str != null && StandardCharsets.US_ASCII.newEncoder().canEncode(str);
    }

    /**
     * A random name, unique enough to name a file.
     */
    public static String getRandom() {
        return UUID.randomUUID().toString();
    }
}
