/*
 * Feeds MessageExchangeService.exchange messages that each break one rule, and expects PARAM_ERROR
 * every time. The message helper builds a message that is complete apart from the given deliver
 * type and address, so each case differs from a valid message in one field.
 */
package com.dravivan.pigeons.exchange;

import static org.junit.Assert.assertEquals;

import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.pigeons.ServiceContextTest;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.domain.message.BasicMessage;
import com.dravivan.pigeons.exchange.service.MessageExchangeService;

import javax.annotation.Resource;

import org.junit.Test;

/** The checks a message passes before the center stores it. */
public class ExchangeRulesTest extends ServiceContextTest {

    @Resource
    private MessageExchangeService messageExchangeService;

    private static BasicMessage message(Integer deliverType, String address) {
        BasicMessage message = new BasicMessage();
        message.setTopic("rules_topic");
        message.setDeliverType(deliverType);
        message.setReceiverAddress(address);
        message.setReceiverParam(new byte[] {1});
        return message;
    }

    /**
     * The reason string becomes the assertion message, naming the case that was wrongly accepted.
     */
    private void assertRefused(String why, BasicMessage message) {
        assertEquals(why, DubboResultCodeEnums.PARAM_ERROR.value(), messageExchangeService.exchange(message).getCode());
    }

    @Test
    public void incompleteOrMisaddressedMessagesAreRefused() {
        BasicMessage noTopic = message(DeliverType.HTTP.getValue(), "http://127.0.0.1:9/none");
        noTopic.setTopic(null);
        assertRefused("no topic", noTopic);
        assertRefused("no receiver", message(DeliverType.HTTP.getValue(), null));
        assertRefused("no deliver type", message(null, "http://127.0.0.1:9/none"));
        // A Hessian address needs $$ between the application and service.method.
        assertRefused("hessian address without $$", message(DeliverType.HESSIAN_RPC.getValue(), "orderApp.orderService.paid"));
        // An HTTP address must start with http.
        assertRefused("http address without http", message(DeliverType.HTTP.getValue(), "127.0.0.1:9/none"));
        // Built by hand because the helper always sets a parameter.
        BasicMessage noParam = new BasicMessage();
        noParam.setTopic("rules_topic");
        noParam.setDeliverType(DeliverType.HTTP.getValue());
        noParam.setReceiverAddress("http://127.0.0.1:9/none");
        assertRefused("no parameter", noParam);
    }
}
