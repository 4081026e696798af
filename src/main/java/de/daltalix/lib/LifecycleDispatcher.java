/*
 * Fans out stop, start and resume lifecycle calls to a fixed array of handlers holding a single
 * CrashLock. Handlers are called in array order with the same context.
 */
package de.daltalix.lib;

import android.content.Context;

final class LifecycleDispatcher implements LifecycleCallbacks {

    /**
     * Built once in the constructor; every forwarded call goes to each entry of this array.
     */
    private final LifecycleCallbacks[] callbacks;

    public LifecycleDispatcher() {
        callbacks = new LifecycleCallbacks[]{
            new CrashLock()
        };
    }

    @Override
    public void onStop(Context context) {
        for (LifecycleCallbacks c : callbacks)
            c.onStop(context);
    }

    @Override
    public void onStart(Context context) {
        for (LifecycleCallbacks c : callbacks)
            c.onStart(context);
    }

    @Override
    public void onResume(Context context) {
        for (LifecycleCallbacks c : callbacks)
            c.onResume(context);
    }
}
