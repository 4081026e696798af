/*
 * Sends library log messages to logcat only while IOLSession reports debug mode on. Error, info
 * and warn messages also get a timestamped copy appended to an in-memory list and broadcast
 * locally with action "log_update" and a "message" extra. The logX wrappers add a second gate on
 * the build flag and use the DEBUG tag, while the short overloads use the plain "DaltaLix" tag.
 * The broadcast in addLogEntry uses the context stored by setAppContext.
 */
package de.daltalix.lib;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Central functionality for logging messages in debug mode.
 * <p/>
 * Uses {@link IOLSession} to determine the debug mode. The log wrappers are tagged
 * "DaltaLix-DEBUG", and every call of them does nothing unless BuildConfig.DEBUG_LOG_ENABLED
 * is set.
 */
final class DebugLog {
    /**
     * Allows appends from any thread while getLogEntries copies it. It grows until clearLogEntries
     * empties it.
     */
    private static List<String> logEntries = new CopyOnWriteArrayList<String>();
    /**
     * Formatted permission messages already warned about, so each one is reported only once per
     * process.
     */
    private static Set<String> permissionMessages = new HashSet<String>();
    private static Context appContext;

    static void logError(final String error) {
        if (BuildConfig.DEBUG_LOG_ENABLED) {
            error("DaltaLix-DEBUG", error);
        }
    }

    static void logWarning(final String warning) {
        if (BuildConfig.DEBUG_LOG_ENABLED) {
            warn("DaltaLix-DEBUG", warning);
        }
    }

    static void logInfo(final String info) {
        if (BuildConfig.DEBUG_LOG_ENABLED) {
            info("DaltaLix-DEBUG", info);
        }
    }

    /**
     * Failures go to the verbose level, so they reach logcat but are never added to the in-memory
     * list.
     */
    static void logFailure(final String failure) {
        if (BuildConfig.DEBUG_LOG_ENABLED) {
            verbose("DaltaLix-DEBUG", failure);
        }
    }

    static void logDebug(final String debug) {
        if (BuildConfig.DEBUG_LOG_ENABLED) {
            debug("DaltaLix-DEBUG", debug);
        }
    }

    static void logVerbose(final String verbose) {
        if (BuildConfig.DEBUG_LOG_ENABLED) {
            verbose("DaltaLix-DEBUG", verbose);
        }
    }

    static void debug(String message) {
        debug("DaltaLix", message);
    }

    /**
     * Debug output, like verbose output, goes only to logcat and is never recorded or broadcast.
     */
    static void debug(String tag, String message) {
        if (IOLSession.isDebugModeEnabled()) {
            Log.d(tag, message);
        }
    }

    static void error(String message) {
        error("DaltaLix", message);
    }

    /**
     * Error, info and warn messages are also recorded and broadcast through addLogEntry.
     */
    static void error(String tag, String message) {
        if (IOLSession.isDebugModeEnabled()) {
            Log.e(tag, message);
            addLogEntry(message);
        }
    }

    static void info(String message) {
        info("DaltaLix", message);
    }

    static void info(String tag, String message) {
        if (IOLSession.isDebugModeEnabled()) {
            Log.i(tag, message);
            addLogEntry(message);
        }
    }

    static void verbose(String message) {
        verbose("DaltaLix", message);
    }

    static void verbose(String tag, String message) {
        if (IOLSession.isDebugModeEnabled()) {
            Log.v(tag, message);
        }
    }

    static void warn(String message) {
        warn("DaltaLix", message);
    }

    static void warn(String tag, String message) {
        if (IOLSession.isDebugModeEnabled()) {
            Log.w(tag, message);
            addLogEntry(message);
        }
    }

    static void logEvent(IOLSessionType sessionType, EventPayload event) {
        info(String.format("<%s> Event logged: %s", sessionType.state, event));
    }

    static void logEventDisabled(final IOLSessionType type, EventPayload eventData) {
        info(String.format("<%s> Event \"%s.%s\" not logged because it is disabled.", type.state, eventData.getIdentifier(), eventData.getState()));
    }

    /**
     * Goes through logDebug, so it appears only when both the build flag and debug mode are on.
     */
    static void logReceiverState(Registrable listener, boolean registered) {
        if (registered) {
            DebugLog.logDebug(String.format("BroadcastReceiver (%s) has been registered.", listener.getClass().getSimpleName()));
        } else {
            DebugLog.logDebug(String.format("BroadcastReceiver (%s) has been unregistered.", listener.getClass().getSimpleName()));
        }
    }

    static void clearLogEntries() {
        logEntries.clear();
    }

    private static void addLogEntry(final String logLine) {
        String logtime = DateFormatter.formatDate(new Date());
        // If date formatting returned an empty string, the entry is stamped with the raw
        // millisecond clock instead.
        logtime = TextUtils.isEmpty(logtime) ? "FallbackMillis: " + System.currentTimeMillis() : logtime;

        // The stored line ends with a newline and a space; the broadcast message carries no
        // trailing text.
        logEntries.add(logtime + " " + logLine + "\n ");

        Intent intent = new Intent("log_update");
        intent.putExtra("message", logtime + " " + logLine);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    static void reportMissingPermission(final String permissionString, final String usageScenario) {
        String usageScenarioFormatted = String.format("Permission '%s' is needed to %s", permissionString, usageScenario);
        // Deduplication keys on the full formatted text, so the same permission needed for two
        // scenarios is reported twice.
        if (!permissionMessages.contains(usageScenarioFormatted)) {
            permissionMessages.add(usageScenarioFormatted);
            warn(usageScenarioFormatted);
        }
    }

    static synchronized List<String> getLogEntries(int lines) {
        List<String> copyList = new ArrayList<String>();
        List<String> entries = new ArrayList<String>(logEntries);

        // Returns only the last entries when a positive limit is given
        if (lines > 0 && entries.size() > lines) {
            copyList.addAll(entries.subList(entries.size() - lines, entries.size()));
        } else {
            copyList.addAll(entries);
        }
        return copyList;
    }

    static void setAppContext(Context context) {
        appContext = context;
    }
}
