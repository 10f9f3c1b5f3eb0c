/*
 * Samples the statistics of monitored topics into Redis and reads them back.
 * monitorTopicMessageData keeps one cluster per topic from the relations flagged for monitoring
 * and loads each topic's detail through that cluster's admin client. It stamps each detail with
 * the cluster name and the time, then stores it twice: as an entry in a history list capped at
 * 2000, and as single-value keys for counts, backlog and TPS. The history list uses the key
 * "name_cluster", and each state value uses that key plus a suffix such as "_diff". getTopicRedis
 * and getTopicStateRedis read the same keys back.
 */
package com.dravivan.pigeons.admin.service.impl;

import com.dravivan.pigeons.admin.model.MqTopic;
import com.dravivan.pigeons.admin.model.MqTopicVO;
import com.dravivan.pigeons.admin.service.ClusterService;
import com.dravivan.pigeons.admin.service.MonitorService;
import com.dravivan.pigeons.admin.service.TopicService;
import com.dravivan.pigeons.common.enums.LogicType;
import com.dravivan.pigeons.common.util.MsgDataFormatUtil;
import com.dravivan.pigeons.domain.message.RocketMqInfo;
import com.dravivan.pigeons.domain.message.RocketMqRelation;
import com.dravivan.pigeons.service.MessageTopicService;
import com.dravivan.pigeons.service.RocketMqInfoService;
import com.dravivan.pigeons.service.RocketMqRelationService;
import com.dravivan.pigeons.service.rocketmq.RocketMqFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class MonitorServiceImpl implements MonitorService {

	@Resource
	MessageTopicService messageTopicService;

	@Resource
	RocketMqRelationService rocketMqRelationService;

	@Resource
	ClusterService clusterService;

	@Resource
	RocketMqInfoService rocketMqInfoService;

	@Resource
	TopicService topicService;

	@Resource
	RocketMqFactory rocketMqFactory;

	@Resource(name = "redisTemplate")
	@SuppressWarnings("rawtypes")
	RedisTemplate redisTemplate;

	@SuppressWarnings("unchecked")
	@Override
	public void monitorTopicMessageData() {

		/** 保存topic与集群对应的关系 */
		Map<String, String> monitorMap = new HashMap<>();
		ArrayList<RocketMqRelation> rocketMqRelations = rocketMqRelationService.getRelationAll();
		Set<String> mqSet = new HashSet<>();
		for (RocketMqRelation relation : rocketMqRelations) {
			// 过滤掉监听项为false的项，并去重
			if (relation.getMonitor() == LogicType.TRUE.getCode()) {
				// A topic seen again from another cluster is reassigned, so the last relation in
				// list order wins: (A, c1) then (A, c2) leaves A mapped to c2.
				if (monitorMap.containsKey(relation.getTopic())) {
					checkTopic(monitorMap, relation);
				} else {
					monitorMap.put(relation.getTopic(), relation.getRocketMqName());
				}
			}
		}
		// The distinct cluster names, so each cluster's record and admin client are looked up only
		// once.
		mqSet.addAll(monitorMap.values());

		List<MqTopicVO> mqTopicList = new ArrayList<>();

		for (String mqName : mqSet) {
			RocketMqInfo rocketMqInfo = rocketMqInfoService.getByName(mqName);
			DefaultMQAdminExt defaultMQAdminExt = rocketMqFactory.getMqAdmin(mqName);
			// Scans the whole topic map for each cluster and handles only the topics assigned to
			// that cluster.
			for (Map.Entry<String, String> entry : monitorMap.entrySet()) {
				if (entry.getValue().equals(mqName)) {
					try {
						// The cast only works when TopicService returns an MqTopicVO; a
						// ClassCastException, or a null cluster record at the next line, falls to
						// the catch and skips the topic.
						MqTopicVO mqTopic = (MqTopicVO) topicService.getTopicDetail(defaultMQAdminExt,
								entry.getKey(), false);
						mqTopic.setClusterName(rocketMqInfo.getName());
						mqTopic.setRecordTime(System.currentTimeMillis());
						mqTopicList.add(mqTopic);
					} catch (Throwable throwable) {
						// A topic whose detail cannot be loaded is skipped and the rest still run.
						continue;
					}

				}
			}
		}

		// Each snapshot goes into the history list first, then into the state keys.
		if (!CollectionUtils.isEmpty(mqTopicList)) {
			// 保存数据到Redis中
			for (MqTopicVO mqTopic : mqTopicList) {
				// 保存数据到redis中
				saveTopicToRedis(mqTopic);
				// 更新topic状态数据
				saveTopicStateToRedis(mqTopic);
			}
		}
	}

	/**
	 * The caller has already checked the key, and an equal cluster name leaves the entry as it is.
	 */
	private void checkTopic(Map<String, String> monitorMap, RocketMqRelation relation) {
		if (monitorMap.containsKey(relation.getTopic())
				&& !monitorMap.get(relation.getTopic()).equals(relation.getRocketMqName())) {
			monitorMap.put(relation.getTopic(), relation.getRocketMqName());
		}
	}

	/**
	 * 保存topic的状态数据到redis中，包括消息数、错误消息数、消息堆积量及TPS
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean saveTopicStateToRedis(MqTopicVO mqTopic) {
		// Without a topic name and a cluster name no key can be built, so nothing is written.
		if (mqTopic == null || StringUtils.isEmpty(mqTopic.getName())
				|| StringUtils.isEmpty(mqTopic.getClusterName())) {
			return false;
		}
		String msgKey = mqTopic.getName() + "_" + mqTopic.getClusterName() + "_msg";
		String errorMsgKey = mqTopic.getName() + "_" + mqTopic.getClusterName() + "_error";
		String diffMsgKey = mqTopic.getName() + "_" + mqTopic.getClusterName() + "_diff";
		String tpsInKey = mqTopic.getName() + "_" + mqTopic.getClusterName() + "_in";
		String tpsInMaxKey = mqTopic.getName() + "_" + mqTopic.getClusterName() + "_inMax";
		String tpsOutKey = mqTopic.getName() + "_" + mqTopic.getClusterName() + "_out";
		String tpsOutMaxKey = mqTopic.getName() + "_" + mqTopic.getClusterName() + "_outMax";

		// A zero count for today leaves the earlier stored value in place.
		if (mqTopic.getSumInMsgNumToday() > 0) {
			redisTemplate.opsForValue().set(msgKey, mqTopic.getSumInMsgNumToday());
		}
		redisTemplate.opsForValue().set(errorMsgKey, mqTopic.getSumRetryMsgNum());
		// The backlog is clamped at zero: 100 in and 120 out gives -20, which is stored as 0.
		long diff = mqTopic.getSumInMsgNum() - mqTopic.getSumOutMsgNum();
		diff = diff > 0 ? diff : 0;
		redisTemplate.opsForValue().set(diffMsgKey, diff);
		redisTemplate.opsForValue().set(tpsInKey, mqTopic.getInTps());
		redisTemplate.opsForValue().set(tpsOutKey, mqTopic.getOutTps());

		try {
			// The maxima are running highs: a new TPS replaces the stored maximum only when it is
			// larger. A stored value that does not come back as a Double fails the cast, and the
			// method returns false after the other keys have already been written.
			if (redisTemplate.hasKey(tpsInMaxKey)) {
				double tpsIn = (Double) redisTemplate.opsForValue().get(tpsInMaxKey);
				if (mqTopic.getInTps() > tpsIn) {
					redisTemplate.opsForValue().set(tpsInMaxKey, mqTopic.getInTps());
				}
			} else {
				redisTemplate.opsForValue().set(tpsInMaxKey, mqTopic.getInTps());
			}
			if (redisTemplate.hasKey(tpsOutMaxKey)) {
				double tpsOut = (Double) redisTemplate.opsForValue().get(tpsOutMaxKey);
				if (mqTopic.getOutTps() > tpsOut) {
					redisTemplate.opsForValue().set(tpsOutMaxKey, mqTopic.getOutTps());
				}
			} else {
				redisTemplate.opsForValue().set(tpsOutMaxKey, mqTopic.getOutTps());
			}
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean saveTopicToRedis(MqTopicVO mqTopic) {
		if (mqTopic == null || StringUtils.isEmpty(mqTopic.getName())
				|| StringUtils.isEmpty(mqTopic.getClusterName())) {
			return false;
		}
		String redisKey = mqTopic.getName() + "_" + mqTopic.getClusterName();

		try {
			// The cap of 2000 is kept by popping the oldest entry from the right before pushing
			// the newest on the left, so a list of 2000 drops to 1999 and then goes back to 2000.
			if (redisTemplate.hasKey(redisKey)) {
				long dataSize = redisTemplate.opsForList().size(redisKey);
				if (dataSize >= 2000) {
					redisTemplate.opsForList().rightPop(redisKey);
				}
			}
			redisTemplate.opsForList().leftPush(redisKey, mqTopic);
			return true;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<MqTopicVO> getTopicRedis(MqTopicVO mqTopic) {

		if (mqTopic == null || StringUtils.isEmpty(mqTopic.getName())
				|| StringUtils.isEmpty(mqTopic.getClusterName())) {
			return null;
		}

		String redisKey = mqTopic.getName() + "_" + mqTopic.getClusterName();
		redisTemplate.getStringSerializer();
		long dataSize = redisTemplate.opsForList().size(redisKey);
		if (dataSize > 0) {
			// Redis ranges include both ends, so with 500 entries this reads indexes 0 through
			// 300, newest first, and with 5 entries it reads all 5.
			long maxIndex = dataSize > 300 ? 300 : dataSize;
			List<MqTopic> tmpList = redisTemplate.opsForList().range(redisKey, 0, maxIndex);
			ArrayList<MqTopicVO> topicList = new ArrayList<>();
			for (Object object : tmpList) {
				topicList.add((MqTopicVO) object);
			}
			return topicList;
		}
		// Both a missing key and an empty list give null.
		return null;
	}

	/**
	 * 获取topic的状态数据
	 */
	@SuppressWarnings("unchecked")
	@Override
	public HashMap<String, Object> getTopicStateRedis(MqTopicVO mqTopic) {
		String msgKey = mqTopic.getName() + "_" + mqTopic.getClusterName() + "_msg";
		String errorMsgKey = mqTopic.getName() + "_" + mqTopic.getClusterName() + "_error";
		String diffMsgKey = mqTopic.getName() + "_" + mqTopic.getClusterName() + "_diff";
		String tpsInKey = mqTopic.getName() + "_" + mqTopic.getClusterName() + "_in";
		String tpsInMaxKey = mqTopic.getName() + "_" + mqTopic.getClusterName() + "_inMax";
		String tpsOutKey = mqTopic.getName() + "_" + mqTopic.getClusterName() + "_out";
		String tpsOutMaxKey = mqTopic.getName() + "_" + mqTopic.getClusterName() + "_outMax";

		HashMap<String, Object> topicMap = new HashMap<>();
		// A missing key puts null in the map under that name.
		topicMap.put("msgNum", redisTemplate.opsForValue().get(msgKey));
		topicMap.put("errorNum", redisTemplate.opsForValue().get(errorMsgKey));
		topicMap.put("diffNum", redisTemplate.opsForValue().get(diffMsgKey));
		// The four TPS values are passed to getScaleFormat with a scale of 2; a missing key passes
		// null.
		topicMap.put("inTps", MsgDataFormatUtil.getScaleFormat((Double) redisTemplate.opsForValue().get(tpsInKey), 2));
		topicMap.put("outTps",
				MsgDataFormatUtil.getScaleFormat((Double) redisTemplate.opsForValue().get(tpsOutKey), 2));
		topicMap.put("inTpsMax",
				MsgDataFormatUtil.getScaleFormat((Double) redisTemplate.opsForValue().get(tpsInMaxKey), 2));
		topicMap.put("outTpsMax",
				MsgDataFormatUtil.getScaleFormat((Double) redisTemplate.opsForValue().get(tpsOutMaxKey), 2));
		return topicMap;
	}

}
