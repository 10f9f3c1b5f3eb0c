package com.dravivan.pigeons.api.consumer;

import com.dravivan.framework.domain.DubboResult;

/**
 * 用于消息接收端失败后，上传异常信息的接口定义
 *
 */
public interface ConsumeErrorService {

    /**
     * 记录消息消费异常日志
     *
     * @param consumeErrorDto 要记录的日志
     * @return 执行结果
     */
    DubboResult<String> consumeError(ConsumeErrorDto consumeErrorDto);

}
