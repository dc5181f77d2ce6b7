/*
 * Checks that Logger lines reach a remote log URL as HTTP query strings. Before each test a local
 * HttpServer on a free port records every raw query to /log, and it is stopped after. lines()
 * parses those queries into key/value maps and keeps those whose message starts with the tag.
 * await() idles the main looper until enough arrive, then waits briefly to prove no extra ones
 * follow. The tests cover the device fields sent with a line, and silencing of repeats together
 * with level filtering.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.device.DeviceUtils;
import info.SystemInfo;
import rc.webtvapp.rconsulting.bg.mobiletv.MainActivity;
import testutil.App;

@RunWith(RobolectricTestRunner.class)
public class RemoteLogTest {
    /**
     * Filled by server handler threads and read by the test thread, so a copy-on-write list lets
     * iteration run without locking.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String logUrl;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back when building logUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        logUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void logLineReachesTheLogUrlWithTheDeviceQuery() throws Exception {
        MainActivity activity = App.start().get();

        // After sendAnalytics with this URL, the test expects Logger lines to go there with client
        // "mobile" and the device fields below.
        DeviceUtils.sendAnalytics(activity, logUrl, "mobile");
        Logger.getInstance().error("Net", "timeout 1");

        Map<String, String> q = await("Net", 1).get(0);
        String[] expected = {"application", "Mobile TV", "client", "mobile", "mac", DeviceUtils.getMacAddress(),
            "model", Build.MODEL, "os_version", Build.VERSION.RELEASE, "serial", SystemInfo.getSerialNumber(),
            "apk_version_name", "1.0", "message", "Net:timeout 1", "type", "error", "bb", "0"};
        // The array holds key/value pairs; the key doubles as the assertion message, so a failure
        // names the field.
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i], expected[i + 1], q.get(expected[i]));
        }
        // Only the shape of datetime is checked, e.g. 2020-01-31_12.05.09, since its value depends
        // on the clock.
        assertTrue(q.get("datetime").matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d"));
    }

    @Test
    public void repeatsAreSilencedAndLevelsFiltered() throws Exception {
        // Clearing the singleton gives a fresh Logger, so the line logged before the app starts
        // goes to an uninitialised logger; it is absent from the expected lines.
        ReflectionHelpers.setStaticField(Logger.class, "instance", null);
        Logger.getInstance().forceError("Tuner", "before init");
        MainActivity activity = App.start().get();
        DeviceUtils.sendAnalytics(activity, logUrl, "mobile");
        Logger log = Logger.getInstance();

        // Six identical errors are expected to produce four sends plus one "Repeat silence"
        // warning.
        for (int i = 0; i < 6; i++) {
            log.forceError("Tuner", "lost lock");
        }
        // While enabled, plain info is still dropped as below the level, and forceInfo gets
        // through. Once disabled, even forceInfo is not sent.
        Logger.enabled = true;
        log.info("Tuner", "below the level");
        log.forceInfo("Tuner", "forced info");
        Logger.enabled = false;
        log.forceInfo("Tuner", "while disabled");

        List<String> lines = new ArrayList<>();
        for (Map<String, String> q : await("Tuner", 6)) {
            lines.add(q.get("type") + " " + q.get("message"));
        }
        // Requests arrive on server threads in no fixed order, so the lines are sorted before
        // comparing.
        lines.sort(null);
        assertEquals(Arrays.asList("error Tuner:lost lock", "error Tuner:lost lock", "error Tuner:lost lock",
                "error Tuner:lost lock", "info Tuner:forced info", "warn Tuner:Repeat silence: lost lock"), lines);
    }

    /** Exactly n lines of the tag: they arrive, and no more come in a short quiet time after. */
    private List<Map<String, String>> await(String tag, int n) throws Exception {
        // The loop makes at most 1000 rounds of about 10 ms each, idling the main looper every
        // round so queued sends can run.
        List<Map<String, String>> found = new ArrayList<>();
        for (int i = 0; i < 1000 && found.size() < n; i++) {
            App.idle();
            Thread.sleep(10);
            found = lines(tag);
        }
        // A 200 ms quiet time, then a recount, catches lines that arrive late.
        Thread.sleep(200);
        assertEquals(n, lines(tag).size());
        return found;
    }

    private List<Map<String, String>> lines(String tag) throws Exception {
        List<Map<String, String>> found = new ArrayList<>();
        for (String raw : queries) {
            Map<String, String> q = new HashMap<>();
            // Splitting at the first '=' only keeps any '=' inside a value, and decoding turns '+'
            // and %XX back into text.
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            // Every recorded query is expected to carry a message; the tag must be followed by ':'
            // so "Net" does not match "Network:...".
            if (q.get("message").startsWith(tag + ":")) {
                found.add(q);
            }
        }
        return found;
    }
}
