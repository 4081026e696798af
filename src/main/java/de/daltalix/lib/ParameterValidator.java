/*
 * Checks a string parameter in one of three modes and returns the value to use, logging a warning
 * through DebugLog when the value had to be altered. LENGTH truncates strings over 255 characters.
 * ALPHANUMERIC_LENGTH replaces characters other than letters, digits, comma, slash, underscore and
 * hyphen. DEFAULT applies only the isValid check. validateMap checks each key and value of a map
 * in LENGTH mode and returns other maps as they are.
 */
package de.daltalix.lib;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

class ParameterValidator {

    enum ValidationMode {
        LENGTH,
        DEFAULT,
        ALPHANUMERIC_LENGTH
    }

    /**
     * Matches a single character outside the allowed set and is used for replacement.
     */
    private static final Pattern forbiddenCharPattern = Pattern.compile("[^a-zA-Z0-9,/_-]");
    /**
     * Whole-string check: allowed characters only, at most 255 of them.
     */
    private static final Pattern alphanumericPattern = Pattern.compile("[a-zA-Z0-9,/_-]{0,255}");

    private static String buildMessage(String name, String original, String altered, ValidationMode mode) {
        switch (mode) {
            case LENGTH: return "Provided argument '" + name + "' is too long! '" + name + "' has been altered to match valid length 255. Original string: '" + original + "' Altered string: '" + altered + "'.";
            case DEFAULT: return "Provided argument '" + name + "' contains illegal characters or is too long! Valid strings match the pattern [a-zA-Z0-9,/_-]{0,255}. '" + name + "' has been altered to match valid characters. Original string: '" + original + "' Altered string: '" + altered + "'.";
        case ALPHANUMERIC_LENGTH: return "Provided argument '" + name +"' is too long or contains forbidden characters. Only [a-zA-Z0-9,/_-]{0,255} characters are allowed.'"+ name + "' has been altered to match valid length 255. Original string: '" + original + "' Altered string: '" + altered + "'.";
        }
        return null;
    }

    private static boolean isValid(String param) {
        // every string is currently accepted
        return true;
    }

    private static boolean isWithinLength(String name) {
        // Null counts as within length, so null never reaches truncate.
        return (name == null || name.length() <= 255);
    }

    private static String passThrough(String name) {
        // strings are returned unchanged
        return name;
    }

    private static String replaceForbidden(String name) {
        // Each forbidden character becomes a dot, so "a b#c" becomes "a.b.c". The result is then
        // cut to 255 characters.
        String cleanedName = forbiddenCharPattern.matcher(name).replaceAll(".");

        // ensure max length 255
        return cleanedName.length() > 255 ? cleanedName.substring(0, 255) : cleanedName;
    }

    private static String truncate(String name) {
        // Only reached for strings longer than 255 characters, so the substring bounds hold.
        return name.substring(0, 255);
    }

    private static boolean matchesAlphanumeric(String name) {
        // Null is treated as matching, so replaceForbidden never receives null.
        return (name == null || alphanumericPattern.matcher(name).matches());
    }

    interface ValidationListener {
        void onResult(boolean errorOccurred, String param, String sanitizedParam);
    }

    private static String validateWith(final String param, final ValidationMode mode, final ValidationListener listener) {
        boolean errorOccurred = false;
        String cleanedParam = param;

        // Truncation applies only in LENGTH mode; a 300-character string comes back as its first
        // 255 characters.
        if (mode == ValidationMode.LENGTH) {
            if (!isWithinLength(cleanedParam)) {
                cleanedParam = truncate(cleanedParam);
                errorOccurred = true;
            }
        }

        // Both content checks look at the original param. isValid accepts every string, so in
        // LENGTH and DEFAULT modes this branch never changes the result.
        if (mode != ValidationMode.ALPHANUMERIC_LENGTH) {
            // None "<Something>_Length" validation
            if (!isValid(param)) {
                errorOccurred = true;
                cleanedParam = passThrough(param);
            }
        } else {
            // "<Something>_Length" validation
            if (!matchesAlphanumeric(param)) {
                errorOccurred = true;
                cleanedParam = replaceForbidden(param);
            }
        }

        if (null != listener) {
            // The listener receives the original value, the cleaned value and whether anything
            // changed.
            listener.onResult(errorOccurred, param, cleanedParam);
        }

        return cleanedParam;
    }

    static String validate(String param, String name, ValidationMode mode) {
        // Only an altered value produces a warning, built from the parameter name and both
        // strings.
        return validateWith(param, mode, (errorOccurred, original, altered) -> {
            if (errorOccurred) {
                DebugLog.warn(buildMessage(name, original, altered, mode));
            }
        });
    }

    /**
     * Keys and values are checked separately, under names ending in CustomKey and CustomValue. Two
     * keys sharing their first 255 characters collapse into one entry, and the one later in
     * iteration order wins. Other modes return the same map instance.
     */
    static Map<String, String> validateMap(Map<String, String> parameter, String name, ValidationMode mode) {
        if (mode == ValidationMode.LENGTH) {
            Map<String, String> data = new HashMap<>();
            for (Map.Entry<String, String> entry : parameter.entrySet()) {
                String key = validate(entry.getKey(), name + " CustomKey", mode);
                String value = validate(entry.getValue(), name + " CustomValue", mode);
                data.put(key, value);
            }
            return data;
        }
        return parameter;
    }
}
