/*
 * Runs a background loop that, for each RocketMQ configuration, finds due retry queues in Redis
 * sorted sets for levels 2 to 8. It hands each due queue to a QueueConsumer on the shared retry
 * pool and waits for them before moving to the next level. The loop is started by every context
 * refresh and ends when destroy shuts the single-thread scheduler. Two request methods sit beside
 * it: one loads stored messages by query and delivers them by hand, the other resends given
 * message ids.
 */
package com.dravivan.pigeons.distribute.service;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.common.util.SpringContextUtil;
import com.dravivan.pigeons.distribute.service.concurrent.MsgExecutorServiceFactory;
import com.dravivan.pigeons.domain.message.NotifyMessage;
import com.dravivan.pigeons.domain.message.NotifyMessageQuery;
import com.dravivan.pigeons.domain.message.RocketMqInfo;
import com.dravivan.pigeons.service.NotifyMessageService;
import com.dravivan.pigeons.service.RocketMqInfoService;
import com.dravivan.pigeons.service.rocketmq.RocketMqFactory;
import com.dravivan.pigeons.service.rocketmq.RocketMqRetryProducer;
import com.google.common.base.Joiner;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.stereotype.Service;

/**
 * 
 * rocketMq 分发消息
 */
@Service("rocketMqDistributeService")
public class RocketMqDistributeServiceImpl implements ApplicationListener<ContextRefreshedEvent>, DisposableBean {

	/**
	 * 日志
	 */
	private static Logger logger = LoggerFactory.getLogger(RocketMqDistributeServiceImpl.class);
	
	/**
	 * redis客户端
	 */
	@Resource
	private RedisTemplate redisTemplate;
	
	/**
	 * rocketMq服务
	 */
	@Resource
	private RocketMqInfoService rocketMqInfoService;
	
	/**
	 * 线程池工厂
	 */
	@Resource
	private MsgExecutorServiceFactory msgExecutorServiceFactory;
	
	/**
	 * 消息服务
	 */
	@Resource
	private NotifyMessageService notifyMessageService;
	
	/**
	 * rocketMq重试消息发送
	 */
	@Resource
	private RocketMqRetryProducer rocketMqRetryProducer;
	
	/**
	 * 手动消息服务
	 */
	@Resource
	private ManualDeliverMessageService manualDeliverMessageService;
	
	/**
	 * 没有消息返回码
	 */
	private static final int EMPTY_DISTRIBUTE_MESSAGE_CODE = 999;
	
	/**
	 * 停止状态
	 */
	private volatile boolean stop;
	
	@Resource
	private RocketMqFactory rocketMqFactory;
	
	/**
	 * 定时处理队列线程池
	 */
	private static final ScheduledExecutorService QUEUE_EXECUTOR = Executors.newSingleThreadScheduledExecutor();
	
	/**
	 * 启动分发定时任务
	 */
	public void distributeMsg() {
		logger.info("需要发送到RocketMq的消息任务开始执行============================");
		 // The configuration list is read once here and captured by the task, so every later round
		 // walks the same list.
		 List<RocketMqInfo> rocketMqInfoList = rocketMqInfoService.getRocketMqList();
		 ZSetOperations zSetOperations = redisTemplate.opsForZSet();
		 AtomicInteger executeNum = new AtomicInteger(0);
		 // The first round runs 20 s after scheduling and each next one 2 s after the previous
		 // ends; with one scheduler thread rounds never overlap, so a round blocked on a latch
		 // delays all that follow.
		 QUEUE_EXECUTOR.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {	
                logger.info("需要发送到RocketMq的消息任务正在执行" + executeNum);
				// The counter goes 1, 2, … 100 and is reset to 0 on reaching 100, so the extra log
				// line appears once every 100 rounds.
				if (executeNum.incrementAndGet() >= 100) {
		            logger.info("需要发送到RocketMq的消息任务正在执行");
		            executeNum.set(0);
				}
				
				// Because the list never changes, an empty list makes every round log this error
				// and stop.
				if (CollectionUtils.isEmpty(rocketMqInfoList)) {
					logger.error("数据库不存在rocketMq信息，请检查rocketMq相关数据");
					return;
				}
				//遍历所有配置
				for (RocketMqInfo rocketMqInfo : rocketMqInfoList) {
					String rocketMqName = rocketMqInfo.getName();
					try {
						// The check takes no configuration, so it asks about the factory as a
						// whole; when it is false or throws, this configuration is skipped for the
						// round.
						boolean rocketMqFactoryInit = rocketMqFactory.isInit();
						if (!rocketMqFactoryInit) {
							continue;
						}
					} catch (Throwable e) {
						logger.error(rocketMqName + " 的producer 还未启动", e);
						//还未启动
						continue;
					}
					try {
						long currentTime = System.currentTimeMillis();
						//查询有消息队列的队列
						for (int level = 2; level <= 8; level++) {
                            // For name orders and level 3 the key is
                            // msg_rocket_queue_set_orders_3.
                            String queueSetId = Joiner.on("_").join("msg_rocket_queue_set", rocketMqName, level);
							// Returns the members whose score lies between 0 and the time taken
							// above, that is, the queues already due.
							Set<Long> queueIdTimeSet = zSetOperations.rangeByScore(queueSetId, 0, currentTime);
							if (CollectionUtils.isEmpty(queueIdTimeSet)) {
								continue;
							}
							logger.info("queueSetId={}，消息重发queueIdTimeSet：{}", queueSetId, queueIdTimeSet);
							//通过线程池调度queueConsumer消费队列
							CountDownLatch latch = new CountDownLatch(queueIdTimeSet.size());
							boolean isNeedWait = true;
							//队列消息消费
							isNeedWait = distributeQueues(rocketMqName, level, queueSetId, queueIdTimeSet, latch, isNeedWait);
							try {
								//等待所有队列消息消费完毕
								if (isNeedWait) {
									// Blocks the scheduler thread until the consumers finish, so
									// the next level only starts after this one.
									latch.await();
								}
							} catch (InterruptedException e) {
								logger.error("消息分发有异常", e);
							}
						}//end for
						logger.debug("其他队列消息分发完成");
					} catch (Exception e) {
						// Caught so that a failure skips only this configuration for this round and
						// does not cancel the later rounds.
						logger.error("消息分发有异常", e);
					}
					
				}//end for
			}

			/**
			 * 消息分发，线程池满时不再分配任务并返回false
			 * @param rocketMqName
			 * @param level
			 * @param queueSetId
			 * @param queueIdTimeSet
			 * @param latch
			 * @param isNeedWait
			 * @return
			 */
			private boolean distributeQueues(String rocketMqName, int level, String queueSetId, Set<Long> queueIdTimeSet,
					CountDownLatch latch, boolean isNeedWait) {
				for (Long queueIdTime : queueIdTimeSet) {
					// The queue key adds the set member to the set's parts: name orders, level 3
					// and member 42 give msg_queue_orders_3_42.
					String queueId = Joiner.on("_").join("msg_queue", rocketMqName, level, queueIdTime);
					logger.info("开始通过线程池调度queueConsumer消费队列queueId={}", queueId);
					ThreadPoolExecutor executor = msgExecutorServiceFactory.getOtherQueueDistributeExecutor();
					int activeCount = executor.getActiveCount();
					int maxSize = executor.getMaximumPoolSize();
					// Only active threads are compared, not the pool's 300-slot queue; tasks
					// already submitted this round keep running, but the latch can no longer reach
					// zero, hence isNeedWait becomes false.
					if (activeCount == maxSize) {
						logger.error("其他分发线程池活跃线程数:{}达到最大值:{},不再分配投递任务", activeCount, maxSize);
						isNeedWait = false;
						break;
					}
					// A bean is looked up for each queue, and init must run before execute so the
					// consumer carries its queue, set, level and latch.
					QueueConsumer queueConsumer = SpringContextUtil.getBean("queueConsumer",
							QueueConsumer.class);
					//初始化QueueConsumer
					queueConsumer.init(queueId, queueSetId, level, latch);
					//执行任务
					executor.execute(queueConsumer);
				}
				return isNeedWait;
			}
		 }, 20 * 1000, 2*1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * 根据条件查询指定的消息并分发
	 * @param messageQuery
	 * @return
	 */
	public DubboResult distributeByQuery(NotifyMessageQuery messageQuery) {
		// Overwrites the caller's query object so only RocketMQ-delivered messages are loaded.
		messageQuery.setDeliverType(DeliverType.ROCKET_MQ.getValue());
		List<NotifyMessage> messageList = notifyMessageService.getListByQuery(messageQuery);
		if (CollectionUtils.isEmpty(messageList)) {
			// A null or empty result returns error code 999 without calling the manual delivery
			// service.
			return DubboResultBuilder.error(EMPTY_DISTRIBUTE_MESSAGE_CODE, "没有需要分发的消息");
		}
		return manualDeliverMessageService.deliverMessage(messageList);
	}
	
	/**
	 * 重新投递rocketMq消息
	 * @param rocketMqName
	 * @param mqMsgIds
	 * @return
	 */
	public DubboResult reDeliverRocketMsg(String rocketMqName, List<String> mqMsgIds) {
		return rocketMqRetryProducer.retrySendMessage(rocketMqName, mqMsgIds);
	}

	@Override
	public void destroy() throws Exception {
		// Only the flag is set; the scheduled task does not read it.
		stop = true;
		// shutdown lets a running round finish but starts no further rounds; the executor is
		// static, so a later distributeMsg call would be rejected.
		QUEUE_EXECUTOR.shutdown();
	}

	/**
	 * Each refresh event, including any repeated one, schedules another loop on the same executor.
	 */
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		//分发定时任务
		distributeMsg();
	}
}
