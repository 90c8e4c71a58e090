/*
 * Stand-in for the UPnP library's ContentDirectory Browse action. The stand-in's media server
 * lists its folder on this machine: an object id is "0" for the served folder or the path of a
 * sub-folder; sub-folders come back as containers, picture files as items whose resource is a
 * file: URL. A container that can't be listed fails the action.
 */
package org.teleal.cling.support.contentdirectory.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

import java.io.File;
import java.util.Arrays;

public abstract class Browse extends ActionCallback {
	public enum Status {
		OK
	}

	private final String objectId;

	/**
	 * The flag is ignored and the children are always listed, even for METADATA, which in Cling
	 * returns only the object itself.
	 */
	public Browse(Service service, String objectId, BrowseFlag flag) {
		super(service);
		this.objectId = objectId;
	}

	public void run() {
		ActionInvocation invocation = new ActionInvocation("Browse");
		File folder = "0".equals(objectId) ? service.getFolder() : new File(objectId);
		File[] files = folder.listFiles();
		if (files == null) {
			failure(invocation, new UpnpResponse(701, "No such object"), "No such object: " + objectId);
			return;
		}
		Arrays.sort(files);
		DIDLContent didl = new DIDLContent();
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (f.isHidden())
				continue;
			if (f.isDirectory())
				didl.addContainer(new Container(f.getPath(), objectId, f.getName()));
			else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".bmp"))
				didl.addItem(new Item(f.getPath(), objectId, f.getName(), new Res(f.toURI().toString())));
		}
		received(invocation, didl);
		updateStatus(Status.OK);
	}

	public abstract void received(ActionInvocation actionInvocation, DIDLContent didl);

	public abstract void updateStatus(Status status);

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
