package com.dravivan.pigeons.domain.message;

import java.io.Serializable;

/**
 * 缓存的消息topic
 */
public class MessageTopic implements Serializable {

    private String name;

    /**
     * Creation time in epoch milliseconds; null when the creator did not set it.
     */
    private Long createAt;

    /**
     * Whether failed deliveries of this topic are monitored, copied onto RocketMqRelation.monitor.
     */
    private int monitor;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Long createAt) {
        this.createAt = createAt;
    }

    /**
     * An int, so an unset flag reads 0, while createAt, a Long, stays null when unset.
     */
    public int getMonitor() {
        return monitor;
    }

    public void setMonitor(int monitor) {
        this.monitor = monitor;
    }
}
