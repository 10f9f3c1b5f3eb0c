package com.dravivan.pigeons.admin.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RocketMQ 相关的工具方法
 */
public class RocketUtil {

    /**
     * IPv4 地址加端口，例如 192.168.1.10:9876
     */
    private static final Pattern IP_PORT_PATTERN = Pattern
            .compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3}):(\\d{1,5})$");

    /**
     * 判断字符串是否为 "ip:port" 格式。nameServer 地址可以是用 ';' 隔开的多个地址，
     * 例如 "10.0.0.1:9876;10.0.0.2:9876"，此时每一项都必须合法。
     *
     * @param str 待检查的地址
     * @return 全部合法返回true，null、空串或任一项不合法返回false
     */
    public static boolean isIpPortStr(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        String[] addresses = str.split(";");
        if (addresses.length == 0) {
            return false;
        }
        for (String address : addresses) {
            if (!isSingleIpPort(address)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查单个地址：四段都在 0-255 之间，端口在 1-65535 之间
     */
    private static boolean isSingleIpPort(String address) {
        Matcher matcher = IP_PORT_PATTERN.matcher(address);
        if (!matcher.matches()) {
            return false;
        }
        for (int i = 1; i <= 4; i++) {
            if (Integer.parseInt(matcher.group(i)) > 255) {
                return false;
            }
        }
        int port = Integer.parseInt(matcher.group(5));
        return port >= 1 && port <= 65535;
    }
}
