package com.dravivan.pigeons.distribute.service;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.pigeons.domain.message.NotifyMessageQuery;

/**
 *
 * 分发服务类
 *
 * 
 */
@Deprecated
public interface DistributeService {

    /**
     * 根据查询结果分发消息
     *
     * @return
     */
    DubboResult distributeByQuery(NotifyMessageQuery notifyMessageQuery);
}
