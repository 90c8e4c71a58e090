/*
 * Stand-in for the UPnP library's standard service type, such as "ContentDirectory".
 */
package org.teleal.cling.model.types;

public class UDAServiceType {
	private final String type;

	public UDAServiceType(String type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UDAServiceType && ((UDAServiceType) o).type.equals(type);
	}

	@Override
	public int hashCode() {
		return type.hashCode();
	}
}
