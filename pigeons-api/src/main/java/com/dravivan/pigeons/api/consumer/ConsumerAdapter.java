package com.dravivan.pigeons.api.consumer;

import com.dravivan.framework.domain.DubboResult;

/**
 * 消息接收端调用的业务方法接口
 *
 */
public interface ConsumerAdapter {

    /**
     * 统一业务调用入口, 解析并调用相关service方法
     *
     * @param message 接收到的消息体
     * @return 对于当前消息的业务处理结果
     */
    public DubboResult receiveMsg(ReceiverMessageDto message);
}
