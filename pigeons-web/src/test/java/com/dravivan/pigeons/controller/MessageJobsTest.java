/*
 * Drives the web layer through mockMvc and the message services against the cluster named CLUSTER,
 * checking four flows. The first finds broker messages by key, offset message id, queue offset and
 * time, then resends one. The second queries a time window directly through the message service.
 * The third lists, counts, shows and resends a message stored after a reported consume error, and
 * the fourth takes new messages in over HTTP as form parameters or JSON. Each test builds its own
 * topic name through unique, so counts such as a total of 1 see only its own messages.
 */
package com.dravivan.pigeons.controller;

import static org.hamcrest.Matchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.dravivan.pigeons.WebContextTest;
import com.dravivan.pigeons.admin.model.MqMessage;
import com.dravivan.pigeons.admin.service.MessageService;
import com.dravivan.pigeons.api.consumer.ConsumeErrorDto;
import com.dravivan.pigeons.api.consumer.ConsumeErrorService;
import com.dravivan.pigeons.api.utils.HessianSerializeUtils;
import com.dravivan.pigeons.distribute.service.RocketMqDistributeServiceImpl;
import com.dravivan.pigeons.service.NotifyMessageService;
import com.dravivan.pigeons.service.RocketMqInfoService;
import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Resource;

import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Messages on the broker, stored messages, and the HTTP intake. */
public class MessageJobsTest extends WebContextTest {

    @Resource
    private NotifyMessageService notifyMessageService;
    @Resource
    private ConsumeErrorService consumeErrorService;
    @Resource
    private MessageService messageService;
    @Resource
    private RocketMqInfoService rocketMqInfoService;
    /**
     * Used at the end of the first test to redeliver by id without going through the controller.
     */
    @Resource
    private RocketMqDistributeServiceImpl rocketMqDistributeServiceImpl;

    /**
     * Creates the topic with a single queue, passing TBW102 as the key to createTopic, then sends
     * one message with tag tagA, the given key and a small JSON body. With one queue every message
     * of the topic lands in the same queue, which the offset search relies on.
     */
    private SendResult sendToBroker(String topic, String key) throws Exception {
        rocketMqFactory.getMqAdmin(CLUSTER).createTopic("TBW102", topic, 1);
        return rocketMqFactory.getMqProducer(CLUSTER).send(new Message(topic, "tagA", key, "{\"orderNo\":8}".getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Carries cluster, topic and the first page of ten but no search criterion, so each caller
     * adds the key, id, offset or time to search by.
     */
    private MockHttpServletRequestBuilder search(String topic) {
        return get("/message/messageSearch.do").param("mqName", CLUSTER).param("topic", topic)
                .param("pageSize", "10").param("pageIndex", "1");
    }

    /**
     * Reads the data field of a JSON reply as a string, which the intake endpoints fill with the
     * id of the stored message.
     */
    private static String data(MvcResult result) throws Exception {
        return JsonPath.read(result.getResponse().getContentAsString(), "$.data");
    }

    @Test
    public void brokerMessagesAreFoundByKeyIdOffsetAndTimeAndResent() throws Exception {
        String topic = unique("searched_topic_");
        SendResult sent = sendToBroker(topic, "key-8");
        // a time range ends before the last message of its queue, so one more follows
        sendToBroker(topic, "key-8-next");
        // Only the date part is kept, so the time range below is built from midnight of the
        // current day.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // The stats page must render the message view with a rocketList attribute in its model.
        mockMvc.perform(get("/message/stats")).andExpect(view().name("message")).andExpect(model().attributeExists("rocketList"));
        // A key search may not list the message at once, so the request is handed to eventually
        // until the reply text contains key-8. A request that throws counts as a miss rather than
        // failing the test.
        assertTrue(eventually(20, () -> {
            try {
                return mockMvc.perform(search(topic).param("msgKeyword", "key-8")).andReturn().getResponse()
                        .getContentAsString().contains("key-8");
            } catch (Exception e) {
                return false;
            }
        }));
        // Searching by the offset message id returned from the send gives exactly that message as
        // the first entry.
        mockMvc.perform(search(topic).param("msgId", sent.getOffsetMsgId())).andExpect(jsonPath("$.data[0].msgKey").value("key-8"));
        // Offset 0 is the first message of the topic's only queue, which is key-8 because it was
        // sent first.
        mockMvc.perform(search(topic).param("msgOffset", "0")).andExpect(jsonPath("$.data[*].msgKey", hasItem("key-8")));
        // Start and end are both midnight of the current day, and the reply is still expected to
        // list key-8.
        mockMvc.perform(search(topic).param("startTime", today + " 00:00:00").param("endTime", today + " 00:00:00"))
                .andExpect(jsonPath("$.data[*].msgKey", hasItem("key-8")));
        // With no key, id, offset or time the search is refused with code 400.
        mockMvc.perform(search(topic)).andExpect(jsonPath("$.code").value(400));

        // The resend endpoint takes the same offset message id as the id search.
        mockMvc.perform(get("/message/messageResend.do").param("mqName", CLUSTER).param("topic", topic)
                .param("msgId", sent.getOffsetMsgId())).andExpect(jsonPath("$.success").value(true));
        // The redelivery service is also called directly with a one-element list, and for that
        // single id the returned list holds one new id.
        List<?> newIds = (List<?>) rocketMqDistributeServiceImpl.reDeliverRocketMsg(CLUSTER, Collections.singletonList(sent.getOffsetMsgId())).getData();
        assertEquals(1, newIds.size());
    }

    @Test
    public void aTimeRangeHoldsOnlyTheMessagesBeforeItsEnd() throws Exception {
        String topic = unique("ranged_topic_");
        sendToBroker(topic, "key-before");
        // The pause puts the store time of key-before clearly before end. The pause after
        // key-after lets it reach the broker, so its absence from the result comes from the range
        // and not from timing.
        Thread.sleep(2000);
        long end = System.currentTimeMillis();
        sendToBroker(topic, "key-after");
        Thread.sleep(1000);

        // The window runs from 60 seconds before end up to end. For example, end = 1,000,000 ms
        // gives 940,000 to 1,000,000, which covers key-before but not key-after, sent after end.
        List<MqMessage> found = messageService.queryMsgByTimeStamp(null, rocketMqInfoService.getRocketMqInfo(CLUSTER), topic, end - 60000, end);
        assertEquals(1, found.size());
        assertEquals("key-before", found.get(0).getMsgKey());
    }

    @Test
    public void storedMessagesAreSearchedCountedShownAndResent() throws Exception {
        String topic = unique("retried_topic_");
        SendResult sent = sendToBroker(topic, "key-9");
        // The DTO describes a consume failure on the message just sent. Its mqMsgId is the
        // broker's message id from the send, not the offset id used in the first test.
        ConsumeErrorDto errorDto = new ConsumeErrorDto();
        errorDto.setRocketMqName(CLUSTER);
        errorDto.setTopic(topic);
        errorDto.setGroupName("retried_consumer");
        errorDto.setMqMsgId(sent.getMsgId());
        errorDto.setRequestId("request-9");
        errorDto.setMsgSourcePlatform("orderApp");
        errorDto.setErrorReason("refused");
        // The data of the report result is the id of the stored record that every later request
        // uses.
        String id = reportConsumeError(consumeErrorService, errorDto).getData();

        mockMvc.perform(get("/retryMessage/stats")).andExpect(view().name("retryMessage")).andExpect(model().attributeExists("lastMsgList"));
        // Because the topic is unique, the search by topic and cluster holds just this record, so
        // total is 1 and its id is the one returned above.
        mockMvc.perform(get("/retryMessage/search.do").param("topicName", topic).param("clusterName", CLUSTER)
                .param("pageIndex", "1").param("pageSize", "10"))
                .andExpect(jsonPath("$.data.total").value(1)).andExpect(jsonPath("$.data.list[0].id").value(id));
        mockMvc.perform(get("/retryMessage/searchCount.do").param("topicName", topic)).andExpect(jsonPath("$.data").value(1));
        String today = new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(new Date());
        // Adding an end time of midnight of the current day is expected to leave the count at 1.
        mockMvc.perform(get("/retryMessage/searchCount.do").param("topicName", topic).param("endTime", today))
                .andExpect(jsonPath("$.data").value(1));
        // The DTO set no keyword, yet the detail shows key-9, the key the broker message was sent
        // with, and links back to that message through its broker id.
        mockMvc.perform(get("/retryMessage/messageDetail.do").param("msgId", id))
                .andExpect(jsonPath("$.data.keyword").value("key-9"))
                .andExpect(jsonPath("$.data.messageRelations[0].mqMsgId").value(sent.getMsgId()));
        mockMvc.perform(get("/retryMessage/resendMessage.do").param("ids", id)).andExpect(jsonPath("$.success").value(true));
        // After the resend the record is read again from the database, and its handle type is
        // expected to be 2.
        assertEquals(2, (int) notifyMessageService.getByIdFromDB(id).getHandleType());
    }

    @Test
    public void httpIntakeStoresMessagesAndRefusesOneWithoutTopic() throws Exception {
        String topic = unique("intake_topic_");
        // The message is sent as query parameters on a GET, and the reply's data is the id of the
        // stored message.
        String formId = data(mockMvc.perform(get("/sendMsg").param("topic", topic).param("deliverType", "1")
                .param("receiverAddress", "http://127.0.0.1:9/none").param("orderNo", "11")).andReturn());
        assertEquals(topic, notifyMessageService.getByIdFromDB(formId).getTopic());
        // The receiver parameters are stored as Hessian bytes. Deserialized, they form a map in
        // which the extra form field orderNo keeps its string value 11.
        HashMap<?, ?> form = (HashMap<?, ?>) HessianSerializeUtils.deserialize(notifyMessageService.getByIdFromDB(formId).getReceiverParam());
        assertEquals("11", form.get("orderNo"));

        // The JSON body gives receiverParam as an object and sets a keyword, which the form
        // request did not.
        String json = "{\"topic\":\"" + topic + "\",\"deliverType\":1,\"receiverAddress\":\"http://127.0.0.1:9/none\","
                + "\"keyword\":\"order-11\",\"receiverParam\":{\"orderNo\":\"12\"}}";
        String jsonId = data(mockMvc.perform(post("/message").contentType(MediaType.APPLICATION_JSON).content(json)).andReturn());
        assertEquals("order-11", notifyMessageService.getByIdFromDB(jsonId).getKeyword());
        // The two intake paths give their messages different request ids.
        assertNotEquals(notifyMessageService.getByIdFromDB(formId).getRequestId(), notifyMessageService.getByIdFromDB(jsonId).getRequestId());

        // A request without a topic is refused with code 400.
        mockMvc.perform(get("/sendMsg").param("deliverType", "1").param("receiverAddress", "http://127.0.0.1:9/none"))
                .andExpect(jsonPath("$.code").value(400));
    }
}
