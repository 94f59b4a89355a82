/*
 * Treats null, empty and whitespace-only strings alike as blank.
 */
package com.eltatia.common;

public class StringUtils {

    public static boolean isNullOrBlank(String str)
    {
        return (str==null || str.trim().equals(""));
    }

}
