/*
 * Hands delivery to the RocketMQ retry producer, passing the message and handle type through
 * unchanged and returning its result as the delivery result; the class adds no logic of its own.
 */
package com.dravivan.pigeons.distribute.service.deliver.impl;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.distribute.service.deliver.DeliverService;
import com.dravivan.pigeons.domain.message.BasicMessage;
import com.dravivan.pigeons.service.rocketmq.RocketMqRetryProducer;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class RocketMqDeliverServiceImpl implements DeliverService {

    @Resource
    private RocketMqRetryProducer rocketMqRetryProducer;

    @Override
    public DubboResult deliver(BasicMessage message,int handleType) {
        return rocketMqRetryProducer.retrySendMessage(message,handleType);
    }

    /**
     * Reports which delivery type this implementation serves.
     */
    @Override
    public DeliverType forDeliverType() {
        return DeliverType.ROCKET_MQ;
    }

}
