/*
 * Stand-in for the UPnP library's device: a media server with its services.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.UDAServiceType;

public class Device {
	private final String name;
	private final Service[] services;

	public Device(String name, Service... services) {
		this.name = name;
		this.services = services;
	}

	public String getDisplayString() {
		return name;
	}

	public Service[] getServices() {
		return services;
	}

	public Service findService(UDAServiceType type) {
		for (Service s : services)
			if (s.getServiceType().equals(type))
				return s;
		return null;
	}
}
