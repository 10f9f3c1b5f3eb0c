package com.dravivan.pigeons.distribute.service.deliver.handler;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.pigeons.domain.message.BasicMessage;

/**
 * @Description: 投递之后的处理
 */
public interface DeliverAfterHandler {

    /**
     * 投递之后的处理
     *
     * @param message 投递的信息
     * @param deliverResult deliver处理结果
     */
    void execute(BasicMessage message, DubboResult deliverResult);

}
