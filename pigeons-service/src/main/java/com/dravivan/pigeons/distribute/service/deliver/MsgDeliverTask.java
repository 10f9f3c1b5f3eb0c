/*
 * Automatic delivery task that runs as a Runnable. It sends the message through doDeliver with the
 * AUTO handle type, and on success it only records the message in Redis. On a failed result or an
 * exception, it reschedules the message into the next retry level at a time given by the retry
 * time service, then marks it failed in the store. It also maps a deliver type to its
 * DeliverService bean, caching each match in a static map shared by every task.
 */
package com.dravivan.pigeons.distribute.service.deliver;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.common.enums.HandleType;
import com.dravivan.pigeons.common.util.SpringContextUtil;
import com.dravivan.pigeons.service.MessageRetryTimeService;
import com.dravivan.pigeons.service.NotifyMessageService;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service("msgDeliverTask")
@Scope("prototype")
public class MsgDeliverTask extends AbstractDeliverTask implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(MsgDeliverTask.class);

    /**
     * Retry level the message was taken from; it is set through setLevel before run, and is 0 if
     * never set.
     */
    private int level;// 当前队列等级

    @Resource
    private NotifyMessageService notifyMessageService;

    @Resource
    private MessageRetryTimeService messageRetryTimeService;

    private final int handleType = HandleType.AUTO.getValue();

    @Override
    public void run() {
        logger.info("通过自动补发方式处理的消息=============================");
        try {
            DubboResult<String> result = super.doDeliver(handleType);
            if (result.isSuccess()) {
                //成功投递的消息,不用进行db操作,直接存redis
                notifyMessageService.successToRedis(basicMessage);
                // Returning here skips both the reschedule and the failure update below.
                return;
            }
        } catch (Exception e) {
            logger.error("投递消息任务发生异常;发送的消息是:" + basicMessage, e);
        }

        // Reached on a failed result and on an exception, so either way the message is rescheduled
        // and marked failed.
        transferToNextQueue();
    }

    /**
     * 重新插入队列，间隔时间再次尝试
     */
    private void transferToNextQueue() {
        // A null time means no further retry level follows this one, so the message is only marked
        // failed.
        Date queueTime = messageRetryTimeService.getNextDeliverTime(level);
        if (queueTime != null) {
            int nextLevel = level + 1;
            long timeMillis = queueTime.getTime();
            // 重新插入下一级队列,间隔时间再次尝试
            if (DeliverType.ROCKET_MQ.equalsValue(basicMessage.getDeliverType())) {
                // RocketMQ messages use a sorted set per receiver and level; for example, receiver
                // r at next level 2 uses msg_rocket_queue_set_r_2.
                String queueSetKey = Joiner.on("_").join("msg_rocket_queue_set", basicMessage.getReceiverAddress(), nextLevel);
                // The send time is both member and score, so the sorted set orders retry slots by
                // time, and failures at the same millisecond share one slot.
                redisTemplate.opsForZSet().add(queueSetKey, timeMillis, timeMillis);
                // The queue key ties the message to its slot; for example, receiver r, level 2 and
                // time 1000 give msg_queue_r_2_1000.
                String queueKey = Joiner.on("_").join("msg_queue", basicMessage.getReceiverAddress(), nextLevel, timeMillis);
                notifyMessageService.inQueue(queueKey, basicMessage);
                // The queue key expires one day after the message is written to it.
                redisTemplate.expire(queueKey, 1, TimeUnit.DAYS);
            } else {
                // All other deliver types share one sorted set per level; for example, next level
                // 2 uses msg_other_queue_set_2 and queue keys such as msg_queue_2_1000.
                String queueSetKey = Joiner.on("_").join("msg_other_queue_set", nextLevel);
                redisTemplate.opsForZSet().add(queueSetKey, timeMillis, timeMillis);
                String queueKey = Joiner.on("_").join("msg_queue", nextLevel, timeMillis);
                logger.info("重新插入队列msgId=" + basicMessage.getId() + " queueSetKey=" + queueSetKey + ",queueKey=" + queueKey);
                notifyMessageService.inQueue(queueKey, basicMessage);
                redisTemplate.expire(queueKey, 1, TimeUnit.DAYS);
            }
        }
        // 发送失败的信息修改数据库
        notifyMessageService.updateForFail(basicMessage.getId(), handleType);
        logger.info("发送失败的信息修改数据库,消息为===" + basicMessage);
    }


    static class DeliverServiceFactory {
        /**
         * Shared by all task instances and filled lazily, one deliver type at a time, on first
         * lookup.
         */
        static ConcurrentMap<Integer, DeliverService> deliverServiceMap = Maps.newConcurrentMap();

        static DeliverService getDeliverService(int deliverType) {
            DeliverService deliverService = deliverServiceMap.get(deliverType);
            // On a cache miss, every DeliverService bean is scanned and the first whose
            // forDeliverType value matches is cached. If none matches, null is returned and
            // nothing is cached, so the scan repeats on the next call.
            if (deliverService == null) {
                Map<String, DeliverService> deliverServices = SpringContextUtil.getBeansOfType(DeliverService.class);
                for (DeliverService service : deliverServices.values()) {
                    if (service.forDeliverType().getValue() == deliverType) {
                        // putIfAbsent keeps the first cached bean when two threads miss at once;
                        // this call still returns the bean it found.
                        deliverServiceMap.putIfAbsent(deliverType, service);
                        deliverService = service;
                        break;
                    }
                }
            }
            return deliverService;
        }
    }

    /**
     * Used by doDeliver to resolve the channel for each message.
     */
    public static DeliverService getDeliverService(int deliverType) {
        return DeliverServiceFactory.getDeliverService(deliverType);
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
