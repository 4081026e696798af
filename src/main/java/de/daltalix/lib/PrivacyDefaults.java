package de.daltalix.lib;

final class PrivacyDefaults {
    /**
     * The privacy setting a config without "privacySetting" falls back to.
     */
    static final String DEFAULT_PRIVACY_SETTING = IOLSessionPrivacySetting.LIN.privacyType;
}
