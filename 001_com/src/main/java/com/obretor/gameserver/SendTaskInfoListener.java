package com.obretor.gameserver;

/**
 * Callbacks through which SendTask reports failures to the client.
 */
public interface SendTaskInfoListener {
    public void error(String errName, String errMessage, Throwable e);
    public void reportError(String errMessage);
    public void helloFailed(String fname);
}
