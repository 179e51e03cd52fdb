/*
 * Tracks how many activities exist and how many are visible, and turns the visible periods into
 * cached session events. When the visible count falls to zero, the session is stopped, stored in
 * MMKV, and a task is scheduled to push it to MbQueue after 30000 ms. Returning within that window
 * cancels the task and keeps the same session. Destroying the last activity commits the cache at
 * once.
 */
package com.velnera.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

class AppSessionManager {

    private static final String MMKV_SESSION = "session_cache";
    private static final long INTERVAL = 30 * 1000;

    private static AppSessionManager sInstance;

    private final MMKV mCacheMMKV;
    private int mActivityStartCount = 0;
    private int mActivityCreateCount = 0;
    private AppSession mAppSession;
    private TimerTask mTimerTask;

    private AppSessionManager() {
        mCacheMMKV = MMKV.mmkvWithID(MMKV_SESSION);
    }

    public static AppSessionManager getInstance() {
        if (sInstance == null) {
            synchronized (AppSessionManager.class) {
                if (sInstance == null) {
                    sInstance = new AppSessionManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Assumes a session is open, meaning onStart has run since the last commit.
     */
    public void onActive(String userID) {
        mAppSession.onActive(userID);
    }

    public void onCreate(Context context) {
        mActivityCreateCount++;
    }

    public void onStart(Context context) {
        // Cancels the pending commit only when the first activity becomes visible again.
        if (mActivityStartCount == 0 && mTimerTask != null) {
            MbExecutor.getInstance().cancel(mTimerTask);
            mTimerTask = null;
        }
        // A null session means the previous one was committed, so any leftover cached event is
        // pushed before a fresh session starts.
        if (mAppSession == null) {
            AppSessionManager.getInstance().commitCache();
            mAppSession = new AppSession();
            mAppSession.onStart();
        }
        mActivityStartCount++;
    }

    public void onStop(Context context) {
        mActivityStartCount--;
        if (mActivityStartCount == 0 && mAppSession != null) {
            mAppSession.onStop();
            cacheSession(context);
            mTimerTask = new TimerTask();
            MbExecutor.getInstance().commit(mTimerTask, INTERVAL);
        }
    }

    public void onDestroyed(Context context) {
        mActivityCreateCount--;
        if (mActivityCreateCount == 0) {
            if (mTimerTask != null) {
                MbExecutor.getInstance().cancel(mTimerTask);
            }
            commitCache();
        }
    }

    private void cacheSession(Context context) {
        final String sessionData = mAppSession.buildSessionEvent();
        mCacheMMKV.encode("session", sessionData);
    }

    private void clearSession() {
        mCacheMMKV.clear();
        mAppSession = null;
    }

    private String getCache() {
        return mCacheMMKV.decodeString("session");
    }

    /**
     * Pushing and clearing happen only when something is cached. Clearing drops the MMKV data and
     * the session, so the next onStart opens a new one.
     */
    private void commitCache() {
        final String cache = getCache();
        if (!TextUtils.isEmpty(cache)) {
            MbQueue.getInstance().push(cache);
            clearSession();
        }
    }

    private static class TimerTask extends MbExecutor.Task {

        private static final int TASK_ID = 1001;

        public TimerTask() {
            super(TASK_ID);
        }

        @Override
        public void run() {
            AppSessionManager.getInstance().commitCache();
        }
    }


}
