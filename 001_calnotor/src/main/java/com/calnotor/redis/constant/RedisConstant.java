/*
 * Shared Redis constants: sort modes, the string result codes "0" and "-1", a table name, and
 * error messages shown to users.
 */
package com.calnotor.redis.constant;

public interface RedisConstant {

    public enum Sort {
        desc,
        asc,
        alpha,
        nosort
    }

    //成功代码
    public static final String SUCCESS_CODE="0";

    //失败代码
    public static final String FAILURE_CODE="-1";

    //Redis数据表名
    public static final String REDIS_TABLE="redis_table";

    //redis事物异常
    public static final String REDIS_TRANS_EXE_ERROR="redis执行事务异常!";

    /**
     * The three operation-failure messages ask the user to retry once and to contact the Redis
     * administrator after three failures.
     */
    public static final String HASH_OPERATE_ERROR = "业务数据操作失败, 请重试一次, 超过三次请联系redis管理员！";

    public static final String ZSET_OPERATE_ERROR = "时间戳数据操作失败, 请重试一次, 超过三次请联系redis管理员！";

    public static final String INDEXSET_OPERATE_ERROR = "redis索引数据操作失败, 请重试一次, 超过三次请联系redis管理员！";

    public static final String INDEX_COLUMN_ERROR = "索引字段中包含空有null数据和空字符串数据，请重新检查！";
}
