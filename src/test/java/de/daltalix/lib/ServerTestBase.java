package de.daltalix.lib;

import android.app.Activity;
import android.app.Application;

import de.daltalix.stubs.MeasurementServer;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Library tests as a host app runs them: its own Application, and the stand-in server serving a
 * copy of stubs/config.json that a test may change or remove.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class ServerTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected MeasurementServer server;
    protected File configFile;
    private String configuredServer;

    @Before
    public void startServer() throws Exception {
        configFile = File.createTempFile("config", ".json");
        Files.copy(Paths.get("stubs/config.json"), configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        configuredServer = System.getProperty(SessionTypes.SERVER_PROPERTY);
        startServerAgain();
    }

    protected void startServerAgain() throws Exception {
        server = new MeasurementServer(0, configFile);
        System.setProperty(SessionTypes.SERVER_PROPERTY, server.url());
    }

    @After
    public void stopServer() throws Exception {
        LibraryState.reset();
        server.stop();
        if (configuredServer == null) {
            System.clearProperty(SessionTypes.SERVER_PROPERTY);
        } else {
            System.setProperty(SessionTypes.SERVER_PROPERTY, configuredServer);
        }
        configFile.delete();
    }

    /**
     * Serves the config with one key of "configuration" replaced.
     */
    protected void serveConfig(String key, Object value) throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
        config.getJSONObject("configuration").put(key, value);
        Files.write(configFile.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected IOLSession start(IOLSessionType type) throws Exception {
        IOLSession session = IOLSession.getSessionForType(type);
        session.initIOLSession(app, "offer", "", "", false, IOLSessionPrivacySetting.LIN);
        LibraryState.awaitIdle();
        return session;
    }

    /**
     * Brings the app to the foreground with the start and foreground work both queued before the
     * tracking thread runs either. That is one order of several: the tracking thread may also run
     * the start work first, as DispatchTest's offline test does.
     */
    protected static <T extends Activity> ActivityController<T> startActivity(Class<T> type) throws Exception {
        CountDownLatch hold = LibraryState.holdTrackingThread();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        hold.countDown();
        LibraryState.awaitIdle();
        return controller;
    }

    protected void logAndSend(IOLSession session, IOLEvent event) throws Exception {
        session.logEvent(event);
        LibraryState.awaitIdle();
        session.sendLoggedEvents();
        LibraryState.awaitIdle();
    }

    /**
     * The events of every request the server received since the last call, one list a request.
     */
    protected List<List<JSONObject>> sentRequests() {
        List<List<JSONObject>> requests = new ArrayList<>();
        for (JSONObject request; (request = server.received.poll()) != null; ) {
            List<JSONObject> events = new ArrayList<>();
            JSONArray array = request.optJSONArray("events");
            for (int i = 0; i < array.length(); i++) {
                events.add(array.optJSONObject(i));
            }
            requests.add(events);
        }
        return requests;
    }

    /**
     * "identifier.state" of every event the server received since the last call.
     */
    protected List<String> sentEvents() {
        List<String> names = new ArrayList<>();
        for (List<JSONObject> request : sentRequests()) {
            for (JSONObject event : request) {
                names.add(event.optString("identifier") + "." + event.optString("state"));
            }
        }
        return names;
    }

    /**
     * Keeps the server busy with a request whose body has not come yet, so that the library's next
     * request waits until {@link #release}.
     */
    protected Socket holdServer() throws Exception {
        Socket socket = new Socket("127.0.0.1", Integer.parseInt(server.url().replaceAll(".*:", "")));
        OutputStream out = socket.getOutputStream();
        out.write("POST /tx.io HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        Thread.sleep(200);
        return socket;
    }

    protected static void release(Socket socket) throws Exception {
        socket.getOutputStream().write('x');
        socket.getOutputStream().flush();
        socket.getInputStream().read();
        socket.close();
    }
}
