/*
 * Stand-in for the UPnP library's response of a failed action (status code and message).
 */
package org.teleal.cling.model.message;

public class UpnpResponse {
	public UpnpResponse(int statusCode, String statusMessage) {
	}
}
