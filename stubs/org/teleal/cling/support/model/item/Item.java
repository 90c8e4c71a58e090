/*
 * Stand-in for the UPnP library's DIDL item (a picture of a media server) with its resource.
 */
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.Res;

public class Item extends DIDLObject {
	private final Res resource;

	public Item(String id, String parentID, String title, Res resource) {
		super(id, parentID, title);
		this.resource = resource;
	}

	public Res getFirstResource() {
		return resource;
	}
}
