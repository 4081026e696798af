/*
 * Turns connectivity-change broadcasts into connection events logged on the IOLSession for the
 * stored session type. State is kept across broadcasts. The first broadcast only records a
 * baseline connected flag and interface type. Each later broadcast is compared with that baseline
 * to log an Established, Lost or SwitchedInterface event.
 */
package de.daltalix.lib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

final class ConnectivityReceiver extends ActionReceiver {
    private final IOLSessionType sessionType;

    public ConnectivityReceiver(IOLSessionType sessionType) {
        super();
        this.sessionType = sessionType;
    }

    /**
     * True until the first broadcast has been handled; that broadcast sets the baseline and logs
     * nothing.
     */
    private boolean firstEvent = true;
    private boolean connected = false;
    private ConnectionUtils.ConnectionType lastInterface = ConnectionUtils.ConnectionType.UNKNOWN;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A broadcast without extras counts as connected. Otherwise the presence of the
        // no-connectivity extra key, whatever its value, means disconnected.
        boolean currentlyConnected = true;
        final Bundle extra = intent.getExtras();
        if (null != extra) {
            currentlyConnected = !extra.containsKey(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
        }

        if (firstEvent) {
            firstEvent = false;
            connected = currentlyConnected;
            lastInterface = ConnectionUtils.getConnectionType(IOLSession.getSessionForType(sessionType).activeSession.getContext());
        } else {
            // Established or Lost is logged only on a change of the connected flag, so repeated
            // broadcasts in the same state log nothing.
            if (currentlyConnected != connected) {
                if (currentlyConnected) {
                    IOLSession.getSessionForType(sessionType).logEvent(new IOLInternetConnectionEventPrivate(IOLInternetConnectionEventPrivate.IOLInternetConnectionEventPrivateType.Established));
                } else {
                    IOLSession.getSessionForType(sessionType).logEvent(new IOLInternetConnectionEventPrivate(IOLInternetConnectionEventPrivate.IOLInternetConnectionEventPrivateType.Lost));
                }
                connected = currentlyConnected;
            }
            ConnectionUtils.ConnectionType currentInterface = ConnectionUtils.getConnectionType(IOLSession.getSessionForType(sessionType).activeSession.getContext());
            // A NOT_CONNECTED reading neither logs a switch nor replaces lastInterface. So WIFI,
            // then offline, then WIFI again logs no switch, while WIFI, offline, then MOBILE logs
            // one.
            if (currentInterface != lastInterface && currentInterface != ConnectionUtils.ConnectionType.NOT_CONNECTED) {
                IOLSession.getSessionForType(sessionType).logEvent(
                        new IOLInternetConnectionEventPrivate(
                                IOLInternetConnectionEventPrivate.IOLInternetConnectionEventPrivateType.SwitchedInterface));
                lastInterface = currentInterface;
            }
        }
    }

    /**
     * Supplies the platform's connectivity-change action for this receiver.
     */
    @Override
    String getAction() {
        return ConnectivityManager.CONNECTIVITY_ACTION;
    }

}
