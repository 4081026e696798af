package de.daltalix.lib;

import java.security.MessageDigest;

/**
 * Basic hash algorithms
 */
final class HashUtils {

    /**
     * Generate a hex encoded MD5 hash
     *
     * @param string String to be hashed
     * @return md5 generated hash
     */
    static String md5Hex(final String string) {
        // Null input and a failed digest both give "" rather than a hash.
        if (string == null) {
            return "";
        }
        final byte[] hashBytes = md5(string.getBytes()); // get MD5 hash
        if (hashBytes == null) {
            return "";
        }
        try {
            final StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hashBytes.length; i++) {
                hexString.append(String.format("%02x", hashBytes[i]));
            }
            return hexString.toString();
        } catch (final Exception e) {
            DebugLog.error(e + " while creating hex string from md5 hash: " + e.getMessage());
            return "";
        }
    }

    /**
     * Create a SHA256 hash of the reversed string, append it to the string and hash the result with SHA256
     *
     * @param key the String to be hashed
     * @return saltedHash
     */
    public static String saltedHash(final String key) {
        if (key == null) return "";

        StringBuilder builder = new StringBuilder(key);
        final String hashedReverseKey = sha256Hex(builder.reverse().toString());
        return sha256Hex(key + hashedReverseKey);
    }

    /**
     * Generate a hex encoded SHA256 hash
     *
     * @param string the String to be hashed
     * @return hash String of hashed string
     */
    private static String sha256Hex(final String string) {
        if (string == null) {
            return "";
        }
        // getBytes uses the platform default charset, so the same text must encode the same way on
        // every device for hashes to match.
        final byte[] hashBytes = sha256(string.getBytes()); // get SHA-256 hash
        if (hashBytes == null) {
            return "";
        }
        try {
            final StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hashBytes.length; i++) {
                // "%02x" pads each byte to two digits, so the result is always 64 lowercase hex
                // characters.
                hexString.append(String.format("%02x", hashBytes[i]));
            }
            return hexString.toString();
        } catch (final Exception e) {
            DebugLog.error(e + " while creating hex string from sha256 hash: " + e.getMessage());
            return "";
        }
    }

    /**
     * Generate SHA-256 hash value of the given bytes.
     */
    static byte[] sha256(final byte[] bytes) {
        // Returns null instead of throwing; the hex helpers turn that into "".
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(bytes);
            return sha256.digest();
        } catch (final Exception e) {
            DebugLog.error(e + " when creating sha256 hash: " + e.getMessage());
            return null;
        }
    }

    /**
     * Generate MD5 hash value of the given bytes.
     */
    static byte[] md5(final byte[] bytes) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(bytes);
            return md5.digest();
        } catch (final Exception e) {
            DebugLog.error(e + " when creating md5 hash: " + e.getMessage());
            return null;
        }
    }
}
