/*
 * Writes diagnostics to the class logger at info level: logRedisInfo logs slowlog and info text
 * the caller has already fetched, and logSystemInfo reads load, processor count, heap and thread
 * count from the platform MXBeans.
 */
package com.calnotor.sysmonitor;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs Redis and system diagnostics for RedisClient when a call fails or runs slow.
 */
public class SysMonitorUtils {
    private final static Logger logger = LoggerFactory.getLogger(SysMonitorUtils.class);

    public static void logRedisInfo(String redisInfo, String slowLog) {
        logger.info("redis slowlog【{}】", slowLog);
        logger.info("redis info【{}】", redisInfo);
    }

    public static void logSystemInfo() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // The load average is negative where the platform cannot give one, and heap max is -1 when
        // undefined.
        logger.info("system load average【{}】 processors【{}】 heap used【{}】 heap max【{}】 threads【{}】",
                os.getSystemLoadAverage(), os.getAvailableProcessors(), heap.getUsed(), heap.getMax(),
                ManagementFactory.getThreadMXBean().getThreadCount());
    }
}
