package com.dravivan.framework.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Addresses of the server this process runs on.
 */
public class RemoteAddressUtil {

    /**
     * The address the host name resolves to, or null when it does not resolve.
     */
    public String getServerIP() {
        try {
            // Resolved anew on every call. No result is cached.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

}
