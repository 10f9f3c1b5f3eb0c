package com.dravivan.pigeons.domain.message;

import java.io.Serializable;

/**
 * 消息配置，按分组和配置key查找的一条配置值
 */
public class MessageConfig implements Serializable {

    /**
     * 1 means active; only active entries are returned by a lookup on group and key.
     */
    private Integer status;

    /**
     * The configured value, for example a semicolon-separated list of mail addresses.
     */
    private String configValue;

    /**
     * An Integer, so a null status is possible, and null is not 1.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getConfigValue() {
        return configValue;
    }

    public void setConfigValue(String configValue) {
        this.configValue = configValue;
    }
}
