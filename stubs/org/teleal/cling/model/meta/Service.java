/*
 * Stand-in for the UPnP library's service. The stand-in's ContentDirectory serves one folder of
 * this machine.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.UDAServiceType;

import java.io.File;

public class Service {
	private final UDAServiceType type;
	private final File folder;

	public Service(UDAServiceType type, File folder) {
		this.type = type;
		this.folder = folder;
	}

	public UDAServiceType getServiceType() {
		return type;
	}

	public File getFolder() {
		return folder;
	}
}
