package de.daltalix.lib;

/**
 * Process-wide switch that is not persisted, so it is false again after every process start.
 * DeviceInfo reads it when collecting ids.
 */
class DebugFlag {

    private static boolean enabled = false;

    /**
     * Enables the logging of device specific ids like advertising id, installation id or android id.
     */
    public static void setEnabled(final boolean enabled) {
        DebugFlag.enabled = enabled;
    }

    /**
     * @return true if the logging of device specific ids is enabled.
     */
    public static boolean isEnabled() {
        return enabled;
    }
}
