package de.daltalix.lib;

/**
 * Privacy setting of a session; privacyType is sent as library.privacySetting. Under PIO no device
 * ids are collected.
 */
public enum IOLSessionPrivacySetting {
    LIN("LIN"),
    PIO("PIO");

    final String privacyType;

    IOLSessionPrivacySetting(String privacyType) {
        this.privacyType = privacyType;
    }
}
