/*
 * Opens the bookkeeping for one delivery attempt: it starts the stopwatch that the after handler
 * later reads and raises the topic's in-flight count, which the after handler lowers again.
 */
package com.dravivan.pigeons.distribute.service.deliver.handler.impl;

import com.dravivan.pigeons.distribute.service.deliver.handler.DeliverBeforeHandler;
import com.dravivan.pigeons.distribute.service.filter.DeliverFilterStatistics;
import com.dravivan.pigeons.domain.message.BasicMessage;

import org.springframework.stereotype.Component;

@Component
public class DefaultDeliverBeforeHandler implements DeliverBeforeHandler {

    @Override
    public void execute(BasicMessage basicMessage) {
        //启动记时器
        DeliverFilterStatistics.createStopWatch();
        //统计投递的中间状态
        DeliverFilterStatistics.incrDelivering(basicMessage.getTopic());
    }

}
