package de.daltalix.lib;

/**
 * Wrappers tagged "DaltaLix-DEBUG". Every call does nothing unless BuildConfig.DEBUG_LOG_ENABLED
 * is set.
 */
final class DebugLog {
    static void logError(final String error) {
        if (BuildConfig.DEBUG_LOG_ENABLED) {
            DebugLog2.error("DaltaLix-DEBUG", error);
        }
    }

    static void logWarning(final String warning) {
        if (BuildConfig.DEBUG_LOG_ENABLED) {
            DebugLog2.warn("DaltaLix-DEBUG", warning);
        }
    }

    static void logInfo(final String info) {
        if (BuildConfig.DEBUG_LOG_ENABLED) {
            DebugLog2.info("DaltaLix-DEBUG", info);
        }
    }

    static void logFailure(final String failure) {
        if (BuildConfig.DEBUG_LOG_ENABLED) {
            DebugLog2.verbose("DaltaLix-DEBUG", failure);
        }
    }

    static void logDebug(final String debug) {
        if (BuildConfig.DEBUG_LOG_ENABLED) {
            DebugLog2.debug("DaltaLix-DEBUG", debug);
        }
    }

    static void logVerbose(final String verbose) {
        if (BuildConfig.DEBUG_LOG_ENABLED) {
            DebugLog2.verbose("DaltaLix-DEBUG", verbose);
        }
    }
}
