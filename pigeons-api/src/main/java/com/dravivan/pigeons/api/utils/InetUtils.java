/*
 * Finds an address for this host to report as a client ip. getLocalHostIp first resolves the host
 * name and falls back to getLocalAddress when that fails. getLocalAddress scans the network
 * interfaces for an IPv4 address and returns the loopback address when none qualifies or reading
 * fails, so neither method returns null.
 */
package com.dravivan.pigeons.api.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * 本机地址工具
 */
public class InetUtils {

    /**
     * 本机主机名解析出的ip，主机名无法解析时取网卡地址
     */
    public static String getLocalHostIp() {
        try {
            // The resolved address may itself be a loopback or IPv6 address, because only the
            // fallback path filters those out.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return getLocalAddress().getHostAddress();
        }
    }

    /**
     * 遍历网卡，取第一个已启用、非回环网卡上的IPv4地址，找不到时返回回环地址
     */
    public static InetAddress getLocalAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // NetworkInterface.getNetworkInterfaces may return null when no interfaces are found,
            // which is why the loop checks for null.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Skips interfaces that are down, loopback interfaces and virtual sub-interfaces.
                if (!networkInterface.isUp() || networkInterface.isLoopback() || networkInterface.isVirtual()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // Only IPv4 is accepted, and the first match in the JDK's enumeration order
                    // wins, so on a host with several network cards the choice follows that order.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            // 网卡信息读取失败，使用回环地址
        }
        // Reached when no interface qualifies, for example on a host with only a loopback
        // interface, or when reading the interfaces threw SocketException partway through.
        return InetAddress.getLoopbackAddress();
    }
}
