package com.dravivan.pigeons.common.hessian;

import org.springframework.remoting.caucho.HessianProxyFactoryBean;

/**
 * Hessian client proxy whose requests carry a Content-Length header (no chunked POST), as the
 * client library's proxies do.
 */
public class MyHessianProxyFactoryBean extends HessianProxyFactoryBean {

    public MyHessianProxyFactoryBean() {
        // Set in the constructor, so later bean property configuration can still override it.
        setChunkedPost(false);
    }

}
