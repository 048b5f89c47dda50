/*
 * Adds no members; it only inherits RedisBase's lazily cached Jedis connection.
 */
package com.calnotor.redis;

public class RedisClient123 extends RedisBase {
}
