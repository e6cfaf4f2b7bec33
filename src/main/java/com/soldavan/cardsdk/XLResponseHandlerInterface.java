/*
 * Contract for a response handler that takes start, progress, success, failure and finish
 * notifications, carries an arbitrary tag, and can switch to synchronous mode.
 */
package com.soldavan.cardsdk;

public interface XLResponseHandlerInterface {
    public void setUseSynchronousMode(boolean sync);
    public boolean getUseSynchronousMode();
    public void sendSuccessMessage(Object responseBody);
    public void sendFailureMessage(Object responseBody);
    public void sendPrgressMessage(int status, String endpoint);
    public void sendStartMessage();
    public void sendFinishMessage();
    public Object getTag();
    public void setTag(Object tag);
}
