/*
 * A message the center delivers over Hessian: the target bean name, the method to call, the
 * Hessian-serialized arguments and a request id. The receiver has to deserialize param before it
 * can invoke methodName on serviceName.
 */
package com.dravivan.pigeons.api.consumer;

import java.io.Serializable;

/**
 * 消息中心通过Hessian投递给接收端的消息
 */
public class ReceiverMessageDto implements Serializable {

    /**
     * 接收端spring bean名称
     */
    private String serviceName;

    /**
     * 要调用的方法名称
     */
    private String methodName;

    /**
     * Hessian序列化后的方法参数
     */
    private byte[] param;

    /**
     * 请求id
     */
    private String requestId;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * The setter stores the caller's array and this getter returns the same array, not a copy, so
     * a change to it is visible here.
     */
    public byte[] getParam() {
        return param;
    }

    public void setParam(byte[] param) {
        this.param = param;
    }

    /**
     * Carried alongside the call so a delivery can be matched to its request.
     */
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
