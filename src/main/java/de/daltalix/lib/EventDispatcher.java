/*
 * Sends one batch of events to a metrics server and then settles the batch with the session of its
 * type. run() builds a JSON payload through PayloadBuilder, gzips and Base64-encodes it into a
 * single form field, and posts it. On HTTP 200 it calls flushEvents; on failures it requeues the
 * events. The response body is parsed as JSON, and a config code found in its status array is
 * handed to the active session. In debug mode it also logs notify and error codes and the server's
 * debug output. The static tables below are filled once, when the class loads, and are only read
 * afterwards.
 */
package de.daltalix.lib;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class EventDispatcher implements Runnable {
    private final Context context;
    private final JSONArray events;
    /**
     * Used only when an IOException or AssertionError ends the send, where it goes to
     * requeueEventsAndSend. Every other failure path calls requeueEvents, which does not take it.
     */
    private final boolean retainOnFailure;
    private final IOLSessionType sessionType;

    /**
     * These lookups are done only in handleStatusAndDebug, so their messages appear only in debug
     * mode. The N and E keys do not overlap, so a status code matches at most one of the two
     * tables.
     */
    private static HashMap<String, String> notifyMessages = new HashMap<>();
    private static HashMap<String, String> errorMessages;
    /**
     * Keyed by each constant's code string, so that a status entry from the server can be mapped
     * back to its IOLConfigCode. Only C1, C2 and C3 are registered.
     */
    private static HashMap<String, IOLConfigCode> configCodes;

    static {
        notifyMessages.put("N1", "No uuid found, anonymous usage.");
        notifyMessages.put("N2", "OfferIdentifier not set.");
        notifyMessages.put("N3", "uuid found, ie set.");
        notifyMessages.put("N4", "i00-Cookie not set.");
        notifyMessages.put("N5", "Renew cookie, because of lower serial.");

        errorMessages = new HashMap<>();
        errorMessages.put("E1", "i00-Cookie not set.");
        errorMessages.put("E2", "No Parameter given.");
        errorMessages.put("E3", "i00-Cookie couldn't be set.");
        errorMessages.put("E4", "Request isn't GET or POST.");
        errorMessages.put("E5", "Renew Cookie");
        errorMessages.put("E6", "Problem with ae-Container.");
        errorMessages.put("E7", "ae-Container is NOT a JSON.");
        errorMessages.put("E8", "no uuid found.");
        errorMessages.put("E9", "offerIdentifier not set.");

        configCodes = new HashMap<>();
        configCodes.put(IOLConfigCode.C1.code, IOLConfigCode.C1);
        configCodes.put(IOLConfigCode.C2.code, IOLConfigCode.C2);
        configCodes.put(IOLConfigCode.C3.code, IOLConfigCode.C3);
    }

    EventDispatcher(final Context context, final JSONArray events, final IOLSessionType sessionType, final boolean retainOnFailure) {
        this.events = events;
        this.context = context;
        this.sessionType = sessionType;
        this.retainOnFailure = retainOnFailure;
    }

    /**
     * Scans the status array from the end, so the last entry starting with "C" wins. For example,
     * ["N3","C1","C2"] yields C2. If the last such entry is not registered, for example "C9", the
     * method reports that no code was found and does not fall back to an earlier one.
     */
    private void handleConfigCode(final JSONObject response) {
        DebugLog.logError("Checking for C-Codes");
        final JSONArray status = response.optJSONArray("status");
        if (status != null) {
            String receivedCode = null;
            for (int i = status.length() - 1; i >= 0; i--) {
                receivedCode = status.optString(i);
                if (receivedCode.startsWith("C")) {
                    break;
                }
                // The reset makes the loop end with null when no entry starts with "C", instead of
                // keeping the value of index 0.
                receivedCode = null;
            }
            if (receivedCode != null && configCodes.containsKey(receivedCode)) {
                final IOLConfigCode config = configCodes.get(receivedCode);
                DebugLog.debug(String.format("<%s> Received config code: " + config.code + " (" + config.description + ")", this.sessionType.state));
                // The code is applied to the active session of this dispatcher's own session type.
                IOLSession.getSessionForType(this.sessionType).activeSession.processConfigCode(config);
            } else {
                DebugLog.logError("No C-Code found.");
            }
        }
    }

    /**
     * Logs every status entry that matches a notify or error code, in array order. It then
     * pretty-prints the server's "debug" object, with its "log" array split out and printed one
     * entry per line.
     */
    private void handleStatusAndDebug(final JSONObject response) {
        final JSONArray status = response.optJSONArray("status");
        if (status != null) {
            for (int i = 0; i < status.length(); i++) {
                final String notifyCode = status.optString(i);
                final String notifyMessage = notifyMessages.get(notifyCode);
                if (notifyMessage != null) {
                    DebugLog.verbose(String.format("<%s> Received notify code: " + notifyCode + " - " + notifyMessage, this.sessionType.state));
                }
                final String errorMessage = errorMessages.get(notifyCode);
                if (errorMessage != null) {
                    DebugLog.error(String.format("<%s> Error: " + notifyCode + " - " + errorMessage, this.sessionType.state));
                }
            }
        }
        final JSONObject serverComments = response.optJSONObject("debug");
        if (serverComments != null) {
            final JSONArray serverLogging = serverComments.optJSONArray("log");
            // Removing "log" changes the parsed response object itself. run() prints the full
            // response before calling this method, so that printout still contains the log.
            serverComments.remove("log");
            try {
                // Pretty print debug information
                DebugLog.verbose("Server debug information:");
                // toString(2) indents nested values by two spaces. A failure here is swallowed, so
                // the log lines below are still printed.
                DebugLog.verbose(serverComments.toString(2));
            } catch (final Exception ignored) {
            }
            if (serverLogging != null) {
                try {
                    // Pretty print logging information
                    DebugLog.verbose("Server logging information:");
                    for (int i = 0; i < serverLogging.length(); i++) {
                        // If an entry fails here, the remaining lines are skipped and the
                        // exception is ignored.
                        DebugLog.verbose(serverLogging.getString(i));
                    }
                } catch (final Exception ignored) {
                }
            }
        }
    }

    /**
     * Each call uses the same events array for the whole attempt, so whatever is requeued is
     * exactly the batch that was built into the payload.
     */
    public void run() {
        DebugLog.info(String.format("<%s> " + "Initiating dispatching of " + events.length() + " events.", this.sessionType.state));

        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest = new PayloadBuilder(context, this.sessionType)
                    .addApplication()
                    .addClient()
                    .addLibrary()
                    .addStats()
                    .addEvents(events)
                    .build();
        } catch (final JSONException e) {
            // If the payload cannot be built, flushEvents is called, the same call as after a
            // successful send, and the events are not requeued.
            DebugLog.error(String.format("<%s> " + e + " when creating json request for event dispatching" + e.getMessage(), this.sessionType.state));
            IOLSession.getSessionForType(this.sessionType).activeSession.flushEvents();
            return;
        } catch (final Exception e) {
            DebugLog.error(String.format("<%s> " + e + " when creating json request for event dispatching" + e.getMessage(), this.sessionType.state));
            IOLSession.getSessionForType(this.sessionType).activeSession.flushEvents();
            return;
        }
        final String jsonString = jsonRequest.toString();
        // The payload is concatenated into a format pattern whose only argument is the state.
        // Doubling each % keeps a literal percent sign in the payload from being read as a format
        // specifier.
        DebugLog.verbose(String.format("<%s> JSON payload: " + jsonString.replace("%", "%%"), this.sessionType.state));
        HttpURLConnection conn = null;
        try {
            String urlString;
            // Only OEWA and SZM have an endpoint. Any other type throws here, and the final
            // catch-all requeues the batch.
            if (this.sessionType == IOLSessionType.OEWA) {
                urlString = "https://at.metrics.example/tx.io";
            } else if (this.sessionType == IOLSessionType.SZM) {
                urlString = "https://de.metrics.example/tx.io";
            } else {
                throw new RuntimeException(String.format("<%s> There is no send events URL defined for sessiontype " + this.sessionType.state, this.sessionType.state));
            }
            // The chosen base URL passes through SessionTypes.serverUrl, and the result is what
            // gets logged and opened.
            urlString = SessionTypes.serverUrl(urlString);
            DebugLog.logError("Sending request to " + urlString);
            final URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            // setDoOutput(true) makes HttpURLConnection send a request body, which switches its
            // default method to POST.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Bytes pass through gzip first, and the compressed output is then Base64-encoded
            // without line breaks. Leaving the try block closes the gzip stream, which writes the
            // gzip trailer and closes the Base64 stream, flushing its last partial group. Only
            // then does the buffer hold the complete value.
            try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new Base64OutputStream(byteArrayOutputStream, Base64.NO_WRAP))) {
                gzipOutputStream.write(jsonString.getBytes());
                gzipOutputStream.flush();
            }
            // Base64 output may contain '+', '/' and '=', so it is URL-encoded before it becomes
            // the value of the ae form field.
            String urlParameters = "ae=" + URLEncoder.encode(byteArrayOutputStream.toString("UTF-8"), "UTF-8");

            DebugLog.logError("HTTP Body: \n" + urlParameters + "\n");
            // With DRY_RUN set, nothing leaves the device, yet the events are flushed as if they
            // had been sent. The finally block still runs on this return.
            if (!BuildConfig.DRY_RUN) {
                final OutputStream wr = conn.getOutputStream();
                wr.write(urlParameters.getBytes("UTF-8"));
                wr.flush();
                wr.close();
            } else {
                DebugLog.logError("SUCCESS. DRY_RUN enabled. Nothing sent!");
                IOLSession.getSessionForType(this.sessionType).activeSession.flushEvents();
                return;
            }
            // getResponseCode completes the request if that has not happened yet and reads the
            // status line.
            int responseCode = conn.getResponseCode();
            StringBuilder jsonResponseBuilder = new StringBuilder();

            // Lines are joined without separators, which does not matter for parsing JSON.
            if (conn.getInputStream() != null) {
                final BufferedReader rd = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));

                String line;
                while ((line = rd.readLine()) != null) {
                    jsonResponseBuilder.append(line);
                }
                rd.close();
            }

            // Only status 200 counts as success. Any other status that reaches this point requeues
            // the batch, and the body is still parsed below either way.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                DebugLog.debug(String.format("<%s> " + "HTTP status code: " + responseCode, this.sessionType.state));
                DebugLog.info(String.format("<%s> " + "Events successfully dispatched!", this.sessionType.state));
                IOLSession.getSessionForType(this.sessionType).activeSession.flushEvents();
            } else {
                DebugLog.warn(String.format("<%s> " + "Dispatching failed! Bad HTTP status code: " + responseCode, this.sessionType.state));
                DebugLog.debug(String.format("<%s> " + "Reenqueuing events for later dispatching.", this.sessionType.state));
                IOLSession.getSessionForType(this.sessionType).activeSession.requeueEvents(events); // failure; reenqueue events for later dispatching
            }

            // parse http response
            String jsonResponse = jsonResponseBuilder.toString();
            try {
                // nextValue returns whatever JSON value the body starts with. An empty body raises
                // JSONException. A body that is an array, a string or null fails the cast and is
                // caught by the generic handler.
                final JSONObject response = (JSONObject) new JSONTokener(jsonResponse).nextValue();
                // Config codes are applied whatever the debug mode or HTTP status. Status logging
                // happens only in debug mode.
                handleConfigCode(response);
                DebugLog.logError("Response: \n" + response.toString(2));
                if (IOLSession.isDebugModeEnabled()) {
                    handleStatusAndDebug(response);
                }
            } catch (final JSONException e) {
                DebugLog.info(String.format("<%s> Could not parse response into JSONObject. Response body was: " + jsonResponse.replace("%", "%%"), this.sessionType.state));
            } catch (final Exception e) {
                DebugLog.warn(String.format("<%s> " + e + " when parsing json response for event dispatching" + e.getMessage(), this.sessionType.state));
            }

            // parse http response header
            if (BuildConfig.DEBUG_LOG_ENABLED) {
                // Each header is built as "name = , v1, v2", and replaceFirst then removes the
                // first separator, giving "name = v1, v2". For example, Content-Type with one
                // value becomes "Content-Type = application/json". A header with a null name, such
                // as the status line, has no " = " to match, so it keeps its leading ", ".
                StringBuilder responseHeaderBuilder = new StringBuilder();
                responseHeaderBuilder.append("Response: ");
                Map<String, List<String>> responseHeaderFields = conn.getHeaderFields();
                for (String fieldName : responseHeaderFields.keySet()) {
                    StringBuilder fieldBuilder = new StringBuilder();
                    if (fieldName != null) {
                        fieldBuilder.append(fieldName + " = ");
                    }
                    for (String fieldValue : responseHeaderFields.get(fieldName)) {
                        fieldBuilder.append(", ");
                        fieldBuilder.append(fieldValue);
                    }
                    responseHeaderBuilder.append(fieldBuilder.toString().replaceFirst(" = , ", " = "));
                    responseHeaderBuilder.append("\n");
                }
                DebugLog.info(responseHeaderBuilder.toString());
            }
        } catch (final MalformedURLException e) {
            // This catch and the UnknownHostException catch must stay above the IOException catch,
            // because both exceptions are IOException subclasses. Here the batch is requeued
            // without logging anything.
            IOLSession.getSessionForType(this.sessionType).activeSession.requeueEvents(events); // failure; reenqueue events for later dispatching
        } catch (final UnknownHostException e) {
            // The UnknownHostException signals that the Internet connection is down.
            DebugLog.warn(String.format("<%s> " + "Dispatching failed! Internet connection seems down: '" + e.getLocalizedMessage() + "'", this.sessionType.state));
            DebugLog.debug(String.format("<%s> " + "Reenqueuing events for later dispatching.", this.sessionType.state));
            IOLSession.getSessionForType(this.sessionType).activeSession.requeueEvents(events); // failure; reenqueue events for later dispatching
        } catch (final IOException e) {
            // Requeue the events from the request.
            DebugLog.warn(String.format("<%s> " + "Dispatching failed! IOException while sending: '" + e.getLocalizedMessage() + "'", this.sessionType.state));
            DebugLog.debug(String.format("<%s> " + "Reenqueuing events for later dispatching.", this.sessionType.state));
            // The IOException and AssertionError paths are the only ones that call
            // requeueEventsAndSend with retainOnFailure.
            IOLSession.getSessionForType(this.sessionType).activeSession.requeueEventsAndSend(events, retainOnFailure); // failure; reenqueue events for later dispatching
        } catch (final AssertionError e) {
            DebugLog.warn(String.format("<%s> " + "Dispatching failed! AssertionError while sending: '" + e.getLocalizedMessage() + "'", this.sessionType.state));
            DebugLog.debug(String.format("<%s> " + "Reenqueuing events for later dispatching.", this.sessionType.state));
            IOLSession.getSessionForType(this.sessionType).activeSession.requeueEventsAndSend(events, retainOnFailure); // failure; reenqueue events for later dispatching
        } catch (final Exception e) {
            // This also catches the RuntimeException thrown for a session type that has no URL.
            DebugLog.error(String.format("<%s> " + e + " when dispatching events." + e.getMessage(), this.sessionType.state));
            DebugLog.debug(String.format("<%s> " + "Reenqueuing events for later dispatching.", this.sessionType.state));
            IOLSession.getSessionForType(this.sessionType).activeSession.requeueEvents(events); // failure; reenqueue events for later dispatching
        } finally {
            // conn is still null when the failure happens before openConnection, for example an
            // unknown session type. Otherwise disconnect runs on every exit, including the dry-run
            // return.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
