/*
 * Inspects the machine's network interfaces to pick a hardware address as its MAC, to check
 * whether a MAC or a host list refers to this machine, and to describe the interfaces for logs.
 * The interface list is loaded once into a shared cache, and each caller gets its own copy.
 * getMacAddress and hasMacAddress both render addresses with Arrays.toString, so a value from one
 * matches the other; describeInterfaces uses hex text for display only.
 */
package ls.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NetworkInterfaces {

    private static final Logger log = LoggerFactory.getLogger(NetworkInterfaces.class);

    /**
     * Order matters: earlier prefixes rank higher, and a name is ranked by the first prefix it
     * starts with.
     */
    private static final String[] preferredPrefixes = { "eth", "en", "em", "wlan", "wireless", "rai", "apcli", "br" };
    private static final String[] ignoredPrefixes = { "lo", "vbox", "virbr", "docker", "up" };

    private static final AtomicReference<List<NetworkInterface>> cachedInterfaces = new AtomicReference<List<NetworkInterface>>(null);

    public static String getMacAddress() {
        String mac = null;
        try {
            List<NetworkInterface> interfaces = listInterfaces();
            // Sorting puts preferred interfaces first, so the first one with a non-empty hardware
            // address wins; ignored ones such as loopback are tried last.
            Collections.sort(interfaces, new InterfaceComparator());
            for (NetworkInterface itf : interfaces) {
                byte[] hw = itf.getHardwareAddress();
                if (ArrayUtils.isNotEmpty(hw)) {
                    // Signed decimal bytes: {0x00, 0x1A, 0xFF} becomes "[0, 26, -1]", the exact
                    // form hasMacAddress compares against.
                    mac = Arrays.toString(hw);
                    break;
                }
            }
        } catch (Exception ignored) {
            log.info("Must be a virtual machine", ignored);
        }
        return mac;
    }

    // Preferred prefixes rank highest, ignored prefixes lowest, everything else in between.
    static int rankInterface(NetworkInterface itf) {
        // A null name becomes empty, and lower-casing with a fixed locale keeps matching
        // independent of the default locale.
        String itfName = StringUtils.trimToEmpty(itf.getName()).toLowerCase(Locale.US);
        // Worked ranks: eth0 gets Integer.MAX_VALUE, en0 MAX_VALUE - 1 and wlan0 MAX_VALUE - 3; lo
        // gets Integer.MIN_VALUE and docker0 MIN_VALUE + 3; a name in neither list, such as tun0,
        // gets 0.
        int rank = Integer.MAX_VALUE;
        for (String pref : preferredPrefixes) {
            if (itfName.startsWith(pref))
                return rank;
            --rank;
        }
        rank = Integer.MIN_VALUE;
        for (String pref : ignoredPrefixes) {
            if (itfName.startsWith(pref))
                return rank;
            ++rank;
        }
        return 0;
    }

    @Nonnull
    private static List<NetworkInterface> listInterfaces() {
        // Two threads racing here may both load, but compareAndSet keeps only the first list
        // stored.
        if (cachedInterfaces.get() == null)
            cachedInterfaces.compareAndSet(null, loadInterfaces());
        // A fresh copy each time, so callers can sort it without changing the cache or sorting the
        // immutable empty list.
        return new ArrayList<NetworkInterface>(cachedInterfaces.get());
    }

    private static List<NetworkInterface> loadInterfaces() {
        Enumeration<NetworkInterface> enumInterfaces = null;
        try {
            enumInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            log.warn("Unable to list network interfaces", e);
        }
        return (enumInterfaces == null) ? Collections.<NetworkInterface> emptyList()
                : Collections.list(enumInterfaces);
    }

    @Nonnull
    private static String formatMac(@Nullable byte[] hw) {
        StringBuilder mac = new StringBuilder(20);
        if (hw == null) {
            mac.append("null");
        } else {
            for (byte element : hw) {
                if (mac.length() > 0)
                    mac.append(':');
                // Masking with 0xff reads the byte as unsigned, and single-digit values are
                // zero-padded: {0x0A, 0xFF} renders as 0a:ff.
                String s = Integer.toHexString(element & 0xff);
                if (s.length() < 2)
                    mac.append('0');
                mac.append(s);
            }
        }
        return mac.toString();
    }

    public static String describeInterfaces() {
        // A stack of enumerations walks interfaces and their sub-interfaces depth-first without
        // recursion, so each sub-interface is listed right after its parent.
        Deque<Enumeration<NetworkInterface>> stack = new ArrayDeque<Enumeration<NetworkInterface>>();
        try {
            List<NetworkInterface> interfaces = listInterfaces();
            if (interfaces.isEmpty()) {
                log.warn("There is not any detected network interface on the machine");
                return "";
            }
            stack.push(Collections.enumeration(interfaces));
        } catch (Exception e) {
            log.error("Can't get network interfaces", e);
            return "";
        }

        StringBuilder addrs = new StringBuilder(512);
        while (!stack.isEmpty()) {
            if (stack.peek().hasMoreElements()) {
                NetworkInterface i = stack.peek().nextElement();
                try {
                    byte[] hw = i.getHardwareAddress();
                    if (ArrayUtils.isNotEmpty(hw)) {
                        if (addrs.length() > 0) {
                            addrs.append('\n');
                        }
                        // Each line reads name (display name):, a tab, then the hex MAC;
                        // interfaces without a hardware address are skipped.
                        addrs.append(i.getName()).append(" (").
                                append(i.getDisplayName()).append("):\t").
								append(formatMac(hw));
                    }
                } catch (Exception e) {
                    log.error("Can't get hardware addresses for a network interface: {}", i, e);
                }

                try {
                    stack.push(i.getSubInterfaces());
                } catch (Exception e) {
                    log.error("Can't get subinterfaces", e);
                }
            } else {
                stack.pop();
            }
        }

        return addrs.toString();
    }

    public static boolean hasMacAddress(String mac) {
        for (NetworkInterface itf : listInterfaces()) {
            try {
                byte[] hw = itf.getHardwareAddress();
                if (ArrayUtils.isEmpty(hw) || !Arrays.toString(hw).equals(mac))
                    continue;
                return true;
            } catch (Exception e) {
                // Logged and skipped, so one failing interface does not stop the search.
                log.info("Can't get hardware addresses for a network interface: {}", itf, e);
            }
        }
        return false;
    }

    @Nonnull
    static List<String> parseHostList(String urls) {

        if (StringUtils.isBlank(urls)) {
            return Collections.emptyList();
        }

        List<String> list = new ArrayList<String>();

        // Hosts may be separated by commas, semicolons or whitespace in any mix: "a:8080, b;c"
        // gives a, b and c.
        String[] hosts = urls.split("[,;\\s]+");
        for (String host : hosts) {
            // drop a trailing port number
            String[] splitHost = host.split(":[1-9]\\d+$", 2);
            // The port must have two or more digits and must not start with 0, so host:8080
            // becomes host while host:8 is kept whole.
            list.add(splitHost[0]);
        }

        return list;
    }

    public static boolean anyAddressLocal(String urls) {
        for (String host : parseHostList(urls)) {
            try {
                // Resolves names through DNS, so this call can block; an unresolvable host is
                // logged and skipped.
                final InetAddress address = InetAddress.getByName(host);
                if (isLocalAddress(address))
                    return true;
            } catch (UnknownHostException e) {
                log.info("UnknownHostException : [" + host + ']', e);
            }
        }
        return false;
    }

    private static boolean isLocalAddress(InetAddress addr) {
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
            return true;
        try {
            return (NetworkInterface.getByInetAddress(addr) != null);
        } catch (SocketException e) {
            return false;
        }
    }

    public static String normalizePath(@Nonnull String propertyPrefix, @Nonnull String normalizingPath) {
        // Strips the prefix once, then ensures a leading slash: with prefix "app", the path
        // "app/users" gives "/users", and "users" also gives "/users".
        if (normalizingPath.startsWith(propertyPrefix)) {
            normalizingPath = normalizingPath.substring(propertyPrefix.length());
        }
        if (!normalizingPath.startsWith("/")) {
            normalizingPath = '/' + normalizingPath;
        }
        return normalizingPath;
    }
}
