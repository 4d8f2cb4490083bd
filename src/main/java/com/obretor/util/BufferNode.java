/*
 * A Node subclass whose only constructor calls the Node constructor and adds no state.
 */
package com.obretor.util;

public class BufferNode extends Node {
	
	
	public BufferNode() {
		super();
	}
}
