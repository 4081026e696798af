/*
 * Registers and unregisters a fixed set of broadcast receivers as one unit; the set holds a single
 * ConnectivityReceiver for the session type. Each receiver's new state is logged right after its
 * own call.
 */
package de.daltalix.lib;

import android.content.Context;

class ReceiverGroup implements Registrable {

    private final Registrable[] receivers;
    private final IOLSessionType sessionType;

    public ReceiverGroup(IOLSessionType sessionType) {
        this.sessionType = sessionType;
        receivers = new Registrable[] {new ConnectivityReceiver(sessionType),};
    }

    @Override
    public void unregister(final Context context) {
        // Each receiver is unregistered and logged before the next. The log line appears only when
        // both the build flag and debug mode are on.
        for (Registrable r : receivers) {
            r.unregister(context);
            DebugLog.logReceiverState(r, false);
        }
    }

    @Override
    public void register(final Context context) {
        // Registration follows the same order as unregistration, one receiver at a time, each
        // followed by its log entry.
        for (Registrable r : receivers) {
            r.register(context);
            DebugLog.logReceiverState(r, true);
        }
    }
}
