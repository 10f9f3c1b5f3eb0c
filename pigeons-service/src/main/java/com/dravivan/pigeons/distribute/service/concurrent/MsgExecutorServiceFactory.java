/*
 * Holds the delivery thread pools: three fixed static executors, plus two static lists filled once
 * in afterPropertiesSet. One list holds first-level pools picked by topic hash, the other holds
 * three pools picked by retry level. The list getters block on a shared lock until initialisation
 * sets the ready flag, so callers on other threads never see a half-built list. destroy shuts down
 * every pool.
 */
package com.dravivan.pigeons.distribute.service.concurrent;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 
 * 描述: 消息投递过程中使用的各个线程池管理工厂
 *
 */
@Service
public class MsgExecutorServiceFactory implements InitializingBean {


    /**
     * 日志
     */
    private static Logger logger = LoggerFactory.getLogger(MsgExecutorServiceFactory.class);
    /**
     * 第一次投递任务的线程池
     */
    private static final List<ThreadPoolExecutor> FIRST_QUEUE_POOL_LIST = Lists.newArrayList();
    /**
     * 重发投递任务的线程池
     */
    private static final List<ThreadPoolExecutor> OTHER_QUEUE_POOL_LIST = Lists.newArrayList();
    /**
     * CPU数量
     */
    public static final int CPU_NUM = Runtime.getRuntime().availableProcessors();
    /**
     * 第一次投递任务的线程池
     * 用于投递queueId，线程池最大线程数
     */
    public static final int FIRST_QUEUE_MAX_THREAD_COUNT = CPU_NUM * 10;

    /**
     * 分发queueId的投递线程池
     */
    private static final ThreadPoolExecutor FIRST_QUEUE_DISTRIBUTE_EXECUTOR =
            new ThreadPoolExecutor(CPU_NUM * 1, CPU_NUM * 3, 20, TimeUnit.SECONDS,
                                   new ArrayBlockingQueue<Runnable>(300));
    /**
     * 分发QueueId的线程池
     */
    private static final ThreadPoolExecutor OTHER_QUEUE_DISTRIBUTE_EXECUTOR =
            new ThreadPoolExecutor(CPU_NUM / 2, CPU_NUM * 2, 20, TimeUnit.SECONDS,
                                   new ArrayBlockingQueue<Runnable>(300));
    /**
     * 作用于定时和手动投递，用于分发queueId的线程池
     */
    private static final ThreadPoolExecutor SCHEDULE_AND_MANUAL_DISTRIBUTE_EXECUTOR =
            new ThreadPoolExecutor(1, 5, 20, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(300));


    /**
     * Volatile so a reader that sees true also sees the filled lists without taking the lock.
     */
    private static volatile boolean isReady = false;
    /**
     * 锁对象
     */
    public static final Object LOCK_OBJECT = new Object();
    /**
     * hash算法基础值
     */
    private static final int HASH_SEED = 31;
    
    @Value("${distribute.executors.size}")
    private Integer distributeExecutorsSize;

    /**
     * 第一次投递QueueId专用线程池
     *
     * @return
     */
    public ThreadPoolExecutor getFirstQueueDistributeExecutor() {
        return FIRST_QUEUE_DISTRIBUTE_EXECUTOR;
    }

    /**
     * 其它投递使用的QueueId线程池
     *
     * @return
     */
    public ThreadPoolExecutor getOtherQueueDistributeExecutor() {
        return OTHER_QUEUE_DISTRIBUTE_EXECUTOR;
    }

    /**
     * 取第一层线程池
     *
     * @param topic
     * @return
     * @throws InterruptedException
     */
    public ThreadPoolExecutor getFirstLevelThreadPool(String topic) throws InterruptedException {
        if (!isReady) {
            synchronized (LOCK_OBJECT) {
                // Waiting in a loop rechecks the flag after each wake-up, including spurious ones.
                while (!isReady) {
                    LOCK_OBJECT.wait();
                }
            }
        }
        int hash = hashTopic(topic);
        // The remainder lies between -(size-1) and size-1, and abs maps it to a valid index: hash
        // -7 with 5 pools gives -2, then 2. With zero pools the remainder throws
        // ArithmeticException.
        int index = Math.abs(hash % FIRST_QUEUE_POOL_LIST.size());
        logger.debug(topic + "获取到的线程池index=======" + index);
        return FIRST_QUEUE_POOL_LIST.get(index);
    }

    /**
     * 将任务分散到较多线程，但是相同任务的线程落到同一个线程池
     *
     * @param topic
     * @return
     */
    private int hashTopic(String topic) {
        // Mixes high bits into low ones so topics spread over the pools, while the same topic
        // always gives the same hash and so the same pool.
        int h = HASH_SEED;

        h ^= topic.hashCode();
        h ^= (h >>> 20) ^ (h >>> 12);
        return h ^ (h >>> 7) ^ (h >>> 4);
    }

    /**
     * 取其它层线程池
     *
     * @param level
     * @return
     * @throws InterruptedException
     */
    public ThreadPoolExecutor getOtherLevelThreadPool(int level) throws InterruptedException {
        if (!isReady) {
            synchronized (LOCK_OBJECT) {
                while (!isReady) {
                    LOCK_OBJECT.wait();
                }
            }
        }
        int index = level - 1;
        // With three pools, level 1 maps to index 0, level 2 to 1, level 3 and above to 2, and
        // level 0 to abs(-1) = 1.
        index = Math.min(Math.abs(index), OTHER_QUEUE_POOL_LIST.size() - 1);
        return OTHER_QUEUE_POOL_LIST.get(index);
    }

    /**
     * 初始化线程池
     */
    @Override
    public void afterPropertiesSet() throws Exception {
    	if (this.distributeExecutorsSize == null) {
			// Only a null value falls back to 5; zero or negative sizes leave the first-level list
			// empty.
			this.distributeExecutorsSize = 5;//默认5个线程池
		}
		// 初始化第一层线程池
	    for (int i = 0; i < this.distributeExecutorsSize; i++) {
	        // Threads beyond the CPU_NUM*2 core are created only when the 1000-slot queue is full;
	        // anything beyond that is rejected by the default policy.
	        ThreadPoolExecutor executorService =
	                new ThreadPoolExecutor(CPU_NUM * 2, FIRST_QUEUE_MAX_THREAD_COUNT, 20, TimeUnit.SECONDS,
	                        new ArrayBlockingQueue<Runnable>(1000));
	        FIRST_QUEUE_POOL_LIST.add(executorService);
	    }
    	
        //初始化其它的线程池
        for (int i = 3; i > 0; i--) {
            // Built in the order i = 3, 2, 1, so index 0 has the largest maximum: with 4 CPUs the
            // maxima are 20, 16 and 12.
            ThreadPoolExecutor executorService =
                    new ThreadPoolExecutor(CPU_NUM * 1, CPU_NUM * (i + 2), 20, TimeUnit.SECONDS,
                            new ArrayBlockingQueue<Runnable>(300));
            OTHER_QUEUE_POOL_LIST.add(executorService);
        }

        // Waiters woken by notifyAll can only resume once this block releases the lock, when
        // isReady is already true, so the order of the two lines inside does not matter.
        synchronized (LOCK_OBJECT) {
            LOCK_OBJECT.notifyAll();
            isReady = true;
        }
    }

    /**
     * 获取定时和手动使用的线程池
     * @return ThreadPoolExecutor
     */
    public ThreadPoolExecutor getScheduleAndManualDistributeExecutor() {
        return SCHEDULE_AND_MANUAL_DISTRIBUTE_EXECUTOR;
    }

	/**
	 * 销毁所有线程池
	 *
	 * @throws Exception
	 */
	public void destroy() throws Exception {
		// 销毁线程池
		for (ExecutorService executorService : FIRST_QUEUE_POOL_LIST) {
			executorService.shutdown();
		}
		for (ExecutorService executorService : OTHER_QUEUE_POOL_LIST) {
			executorService.shutdown();
		}
		// shutdown lets queued tasks run but refuses new ones, so execute on these pools
		// afterwards throws RejectedExecutionException under the default policy.
		FIRST_QUEUE_DISTRIBUTE_EXECUTOR.shutdown();
		OTHER_QUEUE_DISTRIBUTE_EXECUTOR.shutdown();
		SCHEDULE_AND_MANUAL_DISTRIBUTE_EXECUTOR.shutdown();
	}
}
