package com.belrotix.XbmcServerFree;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class OurIpAddress {
	/** This device's first non-loopback IPv4 address, or "" when it has none. */
	public static String getOurIpAddress() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
		} catch (NullPointerException e) {
			// no interfaces at all
		}
		return "";
	}
}
