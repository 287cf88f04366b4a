/*
 * Stand-in for Firebase Crashlytics, a crash reporting service that is not served here. It sends
 * nothing anywhere: it keeps the custom keys and the exceptions it is given, so that a run can read
 * back what the app reported.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, Object> customKeys = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Throwable> recordedExceptions = Collections.synchronizedList(new ArrayList<>());

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, boolean value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, int value) {
        customKeys.put(key, value);
    }

    public void recordException(Throwable throwable) {
        if (throwable != null) recordedExceptions.add(throwable);
    }

    /** What the app has set so far, for reading back. */
    public Map<String, Object> getCustomKeys() {
        return customKeys;
    }

    /** What the app has recorded so far, for reading back. */
    public List<Throwable> getRecordedExceptions() {
        return recordedExceptions;
    }
}
