/*
 * Holds a private head Node, starting at null, and a private lock object; no methods use either.
 */
package com.obretor.util;

public class NodeList {

	private Node head = null;
	private Integer lock = new Integer(0);
	
}
