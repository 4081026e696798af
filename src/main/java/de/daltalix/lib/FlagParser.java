package de.daltalix.lib;

import java.util.List;

final class FlagParser {

    /**
     * True when the consent holds a two-character prefix and then four hex characters for every
     * required vendor, as generateConsent writes it; "0000000000" passes for two vendors.
     */
    static boolean hasRequiredFlags(String consent, List<Integer> vendorIds) {
        final int length = 2 + 4 * vendorIds.size();
        return consent.length() >= length && consent.substring(0, length).matches("[a-fA-F0-9]*");
    }
}
