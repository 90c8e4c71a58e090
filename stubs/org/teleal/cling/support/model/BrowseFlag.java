/*
 * Stand-in for the UPnP library's browse flag.
 */
package org.teleal.cling.support.model;

public enum BrowseFlag {
	METADATA, DIRECT_CHILDREN
}
