/*
 * Builds the cluster overview page and a JSON feed of live cluster state. For the page, each
 * stored cluster record is asked for its live broker table through an admin client from
 * RocketMqFactory. Those tables are flattened into one broker list, one entry per broker address,
 * each tagged with the owning cluster's id and name. Topics, relations and counts of distinct
 * producer and consumer groups are then added to the model. Failures in the page handler are
 * logged and the view name is still returned, so the page renders with whatever attributes were
 * set before the failure.
 */
package com.dravivan.pigeons.controller;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.pigeons.admin.model.MqBroker;
import com.dravivan.pigeons.admin.model.MqCluster;
import com.dravivan.pigeons.admin.service.ClusterService;
import com.dravivan.pigeons.domain.message.MessageTopic;
import com.dravivan.pigeons.domain.message.RocketMqInfo;
import com.dravivan.pigeons.domain.message.RocketMqRelation;
import com.dravivan.pigeons.service.MessageTopicService;
import com.dravivan.pigeons.service.RocketMqInfoService;
import com.dravivan.pigeons.service.RocketMqRelationService;
import com.dravivan.pigeons.service.rocketmq.RocketMqFactory;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.protocol.body.ClusterInfo;
import org.apache.rocketmq.common.protocol.route.BrokerData;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/cluster")
public class ClusterController {
    private static Logger logger = LoggerFactory.getLogger(ClusterController.class);

    @Resource
    RocketMqInfoService rocketMqInfoService;

    @Resource
    RocketMqRelationService rocketMqRelationService;

    @Resource
    MessageTopicService messageTopicService;

    @Resource
    ClusterService clusterService;
    @Resource
    RocketMqFactory rocketMqFactory;

    /**
     * @param request
     * @param model
     * @return
     * @Description: 获取平台信息
     */
    @RequestMapping("/stats")
    public String fetchClusterStats(HttpServletRequest request, ModelMap model) {

        //每个rocket 的信息
        try {

            List<RocketMqInfo> rocketMqInfoList = rocketMqInfoService.getRocketMqList();

            // With no stored clusters the broker lookup is skipped and no broker list is put into
            // the model.
            if (!CollectionUtils.isEmpty(rocketMqInfoList)) {
                List<MqBroker> mqBrokerList = new ArrayList<>();

                for (RocketMqInfo rocketMqInfo : rocketMqInfoList) {
                    try {
                        // The admin client is fetched from the factory by the cluster's stored
                        // name, so the cluster must be known to the factory under that name.
                        DefaultMQAdminExt admin = rocketMqFactory.getMqAdmin(rocketMqInfo.getName());
                        ClusterInfo clusterInfo = admin.examineBrokerClusterInfo();

                        HashMap<String, BrokerData> brokerDataMap = clusterInfo.getBrokerAddrTable();

                        loopBrokerDataMap(mqBrokerList, rocketMqInfo, brokerDataMap);
                    } catch (Exception e) {
                        // an unreachable cluster lists no brokers; the rest of the page still shows
                        logger.error("获取集群broker信息失败, rocketMqName=" + rocketMqInfo.getName(), e);
                    }
                }

                // brokerList is put only when at least one broker was found, so the view sees it
                // absent rather than empty when every cluster failed or reported no brokers.
                if (mqBrokerList.size() > 0) {
                    model.put("brokerList", mqBrokerList);
                }
            }

            List<MessageTopic> topicList = messageTopicService.getTopicAll();

            List<RocketMqRelation> rocketMqRelationList = rocketMqRelationService.getRelationAll();
            // Sets remove duplicate group names: three relations sharing consumer group "g1" count
            // once, so consumerNum can be smaller than the number of relations.
            Set<String> consumerSet = Sets.newHashSet();
            Set<String> producerSet = Sets.newHashSet();
            for (RocketMqRelation rocketMqRelation : rocketMqRelationList) {
                // StringUtils.isEmpty treats both null and "" as empty, so relations with no group
                // set are not counted.
                if (!StringUtils.isEmpty(rocketMqRelation.getConsumerGroup())) {
                    consumerSet.add(rocketMqRelation.getConsumerGroup());
                }
                if (!StringUtils.isEmpty(rocketMqRelation.getProducerGroup())) {
                    producerSet.add(rocketMqRelation.getProducerGroup());
                }
            }
            model.put("topicList", topicList);
            model.put("clusterList", rocketMqInfoList);
            model.put("relationList", rocketMqRelationList);

            model.put("clusterNum", rocketMqInfoList.size());
            model.put("topicNum", topicList.size());
            model.put("consumerNum", consumerSet.size());
            model.put("producerNum", producerSet.size());

        } catch (Exception e) {
            // Logged and swallowed, so the "cluster" view below is returned with only the
            // attributes put before the failure.
            logger.error("获取集群相关信息失败", e);
        }

        return "cluster";

    }

    /**
     * Appends one MqBroker per entry in each broker group's address map. For example, a group with
     * one master and two slaves adds three entries, all carrying the group's broker name.
     */
    private void loopBrokerDataMap(List<MqBroker> mqBrokerList, RocketMqInfo rocketMqInfo, HashMap<String, BrokerData> brokerDataMap) {
        for (Map.Entry<String, BrokerData> brokerDataEntry : brokerDataMap.entrySet()) {
            BrokerData brokerData = brokerDataEntry.getValue();
            HashMap<Long, String> brokerAddressMap = brokerData.getBrokerAddrs();
            for (Map.Entry<Long, String> brokerAddressEntry : brokerAddressMap.entrySet()) {
                MqBroker broker = new MqBroker();
                broker.setBrokerAddress(brokerAddressEntry.getValue());
                // Address map keys are broker ids. The id equal to MixAll.MASTER_ID marks the
                // master and any other id marks a slave, so addresses {0: a, 1: b} give roles 0
                // and 1.
                int role = brokerAddressEntry.getKey() == MixAll.MASTER_ID ? 0 : 1;
                // 0 master 1 slave
                broker.setBrokerRole(role);
                broker.setName(brokerData.getBrokerName());
                // Cluster id and name come from the stored record, not from the broker data, so
                // the view can link each broker back to its configured cluster.
                broker.setClusterId(rocketMqInfo.getId());
                broker.setClusterName(rocketMqInfo.getName());
                mqBrokerList.add(broker);
            }
        }
    }

    /**
     * 获取集群实时状态
     *
     * @return
     */
    @ResponseBody
    @RequestMapping("/fetchRocketState.do")
    public DubboResult fetchClusterContent(HttpServletRequest request) {
        // No stored cluster gives a SOURCE_NOT_FOUND error rather than an empty success.
        List<RocketMqInfo> rocketMqInfoList = rocketMqInfoService.getRocketMqList();
        if (CollectionUtils.isEmpty(rocketMqInfoList)) {
            return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), "集群不存在");
        }
        ArrayList<MqCluster> mqClusters = new ArrayList<>();

        for (RocketMqInfo rocketMqInfo : rocketMqInfoList) {
            // Builds one MqCluster per stored cluster, in list order. This handler has no catch,
            // so an exception from the service propagates out of it.
            MqCluster mqCluster = clusterService.getClusterState(rocketMqInfo);
            mqClusters.add(mqCluster);
        }
        return DubboResultBuilder.success(mqClusters);
    }

}
