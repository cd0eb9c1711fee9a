package com.ixsavio.mail.base.utils;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of the UTF-8 bytes of a text.
 */
public class Base64 {

    /**
     * Standard alphabet with padding; the output may hold '+', '/' and '='.
     */
    public String encode(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
