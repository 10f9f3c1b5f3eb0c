/*
 * Serves the topic-monitoring page and a JSON endpoint that reports one topic's live state on a
 * named RocketMQ cluster. The page handler puts every cluster, topic and topic–group relation into
 * the model for the "topic" view. The state handler gets an admin client for the cluster and loads
 * the topic detail and queues. It then collects the distinct consumer and producer group names
 * from the stored relations for that topic and asks GroupService about each group. Everything is
 * packed into one map inside a DubboResult.
 */
package com.dravivan.pigeons.controller;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.pigeons.admin.model.MqConsumerGroup;
import com.dravivan.pigeons.admin.model.MqProducerGroup;
import com.dravivan.pigeons.admin.model.MqQueue;
import com.dravivan.pigeons.admin.model.MqTopic;
import com.dravivan.pigeons.admin.service.ClusterService;
import com.dravivan.pigeons.admin.service.GroupService;
import com.dravivan.pigeons.admin.service.TopicService;
import com.dravivan.pigeons.domain.message.MessageTopic;
import com.dravivan.pigeons.domain.message.RocketMqInfo;
import com.dravivan.pigeons.domain.message.RocketMqRelation;
import com.dravivan.pigeons.service.MessageTopicService;
import com.dravivan.pigeons.service.RocketMqInfoService;
import com.dravivan.pigeons.service.RocketMqRelationService;
import com.dravivan.pigeons.service.rocketmq.RocketMqFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.HashedMap;
import org.apache.rocketmq.common.protocol.body.ProducerConnection;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Description: 主题监控
 */
@Controller
@RequestMapping("/topic")
public class TopicController {

	private static Logger logger = LoggerFactory.getLogger(TopicController.class);

	@Resource
	RocketMqInfoService rocketMqInfoService;

	@Resource
	RocketMqRelationService rocketMqRelationService;

	@Resource
	MessageTopicService messageTopicService;

	@Resource
	TopicService topicService;

	@Resource
	GroupService groupService;

	@Resource
	ClusterService clusterService;

	@Resource
	RocketMqFactory rocketMqFactory;

	/**
	 * Renders the "topic" view with the model keys mqList, topicList and relationList.
	 */
	@RequestMapping("/stats")
	public String fetchTopicStats(HttpServletRequest request, ModelMap model) {
		messageTopicService.getTopicAll();

		List<RocketMqRelation> rocketMqRelationList = rocketMqRelationService.getRelationAll();

		model.put("mqList", rocketMqInfoService.getRocketMqList());

		List<MessageTopic> messageTopicList = messageTopicService.getTopicAll();
		model.put("topicList", messageTopicList);
		model.put("relationList", rocketMqRelationList);
		return "topic";
	}

	@RequestMapping("/getTopicState")
	@ResponseBody
	public DubboResult getTopicState(HttpServletRequest request) {
		// The clusterName parameter is used both to look up the stored cluster info and to get the
		// admin client.
		String mqName = request.getParameter("clusterName");
		String topicName = request.getParameter("topicName");

		// On success the map holds topicQueue, topicConsumer, topicProducer and topicState; if the
		// topic lookup fails it holds only topicState, set to null.
		HashedMap resultDataMap = new HashedMap();

		RocketMqInfo rocketMqInfo = rocketMqInfoService.getRocketMqInfo(mqName);
		DefaultMQAdminExt defaultMQAdminExt = rocketMqFactory.getMqAdmin(mqName);
		// Without an admin client the call ends here with an error result, before any topic query
		// runs.
		if (defaultMQAdminExt == null) {
			return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), mqName + "连接失败");
		}

		MqTopic mqTopic = null;
		// Any Throwable from the detail lookup is logged and treated as "no topic", so the
		// response is still a success carrying a null topicState.
		try {
			mqTopic = topicService.getTopicDetail(defaultMQAdminExt, topicName, false);
		} catch (Throwable e) {
			logger.error("查询topic信息失败,mqName=" + mqName + " topicName=" + topicName, e);
			mqTopic = null;
		}
		if (mqTopic != null) {
			List<MqQueue> mqQueueList = topicService.getTopicQueueList(defaultMQAdminExt, rocketMqInfo, topicName);
			// The queue count shown is overwritten with the size of the fetched queue list.
			mqTopic.setQueueNumber(mqQueueList.size());
			resultDataMap.put("topicQueue", mqQueueList);

			// 更新mqTopic
			List<RocketMqRelation> rocketMqRelationList = rocketMqRelationService.getRelationByTopic(topicName);
			// Sets remove duplicate group names across relations: relations with consumer groups
			// A, A and "" give consumerSet {A}, so one consumer group is counted and queried.
			Set<String> consumerSet = new HashSet<>();
			Set<String> producerSet = new HashSet<>();

			if (!CollectionUtils.isEmpty(rocketMqRelationList)) {
				for (RocketMqRelation rocketMqRelation : rocketMqRelationList) {
					if (!StringUtils.isEmpty(rocketMqRelation.getConsumerGroup())) {
						consumerSet.add(rocketMqRelation.getConsumerGroup());
					}
					if (!StringUtils.isEmpty(rocketMqRelation.getProducerGroup())) {
						producerSet.add(rocketMqRelation.getProducerGroup());
					}
				}
			}
			// These counts are taken from the sets, which hold no empty names.
			mqTopic.setComsumerNumber(consumerSet.size());
			mqTopic.setProducerNumber(producerSet.size());

			// 消费者组查询
			List<MqConsumerGroup> mqConsumerGroupList = new ArrayList<>();
			// loopConsumerSet appends to this list rather than returning a new one.
			loopConsumerSet(rocketMqInfo, defaultMQAdminExt, consumerSet, mqConsumerGroupList);

			resultDataMap.put("topicConsumer", mqConsumerGroupList);

			// 生产者组查询
			List<MqProducerGroup> producerGroupList = new ArrayList<>();
			if (!CollectionUtils.isEmpty(producerSet)) {
				for (String producer : producerSet) {
					MqProducerGroup mqProducerGroup = new MqProducerGroup();
					mqProducerGroup.setName(producer);
					mqProducerGroup.setClusterName(mqName);
					mqProducerGroup.setBrokerName(rocketMqInfo.getBrokerName());

					// The connection lookup may yield null or an empty set; setCountAndState turns
					// either into count 0, state 1.
					ProducerConnection producerConnection = groupService.examineProducerConnectionInfo(
							defaultMQAdminExt, rocketMqInfo, producer, topicName);

					setCountAndState(mqProducerGroup, producerConnection);
					producerGroupList.add(mqProducerGroup);
				}
			}
			resultDataMap.put("topicProducer", producerGroupList);
		}

		// Put in every path, so callers can read topicState even when the other keys are absent.
		resultDataMap.put("topicState", mqTopic);

		return DubboResultBuilder.success(resultDataMap);
	}

	/**
	 * For each non-empty group name, fetches consumer progress from GroupService and stamps it
	 * with the cluster name from rocketMqInfo.getName(), while producer groups use the request's
	 * cluster name.
	 */
	private void loopConsumerSet(RocketMqInfo rocketMqInfo, DefaultMQAdminExt defaultMQAdminExt,
			Set<String> consumerSet, List<MqConsumerGroup> mqConsumerGroupList) {
		if (!CollectionUtils.isEmpty(consumerSet)) {
			for (String consumer : consumerSet) {
				// Empty names are skipped even though the caller's set already excludes them.
				if (StringUtils.isEmpty(consumer)) {
					continue;
				}
				MqConsumerGroup mqConsumerGroup = groupService.getConsumerProgress(defaultMQAdminExt, rocketMqInfo,
						consumer);

				mqConsumerGroup.setClusterName(rocketMqInfo.getName());
				mqConsumerGroup.setBrokerName(rocketMqInfo.getBrokerName());

				mqConsumerGroupList.add(mqConsumerGroup);
			}
		}
	}

	/**
	 * With at least one producer connection, count is the connection-set size and state is 0;
	 * otherwise count is 0 and state is 1. For example, three connections give count 3, state 0,
	 * and a null result gives count 0, state 1.
	 */
	private void setCountAndState(MqProducerGroup mqProducerGroup, ProducerConnection producerConnection) {
		if (producerConnection != null && producerConnection.getConnectionSet().size() > 0) {
			mqProducerGroup.setCount(producerConnection.getConnectionSet().size());
			mqProducerGroup.setState(0);
		} else {
			mqProducerGroup.setCount(0);
			mqProducerGroup.setState(1);
		}
	}

}
