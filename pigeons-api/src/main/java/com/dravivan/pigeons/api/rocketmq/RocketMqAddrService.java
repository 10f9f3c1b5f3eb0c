/*
 * One-method service contract that maps a RocketMqClientDto to a String wrapped in DubboResult.
 */
package com.dravivan.pigeons.api.rocketmq;

import com.dravivan.framework.domain.DubboResult;

public interface RocketMqAddrService {
    DubboResult<String> getRmNamesrvAddr(RocketMqClientDto rocketMqClientDto);
}
