/*
 * Validates an e-mail address with one regular expression; null is never valid.
 */
package com.zentebex.dignosis.util;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address: local part, '@', and a domain with a dot.
 */
public class EmailValidator {

    /**
     * The last domain label must be at least two letters, so an address with no dot after the '@'
     * fails.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isValid(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }
}
