/*
 * Drives the console's controllers through MockMvc over the full web context, whose setup has
 * already registered the local cluster. Page tests check view names and model attributes, and the
 * .do endpoints are checked through JSON paths. Most tests then read back through the service
 * beans to confirm the change reached storage. Broker-facing tests create topics and send messages
 * on the local RocketMQ, so the cluster, topic and dashboard views have something to report.
 */
package com.dravivan.pigeons.controller;

import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.lessThanOrEqualTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.dravivan.pigeons.WebContextTest;
import com.dravivan.pigeons.admin.service.ClusterService;
import com.dravivan.pigeons.admin.service.TopicService;
import com.dravivan.pigeons.domain.message.RocketMqRelation;
import com.dravivan.pigeons.service.MessageTopicService;
import com.dravivan.pigeons.service.RocketMqInfoService;
import com.dravivan.pigeons.service.RocketMqRelationService;
import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;

import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.junit.Test;
import org.springframework.test.web.servlet.ResultActions;

/** Console pages, clusters, relations, topics and the dashboard. */
public class ConsoleJobsTest extends WebContextTest {

    @Resource
    private RocketMqInfoService rocketMqInfoService;
    @Resource
    private RocketMqRelationService rocketMqRelationService;
    @Resource
    private MessageTopicService messageTopicService;
    @Resource
    private ClusterService clusterService;
    @Resource
    private TopicService topicService;

    /**
     * Submits a topic with its consumer and producer groups on CLUSTER. It returns the
     * ResultActions so callers can assert on the response or ignore it.
     */
    private ResultActions submitTopic(String topic, String consumerGroup, String producerGroup) throws Exception {
        return mockMvc.perform(get("/config/topicSubmit.do").param("clusterName", CLUSTER).param("topicName", topic)
                .param("consumerGroup", consumerGroup).param("producerGroup", producerGroup));
    }

    @Test
    public void pagesAnswerTheirViews() throws Exception {
        // The model must carry the fixed content string alongside the index view.
        mockMvc.perform(get("/view")).andExpect(view().name("index"))
                .andExpect(model().attribute("content", "this is the content"));
        mockMvc.perform(get("/introduce/index")).andExpect(view().name("introduce"));
        mockMvc.perform(get("/broker/stats")).andExpect(view().name("broker"));
        mockMvc.perform(get("/dashbord/index")).andExpect(view().name("dashbord"));
    }

    @Test
    public void clusterPageAndStateShowTheRegisteredBroker() throws Exception {
        mockMvc.perform(get("/cluster/stats")).andExpect(view().name("cluster"))
                .andExpect(model().attribute("clusterNum", greaterThanOrEqualTo(1)))
                .andExpect(model().attribute("brokerList", hasItem(org.hamcrest.Matchers.<Object>hasProperty("brokerAddress",
                        org.hamcrest.Matchers.equalTo("127.0.0.1:10911")))));

        // The filter picks CLUSTER's entry; its first broker must be the local one with state 0.
        mockMvc.perform(get("/cluster/fetchRocketState.do"))
                .andExpect(jsonPath("$.data[?(@.name == '" + CLUSTER + "')].brokerList[0].brokerAddress").value("127.0.0.1:10911"))
                .andExpect(jsonPath("$.data[?(@.name == '" + CLUSTER + "')].brokerList[0].state").value(0));
        // The service, given a null first argument and the stored cluster info, returns the same
        // broker.
        assertEquals("127.0.0.1:10911", clusterService.getBrokerList(null, rocketMqInfoService.getRocketMqInfo(CLUSTER)).get(0).getBrokerAddress());
    }

    @Test
    public void configPagesRelationsAndTheirCount() throws Exception {
        // Counted before submitting, so the check expects one more rather than an absolute value.
        int countBefore = JsonPath.read(mockMvc.perform(get("/config/getRelationCount.do")).andReturn().getResponse().getContentAsString(), "$.data");
        submitTopic(unique("config_topic_"), "config_consumer", "config_producer");

        mockMvc.perform(get("/config/index")).andExpect(view().name("config"))
                .andExpect(model().attributeExists("rocketList", "topicList"));
        // pageSize 2 caps the returned list at two relations.
        mockMvc.perform(get("/config/getRelationList.do").param("pageIndex", "0").param("pageSize", "2"))
                .andExpect(jsonPath("$.success").value(true)).andExpect(jsonPath("$.data", hasSize(lessThanOrEqualTo(2))));
        mockMvc.perform(get("/config/getRelationCount.do")).andExpect(jsonPath("$.data").value(countBefore + 1));
    }

    @Test
    public void aClusterIsRegisteredChangedAndRemoved() throws Exception {
        // A unique name so registering does not collide with an existing cluster.
        String cluster = unique("cluster");
        mockMvc.perform(get("/config/clusterSubmit.do").param("rocketMqName", cluster).param("nameSrv", NAMESRV)
                .param("description", "first")).andExpect(jsonPath("$.success").value(true));
        // Registering reads the brokers from the name server, so the stored master address is the
        // local broker.
        assertEquals("127.0.0.1:10911", rocketMqInfoService.getRocketMqInfo(cluster).getMasterAddress());
        // Submitting an existing name again answers code 400.
        mockMvc.perform(get("/config/clusterSubmit.do").param("rocketMqName", cluster).param("nameSrv", NAMESRV))
                .andExpect(jsonPath("$.code").value(400));

        // clusterUpdate on the same name changes only what was sent, here the description.
        mockMvc.perform(get("/config/clusterUpdate.do").param("rocketMqName", cluster).param("nameSrv", NAMESRV)
                .param("description", "second")).andExpect(jsonPath("$.success").value(true));
        assertEquals("second", rocketMqInfoService.getRocketMqInfo(cluster).getDescription());

        mockMvc.perform(get("/config/clusterDelete.do").param("rocketMqName", cluster)).andExpect(jsonPath("$.success").value(true));
        // After deletion the cluster can no longer be looked up.
        assertNull(rocketMqInfoService.getRocketMqInfo(cluster));
    }

    @Test
    public void aTopicRelationIsAddedAndChanged() throws Exception {
        String topic = unique("submitted_topic_");
        submitTopic(topic, "first_consumer", "first_producer").andExpect(jsonPath("$.success").value(true));
        RocketMqRelation relation = rocketMqRelationService.getRelationByTopic(topic).get(0);
        assertEquals("first_consumer", relation.getConsumerGroup());
        assertEquals(topic, messageTopicService.getByName(topic).getName());

        // The update addresses the relation by its id, taken from the stored relation above.
        mockMvc.perform(get("/config/topicUpdate.do").param("topicId", String.valueOf(relation.getId()))
                .param("clusterName", CLUSTER).param("topicName", topic).param("consumerGroup", "second_consumer")
                .param("producerGroup", "first_producer")).andExpect(jsonPath("$.success").value(true));
        assertEquals("second_consumer", rocketMqRelationService.getRelationByTopic(topic).get(0).getConsumerGroup());
    }

    @Test
    public void dashboardGroupsRelationsAndShowsTheSampledFlow() throws Exception {
        // A fixed topic name rather than a unique one. The relation is submitted only when it is
        // missing, so repeated runs do not add it twice.
        String topic = "topic_tongyong";
        rocketMqFactory.getMqAdmin(CLUSTER).createTopic("TBW102", topic, 4);
        rocketMqFactory.getMqProducer(CLUSTER).send(new Message(topic, "{}".getBytes(StandardCharsets.UTF_8)));
        if (rocketMqRelationService.getRelationByTopic(topic).isEmpty()) {
            submitTopic(topic, "tongyong_consumer", "tongyong_producer");
        }

        // Relations are grouped under their cluster's name in the returned data.
        mockMvc.perform(get("/dashbord/getClusterTopic.do"))
                .andExpect(jsonPath("$.data." + CLUSTER + "[*].topic", hasItem(topic)));
        // The first flow entry must be this topic, which has just received a message.
        mockMvc.perform(get("/dashbord/loadFlowData.do")).andExpect(jsonPath("$.data.flowData[0].name").value(topic));
    }

    @Test
    public void topicStateShowsQueuesConsumerAndProducerGroups() throws Exception {
        String topic = unique("state_topic_");
        rocketMqFactory.getMqAdmin(CLUSTER).createTopic("TBW102", topic, 4);
        rocketMqFactory.getMqProducer(CLUSTER).send(new Message(topic, "{}".getBytes(StandardCharsets.UTF_8)));
        submitTopic(topic, "state_consumer", "state_producer");

        mockMvc.perform(get("/topic/stats")).andExpect(view().name("topic")).andExpect(model().attributeExists("mqList", "relationList"));
        // Four queues from createTopic; the consumer and producer group names from submitTopic.
        mockMvc.perform(get("/topic/getTopicState").param("clusterName", CLUSTER).param("topicName", topic))
                .andExpect(jsonPath("$.data.topicState.name").value(topic))
                .andExpect(jsonPath("$.data.topicQueue", hasSize(4)))
                .andExpect(jsonPath("$.data.topicConsumer[0].name").value("state_consumer"))
                .andExpect(jsonPath("$.data.topicProducer[0].name").value("state_producer"));
        // nobody consumes the topic: once its put is counted, nothing has gone out
        DefaultMQAdminExt admin = rocketMqFactory.getMqAdmin(CLUSTER);
        // Today's in-count shows up some time after the send, so the test waits until it is
        // positive. getTopicDetail may throw in the meantime, which counts as not yet.
        assertTrue(eventually(40, () -> {
            try {
                return topicService.getTopicDetail(admin, topic, false).getSumInMsgNumToday() > 0;
            } catch (Exception e) {
                return false;
            }
        }));
        // getTopicDetail is called again here instead of reusing the polled result.
        assertEquals(0, topicService.getTopicDetail(admin, topic, false).getSumOutMsgNumToday());
    }
}
