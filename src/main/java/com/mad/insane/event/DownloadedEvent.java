/*
 * Bus payloads: Add and Remove pair an InstaModel with the ScreenType list it affects, and Clear
 * names only the list. DownloadFileAsyncTask posts Add from the main thread after it records a new
 * download.
 */
package com.mad.insane.event;

import com.mad.insane.model.InstaModel;

public class DownloadedEvent {

    public static class Add {

        public InstaModel model;

        public ScreenType type;

        public Add(InstaModel model, ScreenType type) {
            this.model = model;
            this.type = type;
        }
    }

    public static class Remove {

        public InstaModel model;

        public ScreenType type;

        public Remove(InstaModel model, ScreenType type) {
            this.model = model;
            this.type = type;
        }
    }

    public static class Clear {

        public ScreenType type;

        public Clear(ScreenType type) {
            this.type = type;
        }
    }
}
