/*
 * Callbacks made by Message.run on its own thread: start, extra writing, sent, HTTP error, each
 * record, blocked or error, then finished.
 */
package com.obretor.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface MessageListener {
	public void onWrite(Message msg, DataOutputStream out);
	
	public void onRecord(Message msg, long id, short type, String text, DataInputStream in);
	
	public void onStart(Message msg);
	
	public void onSent(Message msg);
	
	public void onFinished(Message msg);
	
	public void onHttpError(Message msg, int code, String description);
	
	public void onBlocked(Message msg);
	
	public void onError(Message msg, Throwable error);
}
