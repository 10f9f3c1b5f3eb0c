package com.dravivan.pigeons.api.consumer.rocketmq;

/**
 * rocketmq消息处理类接口
 *
 */
public interface RocketMsgProcessor<T> {

    /**
     * rocketmq消息处理
     *
     * @param message 传递的消息
     * @return 消息处理结果
     */
    String process(T message);
}
