/*
 * Stand-in for a billing result: a response code, 0 for success. See IabHelper.java.
 */
package com.mad.insane.utils.innapp;

public class IabResult {

    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
