/*
 * Names the ZooKeeper namespace, base path and default Hessian bean name under which message
 * receivers register.
 */
package com.dravivan.pigeons.api.discover;

/**
 * 服务发布所用的常量
 *
 */
public class ServiceDiscoverHelper {

	public static final String NAMESPACE = "pigeons";
	public static final String BASE_PATH = "msgServices";
	public static final String DEFAULT_CONSUMER_NAME = "/msg/consumer";
	
	public static final String KANGAROO_APP_NAME = "kangarooApp";

}
