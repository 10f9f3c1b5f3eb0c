package com.dravivan.pigeons.domain.message;

import java.io.Serializable;

/**
 * 消息配置查询条件
 * <p>
 * Every field is an optional filter; a null field leaves the query unrestricted on it.
 */
public class MessageConfigQuery implements Serializable {

    /**
     * Set to 1 to match only active entries. Left null, inactive entries match too.
     */
    private Integer status;

    private String configKey;

    private String groupName;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getConfigKey() {
        return configKey;
    }

    public void setConfigKey(String configKey) {
        this.configKey = configKey;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
