/*
 * Sets up a topic that the monitor job can see, runs the job once, and checks that a sample lands
 * in Redis and reads back. The topic is created on the test cluster and gets one message. It is
 * saved as a MessageTopic and linked to the cluster through a RocketMqRelation before the job
 * runs. Last, the test writes a raw TPS value to a Redis key and expects the state lookup to
 * return it as 1.01 for 1.005.
 */
package com.dravivan.pigeons.admin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dravivan.pigeons.ServiceContextTest;
import com.dravivan.pigeons.admin.model.MqTopicVO;
import com.dravivan.pigeons.domain.message.MessageTopic;
import com.dravivan.pigeons.domain.message.RocketMqRelation;
import com.dravivan.pigeons.service.MessageTopicService;
import com.dravivan.pigeons.service.RocketMqRelationService;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Resource;

import org.apache.rocketmq.common.message.Message;
import org.junit.Test;

/** Monitored topics are sampled into Redis and read back. */
public class MonitorJobTest extends ServiceContextTest {

    @Resource
    private MonitorService monitorService;
    @Resource
    private MessageTopicService messageTopicService;
    @Resource
    private RocketMqRelationService rocketMqRelationService;

    @Test
    public void aMonitoredTopicIsSampledIntoRedis() throws Exception {
        String topic = unique("monitored_topic_");
        // Creates the topic with 4 queues, using RocketMQ's default topic key "TBW102" as the
        // template.
        rocketMqFactory.getMqAdmin(CLUSTER).createTopic("TBW102", topic, 4);
        // Sends one message so the new topic has content when the job samples it.
        rocketMqFactory.getMqProducer(CLUSTER).send(new Message(topic, "{\"orderNo\":17}".getBytes(StandardCharsets.UTF_8)));
        MessageTopic messageTopic = new MessageTopic();
        messageTopic.setName(topic);
        // The DB rows are written before monitorTopicMessageData runs so that the job finds this
        // topic.
        messageTopicService.saveToDB(messageTopic);
        RocketMqRelation relation = new RocketMqRelation();
        relation.setRocketMqName(CLUSTER);
        relation.setTopic(topic);
        relation.setProducerGroup("monitored_producer");
        rocketMqRelationService.addRocketMqRelation(relation);

        monitorService.monitorTopicMessageData();

        MqTopicVO key = new MqTopicVO();
        key.setName(topic);
        key.setClusterName(CLUSTER);
        // The lookup key is the topic name plus the cluster name.
        List<MqTopicVO> history = monitorService.getTopicRedis(key);
        // get(0) throws IndexOutOfBoundsException if the job stored no sample, which fails the
        // test.
        assertEquals(topic, history.get(0).getName());
        assertNotNull(history.get(0).getRecordTime());
        // Writes directly to the "<topic>_<cluster>_in" key. The assertion then requires
        // getTopicStateRedis to turn 1.005 into exactly 1.01, since the delta is 0.
        redisTemplate.opsForValue().set(topic + "_" + CLUSTER + "_in", 1.005D);
        assertEquals(1.01, (Double) monitorService.getTopicStateRedis(key).get("inTps"), 0);
    }
}
