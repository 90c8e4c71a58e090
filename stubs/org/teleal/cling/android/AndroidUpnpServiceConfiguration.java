/*
 * Stand-in for the UPnP library's Android configuration. Instead of the network it names the
 * media servers on this machine: the system property "upnp.mediaservers" lists local folders,
 * separated by the path separator, and each folder is served as one media server.
 */
package org.teleal.cling.android;

import android.net.wifi.WifiManager;

import java.io.File;

public class AndroidUpnpServiceConfiguration {
	public static final String MEDIA_SERVERS = "upnp.mediaservers";

	/**
	 * The Wi-Fi manager is ignored here, unlike in Cling.
	 */
	public AndroidUpnpServiceConfiguration(WifiManager wifiManager) {
	}

	public String[] getMediaServerFolders() {
		String folders = System.getProperty(MEDIA_SERVERS, "");
		return folders.length() == 0 ? new String[0] : folders.split(File.pathSeparator);
	}
}
