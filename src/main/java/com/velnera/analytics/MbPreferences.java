/*
 * Wraps one MMKV store opened by name, so instances made with the same name share the same stored
 * data.
 */
package com.velnera.analytics;

import com.tencent.mmkv.MMKV;

class MbPreferences {

    private final MMKV mPreferenceMMKV;

    MbPreferences(String name) {
        mPreferenceMMKV = MMKV.mmkvWithID(name);
    }

    public void putString(String key, String value) {
        if (mPreferenceMMKV != null) {
            mPreferenceMMKV.encode(key, value);
        }
    }

    public String getString(String key) {
        if (mPreferenceMMKV != null) {
            return mPreferenceMMKV.decodeString(key);
        }
        // When no store was opened, string reads give an empty string, long reads give 0L, and
        // every write is silently skipped.
        return "";
    }

    public void putLong(String key, long value) {
        if (mPreferenceMMKV != null) {
            mPreferenceMMKV.encode(key, value);
        }
    }

    public Long getLong(String key) {
        if (mPreferenceMMKV != null) {
            return mPreferenceMMKV.decodeLong(key);
        }
        return 0L;
    }

    public void clear() {
        if (mPreferenceMMKV != null) {
            mPreferenceMMKV.clear();
        }
    }

}
