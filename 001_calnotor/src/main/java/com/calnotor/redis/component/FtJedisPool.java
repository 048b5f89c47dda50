/*
 * A JedisPool that takes the Redis database index from a MyJedisPoolConfig and keeps its own copy
 * of host, port, timeout and password, used only to describe the pool in getJedisPoolInfo.
 */
package com.calnotor.redis.component;

import com.calnotor.redis.MyJedisPoolConfig;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

public class FtJedisPool extends JedisPool {
    private String host;
    private int port;
    private int timeout;
    private String password;

    /**
     * Static because it runs inside the super(...) argument list, before the instance exists. It
     * returns the config's database when the config is a MyJedisPoolConfig with a non-null value,
     * and 0 otherwise.
     */
    public static Integer getDatabase(final JedisPoolConfig poolConfig){
        int database = 0;
        if(poolConfig instanceof MyJedisPoolConfig){
            if(((MyJedisPoolConfig)poolConfig).getDatabase() != null) {
                database = ((MyJedisPoolConfig) poolConfig).getDatabase();
            }
        }
        return database;
    }

    public FtJedisPool(final JedisPoolConfig poolConfig,
                       final String host,
                       int port,
                       int timeout,
                       final String password) {
        super(poolConfig, host, port, timeout, password, getDatabase(poolConfig));
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.password = password;
    }

    public FtJedisPool(final JedisPoolConfig poolConfig, final String host, int port, int timeout) {
        super(poolConfig, host, port, timeout, null, getDatabase(poolConfig));
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.password = "";
    }

    public FtJedisPool(final JedisPoolConfig poolConfig, final String host, int port) {
        // The recorded fields can differ from what the pool uses: here the pool gets
        // Protocol.DEFAULT_TIMEOUT while timeout records 0, and a null password is recorded as an
        // empty string.
        super(poolConfig, host, port, Protocol.DEFAULT_TIMEOUT, null, getDatabase(poolConfig));
        this.host = host;
        this.port = port;
        this.timeout = 0;
        this.password = "";
    }

    public FtJedisPool(final JedisPoolConfig poolConfig, final String host) {
        super(poolConfig, host, Protocol.DEFAULT_PORT, Protocol.DEFAULT_TIMEOUT, null, getDatabase(poolConfig));
        this.host = host;
        this.port = 0;
        this.timeout = 0;
        this.password = "";
    }

    public FtJedisPool(final String host, final int port) {
        // This form passes no config, so no database is chosen here, and host records the literal
        // NO_HOST.
        super(host,port);
        this.host = "NO_HOST";
        this.port = port;
        this.timeout = 0;
        this.password = "";
    }

    /**
     * For example, FtJedisPool(config, "h", 6379) yields "host=h port=6379 timeout=0 password=".
     */
    public String  getJedisPoolInfo(){
        StringBuilder builder = new StringBuilder();
        builder.append("host=");
        builder.append(this.host);
        builder.append(" port=");
        builder.append(this.port);
        builder.append(" timeout=");
        builder.append(this.timeout);
        builder.append(" password=");
        builder.append(this.password);
        return builder.toString();
    }
}
