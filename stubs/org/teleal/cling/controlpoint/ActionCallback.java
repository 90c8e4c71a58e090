/*
 * Stand-in for the UPnP library's action callback: an action on a service, run by the control
 * point.
 */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.meta.Service;

public abstract class ActionCallback implements Runnable {
	protected final Service service;

	protected ActionCallback(Service service) {
		this.service = service;
	}
}
