/*
 * Writes two rows into table demo of ent 1 through RedisClient and reads them back by id, through
 * the city index set and by count. It then builds a Spring context around an FtJedisPool,
 * subscribes to two channels on a daemon thread and publishes one message to each.
 */
package com.calnotor.example;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

import com.calnotor.redis.MyJedisPoolConfig;
import com.calnotor.redis.RedisConsumer;
import com.calnotor.redis.RedisProducer;
import com.calnotor.redis.RedisUtil;
import com.calnotor.redis.component.FtJedisPool;
import com.calnotor.redis.component.RedisClient;
import com.calnotor.redis.constant.RedisConstant;

/**
 * Uses the library as a calling application would: table rows through RedisClient, then pub/sub
 * through the Spring-injected RedisProducer and RedisConsumer.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String host = System.getProperty("redis.host", "localhost");
        int port = Integer.getInteger("redis.port", 6379);

        JedisConnectionFactory factory = new JedisConnectionFactory();
        factory.setHostName(host);
        factory.setPort(port);
        // Same factory setup as the client tests: results left unconverted, and the factory
        // initialised before the template uses it.
        factory.setConvertPipelineAndTxResults(false);
        factory.afterPropertiesSet();
        RedisClient client = new RedisClient(new StringRedisTemplate(factory));
        for (String[] user : new String[][] {{"1", "ann"}, {"2", "bob"}}) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", user[0]);
            row.put("name", user[1]);
            row.put("city", "sh");
            // Each row joins index set 1:demo:city:sh and gets an expiry argument of 60.
            System.out.println("insert " + user[0] + ": " + client.onRowInsert(1, "demo", row, user[0], Collections.singletonList("city"), 60));
        }
        System.out.println("row 1: " + client.onQueryById(1, "demo", "1"));
        // With no other sets to intersect, the query reads the city index set alone.
        System.out.println("ids in city sh: " + client.onQueryPageByCondition(1, RedisConstant.Sort.asc, null, 0, 0,
                "1:demo:city:sh", Collections.<String>emptyList()));
        System.out.println("count: " + client.onCount(1, null, "1:demo:city:sh", Collections.<String>emptyList()));
        factory.destroy();

        MyJedisPoolConfig config = new MyJedisPoolConfig();
        config.setDatabase(0);
        FtJedisPool pool = new FtJedisPool(config, host, port);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The RedisUtil singleton must be in the factory before refresh autowires the beans.
        context.getBeanFactory().registerSingleton("redisUtil", new RedisUtil(pool));
        context.register(RedisProducer.class, RedisConsumer.class);
        context.refresh();

        RedisConsumer consumer = context.getBean(RedisConsumer.class);
        Thread subscriber = new Thread(() -> consumer.onConsumerMulti("demo.news", "demo.sport"));
        // As a daemon, the blocked subscriber does not keep the JVM alive after main returns.
        subscriber.setDaemon(true);
        subscriber.start();
        RedisProducer producer = context.getBean(RedisProducer.class);
        // Waits for a subscriber on demo.sport, the later channel, before publishing, since a
        // message published with no subscriber is lost.
        while ("0".equals(producer.getJedis().pubsubNumSub("demo.sport").get("demo.sport"))) {
            Thread.sleep(10);
        }
        producer.onProducer("demo.news", "hello");
        producer.onProducer("demo.sport", "goal");
        // Gives the subscriber time to print both messages.
        Thread.sleep(200);
        // The connection used by the wait loop is released before the context and the pool close.
        producer.onRelease();
        context.close();
        pool.close();
    }
}
