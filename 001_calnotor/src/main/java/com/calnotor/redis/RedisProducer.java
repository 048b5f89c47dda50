package com.calnotor.redis;

public class RedisProducer  extends RedisBase{

    /**
     * 生产者推送信息
     * @param channel 通道
     * @param message 消息
     */
    public void onProducer(String channel, String message) {
        // Only clients subscribed at this moment receive the message; Redis does not store it.
        getJedis().publish(channel, message);
    }
}
