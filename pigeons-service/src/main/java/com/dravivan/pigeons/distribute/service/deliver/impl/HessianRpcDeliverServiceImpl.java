package com.dravivan.pigeons.distribute.service.deliver.impl;

import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.pigeons.api.consumer.ConsumerAdapter;
import com.dravivan.pigeons.api.consumer.ReceiverMessageDto;
import com.dravivan.pigeons.common.enums.DeliverType;
import com.dravivan.pigeons.common.hessian.MyHessianProxyFactoryBean;
import com.dravivan.pigeons.distribute.service.deliver.DeliverService;
import com.dravivan.pigeons.domain.message.BasicMessage;
import com.dravivan.pigeons.service.zookeeper.ZookeeperDiscovery;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Resource;

import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceProvider;
import org.apache.curator.x.discovery.strategies.RandomStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service(value = "hessianRpcDeliverService")
public class HessianRpcDeliverServiceImpl implements DeliverService, DisposableBean {

    private static Logger logger = LoggerFactory.getLogger(HessianRpcDeliverServiceImpl.class);

    /**
     * Hessian proxies keyed by the final endpoint URL, after any discovery lookup.
     */
    private ConcurrentMap<String, ConsumerAdapter> consumerAdapterMap = Maps.newConcurrentMap();

    /**
     * One started discovery provider per service name, filled under the lock in deliver and closed
     * in destroy.
     */
    private Map<String, ServiceProvider<Void>> providerConcurrentMap = Maps.newConcurrentMap();

    @Resource
    private ZookeeperDiscovery zookeeperDiscovery;

    @Override
    public DubboResult deliver(BasicMessage message, int handleType) {

        logger.debug("Hessian Rpc方式投递消息:" + message);

        String receiveAddress = message.getReceiverAddress();

        // Spring's split cuts only at the first "$$" and returns null when it is absent, so the
        // address must contain it; "orders$$orderService.create" gives ["orders",
        // "orderService.create"].
        String[] addressAndService = StringUtils.split(receiveAddress, "$$");

        // 可能是地址，可能是服务
        String adapterAddress = addressAndService[0];

        //service.method
        String[] serviceAndMethod = StringUtils.split(addressAndService[1], ".");

        // The split above also cuts at the first dot only: "a.b.c" yields service "a" and method
        // "b.c".
        String serviceName = serviceAndMethod[0];
        String methodName = serviceAndMethod[1];

        ServiceDiscovery<Void> serviceDiscovery = zookeeperDiscovery.getServiceDiscovery();

        if (serviceDiscovery != null && !adapterAddress.contains("http://")) {
            try {
                ServiceProvider<Void> provider = providerConcurrentMap.get(adapterAddress);
                if (provider == null) {
                    // Double-checked, so concurrent first deliveries to one service name build and
                    // start a single provider, which is started before getInstance is used.
                    synchronized (this) {
                        provider = providerConcurrentMap.get(adapterAddress);
                        if (provider == null) {
                            provider = serviceDiscovery.serviceProviderBuilder()
                                    .serviceName(adapterAddress)
                                    .providerStrategy(new RandomStrategy())
                                    .build();
                            provider.start();
                            providerConcurrentMap.put(adapterAddress, provider);
                        }
                    }
                }

                // RandomStrategy picks one of the currently registered instances at random.
                ServiceInstance<Void> serviceInstance = provider.getInstance();

                if(serviceInstance == null) {
                    logger.error("没有找到合适的服务注册, appName="+adapterAddress);
                    return DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(),"没有找到合适的注册的服务");
                }

                //重新修改为地址
                adapterAddress = serviceInstance.getUriSpec().build();
                logger.info("服务发现,消息接收方地址为:"+adapterAddress);
            } catch (Exception e) {
                // A lookup failure is only logged; delivery goes on with the unresolved service
                // name as the endpoint.
                logger.error("服务发现失败, 消息为==" + message, e);
            }
        }


        ConsumerAdapter consumerAdapter = consumerAdapterMap.get(adapterAddress);
        if (consumerAdapter == null) {

            MyHessianProxyFactoryBean adapterFactoryBean = new MyHessianProxyFactoryBean();
            adapterFactoryBean.setServiceUrl(adapterAddress);
            adapterFactoryBean.setServiceInterface(ConsumerAdapter.class);
            // Initialisation errors are logged but not returned; getObject is still tried, and any
            // failure there leaves consumerAdapter null.
            try {
                adapterFactoryBean.afterPropertiesSet();
            } catch (Exception e) {
                logger.error("afterPropertiesSet error", e);
            }
            try {
                consumerAdapter = (ConsumerAdapter) adapterFactoryBean.getObject();
                // Two threads racing here may each build a proxy; putIfAbsent keeps the first,
                // while each thread sends through its own.
                consumerAdapterMap.putIfAbsent(adapterAddress, consumerAdapter);
            } catch (Exception e) {
                logger.error("getConsumerAdapter error", e);
            }
        }

        if (consumerAdapter != null) {
            ReceiverMessageDto receiverMessageDto = new ReceiverMessageDto();
            receiverMessageDto.setMethodName(methodName);
            receiverMessageDto.setServiceName(serviceName);
            receiverMessageDto.setParam(message.getReceiverParam());
            receiverMessageDto.setRequestId(message.getRequestId());

            return consumerAdapter.receiveMsg(receiverMessageDto);
        }
        return DubboResultBuilder.error("投递消息失败");

    }

    @Override
    public DeliverType forDeliverType() {
        return DeliverType.HESSIAN_RPC;
    }

    @Override
    public void destroy() throws Exception {
        // Closes each provider quietly so one failing close does not stop the rest.
        for (ServiceProvider<Void> provider : providerConcurrentMap.values()) {
            CloseableUtils.closeQuietly(provider);
        }
    }
}
