package com.dravivan.pigeons.common.hessian;

/**
 * 作为消费方通过hessian协议远程调用提供方接口注解
 */
public @interface HessianRpc {
}
