/*
 * Lists the config response codes. toString joins code and description, so C2 prints as
 * "C2(Default-Config-Fallback)".
 */
package de.daltalix.lib;

/**
 * Enum contains config responses
 */
public enum IOLConfigCode {

    C1("C1", "TTL-Update"),
    C2("C2", "Default-Config-Fallback"),
    C3("C3", "Force-Config-Update");

    final String code;
    final String description;

    IOLConfigCode(String key, String value) {
        this.code = key;
        this.description = value;
    }

    @Override
    public String toString() {
        return code + "(" + description + ")";
    }
}
