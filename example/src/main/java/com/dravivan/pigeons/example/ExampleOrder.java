package com.dravivan.pigeons.example;

/** The body of the example's RocketMQ messages, sent and read as JSON. */
public class ExampleOrder {

    private String orderNo;

    /**
     * When true, ExampleOrderProcessor refuses this order instead of counting it as received.
     */
    private boolean refuse;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public boolean isRefuse() {
        return refuse;
    }

    public void setRefuse(boolean refuse) {
        this.refuse = refuse;
    }
}
