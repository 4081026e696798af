/*
 * Exercises IOLSession's public API against the server that ServerTestBase starts: the init
 * overloads, which fields a second init may change, a host without bundled config, getters before
 * and after init, terminate and restart, custom and TCF consent, the multi identifier callback and
 * the debug log. Library calls return before their work is done, so each test calls
 * LibraryState.awaitIdle before asserting; tests that need a fixed order hold the tracking thread
 * with a latch. Consent values are ten hex characters, and "0000000000" is what getConsent returns
 * when neither a custom nor an automatic consent applies.
 */
package de.daltalix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends ServerTestBase {

    /**
     * Shortens the many init calls that use the LIN privacy setting.
     */
    private static final IOLSessionPrivacySetting LIN = IOLSessionPrivacySetting.LIN;

    @Test
    public void everyInitOverloadStartsBothSessionTypes() throws Exception {
        for (IOLSessionType type : IOLSessionType.values()) {
            // Overloads 3 to 5 take no context, so IOLSession.init(app) must run first or init
            // throws, as the next test shows.
            for (int overload = 0; overload < 6; overload++) {
                IOLSession session = IOLSession.getSessionForType(type);
                if (overload >= 3) {
                    IOLSession.init(app);
                }
                switch (overload) {
                    case 0: session.initIOLSession(app, "offer", "hybrid", "data", false, true, LIN); break;
                    case 1: session.initIOLSession(app, "offer", "hybrid", "data", false, LIN); break;
                    case 2: session.initIOLSession(app, "offer", false, LIN); break;
                    case 3: session.initIOLSession("offer", "hybrid", "data", false, true, LIN); break;
                    case 4: session.initIOLSession("offer", "hybrid", "data", false, LIN); break;
                    default: session.initIOLSession("offer", false, LIN);
                }
                LibraryState.awaitIdle();
                String name = type + " overload " + overload;
                assertEquals(name, Collections.singletonList(type), IOLSession.getActiveSessionTypes());
                assertEquals(name, "offer", session.getOfferIdentifier());
                // Overloads 2 and 5 pass neither hybrid identifier nor customer data, hence null;
                // for overload 4, 4 % 3 is 1, so "data" is expected and device IDs are off, since
                // only overloads 0 and 3 pass the extra true.
                assertEquals(name, overload % 3 == 2 ? null : "data", session.getCustomerData());
                assertEquals(name, overload % 3 == 0, IOLSession.getDeviceIDsEnabled());
                // The config version comes from the copy of stubs/config.json the server serves.
                assertEquals(name, "stub-1", session.getConfigVersion());
                // Clears the session before the next pass, since getActiveSessionTypes is expected
                // to list only the current type.
                LibraryState.reset();
            }
        }
    }

    @Test
    public void aSecondInitMayChangeConsentAndPrivacyButNotTheIdentifiers() throws Exception {
        IOLSession session = IOLSession.getSessionForType(IOLSessionType.SZM);
        try {
            // Runs before anything has called IOLSession.init or passed a context, so there is no
            // context to fall back on.
            session.initIOLSession("offer", false, LIN);
            fail("init without a context nor IOLSession.init");
        } catch (IllegalArgumentException expected) {
        }
        char[] longName = new char[300];
        Arrays.fill(longName, 'o');
        String offer = new String(longName);
        session.initIOLSession(app, offer, "hybrid", "first", false, LIN);
        LibraryState.awaitIdle();
        // A 300-character offer is kept as its first 255 characters.
        assertEquals(offer.substring(0, 255), session.getOfferIdentifier());

        // Same offer and hybrid identifier, so this init is accepted and replaces customer data
        // and privacy setting.
        session.initIOLSession(app, offer, "hybrid", "second", false, IOLSessionPrivacySetting.PIO);
        LibraryState.awaitIdle();
        assertEquals("second", session.getCustomerData());
        assertEquals(IOLSessionPrivacySetting.PIO, session.getPrivacySetting());
        // Each pair changes exactly one identifier, the offer and then the hybrid one; either
        // change must throw.
        for (String[] identifiers : new String[][]{{"other", "hybrid"}, {offer, "other"}}) {
            try {
                session.initIOLSession(app, identifiers[0], identifiers[1], "second", false, LIN);
                fail("changed identifiers " + identifiers[0] + ", " + identifiers[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * A host app whose resources hold no default config.
     */
    public static class HostWithoutDefaultConfig extends android.app.Application {
        @Override
        public String getPackageName() {
            return "com.example.host";
        }
    }

    @Test
    @Config(application = HostWithoutDefaultConfig.class)
    public void withoutTheBundledDefaultConfigNoSessionStarts() throws Exception {
        // start still returns a session, but it stays inactive and no session type counts as
        // active.
        IOLSession session = start(IOLSessionType.SZM);
        assertFalse(session.isActive());
        assertEquals(Collections.emptyList(), IOLSession.getActiveSessionTypes());
    }

    @Test
    public void identityOfActiveAndUninitialisedSessions() throws Exception {
        IOLSession oewa = IOLSession.getSessionForType(IOLSessionType.OEWA);
        assertFalse(oewa.isActive());
        // Before init the getters return empty strings, a fixed "session_not_initialised" version
        // and no consent rather than throwing.
        assertEquals("", oewa.getOfferIdentifier());
        assertEquals("", oewa.getCustomerData());
        assertEquals("session_not_initialised", oewa.getConfigVersion());
        assertNull(oewa.getConsent());

        // No awaitIdle here; the start below waits for both sessions' work.
        oewa.initIOLSession(app, "oewa-offer", "", "customer", false, LIN);
        start(IOLSessionType.SZM);
        // SZM is expected first although OEWA was initialised first.
        assertEquals(Arrays.asList(IOLSessionType.SZM, IOLSessionType.OEWA), IOLSession.getActiveSessionTypes());
        assertEquals("oewa-offer", oewa.getOfferIdentifier());
        assertEquals("customer", oewa.getCustomerData());
        assertEquals("2.4.0", IOLSession.getVersion());
    }

    @Test
    public void terminateStopsLoggingAndDiscardsTheArchiveAndStartSessionRestarts() throws Exception {
        // Logging on a session that was never initialised must not throw.
        IOLSession.getSessionForType(IOLSessionType.OEWA).logEvent(new IOLGestureEvent(IOLGestureEvent.IOLGestureEventType.Shake));
        IOLSession session = start(IOLSessionType.SZM);
        session.logEvent(new IOLPushEvent(IOLPushEvent.IOLPushEventType.Received));
        LibraryState.awaitIdle();
        // Logged events are archived in this file under the app's files directory.
        File archive = new File(app.getFilesDir(), "daltalix/events.dat");
        assertTrue(archive.exists());

        session.terminateSession();
        LibraryState.awaitIdle();
        assertFalse(session.isActive());
        // Terminating deletes the archive, and events logged afterwards are neither sent nor kept.
        assertFalse(archive.exists());
        logAndSend(session, new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Logout));
        assertEquals(Collections.emptyList(), sentEvents());

        session.startSession();
        LibraryState.awaitIdle();
        assertTrue(session.isActive());
        logAndSend(session, new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Succeeded));
        // Only the login event arrives: the push event archived before the termination is gone.
        assertEquals(Collections.singletonList("login.succeeded"), sentEvents());
    }

    @Test
    public void customConsentFallsBackToTheDefaultAndWaitsForTheConfig() throws Exception {
        IOLSession session = IOLSession.getSessionForType(IOLSessionType.SZM);
        // The tracking thread is held, so the config is not ready when the consent is set.
        CountDownLatch hold = LibraryState.holdTrackingThread();
        // With the thread held, init is queued but not run when the consent is set.
        session.initIOLSession(app, "offer", "", "", false, LIN);
        session.setCustomConsent("01abcd1234");
        hold.countDown();
        LibraryState.awaitIdle();
        assertEquals("01abcd1234", session.getConsent());
        logAndSend(session, new IOLIAPEvent(IOLIAPEvent.IOLIAPEventType.Started));
        // The custom consent also goes out in the request's consent field.
        assertEquals("01abcd1234", sentRequests().get(0).get(0).getString("consent"));

        // Each value is rejected: null, empty, six or eleven characters, or ten with a g; the
        // valid consent set first shows that a rejection resets to the default rather than keeping
        // the old value.
        for (String rejected : new String[]{null, "", "01abcd", "01abcd12345", "01abcd123g"}) {
            session.setCustomConsent("01abcd1234");
            session.setCustomConsent(rejected);
            assertEquals(String.valueOf(rejected), "0000000000", session.getConsent());
        }
    }

    /**
     * Lets the main looper run for the given time, then waits for the consent update it posts to
     * the tracking thread.
     */
    private static void applyPrefsChangesAfter(Duration time) throws Exception {
        // Advances the main looper's clock by the given time, running what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        LibraryState.awaitIdle();
    }

    @Test
    public void tcfDataGivesTheConsentWhenAutomaticProcessingIsOn() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("IABTCF_TCString", "tc-string").putInt("IABTCF_PolicyVersion", 2)
                .putString("IABTCF_VendorConsents", "11").putString("IABTCF_PurposeConsents", "11")
                .putString("IABTCF_SpecialFeaturesOptIns", "1").commit();
        // With automatic processing off, the stored TCF data is ignored and the default consent
        // stays.
        serveConfig("tcf", new JSONObject("{\"vendors\":[1,2],\"automaticProcess\":false}"));
        IOLSession session = start(IOLSessionType.SZM);
        assertFalse(session.isAutomaticProcessEnabled());
        assertEquals("0000000000", session.getConsent());

        // Changing the config version and resetting the stored expiry make the restart below load
        // the new config instead of keeping the old one.
        serveConfig("tcf", new JSONObject("{\"vendors\":[1,2],\"automaticProcess\":true}"));
        serveConfig("configVersion", "stub-2");
        ConfigManager.ConfigExpiryStore.resetExpiryDate(app, IOLSessionType.SZM);
        session.terminateSession();
        LibraryState.awaitIdle();
        session.startSession();
        LibraryState.awaitIdle();
        assertTrue(session.isAutomaticProcessEnabled());
        // Per vendor: purposes 1 and 2 (bits 0, 1) and special feature 1 (bit 10) make 0x0403.
        assertEquals("0104030403", session.getConsent());
        session.setCustomConsent("01abcd1234");
        // While an automatic consent applies, a custom consent does not replace it.
        assertEquals("0104030403", session.getConsent());

        // Changes are applied once, a second after the last one.
        prefs.edit().putString("IABTCF_VendorConsents", "1").commit();
        prefs.edit().putString("IABTCF_VendorConsents", "10").commit();
        // 900 ms after the last change nothing has been applied yet; 100 ms later the second
        // vendor has no consent, so its group becomes 0000.
        applyPrefsChangesAfter(Duration.ofMillis(900));
        assertEquals("0104030403", session.getConsent());
        applyPrefsChangesAfter(Duration.ofMillis(100));
        assertEquals("0104030400", session.getConsent());

        // A TC string of the wrong type clears the automatic consent instead of crashing.
        prefs.edit().putInt("IABTCF_TCString", 1).commit();
        applyPrefsChangesAfter(Duration.ofSeconds(1));
        // With the automatic consent cleared, the custom consent set earlier takes effect.
        assertEquals("01abcd1234", session.getConsent());
        prefs.edit().putString("IABTCF_TCString", "tc-string").commit();
        applyPrefsChangesAfter(Duration.ofSeconds(1));
        assertEquals("0104030400", session.getConsent());

        // A policy version of 1 instead of 2 also clears the automatic consent.
        prefs.edit().putInt("IABTCF_PolicyVersion", 1).commit();
        applyPrefsChangesAfter(Duration.ofSeconds(1));
        assertEquals("01abcd1234", session.getConsent());
    }

    @Test
    public void multiIdentifierAnswersOnTheMainThreadWithEscapedJson() throws Exception {
        IOLSession session = start(IOLSessionType.SZM);
        List<String> answers = new ArrayList<>();
        // The callback asserts that it runs on the main looper.
        session.requestMultiIdentifier(answer -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            answers.add(answer);
        });
        LibraryState.awaitIdle();
        // The answer is posted to the main looper, so it arrives only once that looper idles after
        // the tracking thread finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).startsWith("{\\\""));
        // Quotes in the answer come escaped as backslash plus quote, so they are unescaped before
        // parsing.
        JSONObject identifier = new JSONObject(answers.get(0).replace("\\\"", "\""));
        assertEquals("offer", identifier.getJSONObject("library").getString("offerIdentifier"));
        assertEquals("android", identifier.getJSONObject("client").getString("osIdentifier"));
        // No consent was set, so the identifier carries the default.
        assertEquals("0000000000", identifier.getJSONObject("user").getString("consent"));
    }

    @Test
    public void debugLogKeepsAndBroadcastsMessagesOnlyInDebugMode() throws Exception {
        List<String> broadcast = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getStringExtra(IOLSession.LOG_EXTRA_NEWEST_MESSAGE_KEY));
            }
        }, new IntentFilter(IOLSession.LOG_INTENT_FILTER));
        IOLSession session = IOLSession.getSessionForType(IOLSessionType.SZM);
        // The true argument turns debug mode on for the library.
        session.initIOLSession(app, "offer", "", "", true, LIN);
        LibraryState.awaitIdle();
        assertTrue(IOLSession.isDebugModeEnabled());
        session.logEvent(new IOLDocumentEvent(IOLDocumentEvent.IOLDocumentEventType.Edit));
        LibraryState.awaitIdle();
        // Idling the main looper delivers the local broadcast of the newest log line.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> last = IOLSession.mostRecentLogsWithLimit(1);
        assertEquals(1, last.size());
        assertTrue(last.get(0), last.get(0).contains("Event logged: {\"identifier\":\"document\",\"state\":\"edit\""));
        // A limit of 0 returns more than one entry, so it does not cap the result at zero.
        assertTrue(IOLSession.mostRecentLogsWithLimit(0).size() > 1);
        assertTrue(broadcast.get(broadcast.size() - 1).contains("\"state\":\"edit\""));

        IOLSession.clearLogs();
        IOLSession.setDebugModeEnabled(false);
        session.logEvent(new IOLDocumentEvent(IOLDocumentEvent.IOLDocumentEventType.Open));
        LibraryState.awaitIdle();
        // After clearing and turning debug mode off, a newly logged event leaves no log entry.
        assertEquals(Collections.emptyList(), IOLSession.mostRecentLogsWithLimit(0));
    }
}
