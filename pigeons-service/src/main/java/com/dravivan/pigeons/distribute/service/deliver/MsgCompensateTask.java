/*
 * Manual compensation delivery that runs as a Callable. It reuses the shared doDeliver step with
 * the MANUAL handle type and records the outcome in the notify message store. The caller that
 * submits it can then read the returned result.
 */
package com.dravivan.pigeons.distribute.service.deliver;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.pigeons.common.enums.HandleType;
import com.dravivan.pigeons.distribute.service.DistributeServiceImpl;
import com.google.common.collect.Lists;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service("msgCompensateTask")
@Scope("prototype")
public class MsgCompensateTask extends AbstractDeliverTask implements Callable<DubboResult> {
    private static Logger logger = LoggerFactory.getLogger(DistributeServiceImpl.class);
    private final int handleType = HandleType.MANUAL.getValue();

    @Override
    public DubboResult call() throws Exception {
        try {
            DubboResult result = super.doDeliver(handleType);
            if (result.isSuccess()){
                notifyMessageService.updateForSuccess(Lists.newArrayList(basicMessage.getId()),
                        handleType);
                // The id is added to the compensate_set Redis set only after the success update,
                // so only successfully compensated messages appear there.
                redisTemplate.opsForSet().add("compensate_set", basicMessage.getId());
            }else {
                notifyMessageService.updateForFail(basicMessage.getId(),
                        handleType);
            }
            return result;
        } catch (Exception ex) {
            logger.error("补偿投递任务发生异常;发送的消息是:" + basicMessage, ex);
            // An exception, for example from a store update, still marks the message failed and
            // returns an error result instead of propagating.
            notifyMessageService.updateForFail(basicMessage.getId(),
                    handleType);
            return DubboResultBuilder.error(DubboResultCodeEnums.INTERNAL_ERROR.value(),"系统异常,投递失败");
        }
    }
}
