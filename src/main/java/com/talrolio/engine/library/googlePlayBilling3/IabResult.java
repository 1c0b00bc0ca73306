/*
 * Response and message are fixed at construction. Only BILLING_RESPONSE_RESULT_OK succeeds, so
 * every other code, the helper's negative ones included, is a failure.
 */
package com.talrolio.engine.library.googlePlayBilling3;

/** The outcome of a billing operation: a response code (the service's, or the helper's own
 *  negative IABHELPER_ ones) and a message. */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() { return response == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + message + " (response " + response + ")"; }
}
