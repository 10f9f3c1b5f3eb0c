package com.dravivan.pigeons.domain.message;

import com.dravivan.framework.page.PageQuery;

import java.io.Serializable;
import java.util.List;

/**
 * 消息查询条件
 * <p>
 * Filters on top of the paging fields inherited from PageQuery; a null field leaves the query
 * unrestricted on it.
 */
public class NotifyMessageQuery extends PageQuery implements Serializable {

    private String keyword;

    private String topic;

    private String rocketMqName;

    /**
     * One of the HandleType values.
     */
    private Integer handleType;

    /**
     * Only messages of this DeliverType value.
     */
    private Integer deliverType;

    /**
     * Excludes messages of this DeliverType value.
     */
    private Integer notDeliverType;

    /**
     * Creation time range in epoch milliseconds.
     */
    private Long startTime;

    /**
     * Both bounds are epoch milliseconds. MsgDateUtils.parseDateEndString gives an end that covers
     * the whole day, up to 23:59:59.999.
     */
    private Long endTime;

    /**
     * Only the messages with these ids.
     */
    private List<String> ids;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getRocketMqName() {
        return rocketMqName;
    }

    public void setRocketMqName(String rocketMqName) {
        this.rocketMqName = rocketMqName;
    }

    /**
     * An Integer here but an int on MessageRelation. Only here can null mean no filter.
     */
    public Integer getHandleType() {
        return handleType;
    }

    public void setHandleType(Integer handleType) {
        this.handleType = handleType;
    }

    public Integer getDeliverType() {
        return deliverType;
    }

    public void setDeliverType(Integer deliverType) {
        this.deliverType = deliverType;
    }

    public Integer getNotDeliverType() {
        return notDeliverType;
    }

    public void setNotDeliverType(Integer notDeliverType) {
        this.notDeliverType = notDeliverType;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }
}
