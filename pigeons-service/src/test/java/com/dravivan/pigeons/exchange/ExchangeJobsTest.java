/*
 * Exercises the services other applications call on the center: registering a producer topic,
 * sending a message, asking for a cluster's name server and reporting a failed consume. Each test
 * calls the service bean directly and then checks the side effects in Redis, the DAOs and the
 * RocketMQ cluster. Most tests also try a refusal case: an unknown cluster, a bad client type or a
 * repeated report. The consume-error test first sends a real message to the broker so the center
 * can fetch it by its message id.
 */
package com.dravivan.pigeons.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.pigeons.ServiceContextTest;
import com.dravivan.pigeons.api.consumer.ConsumeErrorDto;
import com.dravivan.pigeons.api.consumer.ConsumeErrorService;
import com.dravivan.pigeons.api.producer.MessageDto;
import com.dravivan.pigeons.api.producer.ProducerService;
import com.dravivan.pigeons.api.producer.rocketmq.RocketProducerTopicDto;
import com.dravivan.pigeons.api.rocketmq.RocketMqAddrService;
import com.dravivan.pigeons.api.rocketmq.RocketMqClientDto;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.dao.RocketMqClientDao;
import com.dravivan.pigeons.domain.message.NotifyMessage;
import com.dravivan.pigeons.domain.message.RocketMqClient;
import com.dravivan.pigeons.domain.message.RocketMqRelation;
import com.dravivan.pigeons.service.MessageTopicService;
import com.dravivan.pigeons.service.NotifyMessageService;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.annotation.Resource;

import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.junit.Test;

/** The services other applications call to hand messages to the center. */
public class ExchangeJobsTest extends ServiceContextTest {

    @Resource
    private ProducerService producerService;
    @Resource
    private RocketMqAddrService rocketMqAddrService;
    @Resource
    private ConsumeErrorService consumeErrorService;
    @Resource
    private NotifyMessageService notifyMessageService;
    @Resource
    private MessageTopicService messageTopicService;
    @Resource
    private RocketMqClientDao rocketMqClientDao;

    @Test
    public void saveTopicRelatesTheProducerGroupToTheTopic() {
        String topic = unique("produced_topic_");
        RocketProducerTopicDto topicDto = new RocketProducerTopicDto();
        topicDto.setRocketMqName(CLUSTER);
        topicDto.setProducerGroup("order_producer");
        topicDto.setTopic(topic);

        assertTrue(producerService.saveTopic(topicDto).isSuccess());
        // The relation is cached in the Redis set relation_producer_<cluster>_<topic>. Only one
        // relation was added, so a random member is that one.
        RocketMqRelation relation = (RocketMqRelation) redisTemplate.opsForSet()
                .randomMember("relation_producer_" + CLUSTER + "_" + topic);
        assertEquals("order_producer", relation.getProducerGroup());
        assertTrue(messageTopicService.topicExists(topic));
        assertNotNull(messageTopicService.getByName(topic));
        // The same topic under an unknown cluster name must fail.
        topicDto.setRocketMqName("noSuchCluster");
        assertFalse(producerService.saveTopic(topicDto).isSuccess());
    }

    @Test
    public void aMessageTheDatabaseRefusesIsNotReportedAsSent() {
        MessageDto messageDto = new MessageDto();
        messageDto.setTopic(unique("refused_topic_"));
        messageDto.setDeliverType(DeliverType.HTTP.getValue());
        messageDto.setReceiverAddress("http://127.0.0.1:9/none");
        messageDto.setReceiverParam(new byte[] {1});
        // A 300-character keyword is meant to be refused by the database. sendMessage must then
        // report failure instead of returning an id.
        messageDto.setKeyword(String.join("", Collections.nCopies(300, "k")));

        assertFalse(producerService.sendMessage(messageDto).isSuccess());
    }

    @Test
    public void getRmNamesrvAddrAnswersTheClusterAndCreatesAConsumersTopic() throws Exception {
        String topic = unique("consumed_topic_");
        String group = unique("consumer_group_");
        RocketMqClientDto clientDto = new RocketMqClientDto();
        clientDto.setRocketMqName(CLUSTER);
        // CONSUMER is an accepted client type; OBSERVER below is not.
        clientDto.setClientType("CONSUMER");
        clientDto.setClientGroup(group);
        clientDto.setTopic(topic);

        DubboResult<String> result = rocketMqAddrService.getRmNamesrvAddr(clientDto);

        // The answer is the name server address of the named cluster.
        assertEquals(NAMESRV, result.getData());
        // Probe row with only group and cluster set. A count of exactly 1 means the client was
        // recorded once.
        RocketMqClient client = new RocketMqClient();
        client.setClientGroup(group);
        client.setRocketName(CLUSTER);
        assertEquals(1, rocketMqClientDao.selectCount(client));
        // The topic now has route data with queues, so asking for the address also created the
        // consumer's topic.
        assertFalse(rocketMqFactory.getMqAdmin(CLUSTER).examineTopicRouteInfo(topic).getQueueDatas().isEmpty());

        clientDto.setClientType("OBSERVER");
        // OBSERVER with a valid cluster gives PARAM_ERROR. With OBSERVER still set, an unknown
        // cluster gives SOURCE_NOT_FOUND, so the cluster is checked before the client type.
        assertEquals(DubboResultCodeEnums.PARAM_ERROR.value(), rocketMqAddrService.getRmNamesrvAddr(clientDto).getCode());
        clientDto.setRocketMqName("noSuchCluster");
        assertEquals(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), rocketMqAddrService.getRmNamesrvAddr(clientDto).getCode());
    }

    @Test
    public void consumeErrorStoresTheMessageAndQueuesARocketMqRetryOnce() throws Exception {
        String topic = unique("failed_topic_");
        rocketMqFactory.getMqAdmin(CLUSTER).createTopic("TBW102", topic, 4);
        Message message = new Message(topic, "tagA", "key-1", "{\"orderNo\":42}".getBytes(StandardCharsets.UTF_8));
        // A real send yields a broker message id, which the error report refers to.
        SendResult sent = rocketMqFactory.getMqProducer(CLUSTER).send(message);

        ConsumeErrorDto errorDto = new ConsumeErrorDto();
        errorDto.setRocketMqName(CLUSTER);
        errorDto.setTopic(topic);
        errorDto.setGroupName("order_consumer");
        errorDto.setMqMsgId(sent.getMsgId());
        errorDto.setErrorReason("the order service was down");
        errorDto.setRetry(true);
        // The report goes through the base class's reportConsumeError.
        DubboResult<String> result = reportConsumeError(consumeErrorService, errorDto);

        // The failure message is shown if the report was not accepted.
        assertTrue(result.getMessage(), result.isSuccess());
        // The result data is the id of the message the center stored from the broker's copy.
        NotifyMessage stored = notifyMessageService.getByIdFromDB(result.getData());
        assertEquals("key-1", stored.getKeyword());
        // As for any RocketMQ retry, the receiver address is the cluster name.
        assertEquals(CLUSTER, stored.getReceiverAddress());
        // reverseRange 0..0 takes the highest score, the latest due time in the cluster's level-2
        // set. The list named by that time must hold the new id.
        Object dueAt = redisTemplate.opsForZSet().reverseRange("msg_rocket_queue_set_" + CLUSTER + "_2", 0, 0).iterator().next();
        assertTrue(redisTemplate.opsForList().range("msg_queue_" + CLUSTER + "_2_" + dueAt, 0, -1).contains(result.getData()));
        // Reporting the same broker message again is refused with PARAM_ERROR, so the retry is
        // queued only once.
        assertEquals(DubboResultCodeEnums.PARAM_ERROR.value(), consumeErrorService.consumeError(errorDto).getCode());
    }
}
