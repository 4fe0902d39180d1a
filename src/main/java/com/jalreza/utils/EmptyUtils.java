/*
 * Answers true for null or zero-length text.
 */
package com.jalreza.utils;

public class EmptyUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
