/*
 * Holds one NodeList, created with the buffer and exposed as a public field.
 */
package com.obretor.util;

public class Buffer {
	public NodeList nodes = new NodeList();
}
