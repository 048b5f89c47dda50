package com.calnotor.redis;

import redis.clients.jedis.JedisPoolConfig;

/**
 * JedisPoolConfig that also names the database FtJedisPool connects to; null means database 0.
 */
public class MyJedisPoolConfig extends JedisPoolConfig {
    private Integer database;

    public Integer getDatabase() {
        return database;
    }

    public void setDatabase(Integer database) {
        this.database = database;
    }
}
