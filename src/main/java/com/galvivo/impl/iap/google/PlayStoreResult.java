package com.galvivo.impl.iap.google;

/**
 * Result of a Play billing call: the billing response code (0 is success) and a message.
 */
public class PlayStoreResult {

    int mResponse;
    String mMessage;

    public PlayStoreResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == PlayStoreHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "PlayStoreResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
