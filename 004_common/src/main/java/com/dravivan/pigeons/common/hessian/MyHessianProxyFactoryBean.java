package com.dravivan.pigeons.common.hessian;

import org.springframework.remoting.caucho.HessianProxyFactoryBean;

/**
 * Hessian client proxy with connect and read timeouts, so a receiver that does not answer
 * cannot block the calling thread forever (Hessian waits without limit by default). Chunked
 * POST is off so each request carries a Content-Length header.
 */
public class MyHessianProxyFactoryBean extends HessianProxyFactoryBean {

    private static final long CONNECT_TIMEOUT_MILLIS = 5000;

    private static final long READ_TIMEOUT_MILLIS = 10000;

    public MyHessianProxyFactoryBean() {
        setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        setReadTimeout(READ_TIMEOUT_MILLIS);
        setChunkedPost(false);
    }

}
