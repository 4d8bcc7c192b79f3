package com.realsil.sdk.support.utilities;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * Local network address helpers.
 */
public class NetworkHelper {
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    /**
     * Returns the first IPv4 address of an interface that is up and not loopback (the Wi-Fi address
     * on a phone), or null when there is none.
     */
    public static String getIpAddress() {
        try {
            // A null enumeration makes Collections.list throw NullPointerException, which the
            // catch below turns into null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // The first IPv4 address in the order the system lists interfaces wins; IPv6
                    // addresses are skipped.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            return null;
        }
        return null;
    }

    /**
     * True for a dotted IPv4 address such as "192.168.1.10".
     */
    public static boolean isIpAddress(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }
}
