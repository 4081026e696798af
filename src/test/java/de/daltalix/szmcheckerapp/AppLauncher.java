/*
 * Launches the checker app once as a user would and prints what appears: the consent dialog and
 * its buttons, the answer given, the window title, the WebView URL and the SZM session state.
 * After the answer it waits for the library, then stops the activity so the session's events go to
 * the server, and resets library state at the end.
 */
package de.daltalix.szmcheckerapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import de.daltalix.lib.IOLSession;
import de.daltalix.lib.IOLSessionType;
import de.daltalix.lib.LibraryState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: Robolectric creates CheckerApplication from the manifest and launches
 * MainActivity from the launcher intent, and this prints what the screen shows. The dialog is
 * answered with -Danswer=accept (the default) or -Danswer=decline. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The package manager's launch intent makes the launch follow the manifest's launcher
        // entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
            System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]  ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
            // Any value other than "decline", including none, accepts.
            boolean accept = !"decline".equals(System.getProperty("answer"));
            System.out.println("Answer: " + (accept ? "accept" : "decline"));
            dialog.getButton(accept ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            // Runs the work the click posted to the main looper before reading the screen.
            shadowOf(Looper.getMainLooper()).idle();
        }
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("Window title: " + activity.getTitle());
        System.out.println("WebView URL: " + shadowOf(webView).getLastLoadedUrl());
        // Waits for the library so the session values printed are current.
        LibraryState.awaitIdle();
        IOLSession session = IOLSession.getSessionForType(IOLSessionType.SZM);
        System.out.println("SZM session active: " + session.isActive() + ", offer " + session.getOfferIdentifier()
                + ", config " + session.getConfigVersion() + ", device ids " + IOLSession.getDeviceIDsEnabled());
        // Pausing and stopping sends the app to the background, which is when its events are sent.
        controller.pause().stop();
        LibraryState.awaitIdle();
        System.out.println("App sent to the background; its events went to " + System.getProperty("daltalix.server"));
        controller.destroy();
        // Leaves no library state behind for another test in the same run.
        LibraryState.reset();
    }
}
