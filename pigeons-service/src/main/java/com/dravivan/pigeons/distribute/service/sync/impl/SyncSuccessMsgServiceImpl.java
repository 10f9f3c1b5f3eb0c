package com.dravivan.pigeons.distribute.service.sync.impl;

import com.dravivan.pigeons.api.utils.StopWatch;
import com.dravivan.pigeons.common.enums.HandleType;
import com.dravivan.pigeons.distribute.service.sync.SyncSuccessMsgService;
import com.dravivan.pigeons.service.NotifyMessageService;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 同步成功消息状态
 */
@Component
public class SyncSuccessMsgServiceImpl implements ApplicationListener<ContextRefreshedEvent>, SyncSuccessMsgService, DisposableBean {
	private Logger logger = LoggerFactory.getLogger(SyncSuccessMsgServiceImpl.class);
	@Resource
	private RedisTemplate redisTemplate;
	@Resource
	private NotifyMessageService notifyMessageService;

	private volatile boolean stop;

	/**
	 * 定时器线程池
	 */
	private static final ScheduledExecutorService SYN_SUCCESS_STATUS_EXECUTOR = Executors
			.newSingleThreadScheduledExecutor();

	int runCount = 0;

	@Override
	public void syncStatus() {
		// Writes the start log only about once every 100 runs (roughly every 200 seconds at the 2
		// second period) to keep the log quiet.
		if (runCount >= 100) {
			logger.info("同步消息发送状态任务开始执行");
			runCount = 0;
		}
		runCount++;
		// Set by destroy on shutdown, so a tick that is already due does nothing.
		if (!stop) {
			// 每个应用服务器从set中，取出1800条消息，同步状态
			Set<String> msgIds = redisTemplate.opsForSet().distinctRandomMembers("success_msg_set", 1800);
			// Status is updated before the ids leave the set. If the update throws, the ids stay
			// in the set and are retried on a later tick.
			if (!CollectionUtils.isEmpty(msgIds)) {
				StopWatch stopWatch = new StopWatch();
				notifyMessageService.updateForSuccess(msgIds, HandleType.AUTO.getValue());
				redisTemplate.opsForSet().remove("success_msg_set", msgIds.toArray());
				logger.info("同步状态耗时====" + stopWatch.elapsedTime());
			}
		}
	}

	/**
	 * 停止同步任务
	 */
	@Override
	public void destroy() throws Exception {
		stop = true;
		SYN_SUCCESS_STATUS_EXECUTOR.shutdown();
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
		logger.info("启动同步消息发送状态任务=================================");
		// First run after 10 seconds, then every 2 seconds on one thread, so runs never overlap.
		// An exception from syncStatus is logged, so later runs go on. A second refresh event
		// schedules a second task on the same thread.
		SYN_SUCCESS_STATUS_EXECUTOR.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					syncStatus();
				} catch (Exception e) {
					logger.error("同步消息发送状态失败", e);
				}
			}
		}, 10000, 2000, TimeUnit.MILLISECONDS);
	}
}
