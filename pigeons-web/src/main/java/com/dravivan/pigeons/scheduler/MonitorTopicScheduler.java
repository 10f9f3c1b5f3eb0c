/*
 * Calls MonitorService.monitorTopicMessageData at the start of every minute through a cron trigger
 * and logs each run. The lifecycle callbacks are empty.
 */
package com.dravivan.pigeons.scheduler;

import com.dravivan.pigeons.admin.service.MonitorService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Description:定时监控主题队列消息数量
 */
public class MonitorTopicScheduler implements ApplicationListener<ContextRefreshedEvent>, DisposableBean {

	private static Logger logger = LoggerFactory.getLogger(MonitorTopicScheduler.class);

	/**
	 * Injected by the container; the scheduled method uses it without a null check.
	 */
	@Resource
	MonitorService monitorService;

	/**
	 * 每隔1分钟执行一次
	 */
	@Scheduled(cron = "0 */1 * * * ?")
	public void startTopicMonitor() {
		logger.info("Monitor {}", "monitorTopicMessage schedule start");
		monitorService.monitorTopicMessageData();
	}

	@Override
	public void destroy() throws Exception {
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
	}
}
