/*
 * Checks what reaches the server for logged events. Every public event type arrives in the order
 * logged, with its identifier and state. An advertisement keeps its comment and custom parameters
 * while its category is rewritten. A config's activeEvents list drops any event whose identifier
 * and state it does not name, with * standing for every state.
 */
package de.daltalix.lib;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

public class EventTest extends ServerTestBase {

    @Test
    public void everyPublicEventTypeIsSentWithCategoryCommentAndCustomParameters() throws Exception {
        IOLSession session = start(IOLSessionType.SZM);
        // The category holds a slash, a space and an exclamation mark, to show which characters
        // are replaced.
        session.logEvent(new IOLAdvertisementEvent(IOLAdvertisementEvent.IOLAdvertisementEventType.Open,
                "news/top stories!", "front page", Collections.singletonMap("slot", "top")));
        session.logEvent(new IOLBackgroundTaskEvent(IOLBackgroundTaskEvent.IOLBackgroundTaskEventType.Start));
        session.logEvent(new IOLDocumentEvent(IOLDocumentEvent.IOLDocumentEventType.Close));
        session.logEvent(new IOLGestureEvent(IOLGestureEvent.IOLGestureEventType.Shake));
        session.logEvent(new IOLHardwareButtonEvent(IOLHardwareButtonEvent.IOLHardwareButtonEventType.Pushed));
        session.logEvent(new IOLIAPEvent(IOLIAPEvent.IOLIAPEventType.Finished));
        session.logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Failed));
        session.logEvent(new IOLOpenAppEvent(IOLOpenAppEvent.IOLOpenAppEventType.Maps));
        session.logEvent(new IOLPushEvent(IOLPushEvent.IOLPushEventType.Received));
        LibraryState.awaitIdle();
        session.sendLoggedEvents();
        LibraryState.awaitIdle();

        // All nine events are in the first request, in the order they were logged.
        List<JSONObject> events = sentRequests().get(0);
        JSONObject advertisement = events.get(0);
        // The slash stays, while the space and the exclamation mark each become a dot.
        assertEquals("news/top.stories.", advertisement.getString("category"));
        assertEquals("front page", advertisement.getString("comment"));
        // Custom parameters arrive as one JSON string, not as a nested object.
        assertEquals("{\"slot\":\"top\"}", advertisement.getJSONObject("parameter").getString("customParameter"));
        String[] sent = new String[events.size()];
        for (int i = 0; i < sent.length; i++) {
            sent[i] = events.get(i).getString("identifier") + "." + events.get(i).getString("state");
        }
        assertEquals(Arrays.asList("advertisement.open", "backgroundTask.start", "document.close", "gesture.shake",
                "hardwareButton.pushed", "iap.finished", "login.failed", "openApp.maps", "push.received"), Arrays.asList(sent));
    }

    @Test
    public void eventsThatTheConfigDoesNotListAsActiveAreDropped() throws Exception {
        // Only login.succeeded and every state of push are active, so login.failed and
        // gesture.shake are dropped.
        serveConfig("activeEvents", new JSONObject("{\"login\":[\"succeeded\"],\"push\":[\"*\"]}"));
        IOLSession session = start(IOLSessionType.SZM);
        session.logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Failed));
        session.logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Succeeded));
        session.logEvent(new IOLGestureEvent(IOLGestureEvent.IOLGestureEventType.Shake));
        logAndSend(session, new IOLPushEvent(IOLPushEvent.IOLPushEventType.Received));
        assertEquals(Arrays.asList("login.succeeded", "push.received"), sentEvents());
    }
}
