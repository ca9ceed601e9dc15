package kd.bos.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 网络地址工具类
 */
public class NetAddressUtils {

    /**
     * This host's address; the loopback address when the host name does not resolve.
     */
    public static String getLocalIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
