/*
 * Checks FtJedisPool against a live Redis: a database set in MyJedisPoolConfig is the one its
 * connections write to, and getJedisPoolInfo reports the host, port, timeout and password each
 * constructor keeps.
 */
package com.calnotor.redis.component;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.calnotor.redis.MyJedisPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;

public class FtJedisPoolTest {
    static final String HOST = System.getProperty("redis.host", "localhost");
    static final int PORT = Integer.getInteger("redis.port", 6379);

    @Test
    public void connectionsUseTheConfiguredDatabase() {
        MyJedisPoolConfig config = new MyJedisPoolConfig();
        config.setDatabase(3);
        // The same key is written through a pool set to database 3 and through a plain pool, then
        // read from a direct connection that selects each database in turn.
        try (FtJedisPool pool = new FtJedisPool(config, HOST, PORT);
             FtJedisPool plain = new FtJedisPool(new JedisPoolConfig(), HOST, PORT);
             Jedis direct = new Jedis(HOST, PORT)) {
            try (Jedis jedis = pool.getResource()) {
                jedis.set("ftpool:db", "three");
            }
            try (Jedis jedis = plain.getResource()) {
                jedis.set("ftpool:db", "zero");
            }
            direct.select(3);
            assertEquals("three", direct.get("ftpool:db"));
            direct.select(0);
            assertEquals("zero", direct.get("ftpool:db"));
            // The key is removed from both databases so repeated runs start empty.
            direct.del("ftpool:db");
            direct.select(3);
            direct.del("ftpool:db");
        }
    }

    @Test
    public void poolInfoReportsWhatEachConstructorStores() {
        JedisPoolConfig config = new JedisPoolConfig();
        try (FtJedisPool full = new FtJedisPool(config, HOST, PORT, 500, "secret");
             FtJedisPool noPassword = new FtJedisPool(config, HOST, PORT, 500);
             FtJedisPool hostPort = new FtJedisPool(config, HOST, PORT);
             FtJedisPool hostOnly = new FtJedisPool(config, HOST);
             FtJedisPool noConfig = new FtJedisPool(HOST, PORT)) {
            // Values a constructor does not take show as 0 or an empty password, and the
            // constructor without a config reports NO_HOST even though a host is passed.
            assertEquals("host=" + HOST + " port=" + PORT + " timeout=500 password=secret", full.getJedisPoolInfo());
            assertEquals("host=" + HOST + " port=" + PORT + " timeout=500 password=", noPassword.getJedisPoolInfo());
            assertEquals("host=" + HOST + " port=" + PORT + " timeout=0 password=", hostPort.getJedisPoolInfo());
            assertEquals("host=" + HOST + " port=0 timeout=0 password=", hostOnly.getJedisPoolInfo());
            assertEquals("host=NO_HOST port=" + PORT + " timeout=0 password=", noConfig.getJedisPoolInfo());
        }
    }
}
