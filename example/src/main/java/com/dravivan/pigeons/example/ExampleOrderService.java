package com.dravivan.pigeons.example;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/** The receiving bean that the center calls for a Hessian delivery to pigeonsExample$$orderService.paid. */
public class ExampleOrderService {

    final CountDownLatch received = new CountDownLatch(1);

    /**
     * The map is the answer to the delivery. The latch opens on the first call; repeated calls
     * leave it at 0.
     */
    public HashMap<String, String> paid(String orderNo) {
        System.out.println("orderService.paid received " + orderNo);
        received.countDown();
        HashMap<String, String> answer = new HashMap<>();
        answer.put("paid", orderNo);
        return answer;
    }
}
