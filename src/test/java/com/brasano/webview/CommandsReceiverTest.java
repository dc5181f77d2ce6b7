/*
 * Tests commandsReceiver, which takes hub commands as broadcasts and either runs them in the
 * page's WebView or answers the hub. Each command goes to the receiver as an explicit broadcast
 * followed by an idle. Results are read from the ShadowWebView's last evaluated JavaScript and
 * last loaded URL, from broadcasts with the response action recorded by the shadow application,
 * and from activities it started. front() fakes the foreground process, which decides whether a
 * command reaches the page directly or is queued while the app is activated. App-list broadcasts,
 * whole or in chunks, are checked to reach the page as one refreshAppList event.
 */
package com.brasano.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import rc.webtvapp.rconsulting.bg.mobiletv.MainActivity;
import testutil.App;
import web.PlayerInterface;

@RunWith(RobolectricTestRunner.class)
public class CommandsReceiverTest {
    /**
     * Actions for an incoming command, the reply to the hub, and the app list, plus the hub's
     * package name.
     */
    private static final String CMD = "bg.brasano.MessagingHubCmd";
    private static final String RESPONSE = "bg.brasano.MessagingHubCmdResponse";
    private static final String LIST = "bg.brasano.launcher.RETURN_APPS_LIST";
    private static final String HUB = "bg.brasano.hub";

    private Application app;
    private MainActivity activity;
    private ShadowWebView web;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // The pending queue is static and outlives a test, so it is cleared before the activity
        // starts.
        commandsReceiver.pendingCommands.clear();
        activity = App.start().get();
        App.finishPage(activity);
        web = App.web(activity);
        // By default the app's own process is in front.
        front(app.getPackageName());
    }

    @Test
    public void pageCommandRunsInThePageAndItsAnswerGoesToTheHub() {
        // Registers a receiver in the hub package for the response action, so the reply is
        // expected to name that component explicitly.
        ComponentName hubReceiver = new ComponentName(HUB, HUB + ".Reply");
        ActivityInfo info = new ActivityInfo();
        info.packageName = HUB;
        info.name = hubReceiver.getClassName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = HUB;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addOrUpdateReceiver(info);
        pm.addIntentFilterForReceiver(hubReceiver, new IntentFilter(RESPONSE));

        // "name:argument" splits at the colon, and a double quote in the argument is expected to
        // reach the JavaScript as a single quote so the quoted string stays valid.
        command("showInfo:a\"b", 15_001);
        assertEquals("if(typeof(rcmw.executeMessagingHubCmd) == 'function') "
                + "rcmw.executeMessagingHubCmd(\"showInfo\", \"a'b\")", web.getLastEvaluatedJavascript());
        // Feeds the page's result back through the evaluate callback; the reply then carries it
        // along with the original sender, message, ID and this package.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"answer\"");
        Intent reply = lastResponse();
        assertEquals(hubReceiver, reply.getComponent());
        assertEquals("\"answer\"", reply.getStringExtra("response"));
        assertEquals("hub-user", reply.getStringExtra("sender"));
        assertEquals("showInfo:a\"b", reply.getStringExtra("message"));
        assertEquals(15_001, reply.getLongExtra("messageID", 0));
        assertEquals(app.getPackageName(), reply.getStringExtra("packageName"));

        // With no colon the argument is an empty string.
        command("showMenu", 15_002);
        assertTrue(web.getLastEvaluatedJavascript().endsWith("(\"showMenu\", \"\")"));
    }

    @Test
    public void pingIsIgnoredRepeatedIdIsSkippedUntilPong() {
        // Ping neither runs in the page nor gets a reply.
        command("ping", 15_101);
        assertNull(web.getLastEvaluatedJavascript());
        assertTrue(responses().isEmpty());

        // A second command with the same ID is skipped, so "first" is still the last script
        // evaluated.
        command("first", 15_102);
        command("second", 15_102);
        assertTrue(web.getLastEvaluatedJavascript().contains("\"first\""));

        // After a pong, the same ID is accepted again and "second" runs.
        command("pong", 15_103);
        command("second", 15_102);
        assertTrue(web.getLastEvaluatedJavascript().contains("\"second\""));
    }

    @Test
    public void reloadHomeAnswersOkAndReloadsThePortal() {
        // reloadHome answers "ok" and reloads the portal URL instead of evaluating JavaScript.
        command("reloadHome", 15_201);

        assertEquals("ok", lastResponse().getStringExtra("response"));
        assertEquals("https://webtv.example", web.getLastLoadedUrl());
        assertNull(web.getLastEvaluatedJavascript());
    }

    @Test
    public void commandsWhileNotInFrontAreQueuedAndHandedToThePageLater() {
        // With another app in front, getDate still runs in the page and starts no activity.
        front("other.app");
        command("getDate", 15_301);
        assertTrue(web.getLastEvaluatedJavascript().contains("\"getDate\""));
        assertNull(shadowOf(app).getNextStartedActivity());

        // These three commands are not run in the page; each one starts MainActivity carrying its
        // text in the "message" extra, and the loop reads the launches in the order shown.
        command("open-x", 15_302);
        command("play-y", 15_303);
        command("showInfo", 15_304);
        for (String message : Arrays.asList("showInfo", "play-y", "open-x")) {
            Intent launch = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
            assertEquals(message, launch.getStringExtra("message"));
        }
        // While the app is being brought up, the reply is "app activating", and the page has run
        // nothing new since getDate.
        assertEquals("app activating", lastResponse().getStringExtra("response"));
        assertTrue(web.getLastEvaluatedJavascript().contains("\"getDate\""));

        // Once back in front, the page can ask the rcPlayer interface for the "resumed" list. The
        // -1 limit keeps an empty trailing item, so sorting gives "", "open-x", "play-y".
        front(app.getPackageName());
        PlayerInterface page = (PlayerInterface) web.getJavascriptInterface("rcPlayer");
        List<String> handed = Arrays.asList(page.lookupValue(0, "resumed").split(",", -1));
        assertEquals(Arrays.asList("", "open-x", "play-y"), handed.stream().sorted().collect(Collectors.toList()));
        // showInfo is not in that list; it is run in the page as JavaScript after an idle.
        App.idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("\"showInfo\""));
        // The "again" list is empty, so nothing is handed over twice.
        assertEquals("", page.lookupValue(0, "again"));
    }

    @Test
    public void appListsReachThePageAsOneRefreshAppListEvent() throws Exception {
        // A single list is passed whole, and the apostrophe survives the escaping in the
        // javascript: URL.
        send(new Intent(LIST).putExtra("data", "[{\"p\":\"a'1\"}]"));
        assertEquals("[{\"p\":\"a'1\"}]", appListEvent());

        // A chunked list joins the START, each CHUNK and the data sent with END into one array: a,
        // b, c, d.
        send(new Intent(LIST + "_CHUNK_START"));
        send(new Intent(LIST + "_CHUNK").putExtra("data", "[{\"p\":\"a\"},{\"p\":\"b\"}]"));
        send(new Intent(LIST + "_CHUNK").putExtra("data", "[{\"p\":\"c\"}]"));
        send(new Intent(LIST + "_CHUNK_END").putExtra("data", "[{\"p\":\"d\"}]"));
        assertEquals("[\"a\",\"b\",\"c\",\"d\"]", names(appListEvent()));

        // A new START drops the previous list, and an empty END adds nothing, leaving only "e".
        send(new Intent(LIST + "_CHUNK_START"));
        send(new Intent(LIST + "_CHUNK").putExtra("data", "[{\"p\":\"e\"}]"));
        send(new Intent(LIST + "_CHUNK_END").putExtra("data", "[]"));
        assertEquals("[\"e\"]", names(appListEvent()));

        // START followed directly by END gives just the data carried by END.
        send(new Intent(LIST + "_CHUNK_START"));
        send(new Intent(LIST + "_CHUNK_END").putExtra("data", "[{\"p\":\"f\"}]"));
        assertEquals("[\"f\"]", names(appListEvent()));
    }

    private void front(String process) {
        // setProcesses replaces the whole process list, so only this process counts as running in
        // the foreground.
        RunningAppProcessInfo info = new RunningAppProcessInfo(process, 1, null);
        info.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    private void command(String message, long id) {
        send(new Intent(CMD).putExtra("packageName", HUB).putExtra("sender", "hub-user")
                .putExtra("message", message).putExtra("messageID", id));
    }

    private void send(Intent intent) {
        // Sending to the receiver's component delivers only to commandsReceiver; the idle runs
        // whatever it posts to the main looper.
        app.sendBroadcast(intent.setComponent(new ComponentName(app, commandsReceiver.class)));
        App.idle();
    }

    private List<Intent> responses() {
        // The shadow application keeps every broadcast sent; only those with the response action
        // are replies to the hub.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> RESPONSE.equals(i.getAction())).collect(Collectors.toList());
    }

    private Intent lastResponse() {
        List<Intent> all = responses();
        return all.get(all.size() - 1);
    }

    private String appListEvent() {
        String url = web.getLastLoadedUrl();
        assertTrue(url.startsWith("javascript:") && url.contains("eventType = 'refreshAppList'"));
        // 13 is the length of "eventData = '". The text up to "'; if (document" is the escaped
        // data, which is then unescaped back to JSON.
        String data = url.substring(url.indexOf("eventData = '") + 13, url.indexOf("'; if (document"));
        return data.replace("\\\"", "\"").replace("\\'", "'").trim();
    }

    private static String names(String json) throws Exception {
        // Keeps only each app's "p" field, e.g. [{"p":"a"},{"p":"b"}] gives ["a","b"].
        JSONArray apps = new JSONArray(json), names = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            names.put(apps.optJSONObject(i).optString("p"));
        }
        return names.toString();
    }
}
