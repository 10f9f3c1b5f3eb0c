/*
 * Contract for one delivery channel: each implementation sends messages for the deliver type it
 * reports, and MsgDeliverTask selects an implementation by matching that type.
 */
package com.dravivan.pigeons.distribute.service.deliver;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.domain.message.BasicMessage;

public interface DeliverService {


    /**
     * 消息投递
     * @param basicMessage 基本消息
     * @param handleType 处理类型
     */
    DubboResult deliver(BasicMessage basicMessage, int handleType);


    /**
     * 获取当前子类或实现类支持投递的类型
     */
    DeliverType forDeliverType();
}
