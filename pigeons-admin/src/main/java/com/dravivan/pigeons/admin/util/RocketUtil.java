/*
 * Checks that a nameServer address string is one or more "ip:port" pairs joined by ';', optionally
 * ending with ';'.
 */
package com.dravivan.pigeons.admin.util;

import java.util.regex.Pattern;

/**
 * RocketMQ 相关的工具方法
 */
public class RocketUtil {

    /**
     * 一个或多个用 ';' 隔开的 "ip:port"，例如 "127.0.0.1:9876" 或 "127.0.0.1:9876;127.0.0.1:9877"
     */
    private static final Pattern IP_PORT_LIST = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}:\\d{1,5}(;\\d{1,3}(\\.\\d{1,3}){3}:\\d{1,5})*;?");

    /**
     * 判断nameServer地址是否为 "ip:port" 格式，null 返回false
     */
    public static boolean isIpPortStr(String str) {
        return str != null && IP_PORT_LIST.matcher(str).matches();
    }
}
