/*
 * Exposes a Spring-hosted Hessian endpoint that turns each received message into a reflective call
 * on a named bean. When Spring hands over the application context, the adapter connects to
 * ZooKeeper through Curator and registers the endpoint's URL so that senders can find it.
 * receiveMsg looks up the target bean, doInvoke deserializes the Hessian parameter, finds and
 * calls the matching method and records an action log, and buildResult re-serializes the return
 * value. Business and reflection failures come back as error results rather than exceptions, and
 * destroy closes the discovery registration and the ZooKeeper client on shutdown.
 */
package com.dravivan.pigeons.api.consumer.hessian;

import com.alibaba.fastjson.JSONObject;
import com.dravivan.framework.domain.DubboResult;
import com.dravivan.framework.domain.DubboResultBuilder;
import com.dravivan.framework.enums.DubboResultCodeEnums;
import com.dravivan.framework.exception.DubboBusinessException;
import com.dravivan.framework.log.ActionLog;
import com.dravivan.framework.log.ActionLoggerImpl;
import com.dravivan.framework.util.RequestIdUtils;
import com.dravivan.pigeons.api.consumer.ConsumerAdapter;
import com.dravivan.pigeons.api.consumer.ReceiverMessageDto;
import com.dravivan.pigeons.api.discover.ServiceDiscoverHelper;
import com.dravivan.pigeons.api.utils.HessianSerializeUtils;
import com.dravivan.pigeons.api.utils.InetUtils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.UriSpec;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.remoting.caucho.HessianServiceExporter;

/**
 * 消息接收实现类
 *
 */
public class DefaultConsumerAdapter implements ConsumerAdapter,
		ApplicationContextAware, DisposableBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultConsumerAdapter.class);
	/**
	 * One logger instance is held for the adapter; it is filled during a successful invocation and
	 * saved after every receiveMsg call.
	 */
	private final ActionLoggerImpl actionLogger = ActionLoggerImpl.get();

	/**
	 * Static, so every adapter instance shares the context most recently set; receiveMsg and
	 * serviceStart both depend on it being set first.
	 */
	private static ApplicationContext applicationContext;
	private String appPort; // 应用所占端口
	private String zookeeperAddress; // zookeeper服务地址
	private String appName; // 应用名称
	private String contextPath; // url contextPath
	/**
	 * Created in serviceRegister and closed in destroy; both stay null when registration is
	 * skipped.
	 */
	CuratorFramework client;
	ServiceDiscovery<Void> serviceDiscovery;

	/**
	 * Spring calls this after applying the property setters, so zookeeperAddress, appPort, appName
	 * and contextPath are already set when registration runs.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		DefaultConsumerAdapter.applicationContext = applicationContext;
		// 发布服务地址
		serviceRegister();
	}

	/**
	 * Registration needs a non-empty zookeeperAddress plus non-null appPort and appName; otherwise
	 * it is skipped silently. Any failure is only logged, so the application still starts but is
	 * not discoverable.
	 */
	private void serviceRegister() {
		// 为空视为不需要注册服务
		if (StringUtils.isNotEmpty(zookeeperAddress)) {
			try {
				if (zookeeperAddress != null && appPort != null && appName != null) {

					// Retries the connection up to 3 times, with sleeps growing from a 1000 ms
					// base.
					RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 3);

					// The namespace prefixes every path this client writes, so the entries land
					// under the pigeons namespace.
					client = CuratorFrameworkFactory.builder().connectString(zookeeperAddress).sessionTimeoutMs(5000) // 会话超时时间
							.connectionTimeoutMs(10000) // 连接超时时间
							.retryPolicy(retryPolicy).namespace(ServiceDiscoverHelper.NAMESPACE).build();

					// 开始连接
					client.start();

					// 服务发布开始
					serviceStart();
					LOGGER.info("服务注册启动完成============");
				}
			} catch (Exception e) {
				LOGGER.error("zookeeper 服务注册 启动失败=================", e);
			}
		}
	}

	/**
	 * Picks the Hessian exporter bean that serves messages, builds its public URL and registers it
	 * as an instance of appName.
	 */
	private void serviceStart() throws Exception {
		String beanName = null;
		// 查找用于消息接收的Hessian服务bean, 多个时取/msg/consumer
		String[] beanNames = applicationContext.getBeanNamesForType(HessianServiceExporter.class);
		if (beanNames == null || beanNames.length == 0) {
			LOGGER.error("没有注册消息接收者====================");
		}
		// With exactly one exporter its name is used whatever it is; with several, only a bean
		// named /msg/consumer is accepted.
		if (beanNames.length == 1) {
			beanName = beanNames[0];
		} else {
			for (String beanNameTemp : beanNames) {
				if (beanNameTemp.equals(ServiceDiscoverHelper.DEFAULT_CONSUMER_NAME)) {
					beanName = ServiceDiscoverHelper.DEFAULT_CONSUMER_NAME;
					break;
				}
			}
		}

		if (beanName == null) {
			LOGGER.error("没有找到合适的消息接收bean=================");
			return;
		}

		// Bean names become URL paths, so a name such as consumer becomes /consumer.
		if (!beanName.startsWith("/")) {
			beanName = "/" + beanName;
		}
		// A null contextPath counts as empty, and a non-empty one such as app becomes /app.
		String contextPathTemp = contextPath != null ? contextPath : "";
		if (!contextPathTemp.startsWith("/") && !StringUtils.isEmpty(contextPathTemp)) {
			contextPathTemp = "/" + contextPathTemp;
		}

		// 本地ip获取
		String ip = InetUtils.getLocalHostIp();
		String uri = "http://" + ip + ":" + appPort + contextPathTemp + beanName;
		ServiceInstance<Void> instance = ServiceInstance.<Void>builder().name(appName).uriSpec(new UriSpec(uri)).build();

		// 服务发布
		JsonInstanceSerializer<Void> serializer = new JsonInstanceSerializer<Void>(Void.class);
		// Curator stores the instance under the msgServices base path, grouped by appName.
		serviceDiscovery = ServiceDiscoveryBuilder.builder(Void.class).client(client).serializer(serializer)
				.thisInstance(instance).basePath(ServiceDiscoverHelper.BASE_PATH).build();

		serviceDiscovery.start();
		LOGGER.info("本服务的消息接收地址为:" + uri);
	}

	/**
	 * 根据messageDto信息获取调用service名称并执行
	 *
	 * @see com.dravivan.pigeons.api.consumer.ConsumerAdapter#receiveMsg(com.dravivan.pigeons.api.consumer.ReceiverMessageDto)
	 */
	@Override
	public DubboResult<byte[]> receiveMsg(ReceiverMessageDto messageDto) {
		// The message's request id is bound only for this call and is removed in the finally
		// block.
		RequestIdUtils.setRequestId(messageDto.getRequestId());
		DubboResult<byte[]> result ;
		try {
			// A missing bean gives a SOURCE_NOT_FOUND result instead of an exception.
			Object service = applicationContext.containsBean(messageDto.getServiceName())
					? applicationContext.getBean(messageDto.getServiceName()) : null;
			if (service != null) {
				result = doInvoke(messageDto, service);
			} else {
				result = DubboResultBuilder.error(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(),
						MessageFormat.format("There is not bean named:{0}", messageDto.getServiceName()));
			}
		} catch (DubboBusinessException e) {
			// Both kinds of failure raised by doInvoke arrive here as DubboBusinessException and
			// become an error result carrying their code and message.
			result = DubboResultBuilder.error(e.getCode(), e.getBusinessMessage());
			LOGGER.info("Invoke fail result:{}", JSONObject.toJSONString(result));
		} finally {
			// These steps run even when an exception escapes, so the request id never outlives the
			// call and the action log is always saved.
			RequestIdUtils.removeRequestId();
			actionLogger.save();
		}
		return result;
	}

	/**
	 * 执行业务方法调用
	 */
	private DubboResult<byte[]> doInvoke(ReceiverMessageDto messageDto, Object service) {
		// Declared outside the try so the not-found message can report the parameter's class.
		Object methodParam = null;
		try {
			Class clazz = service.getClass();
			methodParam = HessianSerializeUtils.deserialize(messageDto.getParam());
			// The lookup asks for a method that takes exactly one parameter assignable from the
			// deserialized parameter's class; overloads with other arities never match.
			Method method = MethodUtils.getMatchingAccessibleMethod(clazz, messageDto.getMethodName(), ClassUtils.toClass(methodParam));
			if (method == null) {
				throw new NoSuchMethodException(messageDto.getMethodName());
			}
			// The single deserialized object is passed as the only argument.
			Object consumerResult = method.invoke(service, methodParam);

			// 记录日志
			assignActionLogParams(messageDto, consumerResult);

			LOGGER.debug("从消息系统接收消息:" + "调用service:{}, 调用方法:{}, 调用参数：{}, 调用结果:{}", messageDto.getServiceName(),
					messageDto.getMethodName(),
					JSONObject.toJSONString(HessianSerializeUtils.deserialize(messageDto.getParam())),
					JSONObject.toJSONString(consumerResult));

			return buildResult(consumerResult);
		} 
		catch (NoSuchMethodException e) {
			// 方法没找到的错误
			LOGGER.error("method not fond", e);
			throw new DubboBusinessException(DubboResultCodeEnums.SOURCE_NOT_FOUND.value(),
					MessageFormat.format("No method found, method name:{0}, method type:{1}", messageDto.getMethodName(), methodParam == null ? null : methodParam.getClass()));
		}
		catch (Throwable t){
			LOGGER.error("接收消息执行错误, 消息为:" + messageDto, t);
			// Any other failure, including exceptions thrown by the business method, is reported
			// only as INTERNAL_ERROR; the details are logged.
			throw new DubboBusinessException(DubboResultCodeEnums.INTERNAL_ERROR.value(),
					DubboResultCodeEnums.INTERNAL_ERROR.name());
		}
	}

	/**
	 * 给log对象设置值
	 * 
	 */
	private void assignActionLogParams(ReceiverMessageDto messageDto, Object consumerResult) throws IOException {
		// Initializing first makes currentActionLog available; if it still returns null, the
		// fields are skipped and only an info line is logged.
		actionLogger.initialize();
		ActionLog actionLog = actionLogger.currentActionLog();
		if (null != actionLog) {
			actionLog.setRequestId(messageDto.getRequestId());// requestId
			actionLog.setAction(String.format("%s-%s", messageDto.getServiceName(), messageDto.getMethodName()));
			actionLog.setRequestContent(
					JSONObject.toJSONString(HessianSerializeUtils.deserialize(messageDto.getParam())));
			actionLog.setResponseContent(JSONObject.toJSONString(consumerResult));
		} else {
			LOGGER.info("消息系统客户端, actionLog 为空");
		}
	}

	/**
	 * 可序列化的业务结果序列化后返回, 否则返回空数据
	 */
	private DubboResult<byte[]> buildResult(Object consumerResult) throws IOException {
		// A null result or a non-Serializable object still succeeds, but carries a null payload.
		if (consumerResult instanceof Serializable) {
			byte[] resultByteArray = HessianSerializeUtils.serialize(consumerResult);
			return DubboResultBuilder.success(resultByteArray);
		} else {
			return DubboResultBuilder.success(null);
		}
	}

	/**
	 * The setters are meant for Spring property injection and must run before
	 * setApplicationContext to take effect.
	 */
	public void setAppPort(String appPort) {
		this.appPort = appPort;
	}

	public void setZookeeperAddress(String zookeeperAddress) {
		this.zookeeperAddress = zookeeperAddress;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	/**
	 * Prints the local host address and the address InetUtils chooses, side by side.
	 */
	public static void main(String[] args) throws UnknownHostException {
		InetAddress addr = InetAddress.getLocalHost();
		String ip = addr.getHostAddress();
		System.out.println(ip);
		System.out.println(InetUtils.getLocalAddress().getHostAddress());
	}

	/**
	 * Closes the discovery registration before the client it uses.
	 */
	@Override
	public void destroy() throws Exception {
		if (serviceDiscovery != null) {
			CloseableUtils.closeQuietly(serviceDiscovery);
		}
		if (client != null) {
			CloseableUtils.closeQuietly(client);
		}
	}

}
