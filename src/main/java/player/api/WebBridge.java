/*
 * Bridge from native code to a web page that carries named events, method calls with data, errors
 * and script evaluation.
 */
package player.api;

import android.webkit.ValueCallback;

public interface WebBridge {
    void dispatchEvent(NamedValue eventType);

    void callJs(String methodName, String data);

    void dispatchError(String error);

    String evaluateJavascript(String script, ValueCallback<String> callback);
}
