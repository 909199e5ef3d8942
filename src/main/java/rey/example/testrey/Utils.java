/*
 * Finds this machine's own address by walking the network interfaces in the order the platform
 * lists them; the three public methods differ only in which interfaces they accept.
 */
package rey.example.testrey;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Utils {

	/* The first address of this machine that isn't loopback, IPv4 when useIPv4; "" when none. */
	public static String getIPAddress(boolean useIPv4) {
		return address(useIPv4, null);
	}

	/* The same on a wired interface (eth...). */
	public static String getIPAddressLAN(boolean useIPv4) {
		return address(useIPv4, true);
	}

	/* The same on the other interfaces (wireless or mobile). */
	public static String getIPAddressWAN(boolean useIPv4) {
		return address(useIPv4, false);
	}

	private static String address(boolean useIPv4, Boolean wired) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// A null `wired` accepts every interface; true keeps only names starting with
				// "eth", and false keeps only the others.
				if (wired != null && wired != intf.getName().startsWith("eth")) continue;
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
						// Drops an IPv6 zone suffix, for example "fe80::1%wlan0" becomes
						// "fe80::1".
						return addr.getHostAddress().split("%")[0];
					}
				}
			}
		} catch (Exception e) {}
		// Reached when nothing matches or the lookup throws.
		return "";
	}
}
