package de.daltalix.lib;

class BitmaskUtils {
    /**
     * Check if a value is represented by a set of flags.
     * This can be used to check bitmasks for a given set of possible values.
     * @param flags allowed values
     * @param bitmask value to check
     * @return true if any flag matches
     */
    public static boolean anyFlagSet(int[] flags, int bitmask) {
        // An empty flags array gives false.
        for (int flag : flags) {
            if (hasFlags(flag, bitmask)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a value is represented by flags.
     * This can be used to check bitmasks for a given flag
     * @param flags The flags to check
     * @param bitmask The value to check
     * @return true if all flags are set
     */
    public static boolean hasFlags(int flags, int bitmask) {
        // True only if every bit of flags is set in bitmask; flags 0 always matches. For example,
        // hasFlags(0b0110, 0b0111) is true and hasFlags(0b0110, 0b0100) is false.
        return (bitmask & flags) == flags;
    }

}
