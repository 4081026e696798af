/*
 * Tests the checker app with the application Robolectric creates from the manifest: the SZM
 * session it starts, the device-ID dialog on first launch, how the answer is stored and when it is
 * asked again, and the MainActivity WebView. Helpers read the latest Robolectric dialog, click one
 * of its buttons and then idle the main looper, so the answer's effects, such as the WebView being
 * created, are visible to the next assertion. Several tests launch MainActivity more than once,
 * and ShadowDialog.reset keeps an earlier launch's dialog from being mistaken for a new one.
 */
package de.daltalix.szmcheckerapp;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.daltalix.lib.IOLSession;
import de.daltalix.lib.IOLSessionType;
import de.daltalix.lib.LibraryState;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckerAppTest {

    @After
    public void tearDown() throws Exception {
        // Resets library state after each test so the next application starts with no session
        // already active.
        LibraryState.reset();
    }

    /**
     * The latest dialog may already be dismissed, so only a showing one is returned, else null.
     */
    private static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Throws a NullPointerException if no dialog is showing.
     */
    private static void answer(int button) {
        shownDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean storedConsent() {
        // A missing key reads as false, so false covers both a declined and a never-given answer.
        return RuntimeEnvironment.getApplication().getSharedPreferences(BuildConfig.PREF_CHECKER_APP, Context.MODE_PRIVATE)
                .getBoolean("PREF_IDS_ENABLED", false);
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void applicationStartsTheSzmSessionBeforeAnyActivity() throws Exception {
        // No activity is built; waiting is enough because the application started the session.
        LibraryState.awaitIdle();
        IOLSession session = IOLSession.getSessionForType(IOLSessionType.SZM);
        assertEquals(Collections.singletonList(IOLSessionType.SZM), IOLSession.getActiveSessionTypes());
        assertEquals(BuildConfig.OFFER_IDENTIFIER, session.getOfferIdentifier());
        assertEquals("szm-default-1", session.getConfigVersion());
    }

    @Test
    public void acceptEnablesIdsStoresTheChoiceAndLoadsTheEntryPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.advertising_warning), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.advertising_warning_positive), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.advertising_warning_negative), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // The WebView does not exist until the dialog is answered.
        assertNull(activity.findViewById(R.id.webview));

        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(IOLSession.getDeviceIDsEnabled());
        assertTrue(storedConsent());
        assertEquals(BuildConfig.ENTRY_URL_STRING, loadedUrl(activity));
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());

        // A stored yes skips the dialog on the next fresh launch.
        ShadowDialog.reset();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stored yes skips the question and loads the entry page directly.
        assertNull(shownDialog());
        assertEquals(BuildConfig.ENTRY_URL_STRING, loadedUrl(next));
    }

    @Test
    public void declineLoadsWithoutIdsKeepsTheAnswerOnRecreationAndAsksAgainOnAFreshLaunch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(IOLSession.getDeviceIDsEnabled());
        // Declining stores false, so no yes is remembered.
        assertFalse(storedConsent());
        assertEquals(BuildConfig.ENTRY_URL_STRING, loadedUrl(controller.get()));

        ShadowDialog.reset();
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // Recreating from the saved state keeps the decline without asking again.
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertNull(shownDialog());
        assertEquals(BuildConfig.ENTRY_URL_STRING, loadedUrl(recreated));

        Robolectric.buildActivity(MainActivity.class).setup();
        // A fresh launch has no saved state and no stored yes, so it asks again.
        assertNotNull(shownDialog());
    }

    @Test
    public void entryPageKeepsLinksProgressAndBackInsideTheWebView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(AlertDialog.BUTTON_POSITIVE);
        WebView webView = activity.findViewById(R.id.webview);

        // The client returns true and loads the link itself, so it stays in this WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://apptest.checker.example/next"));
        assertEquals("https://apptest.checker.example/next", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
        // A page progress of 50 out of 100 becomes 5000 on the window progress bar's 0 to 10000
        // scale.
        assertEquals(5000, findWindowProgressBar(activity.getWindow().getDecorView()).getProgress());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Two history entries make going back possible, so the back key is consumed and calls
        // goBack once.
        shadowOf(webView).pushEntryToHistory(BuildConfig.ENTRY_URL_STRING);
        shadowOf(webView).pushEntryToHistory("https://apptest.checker.example/next");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    /**
     * Searches the view tree depth first for the first determinate ProgressBar, skipping
     * indeterminate ones; null if none is found.
     */
    private static ProgressBar findWindowProgressBar(View view) {
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            return (ProgressBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ProgressBar found = findWindowProgressBar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void loadErrorShowsTheMessageAndRetryReloadsAndFadesTheWebViewIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(AlertDialog.BUTTON_POSITIVE);
        WebView webView = activity.findViewById(R.id.webview);
        View errorLayout = activity.findViewById(R.id.error_layout);
        TextView message = activity.findViewById(R.id.error_message);
        assertEquals(View.INVISIBLE, errorLayout.getVisibility());

        // An error hides the WebView and shows the message with the code, description and URL
        // added.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", BuildConfig.ENTRY_URL_STRING);
        assertEquals(View.VISIBLE, errorLayout.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(activity.getString(R.string.webview_error_message) + "\nCode: -2\nnet::ERR_NAME_NOT_RESOLVED\n("
                + BuildConfig.ENTRY_URL_STRING + ")", message.getText().toString());
        // A finished page does not fade in while the error shows.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, BuildConfig.ENTRY_URL_STRING);
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // Retry hides the error, reloads once, and the next finished page shows the WebView again.
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(View.INVISIBLE, errorLayout.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, BuildConfig.ENTRY_URL_STRING);
        assertEquals(View.VISIBLE, webView.getVisibility());

        // With an empty description, the message is only the base text, without code or URL.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "", BuildConfig.ENTRY_URL_STRING);
        assertEquals(activity.getString(R.string.webview_error_message), message.getText().toString());
    }
}
