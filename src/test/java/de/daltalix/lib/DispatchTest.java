/*
 * Drives event dispatch against the test server. It covers the bulk size that triggers a send, the
 * archive kept across process restarts with its expiry, consent and CRC checks, and the requeueing
 * of failed or stalled batches. It also covers a forced send made while a dispatch waits, and how
 * config answers and the config cache set the active config and its expiry. LibraryState runs the
 * background work on demand, and holdServer keeps a request waiting so that logging during a
 * dispatch can be tested.
 */
package de.daltalix.lib;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

public class DispatchTest extends ServerTestBase {

    /**
     * Login succeeded and logout differ in state, so the tests can tell which request carried
     * which event.
     */
    private static IOLEvent login() {
        return new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Succeeded);
    }

    private static IOLEvent logout() {
        return new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Logout);
    }

    /**
     * Builds an event as the archive stores it. The timestamp is in seconds, and the consent's
     * length and hex digits decide whether it passes FlagParser's check.
     */
    private static JSONObject archivedEvent(String comment, long timestamp, String consent) throws Exception {
        return new JSONObject().put("identifier", "document").put("state", "open").put("comment", comment)
                .put("timestamp", timestamp).put("consent", consent);
    }

    @Test
    public void maxBulkEventsTriggersASend() throws Exception {
        IOLSession session = start(IOLSessionType.SZM);
        // Nine events stay below the bulk limit, so nothing goes out; the tenth triggers one
        // request with all ten.
        for (int i = 0; i < 9; i++) {
            session.logEvent(login());
        }
        LibraryState.awaitIdle();
        assertEquals(Collections.emptyList(), sentRequests());
        session.logEvent(logout());
        LibraryState.awaitIdle();
        List<List<JSONObject>> requests = sentRequests();
        assertEquals(1, requests.size());
        assertEquals(10, requests.get(0).size());
    }

    @Test
    public void expiredAndConsentFailingArchivedEventsAreDroppedAndCounted() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        File archive = new File(app.getFilesDir(), "daltalix/events.dat");
        archive.getParentFile().mkdirs();
        // Written through CrcFileStore, so the CRC matches and the archive is read. At 86401
        // seconds, a day and one second, the first event is older than the cache TTL allows. The
        // consent "00" lacks four hex characters per vendor, so it fails the flag check, which
        // makes two drops.
        CrcFileStore.writeText(archive, new JSONArray().put(archivedEvent("expired", now - 86401, "0000000000"))
                .put(archivedEvent("kept", now, "0000000000")).put(archivedEvent("no flags", now, "00")).toString());
        start(IOLSessionType.SZM);
        // Starting an activity brings the app to the foreground, which is when the archive is
        // read.
        startActivity(android.app.Activity.class);

        JSONObject request = server.received.poll();
        // The drop count comes with the first request as stats.overallDroppedEvents.
        assertEquals(2, request.getJSONObject("stats").getLong("overallDroppedEvents"));
        List<String> comments = new ArrayList<>();
        // The surviving events may be split over several requests, so every received request is
        // drained.
        for (JSONObject next = request; next != null; next = server.received.poll()) {
            JSONArray events = next.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                comments.add(events.getJSONObject(i).optString("comment"));
            }
        }
        assertTrue(comments.toString(), comments.contains("kept"));
        assertFalse(comments.toString(), comments.contains("expired") || comments.contains("no flags"));
    }

    /**
     * Sends login to the held server, and logs logout while that request waits for the answer.
     */
    private Socket dispatchLoginWhileLogoutIsLogged(IOLSession session) throws Exception {
        session.logEvent(login());
        LibraryState.awaitIdle();
        // From here the server does not answer, so the dispatch of login stays open.
        Socket held = holdServer();
        session.sendLoggedEvents();
        // Only the tracking thread is run here; awaitIdle would wait on the open dispatch thread.
        LibraryState.idleTrackingThread();
        session.logEvent(logout());
        LibraryState.idleTrackingThread();
        return held;
    }

    @Test
    public void aFailedSendRequeuesInFrontAndGoesOutWithTheNextSend() throws Exception {
        IOLSession session = start(IOLSessionType.SZM);
        Socket held = dispatchLoginWhileLogoutIsLogged(session);
        // The request waiting for the server fails when it stops, after logout was queued.
        server.stop();
        held.close();
        LibraryState.awaitIdle();

        // With the server back, the requeued login goes out ahead of logout in one send.
        startServerAgain();
        session.sendLoggedEvents();
        LibraryState.awaitIdle();
        assertEquals(Arrays.asList("login.succeeded", "login.logout"), sentEvents());
    }

    @Test
    public void aForcedSendDuringADispatchIsReplayedAfterIt() throws Exception {
        IOLSession session = start(IOLSessionType.SZM);
        Socket held = dispatchLoginWhileLogoutIsLogged(session);
        // A second forced send while login is still in flight; it runs after the first dispatch
        // ends and carries logout in its own request.
        session.sendLoggedEvents();
        LibraryState.idleTrackingThread();
        release(held);
        LibraryState.awaitIdle();

        List<List<JSONObject>> requests = sentRequests();
        assertEquals(2, requests.size());
        assertEquals("succeeded", requests.get(0).get(0).getString("state"));
        assertEquals("logout", requests.get(1).get(0).getString("state"));
    }

    @Test
    public void configCodesInTheAnswerRenewTheConfigOrFallBackToTheDefault() throws Exception {
        IOLSession session = start(IOLSessionType.SZM);
        List<String> versions = new ArrayList<>();
        session.setConfigReadyCallback(versions::add);

        // The next answer carries a config with version stub-2, and the send renews the active
        // config with it.
        serveConfig("configVersion", "stub-2");
        logAndSend(session, login());
        assertEquals("stub-2", session.getConfigVersion());

        // With the served config file gone, the renewal falls back to the bundled default
        // szm-default-1.
        assertTrue(configFile.delete());
        logAndSend(session, logout());
        assertEquals("szm-default-1", session.getConfigVersion());
        assertEquals(Arrays.asList("stub-2", "szm-default-1"), versions);

        // Code C1 sets the stored expiry to the epoch, so the config counts as expired, while the
        // active version stays.
        session.activeSession.processConfigCode(IOLConfigCode.C1);
        LibraryState.awaitIdle();
        assertEquals(new Date(0), ConfigManager.ConfigExpiryStore.readExpiryDate(app, IOLSessionType.SZM));
        assertEquals("szm-default-1", session.getConfigVersion());
    }

    @Test
    public void configIsDownloadedWhenExpiredElseTakenFromTheCheckedCache() throws Exception {
        IOLSession session = start(IOLSessionType.SZM);
        assertEquals("stub-1", session.getConfigVersion());
        File cache = new File(app.getFilesDir(), "daltalix/szm_config.dat");
        assertTrue(cache.exists());
        long hour = 3600_000L;
        long day = 24 * hour;
        assertExpiresIn(hour);

        // Not modified: the cache stays and the expiry is set again from its TTL.
        ConfigManager.ConfigExpiryStore.resetExpiryDate(app, IOLSessionType.SZM);
        assertEquals("stub-1", ConfigManager.loadConfig(app, IOLSessionType.SZM).getConfigVersion());
        assertExpiresIn(hour);

        // Another status: the cache is used and the server is asked again a day later.
        assertTrue(configFile.delete());
        ConfigManager.ConfigExpiryStore.resetExpiryDate(app, IOLSessionType.SZM);
        assertEquals("stub-1", ConfigManager.loadConfig(app, IOLSessionType.SZM).getConfigVersion());
        assertExpiresIn(day);

        // A cache whose CRC no longer matches gives way to the bundled default.
        try (FileWriter writer = new FileWriter(cache, true)) {
            writer.write(" ");
        }
        assertEquals("szm-default-1", ConfigManager.loadConfig(app, IOLSessionType.SZM).getConfigVersion());
    }

    /**
     * Allows up to a minute below the target, since the expiry was set before this check, and
     * nothing above it.
     */
    private void assertExpiresIn(long millis) {
        long expiresIn = ConfigManager.ConfigExpiryStore.readExpiryDate(app, IOLSessionType.SZM).getTime() - System.currentTimeMillis();
        assertTrue(String.valueOf(expiresIn), expiresIn > millis - 60_000L && expiresIn <= millis);
    }

    @Test
    public void offlineEventsAreArchivedAndSentAfterARestartAndAStalledBatchIsRequeued() throws Exception {
        IOLSession session = start(IOLSessionType.SZM);
        session.logEvent(login());
        LibraryState.awaitIdle();
        // A new process: the archive is read again when the app comes to the foreground.
        LibraryState.reset();
        session = start(IOLSessionType.SZM);
        // Nothing is sent before the foreground, although the archive is on disk.
        assertEquals(Collections.emptyList(), sentEvents());
        startActivity(android.app.Activity.class);
        assertTrue(sentEvents().contains("login.succeeded"));

        // A new process whose start work runs before the foreground is posted, and whose first send
        // is still waiting for the server at the foreground: the archived login is sent once.
        session.logEvent(login());
        LibraryState.awaitIdle();
        // The result is dropped; the call clears what was received so far, so the count below
        // covers only the next process.
        sentEvents();
        LibraryState.reset();
        session = start(IOLSessionType.SZM);
        // Runs the start work directly, ahead of the foreground, as in a process whose init
        // finishes first.
        session.activeSession.onStart();
        LibraryState.awaitIdle();
        Socket held = holdServer();
        session.sendLoggedEvents();
        LibraryState.idleTrackingThread();
        // The foreground arrives while the first send still waits, and it must not send the
        // archived login a second time.
        session.activeSession.onForeground();
        LibraryState.idleTrackingThread();
        release(held);
        LibraryState.awaitIdle();
        session.sendLoggedEvents();
        LibraryState.awaitIdle();
        assertEquals(1, Collections.frequency(sentEvents(), "login.succeeded"));

        // A batch handed to a dispatch that never answered is sent again at the next start.
        LibraryState.reset();
        // Saved as a batch handed to a dispatch that never answered, so the next start sends it.
        new EventArchive(app).saveSendingEvents(new JSONArray().put(archivedEvent("stalled",
                System.currentTimeMillis() / 1000L, "0000000000")), null);
        start(IOLSessionType.SZM);
        assertEquals(Collections.singletonList("document.open"), sentEvents());
    }

    @Test
    public void tamperedOrOversizeArchivesAreDiscarded() throws Exception {
        start(IOLSessionType.SZM);
        EventArchive archive = new EventArchive(app);
        File events = new File(app.getFilesDir(), "daltalix/events.dat");
        JSONArray stored = new JSONArray().put(archivedEvent("a", 1, "0000000000"));
        assertTrue(archive.saveEvents(stored, null));
        assertEquals(1, archive.loadEvents(IOLSessionType.SZM).length());

        try (FileWriter writer = new FileWriter(events)) {
            // One changed character keeps the JSON valid but breaks its CRC, so the load finds
            // nothing and deletes the file.
            writer.write(stored.toString().replace("\"a\"", "\"b\""));
        }
        assertEquals(0, archive.loadEvents(IOLSessionType.SZM).length());
        assertFalse(events.exists());

        assertTrue(archive.saveEvents(stored, null));
        // 2 MiB of appended spaces make the file oversize, so the load discards it as well.
        char[] padding = new char[2 * 1024 * 1024];
        Arrays.fill(padding, ' ');
        try (FileWriter writer = new FileWriter(events, true)) {
            writer.write(padding);
        }
        assertEquals(0, archive.loadEvents(IOLSessionType.SZM).length());
        assertFalse(events.exists());
    }
}
