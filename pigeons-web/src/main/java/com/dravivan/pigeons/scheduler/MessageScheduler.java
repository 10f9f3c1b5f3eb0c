/*
 * Gates two scheduled message tasks behind a Redis lock so that only the instance holding the lock
 * gets past their guard checks. Each instance builds its own lock value at construction. On the
 * first context refresh, a single-thread executor makes one lock attempt after 10 seconds. If the
 * attempt succeeds, canSchedule is set, and both task methods return early until canSchedule is
 * true and stop is false. destroy sets stop and shuts down the executor.
 */
package com.dravivan.pigeons.scheduler;

import com.dravivan.pigeons.distribute.service.DistributeService;
import com.dravivan.pigeons.distribute.service.sync.SyncSuccessMsgService;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 1.补偿发送消息 2.同步成功消息状态
 */
public class MessageScheduler implements ApplicationListener<ContextRefreshedEvent>, DisposableBean {
    private static Logger logger = LoggerFactory.getLogger(MessageScheduler.class);
    private String scheduleLockValue;
    private static final String SCHEDULE_LOCK_KEY = "msg_schedule_lock_key";
    private DistributeService distributeService; // 重发消息服务
    private SyncSuccessMsgService syncSuccessMsgService; // 成功消息同步服务
    private RedisTemplate redisTemplate;

    public MessageScheduler() {
        logger.info("定时任务 MessageScheduler 构造函数 开始");
        // The long millis and the int are added before the string conversion, so millis 1000 and
        // random 42 give "1042", not "100042".
        scheduleLockValue = System.currentTimeMillis() + new Random().nextInt(10000) + "";
    }

    /**
     * Becomes true only when doGetScheduleLock wins the Redis key; the task methods read it on
     * every run.
     */
    private AtomicBoolean canSchedule = new AtomicBoolean(false); // 是否能出发线程排他调度
    private volatile boolean isStarted;// 线程是否启动,防止重复启动
    private volatile boolean stop;// 停止定时任务
    /**
     * Used only for the delayed lock attempt; destroy shuts it down.
     */
    ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * 秒 分 时 天 月 周
     * 每隔5分钟执行一次
     */
    @Scheduled(cron = "0 0/5 * * * ?")
    public void compensateMsg() {
        try {
            // Runs on every trigger; instances without the lock, or stopping ones, do nothing.
            if (!canSchedule.get() || stop) {
                return;
            }
            logger.debug("定时补偿发送消息开始=================");
        } catch (Exception e) {
            logger.error("定时补偿发送消息失败", e);
        }
    }

    /**
     * 每隔500毫秒执行一次
     */
    @Scheduled(fixedRate = 500)
    public void syncSuccessMsgStatus() {
        try {
            // The same guard as compensateMsg, checked every 500 ms.
            if (!canSchedule.get() || stop) {
                return;
            }
            logger.debug("定时同步状态开始=================");
        } catch (Exception e) {
            logger.error("同步状态失败", e);
        }
    }

    /**
     * 每隔2分钟执行一次
     */
    @Scheduled(cron = "0 0/2 * * * ?")
    public void getScheduleLock() {
    }

    /**
     * 获取线程分布式锁
     */
    private void doGetScheduleLock() {
        if (!canSchedule.get()) {
            // 获取锁
            Boolean success = redisTemplate.opsForValue().setIfAbsent(SCHEDULE_LOCK_KEY, scheduleLockValue);
            if (success != null && success) {
                //获取锁后 需要设置 锁的超时时间
                redisTemplate.expire(SCHEDULE_LOCK_KEY, 5, TimeUnit.MINUTES);
                canSchedule.set(true);
            }
        } else {
            // 已持有锁时续期超时时间
            redisTemplate.expire(SCHEDULE_LOCK_KEY, 5, TimeUnit.MINUTES);
        }
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        //防止执行两次
        if (!isStarted) {
            isStarted = true;
            //延迟10s后获取锁
            executorService.schedule(() -> doGetScheduleLock(), 10, TimeUnit.SECONDS);
        }
    }


    @Override
    public void destroy() throws Exception {
        // stop is set before the executor shuts down, so any scheduled method that fires during
        // shutdown returns at its guard.
        stop = true;
        executorService.shutdownNow();
    }

}
