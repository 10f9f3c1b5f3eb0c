/*
 * Starts two background dispatchers once the Spring context is refreshed and stops them on
 * shutdown. One thread loops over the Redis set "msg_remain_topic_set" and gives each topic's
 * level-1 list to a fresh QueueConsumer. The other thread checks the sorted sets for levels 2 to 8
 * every two seconds and dispatches the lists that are due. Both threads share one pattern: they
 * create a latch sized to the batch and start consumers until the pool is full. They then count
 * down the latch for any queue that was not dispatched and wait, so a round ends only when its
 * consumers finish. distributeByQuery is separate and hands the messages it finds to
 * ManualDeliverMessageService.
 */
package com.dravivan.pigeons.distribute.service;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.common.util.SpringContextUtil;
import com.dravivan.pigeons.distribute.service.concurrent.MsgExecutorServiceFactory;
import com.dravivan.pigeons.domain.message.NotifyMessage;
import com.dravivan.pigeons.domain.message.NotifyMessageQuery;
import com.dravivan.pigeons.service.NotifyMessageService;
import com.dravivan.pigeons.service.listener.KangarooMessageListener;
import com.google.common.base.Joiner;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 消息分发服务类
 *
 * 
 */
@Service("distributeService")
public class DistributeServiceImpl implements ApplicationListener<ContextRefreshedEvent>, DisposableBean {

    private static Logger logger = LoggerFactory.getLogger(DistributeServiceImpl.class);

    @Resource
    private NotifyMessageService notifyMessageService;

    @Resource
    private RedisTemplate redisTemplate;

    //一级队列
    private static final int FIRST_LEVEL = 1;

    /**
     * Error code returned by distributeByQuery when the query finds no message to deliver.
     */
    private static final int EMPTY_DISTRIBUTE_MESSAGE_CODE = 999;

    /**
     * Written by destroy on the container thread and read by the level-1 loop thread, so it must
     * be volatile for the loop to see it.
     */
    private volatile boolean stop;

    /**
     * Guarded by the synchronized block in onApplicationEvent, so distributeMsg schedules its
     * tasks at most once per bean.
     */
    private volatile boolean isStart = false;

    @Resource
    private MsgExecutorServiceFactory msgExecutorServiceFactory;

    @Resource
    private KangarooMessageListener kangarooMessageListener;

    @Resource
    private ManualDeliverMessageService manualDeliverMessageService;

    /**
     * A single thread, and the level-1 task never returns while running, so this executor holds
     * that one loop for the bean's life.
     */
    ScheduledExecutorService firstQueueExecutor;

    /**
     * A single thread with a fixed delay, so two sweeps of levels 2 to 8 never overlap.
     */
    ScheduledExecutorService otherQueueExecutor;

    public DistributeServiceImpl() {
        firstQueueExecutor = Executors.newSingleThreadScheduledExecutor();
        otherQueueExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * 1. 获取所有的topic的一级消息队列，为当前的消息分配线程处理
     * 2. 获取所有分钟的二级队列，分别进行限速判断然后投递
     */
    public void distributeMsg() {
        logger.info("消息分发开始执行============================");

        SetOperations setOperations = redisTemplate.opsForSet();
        // This runs once, ten seconds after start, and then loops until stop is set or the thread
        // is interrupted. An exception thrown inside the loop ends only that round.
        firstQueueExecutor.schedule(() -> {
            while (!stop && !Thread.currentThread().isInterrupted()) {
                try {
                    //获取一级队列的topic
                    Set<String> topics =
                            setOperations.members("msg_remain_topic_set");
                    logger.debug("分发的topics:" + topics);
                    // An empty set waits for a new message, then reads the set again.
                    if (CollectionUtils.isEmpty(topics)) {
                        kangarooMessageListener.finishMessage();
                        continue;
                    }
                    // 设置同步辅助
                    CountDownLatch latch = new CountDownLatch(topics.size());
                    // Counts the consumers actually started, so the loop after this one can count
                    // down the latch for the topics that were skipped.
                    int dispatched = 0;
                    for (String topic : topics) {
                        //根据topic 构建队列Id
                        //构建队列 Id
                        //msg_queue_[level]_[topic]
                        String queueId = Joiner.on("_").join("msg_queue", FIRST_LEVEL, topic);
                        ThreadPoolExecutor executor = msgExecutorServiceFactory.getFirstQueueDistributeExecutor();
                        int activeCount = executor.getActiveCount();
                        int maxSize = executor.getMaximumPoolSize();
                        // Once the pool is full, the remaining topics wait for a later round. With
                        // 5 topics and 3 free threads, the loop breaks at the fourth topic,
                        // dispatched is 3, and the loop below counts down twice more.
                        if (activeCount == maxSize) {
                            logger.error("一级分发线程池活跃线程数:{}达到最大值:{},不再分配投递任务", activeCount, maxSize);

                            break;
                        }
                        logger.info("一级分发队列开始分发消息====================");
                        // QueueConsumer is prototype-scoped, so each queue gets its own instance
                        // with its own queueId, level and latch.
                        QueueConsumer queueConsumer = SpringContextUtil.getBean("queueConsumer", QueueConsumer.class);

                        // A null set id is passed because level-1 queues are removed from
                        // "msg_remain_topic_set", not from a sorted set.
                        queueConsumer.init(queueId, null, FIRST_LEVEL, latch);
                        executor.execute(queueConsumer);
                        dispatched++;
                    }
                    // 未分配的队列不会计数，补齐计数以免一直等待
                    for (int i = dispatched; i < topics.size(); i++) {
                        latch.countDown();
                    }
                    try {
                        // The next round starts only after every consumer has finished, so two
                        // consumers of the same round never overlap on one topic.
                        latch.await();
                        kangarooMessageListener.finishMessage();
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored so the while condition sees it and the
                        // loop ends.
                        Thread.currentThread().interrupt();
                        logger.error("消息分发有异常", e);
                    }
                } catch (Exception e) {
                    // A failure ends only this round, and the next one waits for a new message as
                    // after any round, so the loop neither ends nor spins on a lasting error.
                    logger.error("消息分发有异常", e);
                    kangarooMessageListener.finishMessage();
                }
            }
        }, 10, TimeUnit.SECONDS);


        ZSetOperations zSetOperations = redisTemplate.opsForZSet();

        otherQueueExecutor.scheduleWithFixedDelay(() -> {
            logger.info("其他队列发送消息开始执行");
            try {
                // 当前时间
                long currentTime = System.currentTimeMillis();
                // 从二级队列到八级队列[2-8]
                for (int level = 2; level <= 8; level++) {
                    //构建集合ID
                    String queueSetId = Joiner.on("_").join("msg_other_queue_set", level);

                    //按照分值区间获取队列 ID
                    Set<Long> queueIdTimeSet = zSetOperations.rangeByScore(queueSetId, 0, currentTime);
                    if (!CollectionUtils.isEmpty(queueIdTimeSet)) {
                        // 设置同步辅助
                        CountDownLatch latch = new CountDownLatch(queueIdTimeSet.size());
                        int dispatched = 0;
                        for (Long queueIdTime : queueIdTimeSet) {
                            //构建队列Id
                            String queueId = Joiner.on("_").join("msg_queue", level, queueIdTime);

                            ThreadPoolExecutor executor = msgExecutorServiceFactory.getOtherQueueDistributeExecutor();
                            int activeCount = executor.getActiveCount();
                            int maxSize = executor.getMaximumPoolSize();
                            if (activeCount == maxSize) {
                                logger.error("其他分发线程池活跃线程数:{}达到最大值:{},不再分配投递任务", activeCount, maxSize);
                                break;
                            }
                            QueueConsumer queueConsumer = SpringContextUtil.getBean("queueConsumer", QueueConsumer.class);

                            // The sorted-set id is passed so that the consumer can remove this
                            // member once it finds the list empty.
                            queueConsumer.init(queueId, queueSetId, level, latch);
                            executor.execute(queueConsumer);
                            dispatched++;
                        }
                        // 未分配的队列不会计数，补齐计数以免一直等待
                        for (int i = dispatched; i < queueIdTimeSet.size(); i++) {
                            latch.countDown();
                        }
                        try {
                            // Levels are handled one after another: level 3 is read only after
                            // every consumer started for level 2 has finished.
                            latch.await();
                        } catch (InterruptedException e) {
                            logger.error("消息分发有异常", e);
                        }
                    }

                }
                logger.debug("其他队列消息分发完成");
            } catch (Exception e) {
                // Caught so that one failed sweep does not cancel the later ones.
                logger.error("消息分发有异常", e);
            }

        }, 10000, 2000, TimeUnit.MILLISECONDS);
    }


    /**
     * 根据查询结果分发消息
     *
     * @return
     */
    public DubboResult distributeByQuery(NotifyMessageQuery notifyMessageQuery) {
        //排除RocketMQ投递方式的消息
        notifyMessageQuery.setNotDeliverType(DeliverType.ROCKET_MQ.getValue());
        List<NotifyMessage> messageList = notifyMessageService.getListByQuery(notifyMessageQuery);
        // The query has already been changed to exclude ROCKET_MQ delivery. An empty or null
        // result returns error 999 and delivers nothing.
        if (CollectionUtils.isEmpty(messageList)) {
            return DubboResultBuilder.error(EMPTY_DISTRIBUTE_MESSAGE_CODE, "没有需要分发的消息");
        }
        //手动投递
        return manualDeliverMessageService.deliverMessage(messageList);
    }

    /**
     * 一级队列ID后缀
     *
     * @param topic
     * @return
     */
    private String getFirstQueueIdSuffix(String topic) {
        return FIRST_LEVEL + "_" + topic;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        synchronized (this) {
            // A ContextRefreshedEvent can arrive more than once. Without this flag, each event
            // would start another pair of dispatch loops.
            if (!isStart) {
                isStart = true;
                distributeMsg();
            }
        }
    }

    @Override
    public void destroy() throws Exception {
        // The flag ends the level-1 loop after its current round. shutdown() stops further
        // scheduled sweeps but does not interrupt a task that is already running.
        stop = true;
        firstQueueExecutor.shutdown();
        otherQueueExecutor.shutdown();
    }
}
