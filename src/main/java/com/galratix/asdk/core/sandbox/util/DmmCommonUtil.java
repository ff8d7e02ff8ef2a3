/*
 * Holds a null-or-empty string check; a string of only whitespace counts as non-empty.
 */
package com.galratix.asdk.core.sandbox.util;

public final class DmmCommonUtil {
    private DmmCommonUtil() {
    }

    /**
     * @return null または空文字の場合：true
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
