/*
 * Sends one binary message by HTTP POST and streams typed records back to a MessageListener. run
 * writes id, type and text, lets the listener add more, then reads records until one whose text is
 * END, passing each to the listener with the stream; every outcome ends in onFinished and close.
 */
package com.obretor.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Message implements Runnable {

	public String url;
	
	public long id;
	public short type;
	public String text;
	
	public HttpConnection connection;
	
	public DataOutputStream output;
	public DataInputStream input;
	
	public MessageListener listener;
	
	/**
	 * Closes input, output and connection in that order, ignoring errors and nulling each, so a
	 * second call does nothing.
	 */
	private void close() {
		
		if (input != null) {
            try { input.close(); } catch (Throwable w) {}
            input = null;
        }
		
		if (output != null) {
			try {output.close(); } catch (Throwable w) {}
			output = null;
		}

		 if (connection != null) {
             try { connection.close(); } catch (Throwable w) { }
             connection = null;
         }
	}
	
	
	public void run() {
		
		listener.onStart(this);
		
		try {
			
			connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            
            // Enviar la información del mensaje
            // id
            // type
            // String (long string)
            output = connection.openDataOutputStream();
            output.writeLong(id);
            output.writeShort(type);
            output.writeUTF(text);
            
            // The listener may write extra data after the header, before the flush.
            listener.onWrite(this, output);
            
            output.flush();
            listener.onSent(this);
            
            // A non-200 status is reported but the body is still read.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            	listener.onHttpError(this, connection.getResponseCode(), connection.getResponseMessage());
            }
            
            input = connection.openDataInputStream(); 
            if (input != null) {
	            while (true) {
	            	// Each record is a long, a short and a UTF string; the listener gets the
	            	// stream to read any extra payload, and an end of stream before END throws and
	            	// reaches onError.
	            	long recordId = input.readLong();
	            	short recordType = input.readShort();
	            	String recordText = input.readUTF();
	            	
	            	if (recordText.equals("END")) {
	            		break;
	            	}
	            	
	            	listener.onRecord(this, recordId, recordType, recordText, input);
	            }
            }
            
            close();
            
		} catch (IOException e) {
			
			// A "network locked" IO error or a SecurityException counts as blocked, other failures
			// as errors.
			if ("network locked".equals(e.getMessage())) {
				listener.onBlocked(this);
			} else {
				listener.onError(this, e);
			}
		} catch (SecurityException e2) {
			listener.onBlocked(this);
		} catch (Throwable t) {
			listener.onError(this, t);
		} finally {
			// onFinished runs before the final close on every path.
			listener.onFinished(this);
			close();
		}
	}
}
