package de.daltalix.lib;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: waits for the library's background work, and puts its process-wide state back to
 * that of a new process, since Robolectric keeps static fields from one test to the next.
 */
public final class LibraryState {

    /**
     * Runs the tracking thread's queue and waits for running dispatches until neither has work.
     */
    public static void awaitIdle() throws Exception {
        boolean busy = true;
        for (int round = 0; busy && round < 200; round++) {
            IOLSession.TrackingThread thread = IOLSession.trackingThread;
            if (thread != null && thread.getLooper() != null) {
                shadowOf(thread.getLooper()).idle();
            }
            busy = false;
            for (IOLSessionType type : IOLSessionType.values()) {
                SessionManager manager = IOLSession.getSessionForType(type).activeSession;
                Thread dispatch = manager == null ? null : (Thread) field(SessionManager.class, "dispatchThread").get(manager);
                if (dispatch != null) {
                    dispatch.join(10000);
                    busy = true;
                }
            }
        }
    }

    public static void reset() throws Exception {
        awaitIdle();
        if (IOLSession.trackingThread != null) {
            IOLSession.trackingThread.quit();
            IOLSession.trackingThread.join();
            IOLSession.trackingThread = null;
        }
        field(SzmSession.class, "instance").set(null, null);
        field(OeWaSession.class, "instance").set(null, null);
        field(IOLSession.class, "application").set(null, null);
        field(IOLSession.class, "firstActivityStart").set(null, true);
        field(IOLSession.class, "startedActivityCount").set(null, 0);
        Object tracker = field(IOLSession.class, "lifecycleTracker").get(null);
        ((LifecycleCallbacks[]) field(LifecycleDispatcher.class, "callbacks").get(tracker))[0] = new CrashLock();
        IOLSession.setDeviceIDsEnabled(false);
        IOLSession.setDebugModeEnabled(false);
        IOLSession.clearLogs();
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
