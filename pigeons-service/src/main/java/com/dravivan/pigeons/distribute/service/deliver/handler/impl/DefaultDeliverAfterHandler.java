/*
 * Closes out the bookkeeping for one delivery attempt. It reads the stopwatch started by the
 * before handler and lowers the topic's in-flight count. It then either counts a failure or resets
 * the failure streak, and it also counts deliveries that ran slow.
 */
package com.dravivan.pigeons.distribute.service.deliver.handler.impl;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.pigeons.api.utils.StopWatch;
import com.dravivan.pigeons.distribute.service.deliver.handler.DeliverAfterHandler;
import com.dravivan.pigeons.distribute.service.filter.DeliverFilterStatistics;
import com.dravivan.pigeons.domain.message.BasicMessage;

import org.springframework.stereotype.Component;

@Component
public class DefaultDeliverAfterHandler implements DeliverAfterHandler {

    /**
     * Compared with the stopwatch's elapsed time. Only a strictly greater value counts as slow, so
     * exactly 1000 does not.
     */
    private static final int LONG_TIME_THRESHOLD = 1 * 1000;//1s

    @Override
    public void execute(BasicMessage basicMessage, DubboResult deliverResult) {
        StopWatch stopWatch = DeliverFilterStatistics.getStopWatch();
        long elapsedTime = stopWatch.elapsedTime();
        //统计投递的中间状态
        DeliverFilterStatistics.decrDelivering(basicMessage.getTopic());
        //不包含所有异常的投递结果
        if (!deliverResult.isSuccess()) {
            //统计投递过程中的异常次数
            DeliverFilterStatistics.incrErrorDeliver(basicMessage.getTopic());
            // Grows the topic's run of consecutive failures; any successful result in the else
            // branch clears it back.
            DeliverFilterStatistics.incrContinuousDeliver(basicMessage.getTopic());
        } else {
            //重置连续投递失败参数
            DeliverFilterStatistics.resetContinuousDeliver(basicMessage.getTopic());
        }

      //统计大于1S的数量
        if(elapsedTime > LONG_TIME_THRESHOLD){
            DeliverFilterStatistics.incrLongTimeDeliver(basicMessage.getTopic());
        }
    }

}
