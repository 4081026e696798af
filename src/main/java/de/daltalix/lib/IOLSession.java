package de.daltalix.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The base class for IOLSession implementations in this library.
 * <p>
 * The session instances are {@link SzmSession} and {@link OeWaSession}.
 */
public abstract class IOLSession {

    /**
     * Config version intent filter string.
     */
    public static final String CONFIG_VERSION_INTENT_FILTER = "config_update";
    /**
     * Log update intent filter string.
     */
    public static final String LOG_INTENT_FILTER = "log_update";

    /**
     * Config version extra type string.
     */
    public static final String CONFIG_VERSION_EXTRA_TYPE_KEY = "config_type";
    /**
     * Config version extra key string.
     */
    public static final String CONFIG_VERSION_EXTRA_KEY = "config_version";
    /**
     * Extra string for log update.
     */
    public static final String LOG_EXTRA_NEWEST_MESSAGE_KEY = "message";

    /**
     * This is only the starting value. Every initIOLSessionInternal call overwrites it through
     * setDebugModeEnabled.
     */
    static boolean debugLogEnabled = BuildConfig.DEBUG_LOG_ENABLED;

    /**
     * Global thread for internal operations of the library
     */
    protected static TrackingThread trackingThread;

    /**
     * The application
     */
    private static Application application;

    /**
     * Whether the first activity of the app has been started
     */
    private static boolean firstActivityStart = true;

    /**
     * Counts how many activities belonging to the package are currently started. If this number is larger than 0, the app is in foreground.
     */
    private static int startedActivityCount = 0;

    /**
     * An activity recreated because of a navigation or orientation change is treated as the same
     * activity. It counts as neither a stop nor a start.
     */
    private static final int[] configurationChangeFlags = new int[]{ActivityInfo.CONFIG_NAVIGATION, ActivityInfo.CONFIG_ORIENTATION};

    /**
     * Temporarily stores activities started due to changing the activity configuration that should be ignored.
     */
    private static List<Activity> retainedActivities = Collections.synchronizedList(new ArrayList<Activity>());

    private static final LifecycleDispatcher lifecycleTracker = new LifecycleDispatcher();

    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            // bundle is non-null only when the activity is rebuilt from saved state. The key read
            // here is written by onActivitySaveInstanceState.
            if (bundle != null) {
                int changingConfigurations = bundle.getInt("flag_configuration_changes", 0);
                if (BitmaskUtils.anyFlagSet(configurationChangeFlags, changingConfigurations)) {
                    //we have a new instance of the same activity created due to changing configuration flags -> retain
                    retainedActivities.add(activity);
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // This is the counterpart of the early return in onActivityStopped. The old instance
            // was not decremented, so the new one must not increment, which keeps
            // startedActivityCount balanced.
            if (retainedActivities.contains(activity)) {
                //We have an instance of the same activity just destroyed due to changing configuration flags.
                //This counts as neither a new activity nor a new task start.
                retainedActivities.remove(activity);
            } else {
                // The static flag makes onStart run once per process for the sessions that exist
                // at that moment, before the first foreground transition.
                if (firstActivityStart) {
                    firstActivityStart = false;
                    for (IOLSessionType _type : collectSessionTypes()) {
                        IOLSession session = IOLSession.getSessionForType(_type);
                        session.activeSession.onStart();
                    }
                }

                // A change from 0 to 1 started activity means the app enters the foreground.
                // onForeground runs before start tracking is queued.
                if (startedActivityCount == 0) {
                    //app comes to foreground
                    for (IOLSessionType _type : collectSessionTypes()) {
                        IOLSession session = IOLSession.getSessionForType(_type);
                        session.activeSession.onForeground();
                    }
                    postStartTracking();
                }
                // The increment comes after the check, so only the first started activity triggers
                // the foreground path.
                startedActivityCount++;
            }
        }


        @Override
        public void onActivityStopped(Activity activity) {
            // Returning early skips the decrement. The recreated instance skips its increment in
            // onActivityStarted.
            if (BitmaskUtils.anyFlagSet(configurationChangeFlags, activity.getChangingConfigurations())) {
                //This activity is destroyed due to changing configuration flags.
                //This counts as neither a new activity nor a new task end.
                return;
            }

            startedActivityCount--;
            // For example, with two started activities the count is 2. Stopping one leaves 1 and
            // the app stays in the foreground; stopping the second leaves 0 and triggers the
            // background path.
            if (startedActivityCount == 0) {
                for (IOLSessionType _type : collectSessionTypes()) {
                    IOLSession session = IOLSession.getSessionForType(_type);
                    session.activeSession.onBackground();
                }
                postStopTracking();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            // The flags are stored only for navigation or orientation changes. onActivityCreated
            // reads them back from the same key.
            if (BitmaskUtils.anyFlagSet(configurationChangeFlags, activity.getChangingConfigurations())) {
                //we have an activity destroyed due to changing configuration flags that should be retained.
                bundle.putInt("flag_configuration_changes", activity.getChangingConfigurations());
            }
        }

    };

    /**
     * SessionManager implementation responsible for this IOLSession.
     */
    protected SessionManager activeSession;

    /**
     * Clear logs.
     */
    public static void clearLogs() {
        DebugLog.clearLogEntries();
    }

    /**
     * @return a list of active IOLSessions
     */
    public static List<IOLSessionType> getActiveSessionTypes() {
        List<IOLSessionType> activeSessions = new ArrayList<>();
        // A session counts as active only when its SessionManager exists and is running. The list
        // order is always SZM, then OEWA.
        if (SzmSession.getInstance().activeSession != null && SzmSession.getInstance().activeSession.isRunning()) {
            activeSessions.add(IOLSessionType.SZM);
        }

        if (OeWaSession.getInstance().activeSession != null && OeWaSession.getInstance().activeSession.isRunning()) {
            activeSessions.add(IOLSessionType.OEWA);
        }

        return activeSessions;
    }

    public static boolean getDeviceIDsEnabled() {
        return DebugFlag.isEnabled();
    }

    /**
     * Determine the active IOLSession instance for the given IOLSessionType
     *
     * @param type IOLSessionType of the requested IOLSession
     * @return The active IOLSession for the given type
     */
    public static IOLSession getSessionForType(IOLSessionType type) {
        // Any type other than OEWA, including null, resolves to SzmSession.
        if (type == IOLSessionType.OEWA) {
            return OeWaSession.getInstance();
        }
        return SzmSession.getInstance();
    }

    /**
     * Sets the application used by this library. Must be called before initialising a session without a context.
     *
     * @param app The application context.
     */
    public static void init(Context app) {
        // app must be an Application instance, otherwise the cast throws ClassCastException.
        application = (Application) app;
    }

    /**
     * @return The customer data of the active session.
     */
    private synchronized String customerDataInternal() {
        return this.activeSession.getCustomConsent();
    }

    /**
     * @param maxLogs The maximum number of logs entries to get.
     * @return The most recent DEBUG logs
     */
    public static List<String> mostRecentLogsWithLimit(int maxLogs) {
        return DebugLog.getLogEntries(maxLogs);
    }

    /**
     * Unlike getActiveSessionTypes, this includes sessions that exist but are not running, so
     * lifecycle transitions still reach terminated sessions.
     */
    private static List<IOLSessionType> collectSessionTypes() {
        List<IOLSessionType> sessionTypes = new ArrayList<>();
        if (SzmSession.getInstance().activeSession != null) {
            sessionTypes.add(IOLSessionType.SZM);
        }

        if (OeWaSession.getInstance().activeSession != null) {
            sessionTypes.add(IOLSessionType.OEWA);
        }
        return sessionTypes;
    }

    private static void postPrepareTracking() {
        // Posted to the tracking thread so the lifecycle callback, which runs on the main thread,
        // does not wait for the work.
        final ErrorReportingTask task = new ErrorReportingTask() {
            @Override
            public void execute() {
                lifecycleTracker.onStart(application);
            }
        };
        postRunnableStatic(task);
    }

    /**
     * The class lock keeps the lazy creation in getTrackingThread from being interleaved when two
     * callers post at once.
     */
    protected synchronized static void postRunnableStatic(ErrorReportingTask runnable) {
        getTrackingThread().postRunnable(runnable);
    }

    private static void postStopTracking() {
        final ErrorReportingTask task = new ErrorReportingTask() {
            @Override
            public void execute() {
                lifecycleTracker.onStop(application);
            }
        };
        postRunnableStatic(task);
    }

    private static void postStartTracking() {
        final ErrorReportingTask task = new ErrorReportingTask() {
            @Override
            public void execute() {
                lifecycleTracker.onResume(application);
            }
        };
        postRunnableStatic(task);
    }

    private void registerLifecycleCallbacks() {
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public static void setDeviceIDsEnabled(boolean newDeviceIDsEnabled) {
        DebugFlag.setEnabled(newDeviceIDsEnabled);
    }

    public String getCustomerData() {
        // Returns an empty string, not null, when no session is running.
        if (isActive()) {
            return customerDataInternal();
        } else {
            DebugLog.warn(String.format("<%s> Can't get customer data because IOLSession has not been initialised or has been terminated.", getType().state));
            return "";
        }
    }

    /**
     * @return The offerIdentifier.
     * <br>
     * An empty string if no IOLSession is active
     */
    public String getOfferIdentifier() {
        if (isActive()) {
            return activeSession.getOfferIdentifier();
        } else {
            DebugLog.warn(String.format("<%s> Can't get offerIdentifier because IOLSession has not been initialised or has been terminated.", getType().state));
            return "";
        }
    }

    public boolean isActive() {
        return activeSession != null && activeSession.isRunning();
    }

    /**
     * Requires initIOLSession to have run first, because activeSession is dereferenced without a
     * null check.
     */
    public boolean isAutomaticProcessEnabled() {
        return activeSession.isTcfAutoProcessing();
    }

    /**
     * Use this method to track events.
     * <p>The event is only logged if the IOLSession is active.</p>
     *
     * @param event The IOLEvent to be logged.
     */
    public void logEvent(IOLEvent event) {
        if (isActive()) {
            activeSession.trackEvent(event);
        } else {
            DebugLog.info(String.format("<%s> Can't log event \"%s.%s\" because IOLSession has not been initialised or has been terminated.",
                    getType().state, event.identifier, event.state
            ));
        }
    }

    String getHybridIdentifier() {
        if (isActive()) {
            return activeSession.getHybridIdentifier();
        }
        DebugLog.warn(String.format("<%s> Can't get hybridIdentifier because IOLSession has not been initialised or has been terminated.", getType().state));
        return "";
    }

    IOLSessionPrivacySetting getPrivacySetting() {
        if (isActive()) {
            return activeSession.getPrivacySetting();
        } else {
            DebugLog.warn(String.format("<%s> Can't get privacySetting because IOLSession has not been initialised or has been terminated", getType().state));
            return null;
        }
    }

    public void requestMultiIdentifier(MultiIdentifierCallback multiIdentifierCallback) {
        if (isActive()) {
            activeSession.getMultiIdentifier(multiIdentifierCallback);
        } else {
            DebugLog.warn(String.format("<%s> Can't get requestMultiIdentifier because IOLSession has not been initialised or has been terminated.", getType().state));
        }
    }

    /**
     * Forces the library to send logged events immediately.
     */
    public void sendLoggedEvents() {
        if (isActive()) {
            this.activeSession.requestSendEvents();
        } else {
            DebugLog.warn(String.format("<%s> Can't sendLoggedEvents because IOLSession has not been initialised or has been terminated.", getType().state));
        }
    }

    /**
     * Sets custom consent.
     * If {@link #isAutomaticProcessEnabled()} is set to {@code true} and a valid TC String is present,
     * it takes precedence and this custom consent will be ignored.
     * If the configuration is not ready yet, the consent is applied once it is.
     *
     * @param customConsent customConsent to use, e.g. 0000000000 for the default consent
     */
    public void setCustomConsent(final String customConsent) {
        // Requires an initialised session, because activeSession is dereferenced here.
        if (activeSession.isConfigured()) {
            applyCustomConsent(customConsent);
        } else {
            // The callback clears itself after applying, so the consent is applied only on the
            // first config-ready notification.
            setConfigReadyCallback(value -> {
                applyCustomConsent(customConsent);
                setConfigReadyCallback(null);
            });
        }
    }

    /**
     * Starts a new session with the same offer identifier and hybrid identifier.
     * A new session can only be initialised if there is no session currently active.
     * When calling {@code startSession} multiple times successively, only the first call is executed.
     */
    public synchronized void startSession() {
        // A restart happens only when a SessionManager exists but is stopped. A running session or
        // one never initialised only logs.
        if (activeSession != null && !activeSession.isRunning()) {
            this.activeSession.restartSession();
        } else {
            //There is already an active session or this session has not been initialised before
            DebugLog.warn(String.format("<%s> Can't startSession because IOLSession has not been initialised or is already running.",
                    getType().state));
        }
    }

    /**
     * This will actively terminate the session.
     * <p>
     * Subsequent calls of {@code logEvent} will do nothing.
     * The method call is not executed if the session is already down.
     */
    public void terminateSession() {
        if (isActive()) {
            this.activeSession.endSession();
        } else {
            //there is no active SessionManager, this should only happen if the IOLSession has not been correctly initialised beforehand with .initIOLSession
            DebugLog.warn(String.format("<%s> Can't terminate because IOLSession has not been initialised or has already been terminated.",
                    getType().state));
        }
    }

    protected static TrackingThread getTrackingThread() {
        // Created lazily on first use. Constructing the thread alone does not start it.
        if (trackingThread == null) {
            trackingThread = new TrackingThread();
        }
        return trackingThread;
    }

    /**
     * @return The current received configuration version or {@code session_not_initialised}
     * if a session has not been initialised.
     */
    public String getConfigVersion() {
        if (this.activeSession != null) {
            return this.activeSession.getConfigVersion();
        } else {
            DebugLog.warn(String.format("<%s> Can't get ConfigVersion because IOLSession has not been initialised.", getType().state));
            // A fixed sentinel string that callers can compare against, instead of null.
            return "session_not_initialised";
        }
    }

    public String getConsent() {
        if (activeSession == null) {
            DebugLog.error(String.format(
                    "<%s> Consent could not be get because the session is not active. Please start session first. Returning default value.", getType().state));
            // Returns null, unlike the other getters, which fall back to an empty string.
            return null;
        }

        return this.activeSession.getActiveConsent();
    }

    public void setConfigReadyCallback(ConfigVersionCallback configReadyCallback) {
        if (this.activeSession != null) {
            this.activeSession.setConfigVersionCallback(configReadyCallback);
        }
    }

    static void logEventToActiveSessions(IOLEvent event) {
        for (IOLSessionType _type : getActiveSessionTypes()) {
            IOLSession session = IOLSession.getSessionForType(_type);

            session.logEvent(event);
        }
    }

    /**
     * Base initialisation of IOLSession.
     */
    protected synchronized void initIOLSessionInternal(Context context, IOLSessionType sessionType, String offerIdentifier,
                                                       String hybridIdentifier, String customerData,
                                                       boolean debugMode, boolean deviceIDsEnabled, IOLSessionPrivacySetting privacySetting) {

        // The context is needed only if init(Context) was not called. An application set earlier
        // wins, and the passed context is then ignored.
        if (application == null) {
            if (context == null) {
                throw new IllegalArgumentException("The context must not be null when initializing IOLSession. Either Provide the " +
                        "ApplicationContext or call IOLSession.init(Context) first.");
            }
            // context must be the Application itself, or the cast throws ClassCastException.
            application = (Application) context;
        }
        registerLifecycleCallbacks();
        DebugLog.setAppContext(application);

        // The identifiers are validated before being stored or compared, so the check below
        // compares validated values.
        offerIdentifier = ParameterValidator.validate(offerIdentifier, "offerIdentifier",
                ParameterValidator.ValidationMode.LENGTH);
        hybridIdentifier = ParameterValidator.validate(hybridIdentifier, "hybridIdentifier",
                ParameterValidator.ValidationMode.LENGTH);
        customerData = ParameterValidator.validate(customerData, "customerData",
                ParameterValidator.ValidationMode.LENGTH);


        // The first init creates the SessionManager. Later inits reuse it and may change only
        // consent and privacy.
        if (this.activeSession == null) {
            this.activeSession = new SessionManager(application, sessionType,
                    offerIdentifier, hybridIdentifier, customerData, privacySetting);

            DebugLog.debug(String.format("IOLSession with IOLSessionType %s initialized", sessionType));
            DebugLog.info("DaltaLix library version: 2.4.0(706)");
            DebugLog.info("DaltaLix build type: release");

        } else {
            //There might be a active SessionManager if the previous session setup is still active.
            // TextUtils.equals treats two nulls as equal, so a null hybridIdentifier may be passed
            // again.
            if (!TextUtils.equals(offerIdentifier, this.activeSession.getOfferIdentifier())
                    || !TextUtils.equals(hybridIdentifier, this.activeSession.getHybridIdentifier())) {
                throw new IllegalArgumentException("offerIdentifier or hybridIdentifier must not change");
            }
            this.activeSession.updateCustomConsent(customerData);
            this.activeSession.setPrivacySetting(privacySetting);
        }

        // Both flags are static, so the most recent init of either session type sets them for all
        // sessions.
        setDeviceIDsEnabled(deviceIDsEnabled);
        setDebugModeEnabled(debugMode);
        // The session is started before prepare tracking is queued on the tracking thread.
        this.activeSession.startSession();
        postPrepareTracking();

    }

    static void requestMultiIdentifierForActiveSessions(MultiIdentifierCallback multiIdentifierCallback) {
        for (IOLSessionType _type : getActiveSessionTypes()) {
            IOLSession session = IOLSession.getSessionForType(_type);

            session.requestMultiIdentifier(multiIdentifierCallback);
        }
    }

    /**
     * Stores the given custom consent, falling back to the default consent if it is missing or invalid.
     */
    private void applyCustomConsent(String customConsent) {
        // Logged with Log.e directly rather than through DebugLog.
        if (activeSession == null) {
            Log.e("DaltaLix", String.format(
                    "<%s> Consent could not be set because the session is not active. Please start session first.", getType().state));
            return;
        }
        // Null, empty and invalid values all store the default consent instead, so some consent is
        // always set once a session exists.
        if (customConsent == null) {
            DebugLog.error("Consent cannot be set to null, using default consent.");
            activeSession.setDefaultConsent("0000000000");
            return;
        }
        if (customConsent.length() == 0) {
            DebugLog.error("Custom consent is empty, using default consent.");
            activeSession.setDefaultConsent("0000000000");
            return;
        }
        if (!activeSession.isValidCustomConsent(customConsent)) {
            DebugLog.warn(String.format("<%s> Not a valid IO TCF consent, using default consent. Please check IO specification.",
                    getType().state));
            activeSession.setDefaultConsent("0000000000");
            return;
        }
        // The custom consent is stored even when a TCF consent takes precedence. Only the log
        // message differs.
        activeSession.setDefaultConsent(customConsent);
        if (activeSession.isTcfAutoProcessing() && activeSession.getAutomaticConsent() != null) {
            DebugLog.warn(String.format("<%s> Valid TCF2.0 consent is present, custom consent %s has been saved but will be ignored.",
                    getType().state, customConsent));
        } else {
            DebugLog.info(String.format("<%s> Custom consent set to %s.", getType().state, customConsent));
        }
    }

    /**
     * Initialise a new InfoOnline RKI session (using the Android application context).
     *
     * @param context             the application context
     * @param offerIdentifier     the name of the session (eg. brand name)
     * @param hybridIdentifier    the hybrid identifier
     * @param customerData        the customer data
     * @param debugMode           {@code true} to enable debug mode
     * @param deviceIDsEnabled    whether device IDs are enabled
     * @param iolSessionPrivacySetting the privacy setting of this session
     */
    public abstract void initIOLSession(Context context, String offerIdentifier, String hybridIdentifier,
                                        String customerData, boolean debugMode, boolean deviceIDsEnabled,
                                        IOLSessionPrivacySetting iolSessionPrivacySetting);

    /**
     * Initialise a new InfoOnline RKI session (using the Android application context).
     *
     * @param context             the application context
     * @param offerIdentifier     the name of the session (eg. brand name)
     * @param hybridIdentifier    the hybrid identifier
     * @param customerData        the customer data
     * @param debugMode           {@code true} to enable debug mode
     * @param iolSessionPrivacySetting the privacy setting of this session
     */
    public abstract void initIOLSession(Context context, String offerIdentifier, String hybridIdentifier,
                                        String customerData, boolean debugMode,
                                        IOLSessionPrivacySetting iolSessionPrivacySetting);

    /**
     * Initialise a new InfoOnline RKI session (using the Android application context).
     *
     * @param context          the application context
     * @param offerIdentifier  the name of the session (eg. brand name)
     * @param debugMode        {@code true} to enable debug mode
     * @param iolSessionPrivacySetting the privacy setting of this session
     */
    public abstract void initIOLSession(Context context, String offerIdentifier,
                                        boolean debugMode, IOLSessionPrivacySetting iolSessionPrivacySetting);

    /**
     * Initialise a new InfoOnline RKI session.
     * Requires {@link #init(Context)} to have been called before.
     *
     * @param offerIdentifier     the name of the session (eg. brand name)
     * @param hybridIdentifier    the hybrid identifier
     * @param customerData        the customer data
     * @param debugMode           {@code true} to enable debug mode
     * @param deviceIDsEnabled    whether device IDs are enabled
     * @param iolSessionPrivacySetting the privacy setting of this session
     */
    public abstract void initIOLSession(String offerIdentifier, String hybridIdentifier,
                                        String customerData, boolean debugMode,
                                        boolean deviceIDsEnabled, IOLSessionPrivacySetting iolSessionPrivacySetting);

    /**
     * Initialise a new InfoOnline RKI session.
     * Requires {@link #init(Context)} to have been called before.
     *
     * @param  offerIdentifier     the name of the session (eg. brand name)
     * @param  hybridIdentifier    the hybrid identifier
     * @param  customerData        the customer data
     * @param  debugMode           {@code true} to enable debug mode
     * @param  iolSessionPrivacySetting the privacy setting of this session
     */
    public abstract void initIOLSession(String offerIdentifier, String hybridIdentifier,
                                        String customerData, boolean debugMode, IOLSessionPrivacySetting iolSessionPrivacySetting);

    /**
     * Initialise a new InfoOnline RKI session.
     * Requires {@link #init(Context)} to have been called before.
     *
     * @param offerIdentifier     the name of the session (eg. brand name)
     * @param debugMode           {@code true} to enable debug mode
     * @param iolSessionPrivacySetting the privacy setting of this session
     */
    public abstract void initIOLSession(String offerIdentifier, boolean debugMode, IOLSessionPrivacySetting iolSessionPrivacySetting);

    /**
     * The same version string is hard-coded in initIOLSessionInternal and TrackingThread.start,
     * and must be kept in step with it.
     */
    public static String getVersion() {
        return "2.4.0";
    }

    public static boolean isDebugModeEnabled() {
        return debugLogEnabled;
    }

    /**
     * Enables or disables debug mode.
     *
     * @param debugLogEnabled whether debug mode should be enabled or not
     */
    public static void setDebugModeEnabled(boolean debugLogEnabled) {
        IOLSession.debugLogEnabled = debugLogEnabled;
    }

    protected abstract IOLSessionType getType();

    public interface ConfigVersionCallback {
        void onConfig(String jsonConfigVersion);
    }

    /**
     * Callback interface for {@link #requestMultiIdentifier}.
     */
    public interface MultiIdentifierCallback {
        void onMultiIdentifier(String multiIdentifier);
    }

    /**
     * Thread class for internal operations of the library.
     */
    static final class TrackingThread extends HandlerThread {

        private Handler handler;

        /**
         * Creates a new TrackingThread.
         */
        TrackingThread() {
            super("TrackingThread");
        }

        public boolean isThreadStarted() {
            // True once start has been attempted: the thread is alive or in any state but NEW,
            // including TERMINATED.
            return this.isAlive() || this.getState() != State.NEW;
        }

        @Override
        public void start() {
            try {
                // getLooper waits until the started thread has prepared its looper, so the handler
                // posts to this thread.
                super.start();
                handler = new Handler(getLooper());
            } catch (IllegalThreadStateException ise) {
                DebugLog.error("Please report the following stacktrace to DaltaLix.\n");
                DebugLog.error(this.toString() + " TrackingThread has already been started. This is not intended use and should not happen.\n");
                DebugLog.error("DaltaLix library version 2.4.0(706)\n");
            } catch (Exception e) {
                if (isDebugModeEnabled()) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public String toString() {
            return super.toString() + "_STATE[" + getState() + "]";
        }

        private Handler getHandler() {
            // This is the path used when start has not set a handler. It binds to the calling
            // thread's looper, not to this thread's.
            if (handler == null) {
                handler = new Handler(Looper.myLooper());
            }
            return handler;
        }

        synchronized void postRunnable(final ErrorReportingTask runnable) {
            getHandler().post(runnable);
        }
    }
}
