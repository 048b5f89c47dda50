package com.calnotor.redis.util;

import java.util.List;

public class ListUtils {

    /**
     * True when any element is null or an empty string.
     */
    public static boolean checkIsEmpty(List<String> list) {
        for (String value : list) {
            if (value == null || "".equals(value)) {
                return true;
            }
        }
        return false;
    }
}
