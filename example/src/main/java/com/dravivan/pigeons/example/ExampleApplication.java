/*
 * Starts a Spring context from example.xml, serves its Hessian exporter bean over an embedded
 * Jetty server, and then runs a fixed scenario against the center: one Hessian message, one
 * accepted RocketMQ order and one refused order. Each step waits on a CountDownLatch in the
 * receiving bean (ExampleOrderService or ExampleOrderProcessor) and prints whether it was released
 * in time, so a missing delivery shows up as "false" and does not throw. Jetty must be running
 * before the first send, because the center delivers the Hessian message back to it.
 */
package com.dravivan.pigeons.example;

import com.dravivan.pigeons.api.producer.hessian.HessianProducerClient;
import com.dravivan.pigeons.api.producer.hessian.SenderMessageDto;
import com.dravivan.pigeons.api.producer.rocketmq.RocketMessageDto;
import com.dravivan.pigeons.api.producer.rocketmq.RocketProducerClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.remoting.caucho.HessianServiceExporter;

/**
 * Does an application's part against the running center: receives a Hessian delivery, sends and
 * consumes on RocketMQ, and has one message refused, which reaches the center as a consume error.
 */
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example.xml");
        // The bean name "/msg/consumer" is the same path under which serve mounts the servlet.
        Server jetty = serve(context.getBean("/msg/consumer", HessianServiceExporter.class));
        try {
            // The finally block stops Jetty and closes the context whether or not run throws.
            run(context);
        } finally {
            jetty.stop();
            context.close();
        }
        // Reached only when run returns normally; System.exit then ends the JVM even if other
        // non-daemon threads are still running.
        System.exit(0);
    }

    /** The Hessian exporter on 127.0.0.1:8090/msg/consumer, where pigeonsExample is registered. */
    private static Server serve(HessianServiceExporter exporter) throws Exception {
        // The connector binds to the loopback address only, so only processes on this machine can
        // reach the exporter on port 8090.
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(8090);
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        // Every HTTP method on the path goes to the exporter. The checked exceptions from
        // handleRequest are wrapped in IOException because this override declares only
        // IOException.
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                try {
                    exporter.handleRequest(request, response);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        }), "/msg/consumer");
        server.setHandler(handler);
        // The server is started before it is returned, so the caller gets a server that is already
        // listening.
        server.start();
        return server;
    }

    private static void run(ClassPathXmlApplicationContext context) throws Exception {
        ExampleOrderService orderService = context.getBean(ExampleOrderService.class);
        ExampleOrderProcessor orderProcessor = context.getBean(ExampleOrderProcessor.class);

        SenderMessageDto hessianMessage = new SenderMessageDto();
        hessianMessage.setTopic("example_paid");
        // The delivery type is passed through as the number 2; the receiver address and parameter
        // below name the orderService bean's paid method and its argument "order-1".
        hessianMessage.setDeliverType(2);
        hessianMessage.setReceiverAddress("pigeonsExample$$orderService.paid");
        hessianMessage.setReceiverParam("order-1");
        hessianMessage.setKeyword("order-1");
        System.out.println("center answered the Hessian message: "
                + describe(context.getBean(HessianProducerClient.class).sendMessage(hessianMessage)));
        // await returns false if 60 seconds pass without ExampleOrderService.paid counting its
        // latch down.
        System.out.println("Hessian delivery arrived: " + orderService.received.await(60, TimeUnit.SECONDS));

        // the consumer starts at the end of its queues; give it time to take them
        TimeUnit.SECONDS.sleep(10);
        RocketProducerClient producer = context.getBean(RocketProducerClient.class);
        // order-2 has refuse=false, so ExampleOrderProcessor takes its accepting branch and
        // releases the received latch.
        System.out.println("RocketMQ send answered: " + describe(producer.sendMessage(order("order-2", false))));
        System.out.println("RocketMQ message processed: " + orderProcessor.received.await(60, TimeUnit.SECONDS));

        // order-3 has refuse=true, so the processor returns a reason string and releases only the
        // refused latch.
        System.out.println("RocketMQ send answered: " + describe(producer.sendMessage(order("order-3", true))));
        System.out.println("refused message processed: " + orderProcessor.refused.await(60, TimeUnit.SECONDS));
        // A fixed 3-second pause before the URL is printed; nothing here checks that the consume
        // error has been recorded.
        TimeUnit.SECONDS.sleep(3);
        System.out.println("the refused order is listed at http://127.0.0.1:8080/pigeons/retryMessage/search.do"
                + "?topicName=example_orders&pageIndex=1&pageSize=10");
    }

    /**
     * Builds a message on topic example_orders with tag "paid". The key is set to the order
     * number, and the ExampleOrder (carrying the refuse flag) goes in as the data.
     */
    private static RocketMessageDto order(String orderNo, boolean refuse) {
        ExampleOrder order = new ExampleOrder();
        order.setOrderNo(orderNo);
        order.setRefuse(refuse);
        RocketMessageDto message = new RocketMessageDto();
        message.setTopic("example_orders");
        message.setTags("paid");
        message.setKey(orderNo);
        message.setData(order);
        return message;
    }

    private static String describe(com.dravivan.framework.domain.DubboResult<?> result) {
        // Reads code, message and data straight from the result, so it expects a non-null result.
        return "code=" + result.getCode() + ", message=" + result.getMessage() + ", data=" + result.getData();
    }
}
