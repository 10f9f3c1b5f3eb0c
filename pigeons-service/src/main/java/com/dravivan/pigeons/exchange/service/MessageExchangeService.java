/*
 * Contract for accepting one incoming message for storage, answering with a remote-call result.
 */
package com.dravivan.pigeons.exchange.service;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.pigeons.domain.message.BasicMessage;

public interface MessageExchangeService {
	

	/**
	 * 保存消息
	 */
	public DubboResult exchange(BasicMessage message);
}
