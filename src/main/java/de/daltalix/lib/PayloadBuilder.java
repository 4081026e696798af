/*
 * Assembles the JSON request body for an event batch. The constructor snapshots session settings,
 * loads the config and stats, and gathers DeviceInfo. Each add method puts one named section into
 * a shared payload object and returns the builder for chaining, and calling an add method twice
 * replaces its section. build adds the protocol version and returns that same object, so an add
 * call made afterwards still changes what the caller holds.
 */
package de.daltalix.lib;

import android.content.Context;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PayloadBuilder {

    private final JSONObject payload;
    private final String offerIdentifier;
    private final String hybridIdentifier;
    private final String customerData;
    private final DeviceInfo deviceInfo;
    private final Context appContext;
    private final IolStats statsCollector;
    private final IOLConfig config;
    private final boolean debugMode;
    private final String privacyType;
    private final IOLSessionType sessionType;

    PayloadBuilder(Context context, IOLSessionType sessionType) {
        // Only the application context is kept, not the context passed in.
        appContext = context.getApplicationContext();
        config = IOLConfig.loadConfig(appContext, sessionType);
        debugMode = IOLSession.isDebugModeEnabled();
        offerIdentifier = IOLSession.getSessionForType(sessionType).getOfferIdentifier();
        hybridIdentifier = IOLSession.getSessionForType(sessionType).getHybridIdentifier();
        customerData = IOLSession.getSessionForType(sessionType).getCustomerData();
        IOLSessionPrivacySetting privacySetting = IOLSession.getSessionForType(sessionType).getPrivacySetting();
        // Device details and ids are captured once per builder, using the session's privacy
        // setting and the config's hashing type.
        deviceInfo =  new DeviceInfo(appContext, privacySetting, config.getHashingType());

        statsCollector = IolStats.load(appContext, sessionType);

        // Without a privacy setting, the library section reports an empty string.
        privacyType = privacySetting != null ? privacySetting.privacyType : "";

        this.sessionType = sessionType;
        payload = new JSONObject();
    }

    private JSONObject buildClient() throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject screen = new JSONObject();

        result.put("osIdentifier", "android");
        // Copies the hashed id map into a nested object.
        result.put("uuids", new JSONObject(deviceInfo.uuids));

        // screen
        screen.put("resolution", deviceInfo.screenSize);
        screen.put("dpi", deviceInfo.dpi);
        screen.put("size", deviceInfo.screenLayout);
        result.put("screen", screen);

        result.put("language", deviceInfo.language);

        result.put("country", deviceInfo.country);

        result.put("osVersion", deviceInfo.osVersion);

        // The platform field gets the comma-joined device model. In the carrier put below,
        // org.json removes a key put with null, so a missing carrier leaves the field out.
        result.put("platform", deviceInfo.deviceModel);

        // carrier
        result.put("carrier", deviceInfo.carrier);

        // The connection type is read when this section is built, not in the constructor. The
        // network field is left out when the device is disconnected or the type is unknown.
        ConnectionUtils.ConnectionType conn = ConnectionUtils.getConnectionType(appContext);
        if (conn != ConnectionUtils.ConnectionType.NOT_CONNECTED && conn != ConnectionUtils.ConnectionType.UNKNOWN) {
            result.put("network", conn.getValue());
        }

        return result;
    }

    private JSONObject buildLibrary() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("libVersion", "2.4.0");
        result.put("configVersion", config.getConfigVersion());
        result.put("privacySetting", privacyType);
        result.put("offerIdentifier", offerIdentifier);

        // optional
        if (debugMode) {
            // Only present in debug mode; otherwise the key is absent rather than false.
            result.put("debug", true);
        }

        return result;
    }

    private JSONObject buildUser() throws JSONException {
        JSONObject result = new JSONObject();
        // Consent is read from the session when addUser is called, unlike the values captured in
        // the constructor. A null consent leaves the key out.
        String consent = IOLSession.getSessionForType(sessionType).getConsent();
        result.put("consent", consent);
        return result;
    }

    PayloadBuilder addApplication() throws JSONException {
        JSONObject application = new JSONObject();
        application.put("bundleIdentifier", deviceInfo.packageName);
        // The integer version code, which is -1 when the package lookup failed.
        application.put("bundleVersion", deviceInfo.versionCode);
        payload.put("application", application);
        return this;
    }

    PayloadBuilder addClient() throws JSONException {
        JSONObject client = buildClient();
        payload.put("client", client);
        return this;
    }

    PayloadBuilder addLibrary() throws JSONException {
        JSONObject library = buildLibrary();
        payload.put("library", library);
        return this;
    }

    PayloadBuilder addStats() throws JSONException {
        JSONObject stats = new JSONObject();
        stats.put("overallDroppedEvents", statsCollector.getDroppedEvents());

        if (debugMode) {
            Date expiryDate =  ConfigManager.ConfigExpiryStore.readExpiryDate(appContext, sessionType);
            // Milliseconds become whole seconds, for example 90061500 becomes 90061.
            stats.put("IOLConfigTTL", expiryDate.getTime() / 1000L);
        }

        payload.put("stats", stats);
        return this;
    }

    PayloadBuilder addUser() throws JSONException {
        JSONObject user = buildUser();
        payload.put("user", user);
        return this;
    }

    JSONObject build() throws JSONException {
        // Adds protocolVersion to the shared object and returns that object itself.
        payload.put("protocolVersion", 1);
        return payload;
    }

    PayloadBuilder addEvents(JSONArray events) throws JSONException {
        // The array is stored by reference, so changes made to it after this call show up in the
        // payload.
        payload.put("events", events);
        return this;
    }

    /**
     * Returns the payload as built so far, without adding protocolVersion.
     */
    JSONObject getPayload() {
        return payload;
    }
}
