/*
 * Stand-in for the UPnP library's action invocation: the name of the action that ran.
 */
package org.teleal.cling.model.action;

public class ActionInvocation {
	private final String action;

	public ActionInvocation(String action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return action;
	}
}
