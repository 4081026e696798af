package de.daltalix.lib;

import android.content.Context;

/**
 * Callbacks of the app's lifecycle: onStart after each session init, onResume when the app comes
 * to the foreground and onStop when it goes to the background.
 */
interface LifecycleCallbacks {
    void onStart(Context context);

    void onStop(Context context);

    void onResume(Context context);
}
