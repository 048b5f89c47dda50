/*
 * Drives pub/sub through the Spring-built RedisProducer, RedisConsumer and RedisClient123 against
 * a live Redis. A separate observer connection polls PUBSUB counts so that a publish happens only
 * after the subscriber is registered. Subscribers run on their own threads because subscribing
 * blocks until they unsubscribe, and each test joins them with a timeout.
 */
package com.calnotor.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.calnotor.redis.component.FtJedisPool;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;

/**
 * Plays the calling application: a Spring context holding a RedisUtil over an FtJedisPool, with
 * the RedisBase subclasses registered so that @Autowired fills their RedisUtil.
 */
public class RedisPubSubTest {
    static final String HOST = System.getProperty("redis.host", "localhost");
    static final int PORT = Integer.getInteger("redis.port", 6379);

    private FtJedisPool pool;
    private AnnotationConfigApplicationContext context;
    private Jedis observer;

    @Before
    public void setUp() {
        pool = new FtJedisPool(new JedisPoolConfig(), HOST, PORT);
        context = new AnnotationConfigApplicationContext();
        // The RedisUtil is registered before refresh so the registered classes can be autowired
        // with it during refresh.
        context.getBeanFactory().registerSingleton("redisUtil", new RedisUtil(pool));
        context.register(RedisProducer.class, RedisConsumer.class, RedisClient123.class);
        context.refresh();
        observer = new Jedis(HOST, PORT);
    }

    @After
    public void tearDown() {
        observer.close();
        // The context is closed before the pool its beans borrow from.
        context.close();
        pool.close();
    }

    /** Waits until Redis counts the given number of subscribers (or pattern subscriptions). */
    private void awaitSubscribers(String channel, long count) throws InterruptedException {
        // Polls at most 200 times with 10 ms sleeps, about two seconds, before failing.
        for (int i = 0; i < 200; i++) {
            // A null channel counts pattern subscriptions with PUBSUB NUMPAT; otherwise NUMSUB
            // gives the count as a string keyed by channel.
            long found = channel == null ? observer.pubsubNumPat()
                    : Long.parseLong(observer.pubsubNumSub(channel).get(channel));
            if (found >= count) {
                return;
            }
            Thread.sleep(10);
        }
        fail("no subscriber on " + channel);
    }

    private static class Recorder extends JedisPubSub {
        /**
         * Written by the subscriber thread and read by the test thread, hence a copy-on-write
         * list.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        public void onMessage(String channel, String message) {
            received.add(channel + ":" + message);
            // Unsubscribing after the first message ends the blocking subscribe call, so the
            // thread finishes.
            unsubscribe();
        }

        @Override
        public void onPMessage(String pattern, String channel, String message) {
            received.add(channel + ":" + message);
            // Stops after two messages, the number the pattern test publishes to matching
            // channels.
            if (received.size() == 2) {
                punsubscribe();
            }
        }
    }

    @Test
    public void publishReachesEverySubscriber() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        // Each subscriber needs its own connection because a subscribed connection cannot issue
        // other commands.
        Thread a = new Thread(() -> { try (Jedis j = new Jedis(HOST, PORT)) { j.subscribe(first, "t.pub"); } });
        Thread b = new Thread(() -> { try (Jedis j = new Jedis(HOST, PORT)) { j.subscribe(second, "t.pub"); } });
        a.start();
        b.start();
        awaitSubscribers("t.pub", 2);

        context.getBean(RedisProducer.class).onProducer("t.pub", "hello");
        // Bounded joins make a lost message fail the assertions instead of hanging the test.
        a.join(2000);
        b.join(2000);
        assertEquals("[t.pub:hello]", first.received.toString());
        assertEquals("[t.pub:hello]", second.received.toString());
    }

    @Test
    public void consumerMultiPrintsEachMessageUntilUnsubscribed() throws Exception {
        RedisConsumer consumer = context.getBean(RedisConsumer.class);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // onConsumerMulti reports by printing, so standard output goes to a buffer until the
        // finally block restores it.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Thread subscriber = new Thread(() -> consumer.onConsumerMulti("t.a", "t.b"));
            subscriber.start();
            // Only t.b, the second channel given, is awaited before publishing.
            awaitSubscribers("t.b", 1);
            RedisProducer producer = context.getBean(RedisProducer.class);
            producer.onProducer("t.a", "one");
            producer.onProducer("t.b", "two");
            for (int i = 0; i < 200 && !printed.toString("UTF-8").contains("t.b=two"); i++) {
                Thread.sleep(10);
            }
            // The subscriber keeps running after both messages and stops only once its listener is
            // unsubscribed.
            assertTrue(subscriber.isAlive());

            consumer.listener.unsubscribe();
            subscriber.join(2000);
            assertFalse(subscriber.isAlive());
        } finally {
            System.setOut(stdout);
        }
        String out = printed.toString("UTF-8");
        // Subscribe lines carry the running subscription count, 1 after t.a and 2 after t.b, and
        // each message is expected in two printed forms.
        assertTrue(out, out.contains("订阅通道：t.a -> 1") && out.contains("订阅通道：t.b -> 2"));
        assertTrue(out, out.contains("t.a=one") && out.contains("取得消息：t.a -> one"));
        assertTrue(out, out.contains("t.b=two") && out.contains("取得消息：t.b -> two"));
    }

    @Test
    public void patternConsumerGetsMatchingChannelsAndNeedsAPattern() throws Exception {
        RedisConsumer consumer = context.getBean(RedisConsumer.class);
        // A null and an empty pattern array must both be rejected with the same
        // NullPointerException message.
        for (String[] patterns : new String[][] {null, {}}) {
            try {
                consumer.onPatternConsumer(new Recorder(), patterns);
                fail("no pattern accepted");
            } catch (NullPointerException e) {
                assertEquals("请求参数channels不允许为空", e.getMessage());
            }
        }

        Recorder recorder = new Recorder();
        Thread subscriber = new Thread(() -> consumer.onPatternConsumer(recorder, "news.*"));
        subscriber.start();
        awaitSubscribers(null, 1);
        RedisProducer producer = context.getBean(RedisProducer.class);
        // sport.a does not match news.*, so the recorder gets news.a and news.b, and the second of
        // these ends its subscription.
        producer.onProducer("sport.a", "skipped");
        producer.onProducer("news.a", "1");
        producer.onProducer("news.b", "2");
        subscriber.join(2000);
        assertEquals("[news.a:1, news.b:2]", recorder.received.toString());
    }

    @Test
    public void sharedConnectionIsOpenedLazilyAndReleasedToThePool() {
        RedisClient123 client = context.getBean(RedisClient123.class);
        // No connection is borrowed until getJedis is first called.
        assertEquals(0, pool.getNumActive());

        Jedis jedis = client.getJedis();
        // A second call returns the same connection, and the pool still counts one active.
        assertSame(jedis, client.getJedis());
        assertEquals("PONG", jedis.ping());
        assertEquals(1, pool.getNumActive());

        client.onRelease();
        assertEquals(0, pool.getNumActive());
    }
}
