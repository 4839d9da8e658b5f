/*
 * Selects the photo list or the video list that an event concerns.
 */
package com.mad.insane.event;

public enum ScreenType {
    PHOTO, VIDEO
}
