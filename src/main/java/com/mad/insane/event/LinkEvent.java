/*
 * Bus payload that carries a text message describing a link error.
 */
package com.mad.insane.event;

public class LinkEvent {

    public static class Error {
        public String message;

        public Error(String message) {
            this.message = message;
        }
    }
}
