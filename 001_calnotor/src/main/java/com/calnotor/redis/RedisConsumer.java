/*
 * Subscribes the inherited cached connection either to exact channel names, using the shared
 * MyListener, or to patterns, using a listener the caller supplies.
 */
package com.calnotor.redis;

import redis.clients.jedis.JedisPubSub;

public class RedisConsumer extends RedisBase {
    final MyListener listener = new MyListener();

    /**
     * 订阅多个频道
     * @param channels 通道
     */
    public void onConsumerMulti(String... channels) {
        // Jedis subscribe blocks this thread until the channels are unsubscribed.
        getJedis().subscribe(listener, channels);
    }

    /**
     * 消费者订阅数据
     * @param listener 广播监听器
     * @param channels 订阅频道
     */
    public void onPatternConsumer(final JedisPubSub listener, String... channels) {
        if(channels == null || channels.length < 1){
            throw new NullPointerException("请求参数channels不允许为空");
        }
        getJedis().psubscribe(listener, channels);
    }

}
