/*
 * Declares the timed job that marks pending messages' status as succeeded.
 */
package com.dravivan.pigeons.distribute.service.sync;

public interface SyncSuccessMsgService {
	/**
	 * 定时同步消息状态为成功
	 */
	void syncStatus();
}
