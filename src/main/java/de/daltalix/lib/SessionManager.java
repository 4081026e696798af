/*
 * Keeps one tracking session: builds event payloads with the active consent, queues them in
 * memory, mirrors the queue to an event archive in offline mode, and hands batches to a separate
 * dispatcher thread. Most entry points post an ErrorReportingTask to the shared tracking thread,
 * and the queue, config, consent, running flag and dispatchThread are changed from those tasks;
 * startSession relies on its posted steps running in the order they are posted. startSession has
 * to run first, because it starts that thread, creates the archive, restores stalled batches,
 * loads the config and reads cached events. Only one batch is in flight at a time, and flushEvents
 * or requeueEventsAndSend must report its end before the next one can start. When the config
 * enables TCF automatic processing, IABTCF preference changes are debounced on the main looper and
 * turned into a hex consent string that replaces defaultConsent in new events.
 */
package de.daltalix.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

class SessionManager {

    /**
     * Picks the branch in logEvent: OEWA counts offline events as dropped, SZM does not queue
     * them. It also keys the config, archive and stats lookups.
     */
    private final IOLSessionType sessionType;
    private final Context context;
    private final String hybridIdentifier;
    private final String offerIdentifier;

    // configuration
    private IOLConfig config;
    /**
     * Only stored, returned by getPrivacySetting and logged on restart; no event handling in this
     * class reads it.
     */
    private IOLSessionPrivacySetting privacySetting;

    // consent processing
    private String customConsent;
    /**
     * Receives the config version whenever reloadConfig or a C2/C3 code replaces config; while
     * null, no one is told.
     */
    private IOLSession.ConfigVersionCallback configVersionCallback;
    private String automaticConsent;    // value calculated in automatic configuration mode
    private String defaultConsent;      // the value to use if automatic processing is off or there is no automatic consent
    /**
     * Copied from config.isAutomaticProcess(). While false, events and getActiveConsent use
     * defaultConsent and report ProcessingStatus.SUCCESS, whatever processingStatus holds.
     */
    private boolean tcfAutoProcessing = false;

    // life cycle
    private boolean firstResume = true;
    /**
     * False until restartSession and again after endSession; while false, logEvent drops events
     * and dispatchEvents aborts.
     */
    private boolean running;
    /**
     * Set when a forced dispatch arrives while a batch is in flight; flushEvents consumes it to
     * send once more, and an empty queue or a missing connection in dispatchEvents clears it.
     */
    private boolean forceDispatchPending;
    /**
     * Non-null while a batch is in flight, which refuses new dispatches; only flushEvents and
     * requeueEventsAndSend set it back to null.
     */
    private Thread dispatchThread = null;
    private final ReceiverGroup lifecycleTracker;

    // async prefs update
    private final SharedPreferences preferences;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
     * listener created inline could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (sharedPreferences, key) -> {
        if (key == null) return;
        // Only these four keys start an update; changes to the legitimate-interest and
        // special-feature keys are picked up only when one of them changes too.
        if (key.equals("IABTCF_TCString")
                || key.equals("IABTCF_PurposeConsents")
                || key.equals("IABTCF_VendorConsents")
                || key.equals("IABTCF_PolicyVersion")) {
            scheduleConsentUpdate(sharedPreferences);
        }
    };

    /**
     * Consent updates are debounced on the main looper, then applied on the tracking thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The last debounce runnable posted, kept so the next preference change can cancel it.
     */
    private Runnable pendingPrefsRunnable;

    /**
     * Created by startSession and set to null by reloadConfig when the config is not offline;
     * after that, every archive step in this class is skipped until startSession runs again.
     */
    private EventArchive cachedEventArchive;

    /**
     * In-memory queue, oldest first; requeued and stalled batches go in front, and dispatchEvents
     * swaps it for a fresh array when it hands a batch off.
     */
    private JSONArray pendingEvents = new JSONArray();
    // Set once this process has read the archive; from then on the archive only mirrors memory.
    private boolean cachedEventsLoaded = false;
    /**
     * Result of the last TCF read; applyTcfConsent resets it to SUCCESS whenever it finds a
     * non-empty TC string.
     */
    private ProcessingStatus processingStatus = ProcessingStatus.SUCCESS;


    /**
     * Only records state: no config, archive or thread setup happens until startSession. The
     * ten-zero default consent applies until TCF processing or setDefaultConsent replaces it.
     */
    public SessionManager(Context context, IOLSessionType sessionType, String offerIdentifier, String hybridIdentifier, String customConsent, IOLSessionPrivacySetting setting) {
        this.sessionType = sessionType;
        this.context = context;
        this.offerIdentifier = offerIdentifier;
        this.hybridIdentifier = hybridIdentifier;
        this.automaticConsent = null;
        this.defaultConsent = "0000000000";
        this.running = false;
        this.forceDispatchPending = false;
        this.customConsent = customConsent;
        this.privacySetting = setting;
        this.lifecycleTracker = new ReceiverGroup(sessionType);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // --- sdk life-cycle

    private void loadCachedEvents() {
        // Reads the archive only in offline mode and at most once per process; if this process has
        // already queued events, they are kept and the archive is not read.
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                if (cachedEventArchive == null) return;
                if (config != null && config.isOfflineMode()) {
                    if (cachedEventsLoaded) return;
                    cachedEventsLoaded = true;
                    if (pendingEvents != null && pendingEvents.length() > 0) {
                        DebugLog.verbose(pendingEvents.length() + " cached events still in memory");
                    } else {
                        // Example: three archived events and an empty queue give a queue of three;
                        // a second call returns at the flag check without touching it.
                        pendingEvents = cachedEventArchive.loadEvents(sessionType);
                        if (pendingEvents.length() > 0) {
                            DebugLog.verbose("Unarchived " + pendingEvents.length() + " cached events");
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs on every foreground. In offline mode, any archived events force a dispatch, which must
     * still pass the filters and connection check in dispatchEvents.
     */
    private void checkStoredEvents() {
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                if (cachedEventArchive == null) return;
                if (config != null && config.isOfflineMode()) {
                    JSONArray events = cachedEventArchive.loadEvents(sessionType);
                    if (events != null && events.length() > 0) {
                        requestSendEvents();
                    }
                }
            }
        });
    }

    public void requestSendEvents() {
        sendEvents(true);
    }

    /**
     * Shuts down the IOLSession and discards all pending events.
     */
    public void endSession() {
        // Resets running and the default consent and empties both the archive and the queue; a
        // batch already given to a dispatcher thread is not touched, and events are refused until
        // restartSession.
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                if (running) {
                    DebugLog.info(String.format("<%s> IOLSession has been terminated and " +
                            pendingEvents.length() + " Events have been deleted!", sessionType.state));
                }
                running = false;
                defaultConsent = "0000000000";
                if (cachedEventArchive != null) {
                    cachedEventArchive.clearEvents();
                }
                pendingEvents = new JSONArray();
            }
        });
    }

    /**
     * Sending events are batches that dispatchEvents recorded before starting a dispatcher; if
     * they are still there at startup, that dispatch never reported back. They go in front so
     * older events stay first, and the record is cleared so they are not restored twice.
     */
    private void reenqueueStalledEvents() {
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                DebugLog.verbose("Checking for stalled events.");
                if (cachedEventArchive != null && cachedEventArchive.hasSendingEvents()) {
                    JSONArray stalledEvents = cachedEventArchive.loadSendingEvents(sessionType);
                    DebugLog.logError("Cached: " + pendingEvents.length() + " events.");
                    DebugLog.verbose("Reenqueued " + stalledEvents.length() + " stalled events.");
                    pendingEvents = JsonArrays.concat(stalledEvents, pendingEvents);
                    DebugLog.logError("Merged: " + pendingEvents.length() + " events.");
                    cachedEventArchive.clearSendingEvents();
                } else {
                    DebugLog.verbose("No stalled events found.");
                }
            }
        });
    }

    /**
     * Replaces config, tells the version callback, and re-applies TCF auto processing, which may
     * compute a new automatic consent at once; outside offline mode the archive is dropped until
     * startSession creates a new one.
     */
    private void reloadConfig() {
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                config = ConfigManager.loadConfig(context, sessionType);
                if (configVersionCallback != null) {
                    configVersionCallback.onConfig(config.getConfigVersion());
                }
                setTcfAutoProcessing(config.isAutomaticProcess());
                if (!config.isOfflineMode()) {
                    cachedEventArchive = null;
                }
                DebugLog.info("Using config: " + config);
            }
        });
    }

    // initial start of the session
    void startSession() {
        // The tracking thread is shared through IOLSession, so it is started only if no earlier
        // session started it.
        if (!IOLSession.getTrackingThread().isThreadStarted()) {
            IOLSession.getTrackingThread().start();
        }
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                // Without a bundled default config the setup throws here, before any archive,
                // config or queue work is posted.
                if (!IOLConfig.hasDefaultConfig(context, sessionType)) {
                    throw new RuntimeException("The DaltaLix default config file could not be " +
                            "found! Please make sure you included the DaltaLix Library correctly " +
                            "(see Integration Guide)!");
                }
                // Must exist before the steps posted below, which all skip their archive work
                // while it is null.
                cachedEventArchive = new EventArchive(context);
                ConfigManager.initConfigCache(context, sessionType);
                reenqueueStalledEvents();
                restartSession();
                // Queued behind the config load and ahead of this run's first event, which would
                // otherwise rewrite the archive before it is read.
                loadCachedEvents();
            }
        });
    }

    // app has entered the background
    public void onBackground() {
        // The EnterBackground event is queued with send set, so everything queued is pushed to a
        // forced dispatch.
        pauseLifecycle();
        queueEvent(new IOLApplicationEventPrivate(IOLApplicationEventPrivate.IOLApplicationEventPrivateType.EnterBackground), true);
    }

    // app has entered the foreground
    public void onForeground() {
        // The first foreground after construction skips the reload because startSession already
        // loads the config; later ones reload only while running. Cached events are posted for
        // loading before the EnterForeground event, so that event joins the restored queue.
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                loadCachedEvents();
                checkStoredEvents();
                if (firstResume) {
                    firstResume = false;
                } else if (running) {
                    reloadConfig();
                }
                trackEvent(new IOLApplicationEventPrivate(IOLApplicationEventPrivate.IOLApplicationEventPrivateType.EnterForeground));
                resumeLifecycle();
            }
        });
    }

    public void onStart() {
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                trackEvent(new IOLApplicationEventPrivate(IOLApplicationEventPrivate.IOLApplicationEventPrivateType.Start));
            }
        });
    }

    /**
     * Resumes and restarts the SDK after session has been terminated.
     */
    public void restartSession() {
        // Runs on the caller's thread, not as a task; from startSession it is already on the
        // tracking thread. A config reload and a forced send are posted on every call, even when
        // already running.
        if (!running) {
            DebugLog.info(String.format("<%s> IOLSession has been restarted.", sessionType.state + " -> privacySetting: " + privacySetting));
            running = true;
        }
        DebugLog.debug("Checking config onStartSession");
        reloadConfig();
        sendEvents(true);
    }

    /**
     * Builds a payload with library, client and user sections; any failure yields "{}". The
     * callback runs on the main looper in both cases.
     */
    private void fetchMultiIdentifier(final IOLSession.MultiIdentifierCallback callback) {
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                final Handler handler = new Handler(Looper.getMainLooper());
                String multiIdentifier;
                try {
                    PayloadBuilder payloadBuilder = new PayloadBuilder(context, sessionType);
                    payloadBuilder
                            .addLibrary()
                            .addClient()
                            .addUser();
                    // The pattern matches each double quote and the replacement puts a backslash
                    // before it, so {"a":1} becomes {\"a\":1}.
                    multiIdentifier = payloadBuilder.getPayload().toString().replaceAll("\\\"", "\\\\\"");
                } catch (Exception e) {
                    multiIdentifier = "{}";
                    DebugLog.error(e + " while creating multiIdentifier: " + e.getMessage());
                }
                final String result = multiIdentifier;
                handler.post(() -> callback.onMultiIdentifier(result));
            }
        });
    }

    public void getMultiIdentifier(IOLSession.MultiIdentifierCallback callback) {
        fetchMultiIdentifier(callback);
    }

    // --- configuration

    public String getConfigVersion() {
        // The field is read once so the null check and the call see the same object even if a
        // tracking task swaps config meanwhile.
        IOLConfig currentConfig = config;
        if (currentConfig != null) {
            return currentConfig.getConfigVersion();
        }
        return "config is null";
    }

    // a custom consent is a hex string of at least 2 + 4 characters per configured vendor
    protected boolean isValidCustomConsent(String consent) {
        // Needs the vendor count from config, so it throws until the first config-load task has
        // run.
        if (config == null) {
            throw new IllegalStateException("Unable to validate custom consent before configuration is initialized.");
        }
        // Example with three vendors: the minimum is 14 characters; 14 and 18 hex characters pass
        // since length % 4 is 2, 16 fails, and any non-hex character fails the pattern. consent
        // must not be null, as its length is read.
        return consent.length() >= config.getVendors().size() * 4 + 2 && consent.length() % 4 - 2 == 0 && consent.matches("[a-fA-F0-9]*");
    }

    // --- privacy

    private synchronized String readCustomConsent() {
        // Synchronized together with setCustomConsent, so readers on other threads see the latest
        // value.
        return customConsent;
    }

    public String getCustomConsent() {
        return readCustomConsent();
    }

    public void updateCustomConsent(String consent) {
        setCustomConsent(consent);
    }

    public void setPrivacySetting(IOLSessionPrivacySetting setting) {
        applyPrivacySetting(setting);
    }

    /**
     * When enabled, the current preferences are applied straight away and later changes arrive
     * through the listener; when disabled, the automatic consent is cleared so events fall back to
     * defaultConsent.
     */
    private void updatePrefsListener() {
        if (tcfAutoProcessing) {
            applyTcfConsent(preferences);
            preferences.registerOnSharedPreferenceChangeListener(prefsListener);
        } else {
            automaticConsent = null;
            preferences.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
    }

    private synchronized void applyPrivacySetting(IOLSessionPrivacySetting setting) {
        privacySetting = setting;
    }

    private synchronized void setCustomConsent(String customConsent) {
        this.customConsent = customConsent;
    }

    // --- processing

    private void sendEvents(boolean force) {
        // Always allows restoring on failure; only requeueEventsAndSend dispatches with it false.
        dispatchEvents(force, true);
    }

    // debug only
    private void logCachedEvents() {
        // Posted as its own task, so the count is taken after the task that called it ends.
        if (BuildConfig.DEBUG_LOG_ENABLED) {
            runOnTrackingThread(new ErrorReportingTask() {
                @Override
                public void execute() {
                    if (pendingEvents != null) {
                        DebugLog.logFailure("Cached events: " + pendingEvents.length());
                    }
                }
            });
        }
    }


    /**
     * Tries to send the pending events.
     *
     * @param force           Indicates whether to try to send the events even if maxBulkEvents have not yet been collected.
     * @param restoreOnFailed passed on to the dispatcher; false when dispatching again after events have been requeued.
     */
    private void dispatchEvents(boolean force, boolean restoreOnFailed) {
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                if (!running) {
                    DebugLog.debug(String.format("<%s> Sending events aborted. Reason: IOLSession has been terminated!", sessionType.state));
                    return;
                }
                // A forced call arriving during a dispatch is remembered instead of being lost, so
                // flushEvents sends again afterwards.
                if (dispatchThread != null) {
                    DebugLog.debug(String.format("<%s> Sending events aborted! Reason: still running another dispatch process!",
                            sessionType.state));
                    if (force) {
                        forceDispatchPending = true;
                        DebugLog.debug(String.format("<%s> Force is true. Sending events when the current dispatch is complete.",
                                sessionType.state));
                    }
                    return;
                }

                // Nothing left to send also ends any pending force.
                if (pendingEvents.length() == 0) {
                    forceDispatchPending = false;
                    DebugLog.info(String.format("<%s> Sending events aborted! Reason: no events to send!", sessionType.state));
                    return;
                }

                // Non-forced calls wait for a full bulk. Example with maxBulkEvents 10: 7 events
                // wait, 10 go on, 25 offline stop here because 25 % 10 is 5, and 20 offline pass
                // on to the filters and then stop at the connection check.
                if (!force) {
                    if (pendingEvents.length() < config.getMaxBulkEvents()) {
                        DebugLog.debug(String.format(Locale.getDefault(), "<%s> Sending events aborted! Reason: number of collected events(%d) is less than maxBulkEvents(%d)",
                                sessionType.state, pendingEvents.length(), config.getMaxBulkEvents()));
                        return;
                    } else if (pendingEvents.length() > config.getMaxBulkEvents()) {
                        if (!ConnectionUtils.isConnected(context) &&
                                pendingEvents.length() % config.getMaxBulkEvents() != 0) {
                            DebugLog.debug(String.format("<%s> Sending events aborted. Reason: no internet connection!", sessionType.state));
                            return;
                        }
                    }
                }

                // filter pending events by configured ttl
                IolStats stats=IolStats.load(context,sessionType);
                long numEventsBeforeFiltering = pendingEvents.length();
                // The filtered arrays replace the queue, so dropped events are gone even if this
                // dispatch stops further down.
                pendingEvents = JsonUtils.filterExpired(pendingEvents, config.getCacheTtl());
                // filter out events with sending disabled through tcf/consent.
                pendingEvents = ConsentFilter.filterByConsent(pendingEvents, preferences, config.getVendors());
                // bookkeeping
                long numEventsAfterFiltering = pendingEvents.length();
                // Example: 12 events before filtering and 9 after add 3 to the dropped count in
                // the stats.
                long numFilteredEvents = numEventsBeforeFiltering - numEventsAfterFiltering;
                if (numFilteredEvents > 0) {
                    stats.addDroppedEvents(numFilteredEvents);
                }
                if (pendingEvents.length() == 0) {
                    forceDispatchPending = false;
                    DebugLog.info(String.format("<%s> Sending events aborted! Reason: no events to send!", sessionType.state));
                    return;
                }

                // Clears the pending force too; the filtered events stay queued for a later call.
                if (!ConnectionUtils.isConnected(context)) {
                    forceDispatchPending = false;
                    DebugLog.debug(String.format("<%s> Sending events aborted. Reason: no internet connection!", sessionType.state));
                    return;
                }

                // The queue is handed over and replaced before the thread starts, so events logged
                // during the dispatch go into the new queue. The archive records the batch as
                // sending so reenqueueStalledEvents can restore it if no result comes back.
                final JSONArray eventsToDispatch = pendingEvents;
                pendingEvents = new JSONArray();
                if (cachedEventArchive != null) {
                    cachedEventArchive.saveSendingEvents(eventsToDispatch, config);
                }

                dispatchThread = new Thread(new EventDispatcher(context, eventsToDispatch, sessionType, restoreOnFailed));
                dispatchThread.start();
            }
        });
    }

    // --- queue maintenance

    // puts events in front of the pending events and adds them to the archive
    void requeueEvents(final JSONArray events) {
        requeueEventsAndSend(events, false);
    }

    /**
     * Puts a batch back in front of the queue, rewrites the archive with the whole queue, drops
     * the sending record and frees the dispatch slot; an empty batch still does the last three
     * steps. With send set, a forced dispatch follows with restoreOnFailed false.
     */
    void requeueEventsAndSend(final JSONArray events, final boolean send) {
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                if (events.length() > 0) {
                    DebugLog.logError("Cached: " + pendingEvents.length() + " events.");
                    DebugLog.logError("Reenqueued: " + events.length() + " events.");
                    pendingEvents = JsonArrays.concat(events, pendingEvents);
                    DebugLog.logError("Merged: " + pendingEvents.length() + " events.");
                    DebugLog.logError("Events: " + pendingEvents.toString());
                }
                if (cachedEventArchive != null) {
                    cachedEventArchive.saveEvents(pendingEvents, config);
                    if (cachedEventArchive.hasSendingEvents()) {
                        cachedEventArchive.clearSendingEvents();
                    }
                }
                // Cleared in this task, before dispatchEvents is posted, so the follow-up dispatch
                // is not refused as still running.
                dispatchThread = null;
                if (send) {
                    dispatchEvents(true, false);
                }
            }
        });
    }

    /**
     * saveEvents gets the whole current queue on each call, not only the newest event.
     */
    private void archiveEvents() {
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                if (cachedEventArchive == null) return;
                DebugLog.logFailure("Archiving events: " + pendingEvents.length() + "\n" + pendingEvents.toString());
                cachedEventArchive.saveEvents(pendingEvents, config);
            }
        });
    }

    /**
     * Ends a dispatch: writes an empty list to the archive, drops the sending record and frees the
     * dispatch slot.
     */
    void flushEvents() {
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                if (cachedEventArchive != null) {
                    cachedEventArchive.saveEvents(new JSONArray(), config);
                    cachedEventArchive.clearSendingEvents();
                }
                // The repeat send is posted as a later task, which runs after dispatchThread is
                // cleared below, so it is not refused.
                if (forceDispatchPending) {
                    forceDispatchPending = false;
                    DebugLog.debug("Sending events again, because there was a force dispatch during the last dispatch.");
                    sendEvents(true);
                }
                dispatchThread = null;
            }
        });
    }

    // --- consent

    private String readPrefString(SharedPreferences prefs, String key) throws ClassCastException {
        // Throws ClassCastException when the key holds a non-string value.
        return prefs.getString(key, "");
    }

    /**
     * Out-of-range indexes read as 0, which pads the shorter list in mergeBitLists; for example
     * [1,0] at index 2 gives 0.
     */
    private int listValueAt(List<Integer> list, Integer idx) {
        if (idx < list.size() && idx >= 0) {
            return list.get(idx);
        }
        return 0;
    }

    private void scheduleConsentUpdate(SharedPreferences prefs) {
        // Each new change cancels the pending update, so a burst of writes leads to one update
        // 1000 ms after the last one, applied on the tracking thread that reads the consent.
        if (pendingPrefsRunnable != null) {
            mainHandler.removeCallbacks(pendingPrefsRunnable);
        }
        pendingPrefsRunnable = () -> runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                applyTcfConsent(prefs);
            }
        });
        mainHandler.postDelayed(pendingPrefsRunnable, 1000L);
    }


    /**
     * TCF ids count from 1, so id 3 reads the third character; ids below 1 or past the end, and a
     * null string, count as not set, and only the character '1' counts as set.
     */
    private boolean isBitSet(int id, String data) {
        id--;
        if (id < 0 || data == null || id >= data.length()) {
            return false;
        }
        return String.valueOf(data.charAt(id)).equals("1");
    }

    /**
     * Each decimal digit becomes one entry; other characters are skipped after printing the error,
     * so "1a0" gives [1, 0] and later positions shift left.
     */
    private List<Integer> parseConsentDigits(String data) {
        List<Integer> values = new ArrayList<>();
        if (data == null) return values;
        for (int i = 0; i < data.length(); i++) {
            String digitChar = String.valueOf(data.charAt(i));
            try {
                int digit = Integer.parseInt(digitChar);
                values.add(digit);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Element-wise OR up to the longer length; for example [1,0] and [0,0,1] give [1,0,1].
     */
    private List<Integer> mergeBitLists(List<Integer> list, List<Integer> others) {
        List<Integer> result = new ArrayList<>();
        int maxCount = Math.max(list.size(), others.size());
        for (int i = 0; i < maxCount; i++) {
            int bit1 = listValueAt(list, i);
            int bit2 = listValueAt(others, i);
            result.add(orBits(bit1, bit2));
        }
        return result;
    }

    /**
     * Only the value 1 counts as set, so a digit such as 2 is treated as 0.
     */
    private int orBits(Integer a, Integer b) {
        if (a == 1 || b == 1) {
            return 1;
        }
        return 0;
    }

    /**
     * Position i adds 2 to the power offset + i; [1,0,1] at offset 0 gives 5 and [1] at offset 10
     * gives 1024, each double sum narrowed back to int by the compound assignment.
     */
    private double bitsToValue(List<Integer> bits, Integer offset) {
        int sum = 0;
        for (int i = 0; i < bits.size(); i++) {
            if (bits.get(i) == 1) {
                sum += Math.pow(2D, offset + i);
            }
        }
        return sum;
    }

    /**
     * Purposes take bits from 0 upward and special features start at bit 10, so purposes 1 and 3
     * with feature 1 give 5 + 1024 = 1029, printed as 0405; values above 0xFFFF print more than
     * four digits.
     */
    private String toHexConsent(List<Integer> purposes, List<Integer> specialFeatures) {
        long purposeValue = (long) bitsToValue(purposes, 0);
        long specialValue = (long) bitsToValue(specialFeatures, 10);
        return String.format("%04X", purposeValue + specialValue);
    }

    /**
     * The result is 01 followed by four hex digits per configured vendor in config order,
     * lowercased. A vendor's purposes count only where its consent or legitimate-interest bit is
     * set; the special features are the same for each vendor. Example: two vendors, the first with
     * consent to purposes 1 and 3 and no features, the second with neither, give 0100050000.
     */
    private void generateConsent(
            String tcValue,
            List<Integer> vendors,
            String vendorConsents,
            String vendorInterests,
            String purposeConsents,
            String purposeInterests,
            String specialFeatures) {
        // Without vendors nothing is written, so any earlier automatic consent stays.
        if (vendors == null || vendors.size() == 0) return;
        StringBuilder result = new StringBuilder("01");
        for (Integer id : vendors) {
            List<Integer> consentPurposes = new ArrayList<>();
            List<Integer> interestPurposes = new ArrayList<>();
            if (isBitSet(id, vendorConsents)) {
                consentPurposes = parseConsentDigits(purposeConsents);
            }
            if (isBitSet(id, vendorInterests)) {
                interestPurposes = parseConsentDigits(purposeInterests);
            }
            List<Integer> specialPurposes = parseConsentDigits(specialFeatures);
            List<Integer> accumulated = mergeBitLists(consentPurposes, interestPurposes);
            String entry = toHexConsent(accumulated, specialPurposes);
            result.append(entry);
        }
        String consent = result.toString().toLowerCase(Locale.ROOT);
        DebugLog.info("Automatic consent generation: TCString: " + tcValue + " => IO TCF consent: " + consent);
        automaticConsent = consent;
    }

    /**
     * A value of the wrong type marks the data invalid but still returns an empty string, so
     * generation goes on with that field empty.
     */
    private String readTcfString(SharedPreferences prefs, String key) {
        String result = "";
        try {
            result = prefs.getString(key, "");
        } catch (ClassCastException e) {
            processingStatus = ProcessingStatus.INVALID_PROCESSING_DATA;
            DebugLog.warn("TCF2.0 data found, but not valid or consistent. Please check CMP implementation.");
        }
        return result;
    }

    /**
     * Marks the TCF data as unusable and clears the automatic consent, so events use defaultConsent.
     */
    private void rejectTcfPreconditionData() {
        processingStatus = ProcessingStatus.INVALID_PRECONDITION_DATA;
        DebugLog.warn("TCF2.0 data found, but not valid or consistent. Please check CMP implementation.");
        automaticConsent = null;
    }

    /**
     * A wrong-typed TC string or policy version, or a version below 2, clears the automatic
     * consent. An empty TC string returns with consent and status unchanged.
     */
    private void applyTcfConsent(SharedPreferences prefs) {
        String tcf;
        try {
            tcf = readPrefString(prefs, "IABTCF_TCString");
        } catch (ClassCastException e) {
            // A TC string of the wrong type is handled like a policy version of the wrong type.
            rejectTcfPreconditionData();
            return;
        }
        if (tcf.length() == 0) {
            return;
        }
        DebugLog.debug("TCF2.0 consent data changed, updating IO TCF consent.");
        // Each new set of TCF data starts valid; a read below marks it invalid again.
        processingStatus = ProcessingStatus.SUCCESS;
        int cmpVersion = 0;
        try {
            cmpVersion = prefs.getInt("IABTCF_PolicyVersion", 0);
        } catch (ClassCastException e) {
            rejectTcfPreconditionData();
            return;
        }
        // Versions 0 and 1, including a missing key read as 0, are not treated as TCF2.0 data.
        if (cmpVersion < 2) {
            DebugLog.warn("No valid TCF2.0 data found.");
            automaticConsent = null;
            return;
        }
        // The status is already reset to SUCCESS here, but the previous automatic consent is kept.
        if (config.getVendors().size() == 0) {
            DebugLog.warn("No TCF vendors present to perform automatic processing.");
            return;
        }

        String vendorConsents = readTcfString(prefs, "IABTCF_VendorConsents");
        String vendorInterests = readTcfString(prefs, "IABTCF_VendorLegitimateInterests");
        String purposeConsents = readTcfString(prefs, "IABTCF_PurposeConsents");
        String purposeInterests = readTcfString(prefs, "IABTCF_PurposeLegitimateInterests");
        String specialFeatures = readTcfString(prefs, "IABTCF_SpecialFeaturesOptIns");
        List<Integer> vendors = config.getVendors();

        generateConsent(tcf, vendors, vendorConsents, vendorInterests, purposeConsents, purposeInterests, specialFeatures);
    }

    private void setTcfAutoProcessing(boolean autoProcess) {
        tcfAutoProcessing = autoProcess;
        if (autoProcess) {
            DebugLog.debug("Automatic processing of TCF data has been enabled.");
        }
        updatePrefsListener();
    }

    // --- IOL events

    /**
     * Queues the event without forcing a dispatch.
     *
     * @param event the incoming IOLEvent
     */
    public void trackEvent(final IOLEvent event) {
        queueEvent(event,false);
    }

    /**
     * Builds the payload for the event with the active consent and queues it.
     *
     * @param event the incoming IOLEvent
     */
    public void queueEvent(final IOLEvent event, boolean send) {
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                // Same choice as getActiveConsent; processingStatus reaches the payload only while
                // automatic processing is on, otherwise SUCCESS is sent.
                EventPayload p = EventFactory.buildEvent(
                        context,
                        event,
                        tcfAutoProcessing ? (automaticConsent != null ? automaticConsent : defaultConsent) : defaultConsent,
                        tcfAutoProcessing ? processingStatus : ProcessingStatus.SUCCESS);
                logEvent(p, send);
            }
        });
    }

    private void logEvent(final EventPayload payload, final boolean force) {
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                // Events built before endSession but logged after it are dropped here.
                if (!running) {
                    DebugLog.info(String.format("<%s> Event \"%s.%s\" is not logged because IOLSession has been terminated.",
                            sessionType.toString(), payload.getIdentifier(), payload.getState()));
                    return;
                }

                if (!config.isEventActive(payload.getIdentifier(), payload.getState())) {
                    DebugLog.logEventDisabled(sessionType, payload);
                    return;
                }

                // Offline mode keeps each active event and rewrites the archive with the queue.
                if (config.isOfflineMode()) {
                    pendingEvents.put(payload.getJson());
                    archiveEvents();
                    DebugLog.logEvent(sessionType, payload);
                } else {
                    IolStats stats = IolStats.load(context, sessionType);
                    // Online, OEWA counts a disconnected event as dropped without queuing it,
                    // while SZM only logs it; SZM also asks for an archive write, which
                    // archiveEvents skips once reloadConfig has dropped the archive.
                    switch (sessionType) {
                        case OEWA:
                            if (!ConnectionUtils.isConnected(context)) {
                                stats.addDroppedEvents(1L);
                            } else {
                                pendingEvents.put(payload.getJson());
                                DebugLog.logEvent(sessionType, payload);
                            }
                            break;
                        case SZM:
                            if (!ConnectionUtils.isConnected(context)) {
                                DebugLog.logEvent(sessionType, payload);
                            } else {
                                pendingEvents.put(payload.getJson());
                                DebugLog.logEvent(sessionType, payload);
                            }
                            archiveEvents();
                            break;
                    }
                }

                if (BuildConfig.DEBUG_LOG_ENABLED) {
                    logCachedEvents();
                }
                // A non-forced send goes ahead only once maxBulkEvents are queued.
                sendEvents(force);
            }
        });
    }

    private void pauseLifecycle() {
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                lifecycleTracker.unregister(context);
            }
        });
    }

    private void resumeLifecycle() {
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {
                lifecycleTracker.register(context);
            }
        });
    }

    void processConfigCode(final IOLConfigCode iolConfigCode) {
        runOnTrackingThread(new ErrorReportingTask() {
            @Override
            public void execute() {

                DebugLog.logError("IOLSession starts processing code: " + iolConfigCode);
                Date newExpiryDate = ConfigManager.ConfigExpiryStore.resetExpiryDate(context, sessionType);
                DebugLog.debug(iolConfigCode + ": Resetting config expiration date to " + DateFormatter.formatDate(newExpiryDate));

                if (iolConfigCode == IOLConfigCode.C2) {
                    DebugLog.debug(iolConfigCode + ": Deleted current cached config: " + config.getConfigVersion());
                    DebugLog.logError(iolConfigCode + ": Deleted config json\n" + config.toString());
                    IOLConfig.deleteCache(context, sessionType);
                    config = IOLConfig.loadConfig(context, sessionType);
                    if (configVersionCallback != null) {
                        configVersionCallback.onConfig(config.getConfigVersion());
                    }
                    DebugLog.debug(iolConfigCode + ": Using default config: " + config.getConfigVersion());
                    DebugLog.logError(iolConfigCode + ": Default config json\n" + config.toString());
                } else if (iolConfigCode == IOLConfigCode.C3) {
                    DebugLog.debug(iolConfigCode + ": Deleted current cached config: " + config.getConfigVersion());
                    DebugLog.logError(iolConfigCode + ": Deleted config json\n" + config.toString());
                    IOLConfig.deleteCache(context, sessionType);
                    config = ConfigManager.loadConfig(context, sessionType);
                    if (configVersionCallback != null) {
                        configVersionCallback.onConfig(config.getConfigVersion());
                    }
                    DebugLog.debug(iolConfigCode + ": Using config: " + config.getConfigVersion());
                    DebugLog.logError(iolConfigCode + ": Config json\n" + config.toString());
                }
                setTcfAutoProcessing(config.isAutomaticProcess());
            }
        });

    }

    // --- thread safe accessors

    private synchronized void runOnTrackingThread(ErrorReportingTask task) {
        // Synchronized so posts from different threads reach the tracking thread one at a time;
        // the task itself runs later on that thread.
        IOLSession.getTrackingThread().postRunnable(task);
    }

    void setConfigVersionCallback(IOLSession.ConfigVersionCallback callback) {
        this.configVersionCallback = callback;
    }

    void setDefaultConsent(String defaultConsent) {
        this.defaultConsent = defaultConsent;
    }

    Context getContext() {
        return context;
    }

    /**
     * The automatic consent wins only while processing is enabled and a value exists; otherwise
     * defaultConsent is returned.
     */
    String getActiveConsent() {
        String result = defaultConsent;
        if (tcfAutoProcessing && automaticConsent != null) {
            result = automaticConsent;
        }
        return result;
    }

    String getHybridIdentifier() {
        return hybridIdentifier;
    }

    String getAutomaticConsent() {
        return automaticConsent;
    }

    public String getOfferIdentifier() {
        return offerIdentifier;
    }

    IOLSessionPrivacySetting getPrivacySetting() {
        return privacySetting;
    }

    /**
     * True once the first config-load task has run; isValidCustomConsent throws until then.
     */
    public boolean isConfigured() {
        return config != null;
    }

    boolean isTcfAutoProcessing() {
        return this.tcfAutoProcessing;
    }

    public boolean isRunning() {
        return this.running;
    }



}
