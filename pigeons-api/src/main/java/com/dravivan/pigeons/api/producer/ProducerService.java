/*
 * Declares the remote producer calls: sending one message descriptor and registering a producer
 * topic, each returning a string result.
 */
package com.dravivan.pigeons.api.producer;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.pigeons.api.producer.rocketmq.RocketProducerTopicDto;

/**
 * DUBBO接口协议，接收MQ消息
 */
public interface ProducerService {

    DubboResult<String> sendMessage(MessageDto messageDto);

    DubboResult<String> saveTopic(RocketProducerTopicDto producerTopicDto);

}
