package com.mad.insane;

import android.app.Application;

import com.mad.insane.utils.innapp.IabHelper;
import com.squareup.otto.Bus;

import io.realm.Realm;

/**
 * Holds what the screens, services and the download task share for the life of the process.
 */
public class InsaneApp extends Application {

    /**
     * Event bus between the fetch and download code and the screens. Posts and registrations run
     * on the main thread.
     */
    public static Bus BUS;

    /**
     * Billing helper. MainActivity sets it up; it is null until then.
     */
    public static IabHelper iabHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        BUS = new Bus();
        Realm.init(this);
    }
}
