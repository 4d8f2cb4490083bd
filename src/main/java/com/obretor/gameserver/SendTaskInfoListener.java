/*
 * Callbacks through which SendTask reports errors, info texts and help requests.
 */
package com.obretor.gameserver;

public interface SendTaskInfoListener {
    public void showError(String errName, String errMessage, Throwable e);
    public void showInfo(String errMessage);
    public void showHelp(String fname);
}
