/*
 * Stand-in for the UPnP library's DIDL object: id and title of a container or item.
 */
package org.teleal.cling.support.model;

public abstract class DIDLObject {
	private final String id;
	private final String title;

	/**
	 * The parent id is dropped here, unlike Cling, which keeps it.
	 */
	protected DIDLObject(String id, String parentID, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
