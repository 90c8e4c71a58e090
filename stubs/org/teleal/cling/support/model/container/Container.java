/*
 * Stand-in for the UPnP library's DIDL container (a folder of a media server).
 */
package org.teleal.cling.support.model.container;

import org.teleal.cling.support.model.DIDLObject;

public class Container extends DIDLObject {
	public Container(String id, String parentID, String title) {
		super(id, parentID, title);
	}
}
