/*
 * Serialises an event as a flat JSON object string: the event id under "id", the server-adjusted
 * time under "tm", then each entry of the map.
 */
package com.velnera.analytics;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class EventFormatter {

    private static final String KEY_EVENT_ID = "id";
    private static final String KEY_TIMESTAMP = "tm";

    public static String build(String id, Map<String, Object> eventData) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_EVENT_ID, id);
            jsonObject.put(KEY_TIMESTAMP, DeviceInfo.getNetTime());
            // Entries are copied after id and tm, so a map key with either of those names replaces
            // them.
            for (String key : eventData.keySet()) {
                jsonObject.put(key, eventData.get(key));
            }
        } catch (JSONException ignored) {

        }
        return jsonObject.toString();
    }

}
