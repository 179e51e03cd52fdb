/*
 * Times one app usage session and turns it into an "a_session" event carrying boot time, duration
 * and user id. The fields are filled in the order onStart, onActive, onStop, and buildSessionEvent
 * then reads them.
 */
package com.velnera.analytics;

import java.util.HashMap;
import java.util.Map;

class AppSession {

    private static final String KEY_UID = "uid";
    private static final String KEY_BOOT_TIME = "btm";
    private static final String KEY_DURATION = "dur";

    private long mStartTime = 0;
    private long mActiveTime = 0;
    private long mBootDuration = 0;
    private long mDuration = 0;
    private String mUserID = null;

    public AppSession() {

    }

    public void onStart() {
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
    }

    public void onActive(String uid) {
        mUserID = uid;
        // Boot time is taken at the first activation only: a session started at 1000 ms and
        // activated at 1500 ms gives 500.
        if (mBootDuration == 0) {
            mActiveTime = System.currentTimeMillis();
            mBootDuration = mActiveTime - mStartTime;
        }
    }

    public void onStop() {
        // Measured from the first start, so a session that resumes and stops again reports the
        // whole span.
        mDuration = System.currentTimeMillis() - mStartTime;
    }

    public String buildSessionEvent() {
        Map<String, Object> eventData = new HashMap<>();
        eventData.put(KEY_BOOT_TIME, mBootDuration);
        eventData.put(KEY_DURATION, mDuration);
        eventData.put(KEY_UID, mUserID);
        return EventFormatter.build("a_session", eventData);
    }
}
