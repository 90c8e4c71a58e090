/*
 * Stand-in for the UPnP library's registry listener: told of each media server as it is found.
 */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.Device;

public class DefaultRegistryListener {
	public void deviceAdded(Registry registry, Device device) {
	}
}
