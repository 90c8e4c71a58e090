/*
 * Stand-in for the UPnP library's Android binder interface (the library is served by no registry
 * here): the registry of found media servers and the control point that searches and browses.
 */
package org.teleal.cling.android;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public interface AndroidUpnpService {
	Registry getRegistry();

	ControlPoint getControlPoint();
}
