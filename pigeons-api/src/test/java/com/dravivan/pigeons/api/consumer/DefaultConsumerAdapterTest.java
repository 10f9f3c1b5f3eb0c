/*
 * Checks DefaultConsumerAdapter with a real Spring context. Given a ReceiverMessageDto, the
 * adapter is expected to look up the named bean, call the named method with the Hessian-decoded
 * parameter and return the result Hessian-encoded. A known bean with an unknown method answers
 * code 404, and so does an unknown bean.
 */
package com.dravivan.pigeons.api.consumer;

import static org.junit.Assert.assertEquals;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.pigeons.api.consumer.hessian.DefaultConsumerAdapter;
import com.dravivan.pigeons.api.utils.HessianSerializeUtils;

import java.util.HashMap;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/** A receiving application's adapter invokes the named bean's method for a Hessian delivery. */
public class DefaultConsumerAdapterTest {

    /** A receiving application's bean. */
    public static class OrderService {
        public HashMap<String, String> paid(String orderNo) {
            HashMap<String, String> answer = new HashMap<>();
            answer.put("paid", orderNo);
            return answer;
        }
    }

    /**
     * Builds a delivery to the orderService bean with the parameter Hessian-encoded, the form the
     * adapter decodes; the fixed request id is not checked by either test.
     */
    private static ReceiverMessageDto message(String method, Object param) throws Exception {
        ReceiverMessageDto message = new ReceiverMessageDto();
        message.setServiceName("orderService");
        message.setMethodName(method);
        message.setParam(HessianSerializeUtils.serialize(param));
        message.setRequestId("request-22");
        return message;
    }

    @Test
    public void theNamedMethodIsInvokedAndAnUnknownOneAnswersAnError() throws Exception {
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean("orderService", OrderService.class);
        // A GenericApplicationContext has to be refreshed before beans can be fetched from it, so
        // this must happen before the adapter is used.
        context.refresh();
        DefaultConsumerAdapter adapter = new DefaultConsumerAdapter();
        adapter.setApplicationContext(context);

        DubboResult<byte[]> result = adapter.receiveMsg(message("paid", "order-22"));
        // paid("order-22") returns {paid=order-22}; the result data comes back as Hessian bytes
        // and is decoded into a HashMap to read the entry.
        assertEquals("order-22", ((HashMap<?, ?>) HessianSerializeUtils.deserialize(result.getData())).get("paid"));

        // The same bean has no refunded method, so the adapter is expected to answer 404 instead
        // of throwing.
        assertEquals(404, adapter.receiveMsg(message("refunded", "order-22")).getCode());
        context.close();
    }

    @Test
    public void anUnknownBeanAnswersNotFound() throws Exception {
        GenericApplicationContext context = new GenericApplicationContext();
        // Refreshes an empty context, so the lookup of orderService finds nothing and the adapter
        // is expected to answer 404.
        context.refresh();
        DefaultConsumerAdapter adapter = new DefaultConsumerAdapter();
        adapter.setApplicationContext(context);

        assertEquals(404, adapter.receiveMsg(message("paid", "order-22")).getCode());
        context.close();
    }
}
