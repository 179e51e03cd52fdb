/*
 * Stores event JSON strings both in an in-memory list and in an MMKV file, each under a rising
 * serial number kept in a second MMKV file. init reloads the stored events into the list, and
 * insert appends with a size cap. queryAll joins the list into one JSON array string, and clear
 * empties both stores.
 */
package com.velnera.analytics;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

class MbDatabase {

    private static final String MMKV_DATABASE = "event_db";
    private static final String MMKV_CONF = "event_conf";
    private static final String EVENT_KEY = "e_key";

    private static MbDatabase sInstance;

    private MMKV mDatabaseMMKV;
    private MMKV mConfigMMKV;
    private List<String> datas = new ArrayList<>();

    private MbDatabase() {

    }

    public static MbDatabase getInstance() {
        if (sInstance == null) {
            synchronized (MbDatabase.class) {
                if (sInstance == null) {
                    sInstance = new MbDatabase();
                }
            }
        }
        return sInstance;
    }

    /**
     * Must run before inserts can be persisted; until then mDatabaseMMKV is null and events stay
     * only in memory.
     */
    public void init() {
        mDatabaseMMKV = MMKV.mmkvWithID(MMKV_DATABASE);
        mConfigMMKV = MMKV.mmkvWithID(MMKV_CONF);
        if (mDatabaseMMKV != null) {
            String[] keys = mDatabaseMMKV.allKeys();
            if (keys != null && keys.length > 0) {
                for (String key : keys) {
                    if (!TextUtils.isEmpty(key)) {
                        datas.add(mDatabaseMMKV.decodeString(key));
                    }
                }
            }
        }
    }

    public void insert(String data) {
        if (datas == null) {
            datas = new ArrayList<>();
        }
        // A string identical to one already held is ignored, so duplicates are never stored twice.
        if (datas.contains(data)) {
            return;
        }
        // At the cap set by MbQueue.sCacheSize, the first list entry is dropped, along with the
        // first key that allKeys reports from storage.
        if (datas.size() >= MbQueue.sCacheSize) {
            datas.remove(0);
            if (mDatabaseMMKV != null) {
                String key = null;
                final String[] keys = mDatabaseMMKV.allKeys();
                if (keys != null && keys.length > 0) {
                    key = keys[0];
                }
                if (!TextUtils.isEmpty(key)) {
                    mDatabaseMMKV.remove(key);
                }
            }
        }
        datas.add(data);
        if (mDatabaseMMKV != null) {
            mDatabaseMMKV.encode(getSerialNumber(), data);
        }
    }

    public String queryAll() {
        StringBuilder builder = new StringBuilder();
        if (!datas.isEmpty()) {
            builder.append("[");
            for (String json : datas) {
                builder.append(json);
                builder.append(",");
            }
            // Drops the trailing comma, so entries {x} and {y} give [{x},{y}]. An empty list
            // yields an empty string rather than [].
            builder.delete(builder.length() - 1, builder.length());
            builder.append("]");
        }
        return builder.toString();
    }

    public long count() {
        if (datas != null) {
            return datas.size();
        }
        return 0;
    }

    public void clear() {
        datas.clear();
        if (mDatabaseMMKV != null) {
            // The serial counter in the config file is left alone, so new keys keep rising after a
            // clear.
            mDatabaseMMKV.clearAll();
        }
    }

    private synchronized String getSerialNumber() {
        long serialNo = mConfigMMKV.decodeInt(EVENT_KEY, 0);
        serialNo++;
        mConfigMMKV.encode(EVENT_KEY, serialNo);
        return String.valueOf(serialNo);
    }
}
