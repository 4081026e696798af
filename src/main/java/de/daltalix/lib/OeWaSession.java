/*
 * Provides one lazily created IOLSession fixed to the OEWA type. Every initIOLSession overload
 * funnels into initIOLSessionInternal with that type. Omitted hybridIdentifier and customerData
 * become null, omitted deviceIDsEnabled becomes false, and overloads without a context pass a null
 * context. getInstance creates the instance on its first call and returns that same object
 * afterwards.
 */
package de.daltalix.lib;

import android.content.Context;

/**
 * An {@link IOLSession} of the type {@link IOLSessionType#OEWA}. The OeWaSession is a singleton class.
 */
class OeWaSession extends IOLSession {

    /**
     * The session type of this session.
     */
    private static final IOLSessionType sessionType = IOLSessionType.OEWA;

    /**
     * Set only by getInstance.
     */
    private static OeWaSession instance;

    @Override
    public void initIOLSession(final String offerIdentifier,
                               final boolean debugMode,
                               final IOLSessionPrivacySetting privacySetting) {
        // With a null first argument, this resolves to the six-argument overload that takes a
        // Context, so the call ends in initIOLSessionInternal with a null context.
        initIOLSession(null, offerIdentifier, null, null, debugMode, privacySetting);
    }

    /**
     * Singleton
     */
    static IOLSession getInstance() {
        if (instance == null) {
            instance = new OeWaSession();
        }
        return instance;
    }

    /**
     * The seven-argument call below resolves to the Context overload that takes deviceIDsEnabled,
     * with a null context.
     */
    @Override
    public void initIOLSession(final String offerIdentifier,
                               final String hybridIdentifier,
                               final String customerData,
                               final boolean debugMode,
                               final IOLSessionPrivacySetting privacySetting) {
        // Overloads without deviceIDsEnabled always pass false.
        initIOLSession(null, offerIdentifier, hybridIdentifier, customerData, debugMode, false, privacySetting);
    }

    @Override
    public void initIOLSession(final String offerIdentifier,
                               final String hybridIdentifier,
                               final String customerData,
                               final boolean debugMode,
                               final boolean deviceIDsEnabled,
                               final IOLSessionPrivacySetting privacySetting) {
        // Passes a null context straight through, unlike the other context-less overloads, which
        // go through the Context overloads.
        initIOLSessionInternal(null, sessionType, offerIdentifier, hybridIdentifier, customerData, debugMode, deviceIDsEnabled, privacySetting);
    }

    @Override
    public void initIOLSession(final Context context,
                               final String offerIdentifier,
                               final boolean debugMode,
                               final IOLSessionPrivacySetting privacySetting) {
        // Fills hybridIdentifier and customerData with null, and the next overload then adds
        // deviceIDsEnabled false.
        initIOLSession(context, offerIdentifier, null, null, debugMode, privacySetting);
    }

    @Override
    public void initIOLSession(final Context context,
                               final String offerIdentifier,
                               final String hybridIdentifier,
                               final String customerData,
                               final boolean debugMode,
                               final IOLSessionPrivacySetting privacySetting) {
        initIOLSession(context, offerIdentifier, hybridIdentifier, customerData, debugMode, false, privacySetting);
    }

    @Override
    public void initIOLSession(final Context context,
                               final String offerIdentifier,
                               final String hybridIdentifier,
                               final String customerData,
                               final boolean debugMode,
                               final boolean deviceIDsEnabled,
                               final IOLSessionPrivacySetting privacySetting) {
        // The context-taking overloads all end here, and this is where the fixed OEWA type is
        // supplied.
        initIOLSessionInternal(context, sessionType, offerIdentifier, hybridIdentifier, customerData, debugMode, deviceIDsEnabled, privacySetting);
    }

    /**
     * @return {@link IOLSessionType#OEWA}
     */
    @Override
    protected IOLSessionType getType() {
        // Always OEWA, whatever overload initialized the session.
        return sessionType;
    }
}
