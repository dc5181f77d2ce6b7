/*
 * Filters, de-duplicates and formats log lines into GET URLs. The level methods go through the
 * enabled flag and the minLevel check in logWithLevel, while the force variants call sendLog
 * directly. sendLog holds back runs of repeated text, builds the URL from baseUrl, tag, message,
 * time, level name and extra, and hands the request to the queue that init supplied.
 */
package app.log;

import android.util.Log;

import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Process-wide singleton that sends log lines as GET requests to baseUrl through VolleyQueue.
 * Nothing is sent until init supplies the queue.
 */
@SuppressWarnings("unused")
public final class Logger {

    /**
     * Static switch read by debug, info, verbose and forceInfo; error and forceError do not check
     * it.
     */
    public static boolean enabled = true;

    /**
     * Sent as the bb parameter on every line; setting it to null leaves that parameter out.
     */
    private String extra = "0";
    public String prefix = "";
    private VolleyQueue requestor;
    private String baseUrl;
    private String tag;
    private SimpleDateFormat dateFormat;
    private static Logger instance;
    /**
     * Holds the previous message text for repeat detection; only the text is compared, whatever
     * the tag or level.
     */
    private String lastMessage = "";
    private int repeatCount = 0;
    /**
     * Lowest level that logWithLevel sends. At Log.ERROR, the debug, info and verbose methods send
     * nothing.
     */
    private int minLevel = Log.ERROR;

    private Logger() {

    }

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }

        return instance;
    }

    private void logWithLevel(String tag, String req, int level) {
        // The level filter runs here, before sendLog may lower the level of a repeat, so that
        // lowering changes only the reported type.
        if (requestor != null && minLevel <= level) {
            sendLog(tag, req, level);
        }
    }

    private void sendLog(String tag, String req, int level) {
        if (requestor == null)
            return;
        if (req == null)
            req = "null";


        String msg = req;

        // Trace for six identical messages in a row. The first resets repeatCount to 0 and is
        // sent, and the next three (counts 1 to 3) are sent unchanged. The fifth (count 4) is sent
        // with the prefix at one level lower, so ERROR becomes WARN, and the sixth and later ones
        // are dropped until different text arrives.
        if (lastMessage.equals(req)) {
            repeatCount++;

            if (repeatCount > 4) {
                return;
            }

            if (repeatCount > 3) {
                msg = "Repeat silence: " + msg;
                level--;
                if (level < Log.VERBOSE) {
                    level = Log.VERBOSE;
                }
            }
        } else {
            lastMessage = req;
            repeatCount = 0;
        }

        // The text '&message=' follows baseUrl directly, and the tag, an encoded colon and the
        // message all go into that one parameter.
        String format = "%s&message=%s%s%s";

        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
        }

        String datetime = dateFormat.format(new Date());

        String url = String.format(format, baseUrl, URLEncoder.encode(tag), URLEncoder.encode(":"),
                URLEncoder.encode(msg));

        url += String.format("&datetime=%s", datetime);
        url += String.format("&type=%s", levelName(level));
        if (extra != null) {
            url += String.format("&bb=%s", extra);
        }

        StringRequest request = VolleyQueue.createRequest(url);

        requestor.addRequest(request);
    }

    /**
     * Maps Android log level constants to the type parameter; any other value is reported as
     * error.
     */
    private String levelName(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "verbose";
            case Log.DEBUG:
                return "debug";
            case Log.INFO:
                return "info";
            case Log.WARN:
                return "warn";
            case Log.ERROR:
                return "error";
            case Log.ASSERT:
                return "assert";
            default:
                return "error";
        }
    }

    public void debug(String tag, String req) {
        if (!enabled) {
            return;
        }

        logWithLevel(tag, req, Log.DEBUG);
    }

    public void error(String tag, String req) {
        logWithLevel(tag, req, Log.ERROR);

    }

    /**
     * Skips the enabled flag and the minLevel filter.
     */
    public void forceError(String tag, String e) {
        sendLog(tag, e, Log.ERROR);
    }

    public void info(String tag, String message) {
        if (!enabled) {
            return;
        }

        logWithLevel(tag, message, Log.INFO);
    }

    public void forceInfo(String tag, String message) {
        if (!enabled) {
            return;
        }

        sendLog(tag, message, Log.INFO);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Until this runs, requestor is null and every log call returns without sending anything.
     */
    public void init(VolleyQueue volley, String baseUrl) {
        this.requestor = volley;
        this.baseUrl = baseUrl;

        dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
    }

    public void verbose(String tag, String message) {
        if (!enabled) {
            return;
        }

        logWithLevel(tag, message, Log.VERBOSE);
    }
}
