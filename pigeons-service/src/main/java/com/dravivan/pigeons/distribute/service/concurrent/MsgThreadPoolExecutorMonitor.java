package com.dravivan.pigeons.distribute.service.concurrent;

/**
 * 消息线程池监控
 *
 */
public class MsgThreadPoolExecutorMonitor {
}
