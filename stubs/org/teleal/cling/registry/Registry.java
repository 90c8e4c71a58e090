/*
 * Stand-in for the UPnP library's registry: the media servers found so far, and the listeners
 * told of each new one.
 */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Registry {
	private final List<Device> devices = new ArrayList<Device>();
	private final List<DefaultRegistryListener> listeners = new ArrayList<DefaultRegistryListener>();

	public synchronized Collection<Device> getDevices() {
		return new ArrayList<Device>(devices);
	}

	public synchronized void addListener(DefaultRegistryListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(DefaultRegistryListener listener) {
		listeners.remove(listener);
	}

	public void addDevice(Device device) {
		List<DefaultRegistryListener> told;
		synchronized (this) {
			for (Device d : devices)
				if (d.getServices()[0].getFolder().equals(device.getServices()[0].getFolder()))
					return;
			devices.add(device);
			told = new ArrayList<DefaultRegistryListener>(listeners);
		}
		// Listeners run on the adding thread once the lock is released, whereas Cling hands each
		// notification to its registry listener executor.
		for (DefaultRegistryListener listener : told)
			listener.deviceAdded(this, device);
	}
}
