package com.calnotor.redis;

import redis.clients.jedis.JedisPubSub;

/**
 * Prints every pub/sub event to standard output; Jedis calls these methods on the thread that is
 * blocked in subscribe or psubscribe.
 */
public class MyListener extends JedisPubSub {
    /**
     * 当收到订阅消息时，调用该方法
     * @param channel 通道名称
     * @param message 消息
     */
    @Override
    public void onMessage(String channel, String message) {
        // The same message is printed twice, once raw and once formatted.
        System.out.println(channel+"="+message);
        System.out.println(String.format("取得消息：%1$s -> %2$s", channel, message));
    }

    /**
     * 成功订阅通道之后调用该方法
     * @param channel 通道名称
     * @param subscribedChannels
     */
    @Override
    public void onSubscribe(String channel, int subscribedChannels) {
        // subscribedChannels is the count of subscriptions the connection holds after this event,
        // as Redis reports it.
        System.out.println(String.format("订阅通道：%1$s -> %2$s", channel, subscribedChannels));
    }

    /**
     * 成功退订某通道后，调用该方法
     * @param channel 通道名称
     * @param subscribedChannels
     */
    @Override
    public void onUnsubscribe(String channel, int subscribedChannels) {
        System.out.println(String.format("取消订阅：%1$s -> %2$s", channel, subscribedChannels));
    }

    /**
     * 成功订阅某一个模式后，调用该方法
     * @param pattern 模式表达式
     * @param subscribedChannels
     */
    @Override
    public void onPSubscribe(String pattern, int subscribedChannels) {
        System.out.println(String.format("按表达式订阅：%1$s -> %2$s", pattern, subscribedChannels));
    }

    /**
     * 成功退订某一个模式后，调用该方法
     * @param pattern 模式表达式
     * @param subscribedChannels
     */
    @Override
    public void onPUnsubscribe(String pattern, int subscribedChannels) {
        System.out.println(String.format("取消表达式订阅：%1$s -> %2$s", pattern, subscribedChannels));
    }

    /**
     * 当收到订阅消息时(除订阅普通消息外还订阅了表达式消息)，调用该方法
     * @param pattern 订阅消息的表达式
     * @param channel 订阅消息的通道名称
     * @param message 订阅消息的消息内容
     */
    @Override
    public void onPMessage(String pattern, String channel,String message) {
        System.out.println(String.format("取得表达式订阅消息：%1$s -> %2$s => %3$s", pattern, channel, message));
    }
}
