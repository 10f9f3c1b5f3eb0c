package com.dravivan.pigeons.domain.message;

import java.io.Serializable;

/**
 * RocketMq集群信息
 */
public class RocketMqInfo implements Serializable {

    /**
     * Null until the record is saved.
     */
    private Integer id;

    /**
     * Unique cluster name, used as the lookup key.
     */
    private String name;

    /**
     * Display name; falls back to the description on insert.
     */
    private String nameZh;

    private String description;

    /**
     * Name server address.
     */
    private String address;

    /**
     * Broker names and addresses, each list joined with ";".
     */
    private String brokerName;

    private String masterAddress;

    private String slaveAddress;

    /**
     * Master and slave counts as "masters/slaves", for example "2/2".
     */
    private String structure;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameZh() {
        return nameZh;
    }

    public void setNameZh(String nameZh) {
        this.nameZh = nameZh;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBrokerName() {
        return brokerName;
    }

    /**
     * Split on ";" to get the entries, e.g. "a;b" gives two brokers.
     */
    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public String getMasterAddress() {
        return masterAddress;
    }

    public void setMasterAddress(String masterAddress) {
        this.masterAddress = masterAddress;
    }

    public String getSlaveAddress() {
        return slaveAddress;
    }

    public void setSlaveAddress(String slaveAddress) {
        this.slaveAddress = slaveAddress;
    }

    public String getStructure() {
        return structure;
    }

    /**
     * Text, not numbers. The two sides of "/" must be parsed, e.g. "2/1" gives 2 masters and 1
     * slave.
     */
    public void setStructure(String structure) {
        this.structure = structure;
    }
}
