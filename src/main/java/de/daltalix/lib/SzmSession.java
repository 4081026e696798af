/*
 * Gives the SZM session. getInstance creates one shared instance on first use. Each initIOLSession
 * overload fills in the arguments it lacks and ends in the seven-argument form, which hands them
 * with the SZM type to initIOLSessionInternal. A missing hybrid identifier or customer data
 * becomes null, device ids default to off, and the overloads without a Context pass null for it.
 */
package de.daltalix.lib;

import android.content.Context;

/**
 * An {@link IOLSession} of the type {@link IOLSessionType#SZM}. The SzmSession is a singleton class.
 */
class SzmSession extends IOLSession {

    private static final IOLSessionType sessionType = IOLSessionType.SZM;

    private static SzmSession instance;

    /**
     * Later calls get the same object until the field is set back to null, as LibraryState.reset
     * does by reflection.
     */
    static IOLSession getInstance() {
        if (instance == null) {
            instance = new SzmSession();
        }
        return instance;
    }

    @Override
    public void initIOLSession(final Context context, final String offerIdentifier, final String hybridIdentifier,
                               final String customerData, final boolean debugMode, final boolean deviceIDsEnabled,
                               final IOLSessionPrivacySetting privacySetting) {
        // Only this overload reaches initIOLSessionInternal, and it adds the same SZM type that
        // getType returns.
        initIOLSessionInternal(context, sessionType, offerIdentifier, hybridIdentifier, customerData, debugMode,
                deviceIDsEnabled, privacySetting);
    }

    @Override
    public void initIOLSession(final Context context, final String offerIdentifier, final String hybridIdentifier,
                               final String customerData, final boolean debugMode,
                               final IOLSessionPrivacySetting privacySetting) {
        // Device ids are disabled when the caller does not choose.
        initIOLSession(context, offerIdentifier, hybridIdentifier, customerData, debugMode, false, privacySetting);
    }

    @Override
    public void initIOLSession(final Context context, final String offerIdentifier, final boolean debugMode,
                               final IOLSessionPrivacySetting privacySetting) {
        initIOLSession(context, offerIdentifier, null, null, debugMode, privacySetting);
    }

    @Override
    public void initIOLSession(final String offerIdentifier, final String hybridIdentifier, final String customerData,
                               final boolean debugMode, final boolean deviceIDsEnabled,
                               final IOLSessionPrivacySetting privacySetting) {
        // No Context is given here, so null goes on to initIOLSessionInternal unchanged.
        initIOLSession(null, offerIdentifier, hybridIdentifier, customerData, debugMode, deviceIDsEnabled, privacySetting);
    }

    @Override
    public void initIOLSession(final String offerIdentifier, final String hybridIdentifier, final String customerData,
                               final boolean debugMode, final IOLSessionPrivacySetting privacySetting) {
        initIOLSession(null, offerIdentifier, hybridIdentifier, customerData, debugMode, false, privacySetting);
    }

    @Override
    public void initIOLSession(final String offerIdentifier, final boolean debugMode,
                               final IOLSessionPrivacySetting privacySetting) {
        // Chains through the five-argument overload, so hybrid identifier and customer data are
        // null and device ids are off.
        initIOLSession(null, offerIdentifier, null, null, debugMode, privacySetting);
    }

    @Override
    protected IOLSessionType getType() {
        return sessionType;
    }
}
