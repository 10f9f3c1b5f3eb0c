/*
 * Serves the dashboard page and two JSON endpoints under /dashbord. The page handler only returns
 * a view name. getClusterTopic triggers monitorService.monitorTopicMessageData, then loads every
 * cluster–topic relation and groups it by cluster name. getTopicFlow asks monitorService for the
 * state and flow data of one fixed cluster and topic. Both JSON endpoints wrap their payload in a
 * DubboResult, so callers check the result code rather than the HTTP status.
 */
package com.dravivan.pigeons.controller;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.pigeons.admin.model.MqTopicVO;
import com.dravivan.pigeons.admin.service.MonitorService;
import com.dravivan.pigeons.domain.message.RocketMqRelation;
import com.dravivan.pigeons.service.RocketMqInfoService;
import com.dravivan.pigeons.service.RocketMqRelationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 主page首页面板
 */
@Controller
@RequestMapping("/dashbord")
public class DashBoardController  {

    @Resource
    RocketMqInfoService rocketMqInfoService;

    @Resource
    RocketMqRelationService rocketMqRelationService;

    @Resource
    MonitorService monitorService;

    /**
     * Returns only the view name "dashbord" and reads neither the request nor the model, so the
     * page must load its data from the .do endpoints.
     */
    @RequestMapping(value = "/index")
    public String fetchDashboard(HttpServletRequest request, ModelMap model) {
        return "dashbord";
    }


    @RequestMapping(value = "/getClusterTopic.do")
    @ResponseBody
    public DubboResult getClusterTopic(HttpServletRequest request) {
        // Runs before the relations are read, on every call to this endpoint, so its cost is paid
        // per request.
        monitorService.monitorTopicMessageData();
        List<RocketMqRelation> rocketMqRelationList = rocketMqRelationService.getRelationAll();
        // A null or empty relation list skips the grouping and ends in the SOURCE_NOT_FOUND result
        // below.
        if (!CollectionUtils.isEmpty(rocketMqRelationList)) {
            HashMap<String, List> rocketMqData = new HashMap<>();
            for (RocketMqRelation rocketMqRelation : rocketMqRelationList) {
                String mqName = rocketMqRelation.getRocketMqName();
                // Groups relations by cluster name: (A,t1), (A,t2), (B,t3) become {A: [t1, t2], B:
                // [t3]}. Each list keeps the service's order, but the HashMap keeps no order of
                // clusters.
                if (rocketMqData.containsKey(mqName)) {
                    rocketMqData.get(mqName).add(rocketMqRelation);
                } else {
                    List<RocketMqRelation> topicList = new ArrayList<>();
                    topicList.add(rocketMqRelation);
                    rocketMqData.put(mqName, topicList);
                }
            }
            return DubboResultBuilder.success(rocketMqData);
        }
        return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(), "没有topic数据");
    }

    @RequestMapping(value = "/loadFlowData.do")
    @ResponseBody
    public DubboResult getTopicFlow(HttpServletRequest request) {

        // Cluster and topic are fixed here, so every call reports the same topic whatever the
        // request carries.
        String mqName = "rocketMqBaseCluster";
        String topicName = "topic_tongyong";

        MqTopicVO mqTopicVO = new MqTopicVO();
        mqTopicVO.setClusterName(mqName);
        mqTopicVO.setName(topicName);
        HashMap<String, Object> topicStateMap = monitorService.getTopicStateRedis(mqTopicVO);
        List<MqTopicVO> mqTopicVOList = monitorService.getTopicRedis(mqTopicVO);

        // The client reads the two results under the keys "stateData" and "flowData".
        HashMap<String, Object> topicFlowData = new HashMap<>();
        topicFlowData.put("stateData", topicStateMap);
        topicFlowData.put("flowData", mqTopicVOList);
        return DubboResultBuilder.success(topicFlowData);
    }

}
