/*
 * Rejection policy whose handler body is empty, so a refused task is neither run nor reported and
 * execute returns normally.
 */
package com.dravivan.pigeons.distribute.service.concurrent;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class MsgDeliverRejectedHandler implements RejectedExecutionHandler {

	/**
    * 当提交任务线程池满了时的拒绝策略，被拒绝的任务直接丢弃
	* @param runnable
	* @param executor 
	* @see java.util.concurrent.RejectedExecutionHandler#rejectedExecution(java.lang.Runnable, java.util.concurrent.ThreadPoolExecutor) 
	*/
	@Override
	public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
	}

}
