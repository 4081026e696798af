/*
 * Subclasses name one action through getAction, and register builds an IntentFilter from it on
 * each call. The synchronized flag keeps the Context calls paired, so unregister reaches the
 * Context only after a register went through.
 */
package de.daltalix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A receiver for the broadcasts of one action. Registering or unregistering twice does nothing.
 */
abstract class ActionReceiver extends BroadcastReceiver implements Registrable {

    private boolean registered = false;

    abstract String getAction();

    @Override
    public synchronized void register(Context context) {
        if (!registered) {
            context.registerReceiver(this, new IntentFilter(getAction()));
            // Set only after registerReceiver returns, so a call that throws leaves the receiver
            // unregistered.
            registered = true;
        }
    }

    @Override
    public synchronized void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }
}
