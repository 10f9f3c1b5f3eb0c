/*
 * Consumes one Redis list of queued messages and hands each message to a MsgDeliverTask on a
 * thread pool. The dispatcher must call init before run. init sets the queue key, the level, the
 * sorted-set id and the latch that run counts down when it finishes. For level 1 the pool is
 * chosen by topic; for higher levels it is chosen by level. For level 1 the delivery filter runs
 * before each pop, and for higher levels after it. A list that is empty at the start is removed
 * from its topic set or sorted set. A non-empty list is drained until it is empty, the filter
 * refuses, the pool is full, an error occurs or stop is set.
 */
package com.dravivan.pigeons.distribute.service;

import com.dravivan.pigeons.common.util.SpringContextUtil;
import com.dravivan.pigeons.distribute.service.concurrent.MsgExecutorServiceFactory;
import com.dravivan.pigeons.distribute.service.deliver.MsgDeliverTask;
import com.dravivan.pigeons.distribute.service.filter.DeliverFilterChain;
import com.dravivan.pigeons.distribute.service.filter.FilterResult;
import com.dravivan.pigeons.domain.message.BasicMessage;
import com.dravivan.pigeons.service.NotifyMessageService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.annotation.Scope;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.stereotype.Service;

/**
 * 队列消费类
 *
 * 
 */

@Service("queueConsumer")
@Scope("prototype")
public class QueueConsumer implements Runnable, DisposableBean {

    private Logger logger = LoggerFactory.getLogger(QueueConsumer.class);

    @Resource
    private DeliverFilterChain distributeFilterChain;

    @Resource
    private NotifyMessageService notifyMessageService;

    @Resource
    private RedisTemplate redisTemplate;

    @Resource
    private MsgExecutorServiceFactory msgExecutorServiceFactory;

    //队列ID msg_queue_[1]_["topic"]
    //msg_queue_2_[runTime]
    private String queueId;

    //集合ID
    private String queueSetId;

    //ID 部分
    private String[] queueIdItems;

    //队列等级
    private int level;

    //同步计数器
    private CountDownLatch latch;

    private static final int FIRST_LEVEL = 1;

    private volatile boolean stop;

    /**
     * 初始化
     *
     * @param queueId
     * @param queueSetId
     * @param level
     * @param latch
     */
    public void init(String queueId, String queueSetId, int level, CountDownLatch latch) {
        this.queueId = queueId;
        //msg_queue_1_topic
        //msg_queue_2_time
        this.queueIdItems = queueId.split("_");
        this.queueSetId = queueSetId;
        this.level = level;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            consumeQueue();
        } finally {
            // The countdown is in finally, so the dispatcher's await returns even when
            // consumeQueue throws, including outside its inner try.
            latch.countDown();
        }
    }

    private void consumeQueue() {
        // The size is read once. If the list is empty here, the queue is unregistered; later pops
        // stop as soon as one returns null.
        Long size = redisTemplate.opsForList().size(queueId);
        SetOperations setOperations = redisTemplate.opsForSet();
        logger.info("处理分发的消息队列：queueId:{}, size:{}", queueId, size);
        if (size == null || size == 0) {
            logger.info("要分发的消息队列为空,queueId=" + queueId);
            if (level == FIRST_LEVEL) {
                String topic = getTopic();
                // Removed from the topic set, so the dispatcher's next round no longer starts a
                // consumer for this topic.
                setOperations.remove("msg_remain_topic_set", topic);
                logger.info("删除已经执行完成的topic=" + topic);
            }
            if (level > FIRST_LEVEL) {
                //队列级别不为第一级队列，才需要移除Id
                long queueTimeMillis = getQueueTimeMillis();
                ZSetOperations zSetOperations = redisTemplate.opsForZSet();
                // A non-numeric last key part makes the parse throw here, outside the loop's try;
                // run's finally still counts the latch down.
                zSetOperations.remove(queueSetId, queueTimeMillis);
                logger.info("queueSetId={},删除没有值的队列Id={}", queueSetId, queueTimeMillis);
            }
            return;
        }
        //获取单个任务
        while (!stop) {
            try {
                ThreadPoolExecutor executor;
                if (level == FIRST_LEVEL) {
                    String topic = getTopic();
                    // The filter runs before the pop, so a refusal leaves the message in the list.
                    FilterResult filterResult = distributeFilterChain.doFilter(topic);
                    if (!filterResult.isCanContinue()) {
                        logger.error("分发filter过滤1:" + filterResult.getMessage());
                        break;
                    }
                    //第一级队列，从线程池中申请线程
                    executor = msgExecutorServiceFactory.getFirstLevelThreadPool(topic);
                } else {
                    //非第一级队列，从线程池中申请线程
                    executor = msgExecutorServiceFactory.getOtherLevelThreadPool(level);
                }
                int activeCount = executor.getActiveCount();
                int maxSize = executor.getMaximumPoolSize();
                //获取线程池的总任务数量
                long taskCount = executor.getTaskCount();
                // The pool is checked before popping, so no message is taken off the list while
                // every thread is busy.
                if (activeCount == maxSize) {
                    logger.info("队列ID:{}投递线程池活跃线程数:{}达到最大值:{},taskCount数量为:{},不再分配投递任务", queueId, activeCount, maxSize, taskCount);
                    break;
                }

                //获取投递的任务
                BasicMessage basicMessage = notifyMessageService.popMsg(queueId);
                logger.info("队列:" + queueId + "从redis取到消息:" + basicMessage);
                if (basicMessage != null) {
                    //判断消息是否已经通过手动通知的方式处理了
                    Boolean isSendByManual = setOperations.isMember("compensate_set", basicMessage.getId());
                    // Messages already sent by the manual compensate path are skipped. A null
                    // answer counts as not sent.
                    if (isSendByManual != null && isSendByManual) {
                        continue;
                    } else {
                        if (basicMessage.getReceiverAddress() == null) {
                            // A cached message with no receiver address is reloaded from the
                            // database. If the database has no such message, it is dropped and the
                            // loop pops the next one.
                            basicMessage = notifyMessageService.getByIdFromDB(basicMessage.getId());
                            logger.info("从缓存中未获取到消息，从DB中获取：" + basicMessage);
                            if (basicMessage == null) {
                                continue;
                            }

                        }
                        logger.info("准备执行发送程序Task,message:" + basicMessage);
                        if (level > FIRST_LEVEL) {
                            //非一级队列，需要判断频率
                            FilterResult filterResult = distributeFilterChain.doFilter(basicMessage.getTopic());
                            // For higher levels the filter runs after the pop. A refusal here
                            // puts the popped message back in its queue and breaks the loop.
                            if (!filterResult.isCanContinue()) {
                                logger.error("分发filter过滤2:" + filterResult.getMessage());
                                notifyMessageService.inQueue(queueId, basicMessage);
                                break;
                            }
                        }

                        MsgDeliverTask msgDeliverTask = (MsgDeliverTask) SpringContextUtil.getBean("msgDeliverTask");
                        msgDeliverTask.setBasicMessage(basicMessage);
                        // The level is passed on with the message, so the delivery task knows
                        // which queue level it came from.
                        msgDeliverTask.setLevel(level);
                        executor.execute(msgDeliverTask);
                    }
                } else {
                    // The size logged is the one read at the start, not the current length.
                    logger.info("从队列中queueId:{}获取消息为空, queue Size 为：{}", queueId, size);
                    break;
                }
            } catch (Exception e) {
                // Errors are logged and end this round, so a repeating failure cannot spin here;
                // the queue is consumed again in a later round.
                logger.error("消费消息失败,队列ID:" + queueId, e);
                break;
            }
        }
        logger.info("处理分发的消息队列完成：queueId:{}", queueId);
    }

    private String getTopic() {
        // Everything after "msg_queue_1_", so a topic such as "order_back" keeps its underscores.
        return queueId.substring(("msg_queue_" + FIRST_LEVEL + "_").length());
    }

    private long getQueueTimeMillis() {
        return Long.parseLong(queueIdItems[queueIdItems.length - 1]);
    }

    @Override
    public void destroy() throws Exception {

        // Checked before each pop, so a consumer that is running stops after the message it is
        // handling.
        stop = true;
    }
}
