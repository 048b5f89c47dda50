package com.calnotor.redis;

import redis.clients.jedis.JedisPubSub;

/**
 *
 * @description redis监听器
 *
 */
public class MyListener extends JedisPubSub {

    /**
     * Prints each message twice, once raw as channel=message and once through the formatted
     * template.
     */
    @Override
    public void onMessage(String channel, String message) {
        System.out.println(channel + "=" + message);
        System.out.println(String.format("取得消息：%1$s -> %2$s", channel, message));
    }

    /**
     * subscribedChannels is the count Redis reports after this change, so it reaches zero when the
     * last subscription ends.
     */
    @Override
    public void onSubscribe(String channel, int subscribedChannels) {
        System.out.println(String.format("订阅通道：%1$s -> %2$s", channel, subscribedChannels));
    }

    @Override
    public void onUnsubscribe(String channel, int subscribedChannels) {
        System.out.println(String.format("取消订阅：%1$s -> %2$s", channel, subscribedChannels));
    }

    @Override
    public void onPSubscribe(String pattern, int subscribedChannels) {
        System.out.println(String.format("按表达式订阅：%1$s -> %2$s", pattern, subscribedChannels));
    }

    @Override
    public void onPUnsubscribe(String pattern, int subscribedChannels) {
        System.out.println(String.format("取消表达式订阅：%1$s -> %2$s", pattern, subscribedChannels));
    }

    @Override
    public void onPMessage(String pattern, String channel, String message) {
        System.out.println(String.format("取得表达式订阅消息：%1$s -> %2$s => %3$s", pattern, channel, message));
    }

}
