/*
 * Stand-in for the UPnP library's DIDL content: the containers and items that a Browse returns.
 */
package org.teleal.cling.support.model;

import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

import java.util.ArrayList;
import java.util.List;

public class DIDLContent {
	private final List<Container> containers = new ArrayList<Container>();
	private final List<Item> items = new ArrayList<Item>();

	public List<Container> getContainers() {
		return containers;
	}

	public List<Item> getItems() {
		return items;
	}

	public void addContainer(Container container) {
		containers.add(container);
	}

	public void addItem(Item item) {
		items.add(item);
	}
}
