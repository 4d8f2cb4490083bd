/*
 * Receives one SendTask reply line as key, value and full line.
 */
package com.obretor.io;

public interface ReplyMessageHandler {
	
	public void handle(String key, String value, String msg);
}
