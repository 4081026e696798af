package de.daltalix.lib;

import org.json.JSONArray;

final class JsonArrays {

    /**
     * A new array of first's items followed by second's; neither argument is changed.
     */
    static JSONArray concat(JSONArray first, JSONArray second) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < first.length(); i++) {
            result.put(first.opt(i));
        }
        for (int i = 0; i < second.length(); i++) {
            result.put(second.opt(i));
        }
        return result;
    }
}
