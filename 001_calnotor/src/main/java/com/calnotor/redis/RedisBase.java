/*
 * Lazily takes one Jedis connection from the injected RedisUtil on the first getJedis call, caches
 * it for subclasses, and returns it through onRelease.
 */
package com.calnotor.redis;

import org.springframework.beans.factory.annotation.Autowired;

import redis.clients.jedis.Jedis;

public class RedisBase {
    @Autowired
    private RedisUtil client;

    private Jedis jedis = null;

    private synchronized void init(){
        if(jedis == null){
            jedis = client.getConnection();
        }
    }

    public Jedis getJedis(){
        if(jedis == null){
            init();
        }
        return jedis;
    }

    public void onRelease(){
        if(jedis != null) {
            client.closeConnection(jedis);
        }
    }
}
