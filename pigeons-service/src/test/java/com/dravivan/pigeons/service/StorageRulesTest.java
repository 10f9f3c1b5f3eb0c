/*
 * Checks paging and counting of stored messages through NotifyMessageService, and the duplicate
 * guard of RocketMqRelationService, against the database of the service context. Unique topics
 * keep rows from other runs out of the filters.
 */
package com.dravivan.pigeons.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.framework.page.PageInfo;
import com.dravivan.pigeons.ServiceContextTest;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.domain.message.NotifyMessage;
import com.dravivan.pigeons.domain.message.NotifyMessageQuery;
import com.dravivan.pigeons.domain.message.RocketMqRelation;

import java.util.List;

import javax.annotation.Resource;

import org.junit.Test;

/** Paging and counting of stored messages, and the duplicate check of topic relations. */
public class StorageRulesTest extends ServiceContextTest {

    @Resource
    private NotifyMessageService notifyMessageService;
    @Resource
    private RocketMqRelationService rocketMqRelationService;

    @Test
    public void messagesArePagedNewestFirstAndCountedByTheSameFilter() {
        String topic = unique("paged_topic_");
        // Three messages with createAt 1000, 1001 and 1002; keyword page-i marks the creation
        // order.
        for (int i = 0; i < 3; i++) {
            NotifyMessage message = new NotifyMessage();
            message.setId(unique("paged_"));
            message.setTopic(topic);
            message.setKeyword("page-" + i);
            message.setDeliverType(DeliverType.HTTP.getValue());
            message.setCreateAt(1000L + i);
            notifyMessageService.saveToDB(message);
        }
        NotifyMessageQuery query = new NotifyMessageQuery();
        query.setTopic(topic);
        // Page 2 of size 2, newest first: page 1 holds page-2 and page-1, so page 2 holds only
        // page-0, while the total still counts all 3.
        query.setPageIndex(2);
        query.setPageSize(2);

        PageInfo page = notifyMessageService.getPageByQuery(query);

        assertEquals(3, page.getTotal());
        assertEquals(1, page.getList().size());
        assertEquals("page-0", ((NotifyMessage) page.getList().get(0)).getKeyword());
        // Excluding HTTP removes all three rows, and the count applies the same filter, so it must
        // be 0.
        query.setNotDeliverType(DeliverType.HTTP.getValue());
        assertEquals(0, notifyMessageService.getCountByQuery(query));
    }

    @Test
    public void aRelationIsAddedOnce() {
        RocketMqRelation relation = new RocketMqRelation();
        relation.setRocketMqName(CLUSTER);
        relation.setTopic(unique("related_topic_"));
        relation.setProducerGroup("order_producer");
        relation.setConsumerGroup("order_consumer");

        assertTrue(rocketMqRelationService.addRocketMqRelation(relation).isSuccess());
        // The same cluster, topic and groups a second time.
        DubboResult again = rocketMqRelationService.addRocketMqRelation(relation);

        assertEquals(DubboResultCodeEnums.PARAM_ERROR.value(), again.getCode());
        // The refused add stored nothing, so the topic still has one relation.
        List<RocketMqRelation> stored = rocketMqRelationService.getRelationByTopic(relation.getTopic());
        assertEquals(1, stored.size());
    }
}
