package de.daltalix.lib;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * A lock file kept while the app is in the foreground. A lock found by the first onStart of a
 * process was left by a run that never went to the background, which is reported as a crash.
 */
final class CrashLock implements LifecycleCallbacks {

    /**
     * Later inits of the same process find this run's own lock, so only the first one checks.
     */
    private boolean lastRunChecked = false;

    private static File getLockFile(Context context) {
        return new File(context.getFilesDir(), "daltalix_foreground.lock");
    }

    @Override
    public synchronized void onStart(Context context) {
        if (lastRunChecked) return;
        lastRunChecked = true;
        File lock = getLockFile(context);
        if (lock.exists()) {
            DebugLog.warn("The last run ended without going to the background.");
            IOLSession.logEventToActiveSessions(new IOLApplicationEventPrivate(
                    IOLApplicationEventPrivate.IOLApplicationEventPrivateType.Crashed));
            lock.delete();
        }
    }

    @Override
    public synchronized void onStop(Context context) {
        getLockFile(context).delete();
    }

    @Override
    public synchronized void onResume(Context context) {
        try {
            getLockFile(context).createNewFile();
        } catch (IOException e) {
            DebugLog.warn(e + " while setting the crash lock: " + e.getMessage());
        }
    }
}
