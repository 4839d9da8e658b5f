/*
 * Stand-in for an Answers content view event. See Answers.java.
 */
package com.crashlytics.android.answers;

public class ContentViewEvent {

    private String contentName;

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    @Override
    public String toString() {
        return "ContentView " + contentName;
    }
}
