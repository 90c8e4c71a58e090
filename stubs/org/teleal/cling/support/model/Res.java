/*
 * Stand-in for the UPnP library's resource of an item: the URL its content is fetched from.
 */
package org.teleal.cling.support.model;

public class Res {
	private final String value;

	public Res(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
