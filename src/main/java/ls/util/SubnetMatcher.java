/*
 * Matches IP addresses against CIDR subnets using Commons Net SubnetUtils. isInAnySubnet and
 * firstAddress parse a host header into an address list first and then check each address or take
 * the first one.
 */
package ls.util;

import java.util.List;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.commons.net.util.SubnetUtils.SubnetInfo;

public class SubnetMatcher {

    public static boolean isInSubnet(String ipAddress, String maskAddress) {
        if (ipAddress == null || ipAddress.equals("")) {
            throw new IllegalArgumentException("can't check ip against mask with empty ip!");
        }
        final SubnetUtils u = new SubnetUtils(maskAddress);
        SubnetInfo inf = u.getInfo();
        boolean isInRange = inf.isInRange(ipAddress);
        if (!isInRange) {
            if (ipAddress.equals(inf.getBroadcastAddress()) || ipAddress.equals(inf.getNetworkAddress())) {
                return true;
            }
        }
        return isInRange;
    }

    /**
     * True as soon as any parsed address lies in any listed subnet; an empty address list or an
     * empty subnet list gives false.
     */
    public static boolean isInAnySubnet(String hostHeader, List<String> whitelistedSubnets) {
        final List<String> addresses = NetworkInterfaces.parseHostList(hostHeader);
        for (String address : addresses) {
            for (String whitelistedSubnet : whitelistedSubnets) {
                if (isInSubnet(address, whitelistedSubnet)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns "" when the header yields no addresses.
     */
    public static String firstAddress(String requestHostHeader) {
        final List<String> addresses = NetworkInterfaces.parseHostList(requestHostHeader);
        return (addresses.isEmpty()) ? "" : addresses.get(0);
    }
}
