package com.ixsavio.mail.base.utils;

import java.util.regex.Pattern;

public final class ValidatorUtils {

    /**
     * The last label needs at least two letters, so "user@localhost" fails; quoted local parts and
     * IP-address domains do not match.
     */
    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    private ValidatorUtils() {
    }

    /**
     * False for null and for anything that is not a plain address such as user@host.example.
     */
    public static boolean isEmailPatternValid(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }
}
