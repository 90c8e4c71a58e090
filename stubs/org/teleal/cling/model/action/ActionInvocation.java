/*
 * Stand-in for the UPnP library's action invocation (the action that ran).
 */
package org.teleal.cling.model.action;

public class ActionInvocation {
	public ActionInvocation(String action) {
	}
}
