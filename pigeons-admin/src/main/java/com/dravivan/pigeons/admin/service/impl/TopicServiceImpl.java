/*
 * Spring service that reads topic information from a RocketMQ cluster through a DefaultMQAdminExt
 * client. getTopicList fetches every topic name, skips retry and dead-letter topics, and builds
 * each entry with getTopicDetail. getTopicDetail sums per-broker put statistics and per-group get
 * statistics into in/out TPS and daily counts, using compute24HourSum for the counts.
 * getTopicState and getTopicQueueList both rely on examineTopicStats. When the caller passes a
 * null admin, the list, state and queue methods borrow one from RocketMqFactory by cluster name.
 */
package com.dravivan.pigeons.admin.service.impl;

import com.dravivan.pigeons.admin.model.MqConsumerGroup;
import com.dravivan.pigeons.admin.model.MqQueue;
import com.dravivan.pigeons.admin.model.MqTopic;
import com.dravivan.pigeons.admin.model.MqTopicVO;
import com.dravivan.pigeons.admin.service.TopicService;
import com.dravivan.pigeons.domain.message.RocketMqInfo;
import com.dravivan.pigeons.service.rocketmq.RocketMqFactory;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.admin.TopicOffset;
import org.apache.rocketmq.common.admin.TopicStatsTable;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.body.BrokerStatsData;
import org.apache.rocketmq.common.protocol.body.GroupList;
import org.apache.rocketmq.common.protocol.body.TopicList;
import org.apache.rocketmq.common.protocol.route.BrokerData;
import org.apache.rocketmq.common.protocol.route.TopicRouteData;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * RocketMq Topic 服务
 */
@Service
public class TopicServiceImpl implements TopicService {

	@Resource
	RocketMqFactory rocketMqFactory;
	@Override
	public List<MqTopic> getTopicList(DefaultMQAdminExt defaultMQAdminExt,RocketMqInfo rocketMqInfo) {
		// With no address this returns null, not an empty list; it also returns null when the name
		// server reports no topics, so callers must check for null.
		if(StringUtils.isEmpty(rocketMqInfo.getAddress())) {
			return null;
		}
		if(defaultMQAdminExt==null) {
			// The admin is looked up by cluster name only; the address checked above is not passed
			// to the factory.
			defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqInfo.getName());
		}
		try {
			TopicList topicList = defaultMQAdminExt.fetchAllTopicList();
			if(topicList.getTopicList().isEmpty()) {
				return null;
			}
			List<MqTopic> mqTopicList = new ArrayList<>();
			for (String topic : topicList.getTopicList()) {
				if (topic.startsWith("%RETRY%") || topic.startsWith("%DLQ%")) {
					continue;
				}
				// getTopicDetail wraps its failures in RuntimeException, which none of the catch
				// clauses below handle, so one failing topic aborts the whole listing.
				MqTopic mqTopic = getTopicDetail(defaultMQAdminExt, topic, false);
				// The cluster name is set here because getTopicDetail only receives the admin
				// client, not the RocketMqInfo.
				mqTopic.setClusterName(rocketMqInfo.getName());
				mqTopicList.add(mqTopic);
			}
			return mqTopicList;
		} catch (RemotingException e) {
			e.printStackTrace();
			return null;
		} catch (MQClientException e) {
			e.printStackTrace();
			return null;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}
	@Override
	public MqTopic getTopicDetail(DefaultMQAdminExt admin,String topic,boolean isWithOffsetInfo) {
		try {
			TopicRouteData topicRouteData = admin.examineTopicRouteInfo(topic);
			GroupList groupList = admin.queryTopicConsumeByWho(topic);
			double inTPS = 0;
            long inMsgCntToday = 0L;
            double outTPS = 0;
            long outMsgCntToday = 0L;
            MqTopic mqTopic= new MqTopicVO();
            mqTopic.setName(topic);
            List<String> brokerNameList=Lists.newArrayList();
            for (BrokerData bd : topicRouteData.getBrokerDatas()) {
                // Only the master address is queried for statistics; a broker with no master in
                // the route is still listed by name but adds nothing to the totals.
                String masterAddr = bd.getBrokerAddrs().get(MixAll.MASTER_ID);
                brokerNameList.add(bd.getBrokerName());
                if (masterAddr != null) {
                    BrokerStatsData bsd = admin.viewBrokerStatsData(masterAddr, "TOPIC_PUT_NUMS", topic);
                    // Totals accumulate across brokers; for example, two masters reporting 3.5 and
                    // 1.5 TPS give an inTps of 5.0.
                    inTPS += bsd.getStatsMinute().getTps();
                    inMsgCntToday += compute24HourSum(bsd);
                    // The running total is written on every master, so the last write holds the
                    // sum over all masters.
                    mqTopic.setInTps(inTPS);
                    
                    // outgoing figures are the get stats of each consumer group of the topic
                    for (String group : groupList != null ? groupList.getGroupList() : Collections.<String>emptySet()) {
                        BrokerStatsData gsd;
                        try {
                            // Group statistics are keyed as topic@group on each master broker.
                            gsd = admin.viewBrokerStatsData(masterAddr, "GROUP_GET_NUMS", topic + "@" + group);
                        } catch (MQClientException e) {
                            // a group that has pulled nothing from this broker has no stats yet
                            continue;
                        }
                        outTPS +=gsd.getStatsMinute().getTps();
                        outMsgCntToday += compute24HourSum(gsd);
                    }
                }
            }
            // Daily counts use compute24HourSum, so each broker's figure may come from the hour or
            // minute window when the day sum is zero.
            mqTopic.setSumInMsgNumToday(inMsgCntToday);
            mqTopic.setBrokerNameList(brokerNameList);
            mqTopic.setOutTps(outTPS);
            mqTopic.setSumOutMsgNumToday(outMsgCntToday);
            
            // Consumer groups carry only their names; no per-group offsets or stats are attached
            // here.
            if(groupList!=null && !groupList.getGroupList().isEmpty()) {
            	List<MqConsumerGroup> consumerGroupList = new ArrayList<>();
            	for (String group : groupList.getGroupList()) {
            		MqConsumerGroup mqConsumerGroup = new MqConsumerGroup();
            		mqConsumerGroup.setName(group);
            		consumerGroupList.add(mqConsumerGroup);
            	}
            	mqTopic.setConsumerGroupList(consumerGroupList);
            }
            return mqTopic;
		} catch (Exception e) {
			// Every failure, checked or not, reaches the caller as an unchecked RuntimeException
			// wrapping the cause.
			throw new RuntimeException(e);
		}
	}

	@Override
	public Boolean getTopicState(DefaultMQAdminExt defaultMQAdminExt,RocketMqInfo rocketMqInfo,String topicName) {
		if(defaultMQAdminExt == null){
			defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqInfo.getName());
		}
		try {
			// The returned stats are discarded; the topic counts as available only if this call
			// completes, and any Throwable yields false.
			defaultMQAdminExt.examineTopicStats(topicName);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public List<MqQueue> getTopicQueueList(DefaultMQAdminExt defaultMQAdminExt,RocketMqInfo rocketMqInfo,String topicName) {
		// A null or empty topic name returns null before any admin lookup happens.
		if(StringUtils.isEmpty(topicName)) {
			return null;
		}
		if(defaultMQAdminExt == null){
			defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqInfo.getName());
		}
		List<MqQueue> mqQueueList = new ArrayList<>();
		try {
			TopicStatsTable topicStatsTable = defaultMQAdminExt.examineTopicStats(topicName);

			//从offsetTable中获取队列的信息
			List<MessageQueue> mqList = new LinkedList<MessageQueue>();
			mqList.addAll(topicStatsTable.getOffsetTable().keySet());
			// Queues are sorted by MessageQueue's natural order so rows from the same broker come
			// out together in queue order.
			Collections.sort(mqList);
			for (MessageQueue mq : mqList) {
				TopicOffset topicOffset = topicStatsTable.getOffsetTable().get(mq);
				MqQueue mqQueue = new MqQueue();
				mqQueue.setBrokerName(mq.getBrokerName());
				mqQueue.setMaxOffset(topicOffset.getMaxOffset());
				mqQueue.setMinOffset(topicOffset.getMinOffset());
				// The broker's last-update timestamp in milliseconds becomes a Date.
				mqQueue.setLastUpdateTime(new Date(topicOffset.getLastUpdateTimestamp()));
				mqQueue.setQueueId(mq.getQueueId());
				mqQueueList.add(mqQueue);
			}
			return mqQueueList;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Returns the first nonzero sum among the day, hour and minute windows, in that order; for
	 * example, a day sum of 0 and an hour sum of 120 gives 120, and all-zero windows give 0.
	 */
	public static long compute24HourSum(BrokerStatsData bsd) {
		if (bsd.getStatsDay().getSum() != 0) {
			return bsd.getStatsDay().getSum();
		}
		if (bsd.getStatsHour().getSum() != 0) {
			return bsd.getStatsHour().getSum();
		}
		if (bsd.getStatsMinute().getSum() != 0) {
			return bsd.getStatsMinute().getSum();
		}
		return 0;
	}
}
