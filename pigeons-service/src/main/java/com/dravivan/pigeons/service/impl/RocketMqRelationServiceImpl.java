/*
 * Manages the relation records that link a RocketMQ cluster, a topic and producer or consumer
 * groups. Plain reads and writes go to RocketMqRelationDao, and list reads copy each topic's
 * monitor value from MessageTopicDao onto matching relations. relateProducerAndConsumer uses Redis
 * sets keyed by cluster and topic to pair producer reports with consumer reports. Each pairing is
 * stored through addRocketMqRelation, whose checkExists call stops the same relation being
 * inserted twice.
 */
package com.dravivan.pigeons.service.impl;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.pigeons.dao.MessageTopicDao;
import com.dravivan.pigeons.dao.RocketMqRelationDao;
import com.dravivan.pigeons.domain.message.MessageTopic;
import com.dravivan.pigeons.domain.message.RocketMqRelation;
import com.dravivan.pigeons.domain.message.query.RocketMqRelationQuery;
import com.dravivan.pigeons.service.RocketMqRelationService;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Service;

@Service
public class RocketMqRelationServiceImpl implements RocketMqRelationService {

    @Resource
    private RocketMqRelationDao rocketMqRelationDao;
    /**
     * Raw template used by relateProducerAndConsumer, both as Boolean value operations and as
     * RocketMqRelation set operations, so it depends on the serializers this template is
     * configured with.
     */
    @Resource
    private RedisTemplate redisTemplate;
    @Resource
    private MessageTopicDao messageTopicDao;

    @Override
    public List<RocketMqRelation> getRelationByTopic(String topicName) {
        return rocketMqRelationDao.selectByTopic(topicName);
    }

    @Override
    public ArrayList<RocketMqRelation> getRelationAll() {
        // Relations come back from the DAO and are then filled in place: for a topic named t1 with
        // monitor X, every relation whose topic is t1 gets monitor X. A relation with no topic of
        // the same name keeps the monitor value the DAO returned.
        ArrayList<RocketMqRelation> rocketMqRelationList = rocketMqRelationDao.selectAll();
        List<MessageTopic> messageTopics = messageTopicDao.selectAll();
        // The nested loops cost topics times relations comparisons, and all topics are loaded on
        // every call.
        for (MessageTopic messageTopic : messageTopics) {
            for (RocketMqRelation rocketMqRelation : rocketMqRelationList) {
                if (messageTopic.getName().equals(rocketMqRelation.getTopic())) {
                    rocketMqRelation.setMonitor(messageTopic.getMonitor());
                }
            }
        }
        return rocketMqRelationList;
    }

    @Override
    public List<RocketMqRelation> getRelationByCluster(String rocketName) {
        return rocketMqRelationDao.selectByCluster(rocketName);
    }

    @Override
    public List<RocketMqRelation> getRelationByClusterTopic(String rocketName, String topicName) {
        return rocketMqRelationDao.selectByClusterTopic(rocketName, topicName);
    }

    @Override
    public DubboResult addRocketMqRelation(RocketMqRelation rocketMqRelation) {
        // Duplicates are rejected with PARAM_ERROR before any insert is tried, so repeated calls
        // with the same relation do not add rows.
        if (this.checkExists(rocketMqRelation)) {
            return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), "数据记录已存在");
        }
        int result = rocketMqRelationDao.insert(rocketMqRelation);
        if (result > 0) {
            return DubboResultBuilder.success("数据增加成功");
        }
        return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), "数据插入失败");
    }

    @Override
    public DubboResult deleteRocketMqRelation(RocketMqRelation rocketMqRelation) {
        // Existence is checked with the relation's fields, and the row is then deleted by its id.
        if (this.checkExists(rocketMqRelation)) {
            int result = rocketMqRelationDao.deleteById(new Long(rocketMqRelation.getId().intValue()));
            if (result > 0) {
                return DubboResultBuilder.success("数据删除成功");
            }
            // The row was found but nothing was deleted, which is reported as INTERNAL_ERROR and
            // kept apart from the not-found case below.
            return DubboResultBuilder.error(DubboResultCodeEnums.INTERNAL_ERROR.value(), "数据删除失败");
        }

        return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), "数据不存在，删除失败");
    }

    @Override
    public int updateRocketMqRelation(RocketMqRelation rocketMqRelation) {
        return rocketMqRelationDao.updateByPrimaryKey(rocketMqRelation);
    }

    @Override
    public int getRelationCount() {
        return rocketMqRelationDao.getRelationCount();
    }

    @Override
    public ArrayList<RocketMqRelation> getRelationByQuery(RocketMqRelationQuery query) {
        // Uses the same monitor fill-in as getRelationAll, but only on the rows the query selects.
        ArrayList<RocketMqRelation> rocketMqRelationList = rocketMqRelationDao.getRelationByQuery(query);
        List<MessageTopic> messageTopics = messageTopicDao.selectAll();
        for (MessageTopic messageTopic : messageTopics) {
            for (RocketMqRelation rocketMqRelation : rocketMqRelationList) {
                if (messageTopic.getName().equals(rocketMqRelation.getTopic())) {
                    rocketMqRelation.setMonitor(messageTopic.getMonitor());
                }
            }
        }
        return rocketMqRelationList;
    }

    /**
     * 对生产，消费关系进行梳理。
     */
    @Override
    public void relateProducerAndConsumer(RocketMqRelation rocketMqRelation) {
        // Both operation views come from the same raw template, and Redis stores the relations in
        // sets, so they must be serializable by it.
        ValueOperations<String, Boolean> opsForValue = redisTemplate.opsForValue();
        SetOperations<String, RocketMqRelation> opsForSet = redisTemplate.opsForSet();
        // The relations are grouped by cluster and topic. For cluster c1 and topic t1 the keys are
        // relation_producer_c1_t1 and relation_consumer_c1_t1. Guava's Joiner throws
        // NullPointerException if any joined part is null.
        String topicProducerRelationKey = Joiner.on("_").join("relation_producer", rocketMqRelation.getRocketMqName(), rocketMqRelation.getTopic());
        String topicConsumerRelationKey = Joiner.on("_").join("relation_consumer", rocketMqRelation.getRocketMqName(), rocketMqRelation.getTopic());
        // If both groups are set, only this consumer branch runs and the producer group is
        // ignored.
        if (StringUtils.isNotEmpty(rocketMqRelation.getConsumerGroup())) {
            // Per-client marker, for example rmConsumer_c1_g1_t1, kept apart from the consumer set
            // keys.
            String consumerClientKey = Joiner.on("_").join("rmConsumer", rocketMqRelation.getRocketMqName(), rocketMqRelation.getConsumerGroup(), rocketMqRelation.getTopic());
            //心跳关系存在，说明已经更新，忽略
            if (opsForValue.setIfAbsent(consumerClientKey, true)) {
                // setIfAbsent succeeds only for the first report of this cluster, group and topic,
                // so each consumer is added to the set once. No expiry is set on the marker here.
                opsForSet.add(topicConsumerRelationKey, rocketMqRelation);
            }
            //存在Producer 的消息
            Set<RocketMqRelation> producerRelations = opsForSet.members(topicProducerRelationKey);
            if (CollectionUtils.isNotEmpty(producerRelations)) {
                for (RocketMqRelation relation : producerRelations) {
                    //关联补充客户端的Group信息
                    relation.setConsumerGroup(rocketMqRelation.getConsumerGroup());
                    // The objects read from Redis are deserialized copies, so setting the group
                    // changes only the row being inserted, not the stored set member. The result
                    // is ignored, so a duplicate that checkExists rejects is dropped without
                    // notice.
                    addRocketMqRelation(relation);
                    //插入新的关系表中。
                }
            }

        } else if (StringUtils.isNotEmpty(rocketMqRelation.getProducerGroup())) {
            // Per-client marker, for example rmProducer_c1_g1_t1, apart from the producer set keys.
            String producerClientKey = Joiner.on("_").join("rmProducer", rocketMqRelation.getRocketMqName(), rocketMqRelation.getProducerGroup(), rocketMqRelation.getTopic());
            //心跳关系存在，说明已经更新，忽略
            if (opsForValue.setIfAbsent(producerClientKey, true)) {
                // Same first-seen rule as the consumer branch, using the rmProducer marker.
                opsForSet.add(topicProducerRelationKey, rocketMqRelation);
            }
            // Mirror of the consumer branch: each consumer already seen for this cluster and topic
            // is paired with this producer group.
            Set<RocketMqRelation> consumerRelations = opsForSet.members(topicConsumerRelationKey);
            if (CollectionUtils.isNotEmpty(consumerRelations)) {
                for (RocketMqRelation relation : consumerRelations) {
                    //关联补充客户端的Group信息
                    relation.setProducerGroup(rocketMqRelation.getProducerGroup());
                    // As above, duplicate pairings are rejected by checkExists, and that result is
                    // not used.
                    addRocketMqRelation(relation);
                }
            }
        }
    }

    @Override
    public boolean checkExists(RocketMqRelation rocketMqRelation) {
        // Any count above zero counts as existing. Both the add and delete paths rely on this
        // check.
        int count = rocketMqRelationDao.selectCount(rocketMqRelation);
        return count > 0;
    }

}
