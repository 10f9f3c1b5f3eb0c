package com.dravivan.pigeons.distribute.service.deliver.handler;

import com.dravivan.pigeons.domain.message.BasicMessage;

/**
 * @Description: 投递之前的处理
 *
 */
public interface DeliverBeforeHandler {

    /**
     * 投递之前的处理
     *
     * @param message 投递的信息
     */
    void execute(BasicMessage message);

}
