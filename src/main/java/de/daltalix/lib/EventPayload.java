/*
 * Builds the JSON object for one event at construction time. It holds the identifier and state,
 * the current timestamp, the network type when it is known, optional consent fields, category,
 * comment and a parameter object. The identifier and state are also kept as fields for the
 * getters, and toString returns the JSON text.
 */
package de.daltalix.lib;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class EventPayload {
    private final JSONObject json;
    private final String identifier;
    private final String state;

    /**
     * A failure while filling the JSON is only logged. The keys added before it stay in place, so
     * the resulting object can be partial.
     */
    EventPayload(final IOLEvent event, final String deviceIdentifier, final ProcessingStatus processingStatus) {
        this.identifier = event.identifier;
        this.state = event.state;

        this.json = new JSONObject();
        try {
            this.json.put("identifier", event.getIdentifier());
            this.json.put("state", event.getState());

            final double nowInSeconds = System.currentTimeMillis() / 1000.0;
            // Seconds since the epoch, floored to three decimal places, which is millisecond
            // resolution.
            this.json.put("timestamp", new BigDecimal(nowInSeconds).setScale(3, BigDecimal.ROUND_FLOOR));

            ConnectionUtils.ConnectionType connectionType = ConnectionUtils.getConnectionType(event.context);
            if (connectionType != ConnectionUtils.ConnectionType.UNKNOWN) {
                this.json.put("network", connectionType.getValue());
            }

            if (deviceIdentifier != null) {
                this.json.put("consent", deviceIdentifier);
            }

            if (processingStatus != null) {
                // The enum's ordinal is sent, so reordering the ProcessingStatus constants changes
                // the value that goes to the server.
                this.json.put("autoConsentState", processingStatus.ordinal());
            }

            // putOpt skips null values, so a missing category or comment leaves its key out
            // entirely.
            this.json.putOpt("category", event.getCategory());
            this.json.putOpt("comment", event.getComment());

            // Custom parameters are serialised to a JSON string and stored under "customParameter"
            // inside the predefined parameters. This writes into the event's own map, creating it
            // if it is null, so the event itself is changed.
            if (event.getCustomParams() != null) {
                final Map<String, String> customParams = event.getCustomParams();
                final JSONObject customParamsObject = new JSONObject(customParams);
                if (event.getPredefinedParams() == null) {
                    event.setPredefinedParams(new HashMap<String, String>());
                }
                event.getPredefinedParams().put("customParameter", customParamsObject.toString());
            }

            if (event.getPredefinedParams() != null) {
                this.json.putOpt("parameter", new JSONObject(event.getPredefinedParams()));
            }
        } catch (final JSONException e) {
            DebugLog.error(e + " when creating event(" + event.identifier + " " + event.state + "): " + e.getMessage());
        } catch (final Exception e) {
            DebugLog.error(e + " when creating event(" + event.identifier + " " + event.state + "): " + e.getMessage());
        }
    }

    /**
     * optLong truncates the decimal seconds to a whole number. A missing or unparseable value
     * gives 0.
     */
    static final long getTimestamp(final JSONObject eventJson) {
        return eventJson.optLong("timestamp", 0);
    }

    @Override
    public final String toString() {
        return this.json.toString();
    }

    String getIdentifier() {
        return identifier;
    }

    String getState() {
        return state;
    }

    JSONObject getJson() {
        return json;
    }
}
