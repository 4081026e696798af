package de.daltalix.lib;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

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
            idleTrackingThread();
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

    /**
     * Runs what is queued on the tracking thread, without waiting for dispatches.
     */
    public static void idleTrackingThread() {
        IOLSession.TrackingThread thread = IOLSession.trackingThread;
        if (thread != null && thread.getLooper() != null) {
            shadowOf(thread.getLooper()).idle();
        }
    }

    /**
     * Holds the tracking thread until the latch is counted down, so that the work posted meanwhile
     * runs in the order it was posted.
     */
    public static CountDownLatch holdTrackingThread() {
        CountDownLatch hold = new CountDownLatch(1);
        if (!IOLSession.getTrackingThread().isThreadStarted()) {
            IOLSession.getTrackingThread().start();
        }
        IOLSession.postRunnableStatic(new ErrorReportingTask() {
            @Override
            public void execute() {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return hold;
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
