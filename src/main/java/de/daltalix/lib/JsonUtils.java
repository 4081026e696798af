package de.daltalix.lib;

import org.json.JSONArray;
import org.json.JSONObject;

final class JsonUtils {

    /**
     * A new array without the events whose timestamp is more than cacheTtl seconds in the past.
     */
    static JSONArray filterExpired(JSONArray events, long cacheTtl) {
        final long now = System.currentTimeMillis() / 1000L;
        JSONArray result = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null && now - EventPayload.getTimestamp(event) <= cacheTtl) {
                result.put(event);
            }
        }
        return result;
    }
}
