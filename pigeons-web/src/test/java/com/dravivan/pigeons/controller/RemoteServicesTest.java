/*
 * Calls the message service's remote interfaces as another application would: through Dubbo
 * references found over the ZooKeeper registry, and as a raw Hessian call posted to /msg/producer
 * through mockMvc. Each check then reads the result back, or asserts on the remote answer, to
 * confirm the call reached the same service. httpMessage builds the HTTP-delivery message both
 * tests send, under a topic made distinct by unique.
 */
package com.dravivan.pigeons.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.dravivan.framework.domain.DubboResult;
import com.dravivan.pigeons.WebContextTest;
import com.dravivan.pigeons.api.consumer.ConsumeErrorDto;
import com.dravivan.pigeons.api.consumer.ConsumeErrorService;
import com.dravivan.pigeons.api.producer.MessageDto;
import com.dravivan.pigeons.api.producer.ProducerService;
import com.dravivan.pigeons.api.rocketmq.RocketMqAddrService;
import com.dravivan.pigeons.api.rocketmq.RocketMqClientDto;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.service.NotifyMessageService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.annotation.Resource;

import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Value;

/** The remote services as other applications call them: Dubbo references to the exports, and Hessian at /msg/producer. */
public class RemoteServicesTest extends WebContextTest {

    /**
     * Registry address taken from the application properties, from which reference builds its
     * zookeeper URL.
     */
    @Value("${dubbo.zookeeper.address}")
    private String zookeeperAddress;
    @Resource
    private NotifyMessageService notifyMessageService;

    /**
     * Each call builds a new client application and registry config and returns a proxy from
     * ReferenceConfig.get, so every lookup here is a separate reference. qos.enable false keeps
     * this client from starting Dubbo's QoS command server, and curator is chosen as the ZooKeeper
     * client.
     */
    private <T> T reference(Class<T> type) {
        ApplicationConfig application = new ApplicationConfig("pigeons-test-client");
        application.setParameters(Collections.singletonMap("qos.enable", "false"));
        RegistryConfig registry = new RegistryConfig("zookeeper://" + zookeeperAddress);
        registry.setClient("curator");
        ReferenceConfig<T> reference = new ReferenceConfig<>();
        reference.setApplication(application);
        reference.setRegistry(registry);
        reference.setInterface(type);
        return reference.get();
    }

    /**
     * Fills topic, HTTP deliver type, receiver address and a one-byte receiver parameter array,
     * and sets no keyword.
     */
    private static MessageDto httpMessage(String topic) {
        MessageDto messageDto = new MessageDto();
        messageDto.setTopic(topic);
        messageDto.setDeliverType(DeliverType.HTTP.getValue());
        messageDto.setReceiverAddress("http://127.0.0.1:9/none");
        messageDto.setReceiverParam(new byte[] {1});
        return messageDto;
    }

    @Test
    public void theThreeServicesAnswerOverDubbo() throws Exception {
        String topic = unique("dubbo_topic_");
        // The data of the Dubbo result is the id under which the message was stored.
        DubboResult<String> sent = reference(ProducerService.class).sendMessage(httpMessage(topic));
        assertEquals(topic, notifyMessageService.getByIdFromDB(sent.getData()).getTopic());

        RocketMqClientDto clientDto = new RocketMqClientDto();
        clientDto.setRocketMqName(CLUSTER);
        clientDto.setClientType("PRODUCER");
        clientDto.setClientGroup("dubbo_producer");
        // For a producer client of the test cluster, the address service answers with NAMESRV.
        assertEquals(NAMESRV, reference(RocketMqAddrService.class).getRmNamesrvAddr(clientDto).getData());

        // The error report points at a message that exists on the broker, so the topic is created
        // with one queue and a keyless message is sent.
        rocketMqFactory.getMqAdmin(CLUSTER).createTopic("TBW102", topic, 1);
        SendResult onBroker = rocketMqFactory.getMqProducer(CLUSTER).send(new Message(topic, "{}".getBytes(StandardCharsets.UTF_8)));
        // Only cluster, topic and broker message id are set, and the report is still expected to
        // succeed over Dubbo.
        ConsumeErrorDto errorDto = new ConsumeErrorDto();
        errorDto.setRocketMqName(CLUSTER);
        errorDto.setTopic(topic);
        errorDto.setMqMsgId(onBroker.getMsgId());
        assertTrue(reportConsumeError(reference(ConsumeErrorService.class), errorDto).isSuccess());
    }

    @Test
    public void producerServiceAnswersOverHessian() throws Throwable {
        String topic = unique("hessian_topic_");
        // Hessian2Output.call writes a call envelope naming sendMessage with the DTO as its one
        // argument. flush pushes the buffered bytes into call before they are posted.
        ByteArrayOutputStream call = new ByteArrayOutputStream();
        Hessian2Output out = new Hessian2Output(call);
        out.call("sendMessage", new Object[] {httpMessage(topic)});
        out.flush();

        byte[] reply = mockMvc.perform(post("/msg/producer").content(call.toByteArray())).andReturn().getResponse().getContentAsByteArray();

        ByteArrayInputStream in = new ByteArrayInputStream(reply);
        // A Hessian 2 reply can begin with 'H' followed by two version bytes, which are passed
        // over so readReply starts at the reply itself. Otherwise reset rewinds to the first byte,
        // since a ByteArrayInputStream marks position 0 by default.
        if (in.read() == 'H') {
            in.skip(2);
        } else {
            in.reset();
        }
        // readReply declares Throwable, which is why the test method throws Throwable. The
        // result's data is again the stored message id.
        DubboResult<?> result = (DubboResult<?>) new Hessian2Input(in).readReply(DubboResult.class);
        assertEquals(topic, notifyMessageService.getByIdFromDB((String) result.getData()).getTopic());
        // The same id is found in both the database and Redis, with the same topic.
        assertEquals(topic, notifyMessageService.getByIdFromRedis((String) result.getData()).getTopic());
    }
}
