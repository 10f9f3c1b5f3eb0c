/*
 * Wraps RocketMQ admin queries about consumer and producer groups. getConsumerProgress resolves an
 * admin client and delegates to getConsumerProgressCore. That method combines the group's
 * connection info with its consume stats into an MqConsumerGroup holding per-queue offsets and
 * lag. The two examine...ConnectionInfo methods return the raw connection object, or null on any
 * failure; ClusterServiceImpl reads null as state 1.
 */
package com.dravivan.pigeons.admin.service.impl;

import com.dravivan.pigeons.admin.model.MqConsumerGroup;
import com.dravivan.pigeons.admin.model.MqConsumerProgress;
import com.dravivan.pigeons.admin.service.ClusterService;
import com.dravivan.pigeons.admin.service.GroupService;
import com.dravivan.pigeons.domain.message.RocketMqInfo;
import com.dravivan.pigeons.service.rocketmq.RocketMqFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.admin.ConsumeStats;
import org.apache.rocketmq.common.admin.OffsetWrapper;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.body.ConsumerConnection;
import org.apache.rocketmq.common.protocol.body.ProducerConnection;
import org.apache.rocketmq.common.protocol.heartbeat.ConsumeType;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.springframework.stereotype.Service;

/**
 * 消费群信息
 *
 */
@Service
public class GroupServiceImpl implements GroupService {

    @Resource
    ClusterService clusterService;

    @Resource
    RocketMqFactory rocketMqFactory;

    /**
     * 获取消费群详细情况
     * @param defaultMQAdminExt
     * @param rocketMqInfo
     * @param mqConsumerGroupName
     * @return
     */
    @Override
    public MqConsumerGroup getConsumerProgress(DefaultMQAdminExt defaultMQAdminExt,
            RocketMqInfo rocketMqInfo, String mqConsumerGroupName) {
        // A null client is replaced by the one RocketMqFactory holds for the cluster name.
        if (defaultMQAdminExt == null) {
            defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqInfo.getName());
        }
        return getConsumerProgressCore(defaultMQAdminExt, mqConsumerGroupName);
    }

    /**
     * 获取消费群详细情况
     * @param defaultMQAdminExt
     * @param mqConsumerGroupName
     * @return
     */
    private MqConsumerGroup getConsumerProgressCore(DefaultMQAdminExt defaultMQAdminExt,
            String mqConsumerGroupName) {
        // The trimmed name is both stored on the result and used for both admin lookups below.
        mqConsumerGroupName = mqConsumerGroupName.trim();
        MqConsumerGroup mqConsumerGroup = new MqConsumerGroup();
        mqConsumerGroup.setName(mqConsumerGroupName);
        ConsumeStats consumeStats = null;
        try {
            ConsumerConnection connection = defaultMQAdminExt
                    .examineConsumerConnectionInfo(mqConsumerGroupName);

            // The version shown is the lowest client version across the group's connections.
            mqConsumerGroup.setVersion(MQVersion.getVersionDesc(connection.computeMinVersion()));
            mqConsumerGroup.setCount(connection.getConnectionSet().size());
            String type = "";
            // With no live connections the type stays empty. Otherwise CONSUME_ACTIVELY maps to
            // PULL and anything else to PUSH.
            if (connection.getConnectionSet().size() != 0) {
                if (connection.getConsumeType() == ConsumeType.CONSUME_ACTIVELY) {
                    type = "PULL";
                } else {
                    type = "PUSH";
                }
            }
            mqConsumerGroup.setType(type);
            // The message model is filled only for connected push consumers and is empty for pull
            // or idle groups.
            if (connection.getConnectionSet().size() != 0
                    && connection.getConsumeType() == ConsumeType.CONSUME_PASSIVELY) {
                mqConsumerGroup.setModel(connection.getMessageModel().toString());
            } else {
                mqConsumerGroup.setModel("");
            }

            List<MqConsumerProgress> mqConsumerProgressList = new ArrayList<>();
            consumeStats = defaultMQAdminExt.examineConsumeStats(mqConsumerGroupName);
            List<MessageQueue> mqList = new LinkedList<MessageQueue>();
            mqList.addAll(consumeStats.getOffsetTable().keySet());
            // Queues are sorted before output, so the progress list has a stable order instead of
            // the hash order of the offset table.
            Collections.sort(mqList);
            long diffTotal = 0L;
            for (MessageQueue mq : mqList) {
                MqConsumerProgress mqConsumerProgress = new MqConsumerProgress();
                OffsetWrapper offsetWrapper = consumeStats.getOffsetTable().get(mq);
                // Lag for a queue is the broker offset minus the consumer offset. For example, 500
                // minus 480 gives 20, which is added to diffTotal.
                long diff = offsetWrapper.getBrokerOffset() - offsetWrapper.getConsumerOffset();
                diffTotal += diff;

                mqConsumerProgress.setTopicName(UtilAll.frontStringAtLeast(mq.getTopic(), 32));
                mqConsumerProgress.setBrokerName(UtilAll.frontStringAtLeast(mq.getBrokerName(), 32));
                mqConsumerProgress.setQueueId(mq.getQueueId());
                mqConsumerProgress.setBrokerOffset(offsetWrapper.getBrokerOffset());
                mqConsumerProgress.setConsumerOffset(offsetWrapper.getConsumerOffset());
                mqConsumerProgress.setDiff(diff);
                // This replaces the topic name set above with the raw topic, so only the broker
                // name keeps the frontStringAtLeast form.
                mqConsumerProgress.setTopicName(mq.getTopic());
                mqConsumerProgress.setLastTime(UtilAll
                        .formatDate(new Date(offsetWrapper.getLastTimestamp()),
                                "yyyy-MM-dd HH:mm:ss"));
                mqConsumerProgressList.add(mqConsumerProgress);
            }

            mqConsumerGroup.setMqConsumerProgressList(mqConsumerProgressList);
            // The sum is accumulated in a long and narrowed to int only when stored on the group.
            mqConsumerGroup.setDiffTotal((int) diffTotal);
            mqConsumerGroup.setTps(consumeStats.getConsumeTps());
        } catch (Throwable e) {
        }
        // Failures are swallowed without logging, so the caller gets a group with only the fields
        // set before the error. For example, it holds just the name when the connection lookup
        // throws.
        return mqConsumerGroup;
    }

    @Override
    public ProducerConnection examineProducerConnectionInfo(DefaultMQAdminExt defaultMQAdminExt,
            RocketMqInfo rocketMqInfo, String groupName, String topic) {
        if (defaultMQAdminExt == null) {
            defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqInfo.getName());
        }
        try{
            // Producer connections are looked up by both group and topic, unlike consumers, which
            // need only the group.
            return defaultMQAdminExt.examineProducerConnectionInfo(groupName, topic);
        } catch (Throwable e){
            e.printStackTrace();
        }
        return null;

    }

    @Override
    public ConsumerConnection examineConsumerConnectionInfo(DefaultMQAdminExt defaultMQAdminExt,
            RocketMqInfo rocketMqInfo, String consumerGroup) {
        if (defaultMQAdminExt == null) {
            defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqInfo.getName());
        }

        try{
            return defaultMQAdminExt.examineConsumerConnectionInfo(consumerGroup);
        }catch (Throwable e){
            e.printStackTrace();
        }
        // null here means the admin call threw. The stack trace is printed and nothing is
        // rethrown.
        return null;
    }

}
