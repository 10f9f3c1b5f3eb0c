/*
 * Exercises RocketProducerClient against a local RocketMQ name server, with
 * RecordingProducerService as the center. One client is shared by the whole class and started
 * through onApplicationEvent(null). It must put the key, tags, a JSON body and a requestId
 * property on the broker's message and report the topic to the center. A message to an invalid
 * topic name must instead be saved to the center as a ROCKET_MQ delivery. Further clients cover a
 * second client in the same group, an address service that answers an error, and a group name that
 * makes the producer fail to start.
 */
package com.dravivan.pigeons.api.producer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.pigeons.api.RecordingProducerService;
import com.dravivan.pigeons.api.constants.DeliverTypeConstants;
import com.dravivan.pigeons.api.producer.rocketmq.RocketMessageDto;
import com.dravivan.pigeons.api.producer.rocketmq.RocketProducerClient;
import com.dravivan.pigeons.api.rocketmq.RocketMqAddrService;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An application sends to RocketMQ, and to the center when RocketMQ refuses. */
public class RocketProducerClientTest {

    /**
     * Static because the client and center live for the whole class; CENTER's lists build up
     * across tests, so the checks read the last message or search by topic.
     */
    private static final RecordingProducerService CENTER = new RecordingProducerService();
    private static final RocketProducerClient CLIENT = new RocketProducerClient();
    private static DefaultMQProducer reader;

    @BeforeClass
    public static void startTheClient() throws Exception {
        CLIENT.setRocketMqName("rocketMqBaseCluster");
        CLIENT.setMqProducerGroup("api_test_producer");
        CLIENT.setProducerService(CENTER);
        CLIENT.setRocketMqAddrService(clientDto -> DubboResultBuilder.success("127.0.0.1:9876"));
        // Starts the client by calling its event handler directly with a null event, without any
        // Spring context.
        CLIENT.onApplicationEvent(null);
        // A separate producer used only to look up sent messages by key through queryMessage.
        reader = new DefaultMQProducer("api_test_reader");
        reader.setNamesrvAddr("127.0.0.1:9876");
        reader.setVipChannelEnabled(false);
        reader.start();
    }

    @AfterClass
    public static void stop() {
        CLIENT.destroy();
        reader.shutdown();
    }

    private static RocketMessageDto order(String topic) {
        RocketMessageDto message = new RocketMessageDto();
        message.setTopic(topic);
        message.setTags("paid");
        // A random key for each message lets queryMessage find exactly this message.
        message.setKey("key-" + UUID.randomUUID());
        message.setData(Collections.singletonMap("orderNo", "20"));
        return message;
    }

    @Test
    public void aMessageGoesToTheBrokerWithItsKeyTagsAndJsonBody() throws Exception {
        String topic = "api_orders_" + UUID.randomUUID().toString().substring(0, 8);
        RocketMessageDto message = order(topic);

        assertTrue(CLIENT.sendMessage(message).isSuccess());

        List<MessageExt> found = Collections.emptyList();
        // The key index may not answer right after the send, so the lookup is polled up to 50 ×
        // 200 ms = 10 s; begin 0 and end Long.MAX_VALUE cover all times, and at most one result is
        // asked for.
        for (int i = 0; i < 50 && found.isEmpty(); i++) {
            Thread.sleep(200);
            found = reader.queryMessage(topic, message.getKey(), 1, 0, Long.MAX_VALUE).getMessageList();
        }
        assertEquals("paid", found.get(0).getTags());
        assertEquals("20", JSONObject.parseObject(new String(found.get(0).getBody(), StandardCharsets.UTF_8)).getString("orderNo"));
        // The property is read by the literal name requestId, which must match the name the client
        // sets.
        assertTrue(found.get(0).getProperty("requestId") != null);
        // The topic report may reach the center after sendMessage returns, so it is polled up to
        // 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && CENTER.topics.stream().noneMatch(saved -> topic.equals(saved.getTopic())); i++) {
            Thread.sleep(100);
        }
        assertTrue(CENTER.topics.stream().anyMatch(saved -> topic.equals(saved.getTopic())));
    }

    @Test
    public void aMessageTheBrokerRefusesIsSavedToTheCenter() {
        // RocketMQ's client-side topic check rejects the space and !, so the broker send fails and
        // the test expects the client to fall back to the center.
        RocketMessageDto message = order("no topic!");

        // The data is the center's stored-N answer, which shows the message went through
        // ProducerService.sendMessage.
        assertTrue(String.valueOf(CLIENT.sendMessage(message).getData()).startsWith("stored-"));

        MessageDto saved = CENTER.messages.get(CENTER.messages.size() - 1);
        assertEquals(Integer.valueOf(DeliverTypeConstants.ROCKET_MQ), saved.getDeliverType());
        // The client's RocketMQ name becomes the receiver address, and the message key becomes the
        // keyword.
        assertEquals("rocketMqBaseCluster", saved.getReceiverAddress());
        assertEquals(message.getKey(), saved.getKeyword());
    }

    /**
     * Builds and starts a client like the shared one, but with its own group and address service.
     */
    private static RocketProducerClient started(String group, RocketMqAddrService addrService) {
        RocketProducerClient client = new RocketProducerClient();
        client.setRocketMqName("rocketMqBaseCluster");
        client.setMqProducerGroup(group);
        client.setProducerService(CENTER);
        client.setRocketMqAddrService(addrService);
        client.onApplicationEvent(null);
        return client;
    }

    @Test(timeout = 20000)
    public void aSecondClientOfTheGroupSendsWithoutWaiting() {
        assertTrue(CLIENT.sendMessage(order("api_orders_shared")).isSuccess());
        // Uses the same group as the shared CLIENT, which has already sent; the timeout requires
        // this second client's send to succeed promptly.
        RocketProducerClient second = started("api_test_producer", clientDto -> DubboResultBuilder.success("127.0.0.1:9876"));

        assertTrue(second.sendMessage(order("api_orders_shared")).isSuccess());
    }

    @Test(timeout = 20000)
    public void aFailingAddressServiceFailsTheSend() {
        // The address service answers an error, so no name server address is known and the send
        // must return a failed result.
        RocketProducerClient client = started("api_test_no_address", clientDto -> DubboResultBuilder.error("registry down"));

        assertFalse(client.sendMessage(order("api_orders_shared")).isSuccess());
    }

    @Test(timeout = 20000)
    public void aProducerThatFailedToStartIsNotTakenOnRetry() throws Exception {
        // Spaces make the group name invalid for RocketMQ, so starting this producer fails.
        RocketProducerClient client = started("api test producer", clientDto -> DubboResultBuilder.success("127.0.0.1:9876"));
        // the first start fails at 2 s, the first retry runs at 5 s
        Thread.sleep(6000);

        // Even after the first retry has also failed, the send must return a failed result instead
        // of using the unstarted producer.
        assertFalse(client.sendMessage(order("api_orders_shared")).isSuccess());
    }
}
