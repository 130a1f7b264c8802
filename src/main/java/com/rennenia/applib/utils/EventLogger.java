/*
 * A lazily created singleton whose track and record methods write one info line under the tag
 * EventLogger, joining the fields with slashes. For example, track("AppLib", "registered", pkg, 1)
 * logs AppLib/registered/pkg/1. The context passed to getInstance is not kept.
 */
package com.rennenia.applib.utils;

import android.content.Context;
import android.util.Log;

/**
 * Logs the library's events. No analytics service is there to send them to.
 */
public class EventLogger {

    private static EventLogger instance;

    public static synchronized EventLogger getInstance(Context c) {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    public void track(String category, String action, String label, long value) {
        Log.i("EventLogger", category + "/" + action + "/" + label + "/" + value);
    }

    public void record(int method, String action, String label, long value) {
        Log.i("EventLogger", "method " + method + "/" + action + "/" + label + "/" + value);
    }
}
