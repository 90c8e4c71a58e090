/*
 * Stand-in for the UPnP library's control point. search() finds the media servers that the
 * configuration names on this machine (no multicast); execute() runs an action callback.
 */
package org.teleal.cling.controlpoint;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.registry.Registry;

import java.io.File;

public class ControlPoint {
	private final AndroidUpnpServiceConfiguration configuration;
	private final Registry registry;

	public ControlPoint(AndroidUpnpServiceConfiguration configuration, Registry registry) {
		this.configuration = configuration;
		this.registry = registry;
	}

	public void search() {
		for (String path : configuration.getMediaServerFolders()) {
			File folder = new File(path);
			if (folder.isDirectory())
				registry.addDevice(new Device(folder.getName(),
						new Service(new UDAServiceType("ContentDirectory"), folder)));
		}
	}

	/**
	 * Runs the callback on the calling thread, unlike Cling, which runs it on its own executor.
	 */
	public void execute(ActionCallback callback) {
		callback.run();
	}
}
