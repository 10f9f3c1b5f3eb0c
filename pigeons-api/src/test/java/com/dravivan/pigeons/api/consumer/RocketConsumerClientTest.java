package com.dravivan.pigeons.api.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.pigeons.api.consumer.rocketmq.RocketConsumerClient;
import com.dravivan.pigeons.api.consumer.rocketmq.RocketMsgProcessor;
import com.dravivan.pigeons.api.exception.KangarooConsumerException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.junit.Test;

/** An application consumes a topic through its processor and reports refusals to the center. */
public class RocketConsumerClientTest {

    /** The type a processor takes its JSON messages as. */
    public static class Order {
        private String orderNo;

        public String getOrderNo() {
            return orderNo;
        }

        public void setOrderNo(String orderNo) {
            this.orderNo = orderNo;
        }
    }

    /**
     * Shared by all tests and never cleared, so the checks look for a specific order number
     * instead of counting entries.
     */
    static final List<Order> PROCESSED = new CopyOnWriteArrayList<>();

    /** Takes every order but 21-refused. */
    public static class OrderProcessor implements RocketMsgProcessor<Order> {
        @Override
        public String process(Order order) {
            PROCESSED.add(order);
            // A non-null return counts as a refusal, and the test expects that text as the
            // reported errorReason; null means the order was accepted.
            return "21-refused".equals(order.getOrderNo()) ? "order refused" : null;
        }
    }

    @Test
    public void ordersReachTheProcessorAndARefusalReachesTheCenter() throws Exception {
        // A random suffix gives each run its own topic and consumer group, so messages and offsets
        // from earlier runs can't interfere.
        String topic = "api_consumed_" + UUID.randomUUID().toString().substring(0, 8);
        List<ConsumeErrorDto> reported = new CopyOnWriteArrayList<>();
        RocketConsumerClient client = new RocketConsumerClient();
        client.setRocketMqName("rocketMqBaseCluster");
        client.setMqConsumerGroup("api_test_consumer_" + topic);
        client.setTopic(topic);
        client.setProcessor(new OrderProcessor());
        // The lambda ignores the client description and always answers the local name server.
        client.setRocketMqAddrService(clientDto -> DubboResultBuilder.success("127.0.0.1:9876"));
        client.setConsumeErrorService(errorDto -> {
            reported.add(errorDto);
            return DubboResultBuilder.success();
        });
        DefaultMQProducer producer = new DefaultMQProducer("api_test_sender");
        producer.setNamesrvAddr("127.0.0.1:9876");
        producer.setVipChannelEnabled(false);
        producer.start();
        try {
            // the first send creates the topic, as the center does for a consumer it answers
            producer.send(new Message(topic, "{\"orderNo\":\"20\"}".getBytes(StandardCharsets.UTF_8)));
            client.start();
            // the consumer starts at the end of the queues, so the order is sent until it arrives
            for (int i = 0; i < 120 && PROCESSED.stream().noneMatch(order -> "21".equals(order.getOrderNo())); i++) {
                producer.send(new Message(topic, "{\"orderNo\":\"21\"}".getBytes(StandardCharsets.UTF_8)));
                Thread.sleep(500);
            }
            assertTrue(PROCESSED.stream().anyMatch(order -> "21".equals(order.getOrderNo())));

            // The offset message id from this SendResult is the value the client must report as
            // mqMsgId.
            SendResult refused = producer.send(new Message(topic, "{\"orderNo\":\"21-refused\"}".getBytes(StandardCharsets.UTF_8)));
            // Polls for up to 50 × 200 ms = 10 s; if no report arrives, reported.get(0) fails with
            // IndexOutOfBoundsException.
            for (int i = 0; i < 50 && reported.isEmpty(); i++) {
                Thread.sleep(200);
            }
            assertEquals(refused.getOffsetMsgId(), reported.get(0).getMqMsgId());
            assertEquals(topic, reported.get(0).getTopic());
            assertEquals("api_test_consumer_" + topic, reported.get(0).getGroupName());
            assertEquals("order refused", reported.get(0).getErrorReason());
        } finally {
            // Shuts down both consumer and producer even when an assertion fails, so their broker
            // connections don't carry over into later tests.
            client.destroy();
            producer.shutdown();
        }
    }

    /**
     * Builds an unstarted client on topic api_consumed with no rocketMqName; a null address makes
     * the address service answer an error instead of an address.
     */
    private static RocketConsumerClient client(String group, String address) {
        RocketConsumerClient client = new RocketConsumerClient();
        client.setMqConsumerGroup(group);
        client.setTopic("api_consumed");
        client.setProcessor(new OrderProcessor());
        client.setRocketMqAddrService(clientDto -> address == null
                ? DubboResultBuilder.error("registry down") : DubboResultBuilder.success(address));
        client.setConsumeErrorService(errorDto -> DubboResultBuilder.success());
        return client;
    }

    @Test
    public void aConsumerThatFailedToStartFailsAgainOnRetry() {
        RocketConsumerClient client = client("api_test_unstarted", "127.0.0.1:9876");
        // RocketMQ's push consumer rejects a consume-thread minimum below 1 when it starts, so
        // start throws MQClientException.
        client.setConsumeThreadMin(0);

        assertThrows(MQClientException.class, client::start);
        // The second start must throw again instead of succeeding on a consumer that never
        // started.
        assertThrows(MQClientException.class, client::start);
    }

    @Test
    public void aFailingAddressServiceFailsTheStart() {
        // The address service answers an error, so start must throw KangarooConsumerException
        // before any broker is contacted.
        assertThrows(KangarooConsumerException.class, client("api_test_no_address", null)::start);
    }
}
