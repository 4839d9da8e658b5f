/*
 * Stand-in for an Answers start checkout event. See Answers.java.
 */
package com.crashlytics.android.answers;

public class StartCheckoutEvent {

    @Override
    public String toString() {
        return "StartCheckout";
    }
}
