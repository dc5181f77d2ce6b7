/*
 * Runs JavaScript in the page on behalf of native code by building javascript: URLs that fire DOM
 * events on window and loading them on the UI thread through loadScript. Event dispatch stays off
 * until onPlaybackEnd sets pageFinished, so callJs, dispatchError and both dispatchEvent overloads
 * silently drop everything sent before that call. Every caller-supplied text passes through
 * escapeJsString before it is put into a quoted literal of a script template. evaluateJavascript
 * works without that gate and hands the script to the WebView unchanged.
 */
package web;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.log.Logger;
import player.api.NamedValue;
import player.api.PlaybackEndListener;
import player.api.WebBridge;
import player.events.LifecycleEvent;

/**
 * Dispatcher events to JS listeners
 */
public class JsEventDispatcher implements WebBridge, PlaybackEndListener {
    private final String tag = getClass().getSimpleName();
    /**
     * Two %s slots: the event type and a string detail, both already escaped by the caller; the
     * event is created with bubbles false and cancelable true.
     */
    private final String customEventWithDataScript =
        "(function() { var customEvent, eventType = '%s', eventData = '%s'; if (document.createEvent) { " +
        "customEvent = document.createEvent('CustomEvent'); customEvent.initCustomEvent(eventType, false, true, eventData); } else { " +
        "customEvent = new Event(eventType, eventData); } window.dispatchEvent(customEvent); }());";

    private final String keyDownEventName = "androidKeyDown";
    private final String keyDownEventScript =
        "(function() { var customEvent, eventType = '%s', eventData = { keyName: '%s', keyCode: %d }; if (document.createEvent) { " +
        "customEvent = document.createEvent('CustomEvent'); customEvent.initCustomEvent(eventType, false, true, eventData); } else { " +
        "customEvent = new Event(eventType, eventData); } window.dispatchEvent(customEvent); }());";

    /**
     * The event name fills both %s slots, so the same escaped text goes to format twice.
     */
    private final String customEventScript =
        "(function() { var customEvent; if (document.createEvent) { " +
        "customEvent = document.createEvent('Event'); customEvent.initEvent('%s', false, true); } else { " +
        "customEvent = new Event('%s'); } window.dispatchEvent(customEvent); }());";
    private final String errorEventName = "androidError";
    protected final String javascriptPrefix = "javascript:";

    /**
     * Shared with subclasses; every use goes through post, so callers on any thread reach the
     * WebView on its UI thread.
     */
    protected WebView webView;
    /**
     * Starts false and only onPlaybackEnd sets it; it is never reset in this class.
     */
    protected boolean pageFinished;

    public JsEventDispatcher(WebView webView) {
        this.webView = webView;
        pageFinished = false;
    }

    /** Loads script on UI thread. */
    protected void loadScript(final String script) {
        // Posting rather than loading directly lets callJs and dispatchEvent be called from non-UI
        // threads.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(script);
            }
        });
    }

    @Override
    public void callJs(String funcName, String funcParams) {
        if (!pageFinished) {
            return;
        }
        Logger.getInstance().debug(tag, "dispatchEvent("+funcName+"): "+funcParams);
        // Both the name and the data are escaped, so a quote in funcParams cannot end the literal
        // early.
        loadScript(javascriptPrefix + String.format(customEventWithDataScript, escapeJsString(funcName), escapeJsString(funcParams)));
    }

    /** Encodes a value for use inside a quoted JavaScript string literal within a javascript: URL. */
    private static String escapeJsString(String value) {
        // A null input gives null, which String.format prints as the text null inside the quotes.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == '%' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    @Override
    public void dispatchError(String error) {
        callJs(errorEventName, error);
    }

    @Override
    public String evaluateJavascript(String script, ValueCallback<String> callback) {
        // Without a callback, the result is only logged together with the script.
        if (callback == null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Logger.getInstance().debug(tag, script + ", response:" + s);
                        }
                    });
                }
            });

        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, callback);
                }
            });
        }
        // Always null; any result arrives later through the callback, after the posted run.
        return null;
    }

    @Override
    public void dispatchEvent(NamedValue event) {
        dispatchEvent(event.getValue());
    }

    @Override
    public void onPlaybackEnd() {
        pageFinished = true;
        // The flag is set first so that this event itself gets past the pageFinished gate.
        dispatchEvent(LifecycleEvent.ON_PAGE_FINISHED);
    }

    public void dispatchEvent(String eventName) {
        if (!pageFinished) {
            return;
        }
        Logger.getInstance().debug(tag, "dispatchEvent("+eventName+")");
        String escapedName = escapeJsString(eventName);
        loadScript(javascriptPrefix + String.format(customEventScript, escapedName, escapedName));
    }
}
