package com.lanvalia.activity;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.item.Item;

/**
 * One row of a media server's content: the server itself (its root container), a container or an
 * item, with the ContentDirectory service it came from. It shows its title.
 */
public class ContentItem {
	private Service service;
	private DIDLObject content;
	private String title;

	public ContentItem(Device device) {
		// The server row lists the ContentDirectory service, and every row below it reuses that
		// service.
		service = device.findService(new UDAServiceType("ContentDirectory"));
		title = device.getDisplayString();
	}

	public ContentItem(DIDLObject content, Service service) {
		this.content = content;
		this.service = service;
		title = content.getTitle();
	}

	public Service getService() {
		return service;
	}

	/**
	 * A server's root container has the id "0".
	 */
	public String getId() {
		return content == null ? "0" : content.getId();
	}

	public boolean isContainer() {
		// The server row has no content and counts as a container, so clicking it browses the
		// server's root.
		return !(content instanceof Item);
	}

	public Item getItem() {
		// Only for rows where isContainer is false; a container's content would fail this cast.
		return (Item) content;
	}

	@Override
	public String toString() {
		return title;
	}
}
