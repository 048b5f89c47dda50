package com.calnotor.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Hands out connections from the pool given to its constructor, usually an FtJedisPool, and takes
 * them back.
 */
public class RedisUtil {
    private final JedisPool jedisPool;

    public RedisUtil(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }

    public Jedis getConnection() {
        return jedisPool.getResource();
    }

    /**
     * A connection taken from the pool goes back to it on close.
     */
    public void closeConnection(Jedis jedis) {
        if (jedis != null) {
            jedis.close();
        }
    }
}
