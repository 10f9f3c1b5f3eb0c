/*
 * Consumes example_orders and sorts each order by its refuse flag. A refused order returns a
 * reason string and an accepted one returns null. Each latch starts at 1, so only the first order
 * on each path releases a waiter, and later calls leave the count at zero.
 */
package com.dravivan.pigeons.example;

import com.dravivan.pigeons.api.consumer.rocketmq.RocketMsgProcessor;

import java.util.concurrent.CountDownLatch;

/** Consumes example_orders; an order marked refuse is refused, which the client reports to the center. */
public class ExampleOrderProcessor implements RocketMsgProcessor<ExampleOrder> {

    /**
     * Package-private so that ExampleApplication can await it directly.
     */
    final CountDownLatch received = new CountDownLatch(1);

    final CountDownLatch refused = new CountDownLatch(1);

    @Override
    public String process(ExampleOrder order) {
        if (order.isRefuse()) {
            System.out.println("orderProcessor refused " + order.getOrderNo());
            refused.countDown();
            return "order " + order.getOrderNo() + " refused";
        }
        System.out.println("orderProcessor received " + order.getOrderNo());
        received.countDown();
        return null;
    }
}
