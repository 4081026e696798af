/*
 * Filters a batch of queued event JSON objects by the IAB TCF consent state read from
 * SharedPreferences and returns a new array of the kept events, logging how many were dropped.
 * When GDPR applies, an event with a non-empty consent string survives only if FlagParser finds
 * the required vendor ids in it. When GDPR does not apply, every readable event is kept with a
 * fixed consent string written into it.
 */
package de.daltalix.lib;

import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConsentFilter {
    static JSONArray filterByConsent(final JSONArray events, final SharedPreferences prefs, final List<Integer> requiredVendorIds) {
        JSONArray filteredEvents = new JSONArray();

        // Empty input returns at once, without any logging.
        if (events.length() == 0) {
            return filteredEvents;
        }

        DebugLog.info("Consent filtering " + events.length() + " events.");

        for (int eventCount = 0; eventCount < events.length(); eventCount++) {
            try {
                // get single event from array
                JSONObject evt = events.getJSONObject(eventCount);

                // A missing IABTCF_gdprApplies key defaults to 1, so absent preferences are
                // treated as GDPR applying.
                if (prefs.getInt("IABTCF_gdprApplies", 1) == 1) {
                    if (evt.has("consent")) {
                        String vendorFlags = evt.getString("consent");

                        // Events with no consent key or with an empty consent string are kept
                        // without a vendor check.
                        if (!vendorFlags.isEmpty()) {
                            boolean matchedRequiredFlags = FlagParser.hasRequiredFlags(vendorFlags, requiredVendorIds);
                            if (matchedRequiredFlags) {
                                filteredEvents.put(evt);
                            }
                        } else {
                            filteredEvents.put(evt);
                        }
                    } else {
                        filteredEvents.put(evt);
                    }
                } else {
                    // getJSONObject returns the stored object, so this overwrite also changes the
                    // event inside the input array.
                    evt.put("consent", "0303FF03FF");
                    filteredEvents.put(evt);
                }
            } catch (JSONException je) {
                // An event that cannot be read or checked is left out of the result instead of
                // aborting the whole batch.
                DebugLog.warn(je + " when consent filtering events:" + je.getMessage());
                // because of invalid event skip this one
            } catch (Exception ex) {
                DebugLog.warn(ex + " when consent filtering events:" + ex.getMessage());
                // because of some error skip this one
            }
        }

        if (filteredEvents.length() == 0) {
            DebugLog.info("All " + events.length() + " events enqueued for dispatching did not pass the consent validation and will be deleted.");
        } else {
            // For example, 10 queued events with 7 kept logs "Removed 3" and "Keeping 7 ... out of
            // 10".
            int filteredEventAmount = events.length() - filteredEvents.length();
            DebugLog.info("Removed " + filteredEventAmount + " events that did not pass the consent validation.");
            DebugLog.info("Keeping " + filteredEvents.length() + " consent filtered events out of " + events.length() + " total enqueued events.");
        }

        return filteredEvents;
    }
}
