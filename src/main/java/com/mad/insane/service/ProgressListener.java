/*
 * Callbacks for reporting a task's progress and its success or failure.
 */
package com.mad.insane.service;

public interface ProgressListener {

    void onProgress(int progress);

    void onSuccess();

    void onFailure();

}
