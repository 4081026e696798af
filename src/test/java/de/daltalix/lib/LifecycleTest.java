/*
 * Checks which lifecycle and connectivity events the library sends to the server that
 * ServerTestBase runs. The first test starts a session, brings MainActivity up, rotates it and
 * delivers connectivity broadcasts, and expects all events to arrive after the stop, as one
 * ordered list. The second ends runs with LibraryState.reset and expects a crash report only for a
 * run that ended in the foreground.
 */
package de.daltalix.lib;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import de.daltalix.szmcheckerapp.MainActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LifecycleTest extends ServerTestBase {

    /**
     * True if any receiver on the application, as Robolectric's shadow lists them, is a
     * ConnectivityReceiver; one is expected while in the foreground and none after the stop.
     */
    private boolean connectivityReceiverRegistered() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.getBroadcastReceiver() instanceof ConnectivityReceiver);
    }

    /**
     * Idling the main looper delivers the broadcast, and awaitIdle lets the work it queued finish,
     * so each broadcast acts on the state the previous one left.
     */
    private void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        LibraryState.awaitIdle();
    }

    @Test
    public void foregroundBackgroundAndConnectivityAreLoggedButARotationIsNot() throws Exception {
        start(IOLSessionType.SZM);
        ActivityController<MainActivity> controller = startActivity(MainActivity.class);
        assertTrue(connectivityReceiverRegistered());

        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The expected list holds a single enterForeground, so this rotation must log no
        // background or foreground change.
        controller.configurationChange(landscape);
        LibraryState.awaitIdle();

        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        broadcast(connected);
        broadcast(new Intent(connected).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        broadcast(connected);
        // The four broadcasts must yield lost, established and switchedInterface in that order;
        // the fourth differs from the third only by this wifi network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(connected);
        // Nothing reaches the server while the app stays in the foreground.
        assertEquals(Collections.emptyList(), sentEvents());

        controller.pause().stop();
        LibraryState.awaitIdle();
        assertFalse(connectivityReceiverRegistered());
        assertEquals(Arrays.asList("application.start", "application.enterForeground", "internetConnection.lost",
                "internetConnection.established", "internetConnection.switchedInterface", "application.enterBackground"),
                sentEvents());
    }

    @Test
    public void aRunThatNeverWentToTheBackgroundIsReportedAsCrashedOnTheNextStart() throws Exception {
        start(IOLSessionType.SZM);
        startActivity(MainActivity.class).pause().stop();
        LibraryState.awaitIdle();
        // Drains the first run's requests so the next assertion sees only new ones.
        sentEvents();
        LibraryState.reset();
        IOLSession session = start(IOLSessionType.SZM);
        session.sendLoggedEvents();
        LibraryState.awaitIdle();
        assertEquals(Collections.emptyList(), sentEvents());

        startActivity(MainActivity.class);
        // The process ends in the foreground.
        LibraryState.reset();
        session = start(IOLSessionType.SZM);
        // Only one application.crashed is expected, so this repeated init must not report the
        // crash twice.
        start(IOLSessionType.SZM);
        session.sendLoggedEvents();
        LibraryState.awaitIdle();
        // The crashed run's archived events go out ahead of the report.
        assertEquals(Arrays.asList("application.start", "application.enterForeground", "application.crashed"), sentEvents());
    }
}
