/*
 * End-to-end checks of delivery against the running service context. Messages go in through
 * ProducerService, and the tests then watch three things: what reaches local HTTP or Hessian
 * receivers, what status the database records, and what the Redis retry structures hold. Each
 * topic comes from unique, so tests do not share queues. Delivery runs on background jobs rather
 * than inside the send call, so every check waits through the base class's eventually. The
 * RocketMQ test bypasses the producer: it plants a stored message and a due level-3 entry in
 * Redis, then reads the resent message back from the broker through the relation the center
 * records.
 */
package com.dravivan.pigeons.distribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.pigeons.HttpReceiver;
import com.dravivan.pigeons.ServiceContextTest;
import com.dravivan.pigeons.api.consumer.ConsumerAdapter;
import com.dravivan.pigeons.api.consumer.ReceiverMessageDto;
import com.dravivan.pigeons.api.producer.MessageDto;
import com.dravivan.pigeons.api.producer.ProducerService;
import com.dravivan.pigeons.api.utils.HessianSerializeUtils;
import com.dravivan.pigeons.common.constants.MsgStatus;
import com.dravivan.pigeons.common.enums.ClientType;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.domain.message.MessageRelation;
import com.dravivan.pigeons.domain.message.NotifyMessage;
import com.dravivan.pigeons.service.MessageRelationService;
import com.dravivan.pigeons.service.NotifyMessageService;
import com.dravivan.pigeons.service.zookeeper.ZookeeperDiscovery;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Resource;

import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.UriSpec;
import org.junit.Test;
import org.springframework.remoting.caucho.SimpleHessianServiceExporter;

/** Delivery, retries, RocketMQ resends and the center's registration. */
public class DistributionJobsTest extends ServiceContextTest {

    @Resource
    private ProducerService producerService;
    @Resource
    private NotifyMessageService notifyMessageService;
    @Resource
    private MessageRelationService messageRelationService;
    /**
     * Used both to register a test receiver instance and to look up the center's own registration.
     */
    @Resource
    private ZookeeperDiscovery zookeeperDiscovery;

    /**
     * Builds a producer-API message with a fixed requestId, so a test can check that the id
     * travels with the delivery. The HTTP test does this by reading requestId back among the
     * received parameters.
     */
    private static MessageDto message(String topic, int deliverType, String address, byte[] param) {
        MessageDto messageDto = new MessageDto();
        messageDto.setTopic(topic);
        messageDto.setDeliverType(deliverType);
        messageDto.setReceiverAddress(address);
        messageDto.setReceiverParam(param);
        messageDto.setRequestId("request-15");
        return messageDto;
    }

    /**
     * Hessian-serializes a one-entry map. The HTTP test shows each entry reaching the receiver as
     * a named parameter, so form("orderNo", "42") is read back as orderNo -> 42.
     */
    private static byte[] form(String key, String value) throws Exception {
        HashMap<String, String> param = new HashMap<>();
        param.put(key, value);
        return HessianSerializeUtils.serialize(param);
    }

    /**
     * Reads the status from the database, so it reflects what the delivery job has written back
     * after the attempt.
     */
    private Integer status(String id) {
        return notifyMessageService.getByIdFromDB(id).getStatus();
    }

    @Test
    public void anHttpMessageIsDeliveredAndRecordedSuccessful() throws Exception {
        // The receiver is built with 200 here and 500 in the next test; the outcome the tests
        // assert for the two cases is SUCCESS versus FAIL.
        try (HttpReceiver receiver = new HttpReceiver(200)) {
            // sendMessage returns the stored message id in getData, and the later status check
            // uses that id.
            String id = producerService.sendMessage(message(unique("http_ok_"), DeliverType.HTTP.getValue(),
                    receiver.url("/order/paid"), form("orderNo", "42"))).getData();

            // Delivery is asynchronous, so the test waits for the first request before reading it.
            assertTrue(eventually(40, () -> !receiver.received.isEmpty()));
            assertEquals("42", receiver.received.get(0).get("orderNo"));
            assertEquals("request-15", receiver.received.get(0).get("requestId"));
            // The status is written after the receiver has answered, so it needs its own wait.
            assertTrue(eventually(20, () -> status(id) == MsgStatus.SUCCESS));
        }
    }

    @Test
    public void aRefusedHttpMessageMovesToTheSecondLevelAndIsMarkedFailed() throws Exception {
        try (HttpReceiver receiver = new HttpReceiver(500)) {
            String id = producerService.sendMessage(message(unique("http_error_"), DeliverType.HTTP.getValue(),
                    receiver.url("/order/paid"), form("orderNo", "43"))).getData();

            // A refused delivery is recorded as FAIL and is also requeued for a later try, as the
            // next lookup shows.
            assertTrue(eventually(40, () -> status(id) == MsgStatus.FAIL));
            // Finds the due time under which this id was requeued at level two. The sorted set
            // msg_other_queue_set_2 holds due times, and each time names a list msg_queue_2_<time>
            // of message ids. A null result means the message was not requeued at that level.
            Object dueAt = redisTemplate.opsForZSet().reverseRange("msg_other_queue_set_2", 0, -1).stream()
                    .filter(time -> redisTemplate.opsForList().range("msg_queue_2_" + time, 0, -1).contains(id))
                    .findFirst().orElse(null);
            assertNotNull(dueAt);
        }
    }

    @Test
    public void aHessianMessageReachesTheReceiverFoundInZookeeperAndItsResultTheCallback() throws Exception {
        // CopyOnWriteArrayList because the server thread adds entries while the test thread reads
        // them.
        List<ReceiverMessageDto> delivered = new CopyOnWriteArrayList<>();
        // Receiver side: records each call and answers with a serialized map, which the center
        // then passes on to the callback address.
        ConsumerAdapter adapter = message -> {
            delivered.add(message);
            try {
                return DubboResultBuilder.success(form("paid", "yes"));
            } catch (Exception e) {
                return DubboResultBuilder.error(e.getMessage());
            }
        };
        // The exporter is used outside a Spring context, so afterPropertiesSet must be called by
        // hand before it serves requests.
        SimpleHessianServiceExporter exporter = new SimpleHessianServiceExporter();
        exporter.setService(adapter);
        exporter.setServiceInterface(ConsumerAdapter.class);
        exporter.afterPropertiesSet();
        // Port 0 lets the system pick a free port, which is read back below for the URI spec.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/msg/consumer", exporter);
        server.start();
        // A unique application name keeps instances left by other runs out of the lookup. It
        // becomes the part of the receiver address before $$.
        String application = unique("orderApp");
        ServiceInstance<Void> instance = ServiceInstance.<Void>builder().name(application).address("127.0.0.1")
                .uriSpec(new UriSpec("http://127.0.0.1:" + server.getAddress().getPort() + "/msg/consumer")).build();
        // The context creates the discovery client in the background, so registering must wait
        // until it exists.
        assertTrue(eventually(20, () -> zookeeperDiscovery.getServiceDiscovery() != null));
        zookeeperDiscovery.getServiceDiscovery().registerService(instance);
        try (HttpReceiver callback = new HttpReceiver(200)) {
            // The address application$$orderService.paid is resolved through Zookeeper by the
            // application name. Its remainder splits into the service name and method name
            // asserted below.
            MessageDto messageDto = message(unique("hessian_"), DeliverType.HESSIAN_RPC.getValue(),
                    application + "$$orderService.paid", HessianSerializeUtils.serialize("order-44"));
            messageDto.setCallbackAddress(callback.url("/order/callback"));
            producerService.sendMessage(messageDto);

            assertTrue(eventually(40, () -> !delivered.isEmpty()));
            assertEquals("orderService", delivered.get(0).getServiceName());
            assertEquals("paid", delivered.get(0).getMethodName());
            assertEquals("order-44", HessianSerializeUtils.deserialize(delivered.get(0).getParam()));
            // The receiver's return value reaches the callback receiver, where it is read back as
            // paid -> yes.
            assertTrue(eventually(40, () -> !callback.received.isEmpty()));
            assertEquals("yes", callback.received.get(0).get("paid"));
        } finally {
            zookeeperDiscovery.getServiceDiscovery().unregisterService(instance);
            server.stop(0);
        }
    }

    @Test
    public void aDueRocketMqRetryIsResentToTheBroker() throws Exception {
        String topic = unique("retried_topic_");
        // Creates the topic with 4 queues on the local cluster, so the resend has somewhere to go.
        rocketMqFactory.getMqAdmin(CLUSTER).createTopic("TBW102", topic, 4);
        NotifyMessage message = new NotifyMessage();
        message.setId(unique("retry_"));
        message.setTopic(topic);
        message.setKeyword("key-16");
        message.setTags("tagA");
        message.setRequestId("request-16");
        message.setSourcePlatform("orderApp");
        // For RocketMQ delivery the receiver address holds the cluster name, not a URL.
        message.setReceiverAddress(CLUSTER);
        message.setReceiverParam("{\"orderNo\":16}".getBytes(StandardCharsets.UTF_8));
        message.setDeliverType(DeliverType.ROCKET_MQ.getValue());
        message.setClientType(ClientType.CONSUMER.getName());
        notifyMessageService.saveToDB(message);
        // A due time one second in the past makes the entry due at once.
        long dueAt = System.currentTimeMillis() - 1000;
        // The message goes in the list named by the cluster, level 3 and the due time. The due
        // time is then added to the cluster's level-3 sorted set, with itself as the score, which
        // is how the resend job can find the list.
        notifyMessageService.saveMessageToRedis("msg_queue_" + CLUSTER + "_3_" + dueAt, message);
        redisTemplate.opsForZSet().add("msg_rocket_queue_set_" + CLUSTER + "_3", dueAt, dueAt);

        // The center records a relation from the message id to the broker's message id when it
        // resends, so waiting for the relation is waiting for the resend.
        assertTrue(eventually(60, () -> messageRelationService.getLastRelationByMsgId(message.getId()) != null));
        MessageRelation relation = messageRelationService.getLastRelationByMsgId(message.getId());
        // Looks the resent message up on the broker by that id. KEYS is the property RocketMQ
        // fills from the message keys, and requestId shows the center's own property was carried
        // over.
        Map<String, String> resent = rocketMqFactory.getMqAdmin(CLUSTER).viewMessage(topic, relation.getMqMsgId()).getProperties();
        assertEquals("key-16", resent.get("KEYS"));
        assertEquals("request-16", resent.get("requestId"));
    }

    @Test
    public void theCenterIsRegisteredInZookeeper() throws Exception {
        assertTrue(eventually(20, () -> zookeeperDiscovery.getServiceDiscovery() != null));
        // The center registers under kangarooApp with its producer URI. queryForInstances may
        // throw while the connection settles, which counts as not yet registered.
        assertTrue(eventually(20, () -> {
            try {
                return zookeeperDiscovery.getServiceDiscovery().queryForInstances("kangarooApp").stream()
                        .anyMatch(i -> "http://127.0.0.1:8080/pigeons/msg/producer".equals(i.buildUriSpec()));
            } catch (Exception e) {
                return false;
            }
        }));
    }
}
