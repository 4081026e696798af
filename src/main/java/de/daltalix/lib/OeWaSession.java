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
     * Created lazily on first getInstance. The check is not synchronized.
     */
    private static OeWaSession instance;

    @Override
    public void initIOLSession(final String offerIdentifier,
                               final boolean isMobile,
                               final IOLSessionPrivacySetting privacySetting) {
        // Overloads without a context pass null through to initIOLSessionInternal.
        initIOLSession(null, offerIdentifier, null, null, isMobile, privacySetting);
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

    @Override
    public void initIOLSession(final String offerIdentifier,
                               final String publisherIdentifier,
                               final String baseUrl,
                               final boolean isMobile,
                               final IOLSessionPrivacySetting privacySetting) {
        // Overloads without isIomb always pass false.
        final boolean isIomb = false;
        initIOLSession(null, offerIdentifier, publisherIdentifier, baseUrl, isMobile, isIomb, privacySetting);
    }

    @Override
    public void initIOLSession(final String offerIdentifier,
                               final String publisherIdentifier,
                               final String baseUrl,
                               final boolean isMobile,
                               final boolean isIomb,
                               final IOLSessionPrivacySetting privacySetting) {
        // Every overload ends here with the fixed OEWA session type.
        initIOLSessionInternal(null, sessionType, offerIdentifier, publisherIdentifier, baseUrl, isMobile, isIomb, privacySetting);
    }

    @Override
    public void initIOLSession(final Context context,
                               final String offerIdentifier,
                               final boolean isMobile,
                               final IOLSessionPrivacySetting privacySetting) {
        initIOLSession(context, offerIdentifier, null, null, isMobile, privacySetting);
    }

    @Override
    public void initIOLSession(final Context context,
                               final String offerIdentifier,
                               final String publisherIdentifier,
                               final String baseUrl,
                               final boolean isMobile,
                               final IOLSessionPrivacySetting privacySetting) {
        final boolean isIomb = false;
        initIOLSession(context, offerIdentifier, publisherIdentifier, baseUrl, isMobile, isIomb, privacySetting);
    }

    @Override
    public void initIOLSession(final Context context,
                               final String offerIdentifier,
                               final String publisherIdentifier,
                               final String baseUrl,
                               final boolean isMobile,
                               final boolean isIomb,
                               final IOLSessionPrivacySetting privacySetting) {
        initIOLSessionInternal(context, sessionType, offerIdentifier, publisherIdentifier, baseUrl, isMobile, isIomb, privacySetting);
    }

    /**
     * @return {@link IOLSessionType#OEWA}
     */
    @Override
    protected IOLSessionType getType() {
        return sessionType;
    }
}
