/*
 * Handles the configuration page and its AJAX actions for cluster records and topic relations. A
 * relation links a cluster, a topic and producer and consumer groups. Cluster submit and update
 * first register the cluster with RocketMqFactory, then query its live broker table through the
 * factory's admin client under the same name. They store a summary with the record: broker names,
 * master and slave addresses, and master/slave counts. Topic submit and update create the topic
 * row on first use before the relation is saved. Results come back as DubboResult objects carrying
 * codes from DubboResultCodeEnums.
 */
package com.dravivan.pigeons.controller;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.pigeons.domain.message.MessageTopic;
import com.dravivan.pigeons.domain.message.RocketMqInfo;
import com.dravivan.pigeons.domain.message.RocketMqRelation;
import com.dravivan.pigeons.domain.message.query.RocketMqRelationQuery;
import com.dravivan.pigeons.service.MessageTopicService;
import com.dravivan.pigeons.service.RocketMqInfoService;
import com.dravivan.pigeons.service.RocketMqRelationService;
import com.dravivan.pigeons.service.rocketmq.RocketMqFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
@RequestMapping("/config")
public class ConfigController {

    private static Logger logger = LoggerFactory.getLogger(ConfigController.class);

    @Resource
    RocketMqInfoService rocketMqInfoService;

    @Resource
    RocketMqRelationService rocketMqRelationService;

    @Resource
    MessageTopicService messageTopicService;

    @Resource
    RocketMqFactory rocketMqFactory;

    /**
     * @param request
     * @param model
     * @return
     * @Description: 获取平台信息
     */
    @RequestMapping("/index")
    public String fetchConfig(HttpServletRequest request, ModelMap model) {

        //获取所有的集群列表
        // 获取集群
        List<RocketMqInfo> rocketMqInfoList = rocketMqInfoService.getRocketMqList();

        // 获取topic
        List<MessageTopic> messageTopicList = messageTopicService.getTopicAll();

        model.put("rocketList", rocketMqInfoList);
        model.put("topicList", messageTopicList);

        return "config";

    }

    /**
     * @param request
     * @return
     * @Description: 分页请求数据
     */
    @ResponseBody
    @RequestMapping("/getRelationList.do")
    public DubboResult getRocketMqRelationByQuery(HttpServletRequest request) {

        // The client's pageIndex is zero-based and converted to one-based below, so pageIndex=0
        // queries page 1. A non-numeric value makes parseInt throw NumberFormatException.
        int pageIndex = 0;
        if (!StringUtils.isEmpty(request.getParameter("pageIndex"))) {
            pageIndex = Integer.parseInt(request.getParameter("pageIndex"));
        }
        // Defaults to 10 rows when pageSize is absent or empty.
        int pageSize = 10;
        if (!StringUtils.isEmpty(request.getParameter("pageSize"))) {
            pageSize = Integer.parseInt(request.getParameter("pageSize"));
        }
        RocketMqRelationQuery rQuery = new RocketMqRelationQuery();
        rQuery.setPageIndex(pageIndex + 1);
        rQuery.setPageSize(pageSize);
        ArrayList<RocketMqRelation> rocketMqRelationList = rocketMqRelationService.getRelationByQuery(rQuery);

        // An empty page is reported as SOURCE_NOT_FOUND rather than an empty success, so paging
        // past the last row yields an error result.
        if (!CollectionUtils.isEmpty(rocketMqRelationList)) {
            return DubboResultBuilder.success(rocketMqRelationList);
        }
        return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), "无匹配数据");
    }

    /**
     * @param request
     * @return
     * @Description: 获取消费关系总数
     */
    @ResponseBody
    @RequestMapping("/getRelationCount.do")
    public DubboResult getRocketMqRelationListCount(HttpServletRequest request) {

        // Returns the total number of relations, independent of any page parameters.
        int relationCount = rocketMqRelationService.getRelationCount();
        return DubboResultBuilder.success(relationCount);
    }

    /**
     * @param request
     * @return
     * @Description: 新的集群提交
     */
    @ResponseBody
    @RequestMapping("/clusterSubmit.do")
    public DubboResult clusterSubmit(HttpServletRequest request) {
        // Unlike clusterUpdate, this handler neither checks the name for emptiness nor trims it.
        String rocketMqName = request.getParameter("rocketMqName");
        String nameSrv = request.getParameter("nameSrv");
        String description = request.getParameter("description");
        logger.info("rocketMqName" + rocketMqName + ",nameSrv=" + nameSrv + ",description=" + description);
        try {
            // The name must not match a stored record. An existing name returns PARAM_ERROR before
            // the factory is touched.
            RocketMqInfo rocketMqInfoTmp = rocketMqInfoService.getRocketMqInfo(rocketMqName);
            if (rocketMqInfoTmp == null) {
                // 存储信息到数据库
                RocketMqInfo rocketMqInfo = new RocketMqInfo();
                rocketMqInfo.setName(rocketMqName);
                rocketMqInfo.setDescription(description);
                rocketMqInfo.setAddress(nameSrv);
                // The cluster is added to the factory before getMqAdmin is called with this same
                // name.
                rocketMqFactory.addRocketMq(rocketMqInfo);
                // 获取集群信息
                DefaultMQAdminExt defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqName);
                ClusterInfo clusterInfo = defaultMQAdminExt.examineBrokerClusterInfo();
                //设置集群broker信息
                setRocketBrokerValue(rocketMqInfo, clusterInfo);
                // The insert happens only after the broker query succeeds. If the query throws, no
                // row is inserted even though the cluster was already added to the factory.
                rocketMqInfoService.insertRocketMqInfo(rocketMqInfo);
                return DubboResultBuilder.success();
            }
            return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), "集群命名已经存在");

        } catch (Throwable t) {
            // Catches Throwable, so errors as well as exceptions end in the INTERNAL_ERROR result
            // below.
            logger.error("创建RocketMq信息出错", t);
        }

        return DubboResultBuilder.error(DubboResultCodeEnums.INTERNAL_ERROR.value(), "系统内部异常");
    }

    /**
     * @param request
     * @return
     * @Description: 集群更新
     */
    @ResponseBody
    @RequestMapping("/clusterUpdate.do")
    public DubboResult clusterUpdate(HttpServletRequest request) {
        String rocketMqName = request.getParameter("rocketMqName");
        String nameSrv = request.getParameter("nameSrv");
        String description = request.getParameter("description");
        logger.info("rocketMqName=" + rocketMqName + ",nameSrv=" + nameSrv + ",description=" + description);
        // Only the name is required; nameSrv and description may be null and are set on the record
        // as given.
        if (StringUtils.isEmpty(rocketMqName)) {
            return DubboResultBuilder.error(DubboResultCodeEnums.PARAM_ERROR.value(), "必须传参数rocketMqName");
        }
        try {
            // Trimmed before lookup, so a padded " prod " is looked up, sent to the factory and
            // stored as "prod".
            rocketMqName = rocketMqName.trim();

            RocketMqInfo oldRocketMqInfo = rocketMqInfoService.getRocketMqInfo(rocketMqName);
            if (oldRocketMqInfo == null) {
                return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), "没有找到需要更新rocketMqInfo");
            }
            RocketMqInfo rocketMqInfo = new RocketMqInfo();
            rocketMqInfo.setAddress(nameSrv);
            rocketMqInfo.setName(rocketMqName);
            rocketMqInfo.setDescription(description);
            // Reuses the stored id so the update is keyed to the existing record.
            rocketMqInfo.setId(oldRocketMqInfo.getId());
            // Updated in the factory before getMqAdmin is called with the same name to re-read the
            // broker table.
            rocketMqFactory.updateRocketMq(rocketMqInfo);
            // 获取集群信息
            DefaultMQAdminExt defaultMQAdminExt = rocketMqFactory.getMqAdmin(rocketMqName);
            ClusterInfo clusterInfo = defaultMQAdminExt.examineBrokerClusterInfo();
            //设置集群broker信息
            setRocketBrokerValue(rocketMqInfo, clusterInfo);
            rocketMqInfoService.updateRocketMqInfo(rocketMqInfo);
            return DubboResultBuilder.success();
        } catch (Exception e) {
            logger.error("更新rocketMqInfo失败", e);
            return DubboResultBuilder.error(DubboResultCodeEnums.INTERNAL_ERROR.value(), "更新rocketMqInfo失败");
        }

    }

    /**
     * @param rocketMqInfo
     * @param clusterInfo
     * @Description: 设置broker
     */
    private void setRocketBrokerValue(RocketMqInfo rocketMqInfo, ClusterInfo clusterInfo) {
        // Joins broker names, master addresses and slave addresses with ";". For example, broker-a
        // with {0: m1, 1: s1} and broker-b with {0: m2} give masterAddress "m1;m2", slaveAddress
        // "s1" and structure "2/1". Name order follows HashMap iteration.
        HashMap<String, BrokerData> brokerDataMap = clusterInfo.getBrokerAddrTable();
        StringBuilder brokerName = new StringBuilder();
        StringBuilder masterAddress = new StringBuilder();
        StringBuilder slaveAddress = new StringBuilder();
        int masterCount = 0;
        int slaveCount = 0;
        for (Map.Entry<String, BrokerData> brokerDataEntry : brokerDataMap.entrySet()) {
            brokerName.append(brokerDataEntry.getKey()).append(";");
            BrokerData brokerData = brokerDataEntry.getValue();
            HashMap<Long, String> brokerAddressMap = brokerData.getBrokerAddrs();
            for (Map.Entry<Long, String> brokerAddressEntry : brokerAddressMap.entrySet()) {
                // Only the id equal to MixAll.MASTER_ID counts as master; every other id is
                // counted and joined as a slave.
                if (brokerAddressEntry.getKey() == MixAll.MASTER_ID) {
                    masterCount++;
                    masterAddress.append(brokerAddressEntry.getValue()).append(";");
                    continue;
                }
                slaveAddress.append(brokerAddressEntry.getValue()).append(";");
                slaveCount++;

            }
        }
        //brokerName
        if (brokerName.length() > 0) {
            // Drops the trailing ";" added after each item. An empty builder leaves the field
            // unset, so a cluster with no slaves keeps slaveAddress unchanged.
            rocketMqInfo.setBrokerName(brokerName.deleteCharAt(brokerName.length() - 1).toString());
        }
        if (masterAddress.length() > 0) {
            rocketMqInfo.setMasterAddress(masterAddress.deleteCharAt(masterAddress.length() - 1).toString());
        }
        if (slaveAddress.length() > 0) {
            rocketMqInfo.setSlaveAddress(slaveAddress.deleteCharAt(slaveAddress.length() - 1).toString());
        }
        // Always set, as "0/0" when the broker table is empty.
        rocketMqInfo.setStructure(masterCount + "/" + slaveCount);
    }

    /**
     * @param request
     * @return
     * @Description: 删除集群
     */
    @ResponseBody
    @RequestMapping("clusterDelete.do")
    public DubboResult deleteCluster(HttpServletRequest request) {
        String rocketMqName = request.getParameter("rocketMqName");
        // The factory entry is removed before the stored record is deleted, and the service's
        // result is returned directly.
        rocketMqFactory.removeRocketMq(rocketMqName);
        return rocketMqInfoService.deleteRocketMqInfo(rocketMqName);
    }

    /**
     * 提交topic
     *
     * @return
     */
    @ResponseBody
    @RequestMapping("/topicSubmit.do")
    public DubboResult topicSubmit(HttpServletRequest request) {
        String clusterName = request.getParameter("clusterName");
        String topicName = request.getParameter("topicName");
        String consumerGroup = request.getParameter("consumerGroup");
        String producerGroup = request.getParameter("producerGroup");
        logger.info("clusterName" + clusterName + ",topicName=" + topicName + ",consumerGroup=" + consumerGroup + ",producerGroup=" + producerGroup);

        // A relation needs a stored cluster; an unknown cluster name returns SOURCE_NOT_FOUND.
        RocketMqInfo rocketMqInfoTmp = rocketMqInfoService.getRocketMqInfo(clusterName);
        if (rocketMqInfoTmp != null) {
            RocketMqRelation rocketMqRelation = new RocketMqRelation();
            rocketMqRelation.setRocketMqName(clusterName);
            rocketMqRelation.setRocketMqId(rocketMqInfoTmp.getId());
            // checkTopicNameAndSaveToDB returns true only when the topic was missing and could not
            // be saved, so true aborts with INTERNAL_ERROR.
            if (this.checkTopicNameAndSaveToDB(topicName)) {
                return DubboResultBuilder.error(DubboResultCodeEnums.INTERNAL_ERROR.value(), topicName + " topic不存在,创建时失败");
            }
            rocketMqRelation.setTopic(topicName);
            rocketMqRelation.setConsumerGroup(consumerGroup);
            rocketMqRelation.setProducerGroup(producerGroup);
            return rocketMqRelationService.addRocketMqRelation(rocketMqRelation);
        }
        return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), clusterName + "集群不存在");

    }

    /**
     * @param topicName
     * @return
     * @Description: 检查topicname， 并保存
     */
    private boolean checkTopicNameAndSaveToDB(String topicName) {

        //检查topic
        if (messageTopicService.getByName(topicName) == null) {
            // Reached only when no topic with this name is stored. An existing topic is reused and
            // the method returns false.
            MessageTopic messageTopic = new MessageTopic();
            messageTopic.setName(topicName);
            // Creation time in epoch milliseconds.
            messageTopic.setCreateAt(System.currentTimeMillis());
            // A save result below 1 counts as a failed write, and true tells the caller to abort.
            if (messageTopicService.saveToDB(messageTopic) < 1) {
                return true;
            }
        }
        return false;

    }


    /**
     * 更新topic
     *
     * @return
     */
    @ResponseBody
    @RequestMapping("/topicUpdate.do")
    public DubboResult topicUpdate(HttpServletRequest request) {
        // All five parameters must be present, and topicId must parse as an int for setId below.
        String topicId = request.getParameter("topicId").toString();
        String clusterName = request.getParameter("clusterName").toString();
        String topicName = request.getParameter("topicName").toString();
        String consumerGroup = request.getParameter("consumerGroup").toString();
        String producerGroup = request.getParameter("producerGroup").toString();
        logger.info("clusterName" + clusterName + ",topicName=" + topicName + ",consumerGroup=" + consumerGroup + ",producerGroup=" + producerGroup);

        RocketMqInfo rocketMqInfoTmp = rocketMqInfoService.getRocketMqInfo(clusterName);
        if (rocketMqInfoTmp != null) {
            RocketMqRelation rocketMqRelation = new RocketMqRelation();
            // topicId is used as the relation's own id, which keys the relation row to update.
            rocketMqRelation.setId(Integer.parseInt(topicId));
            rocketMqRelation.setRocketMqName(clusterName);
            rocketMqRelation.setRocketMqId(rocketMqInfoTmp.getId());
            if (this.checkTopicNameAndSaveToDB(topicName)) {
                return DubboResultBuilder.error(DubboResultCodeEnums.INTERNAL_ERROR.value(), topicName + " topic不存在,创建时失败");
            }
            rocketMqRelation.setTopic(topicName);
            rocketMqRelation.setConsumerGroup(consumerGroup);
            rocketMqRelation.setProducerGroup(producerGroup);
            int result = rocketMqRelationService.updateRocketMqRelation(rocketMqRelation);
            // Only a result above 0 counts as success; 0 or less, for example from an id matching
            // no relation, returns INTERNAL_ERROR.
            if (result > 0) {
                return DubboResultBuilder.success("topic更新成功");
            }
            return DubboResultBuilder.error(DubboResultCodeEnums.INTERNAL_ERROR.value(), "更新失败");
        }
        return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), clusterName + "集群不存在");

    }

    /**
     * 提交消息
     *
     * @return
     */
    @ResponseBody
    @RequestMapping("/msgSubmit.do")
    public DubboResult msgSubmit(HttpServletRequest request) {
        return DubboResultBuilder.success("功能未完善");
    }


}
