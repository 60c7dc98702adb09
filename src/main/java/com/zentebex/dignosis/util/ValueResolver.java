/*
 * Returns its argument unchanged, including null.
 */
package com.zentebex.dignosis.util;

/**
 * Resolves configured values; plain values are returned as given.
 */
public class ValueResolver {

    public static String passThrough(String value) {
        return value;
    }
}
