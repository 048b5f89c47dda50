package com.calnotor.redis.util;

public class DateUtils {

    /**
     * The current time in milliseconds, used as the score of a row's id in its table's sorted set.
     */
    public static long getCurrentTimeStamps() {
        return System.currentTimeMillis();
    }
}
