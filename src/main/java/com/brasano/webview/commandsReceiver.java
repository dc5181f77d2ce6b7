/*
 * Receives broadcast commands and app-list replies and passes them into a web page through a
 * shared WebBridge. A command broadcast is parsed into a MessagingHubCommand and split at its
 * first colon into a name and parameters. It is then run as JavaScript in the page, or answered
 * directly. If this app is not the foreground process and the command is not on the immediate
 * list, the app is launched and the command is parked in pendingCommands. flushPendingCommands
 * later returns parked open-/play- commands as text and reprocesses the rest after a delay. All
 * state is static and shared across receiver instances, and onReceive must run first because it
 * stores appContext.
 */
package com.brasano.webview;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.webkit.ValueCallback;

import player.api.WebBridge;

import java.util.ArrayList;
import java.util.List;

import app.device.AppConfig;
import app.device.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class commandsReceiver extends BroadcastReceiver {
    private final String tag = this.getClass().getSimpleName();
    private static long lastPongTime = 0;
    /**
     * ID of the last handled command. A later command with the same non-zero ID is skipped, and a
     * pong resets it to 0.
     */
    private static long lastMessageId = 0;
    private static WebBridge webBridge = null;
    /**
     * Overwritten on every onReceive; processCommand and MessagingHubCommand read it, so both need
     * a broadcast to have been received first.
     */
    private static Context appContext = null;
    //vars in case of processing returned app lists in pieces
    private static String appsListChunks = "";
    /**
     * Used only when receivingAppsList is true: it is created on a chunk start, filled by chunks
     * and sent on the chunk end.
     */
    private static JSONArray appsArray = null;
    /**
     * Selects how chunked app lists are joined: as a bracketed string (false) or into appsArray
     * (true).
     */
    private static boolean receivingAppsList = false;

    /**
     * Holds commands while the app is brought to the foreground. queueCommand keeps at most one
     * entry per messageID, and every entry has a non-empty message.
     */
    public static ArrayList<MessagingHubCommand> pendingCommands = new ArrayList<>();

    public static void setWebBridge(WebBridge bridge) {
        webBridge = bridge;
    }

    /**
     * Fetched lazily from appContext and cached per receiver instance.
     */
    private ActivityManager activityManager = null;
    /**
     * Created on first use in flushPendingCommands, bound to the looper of the calling thread.
     */
    Handler handler;
    /**
     * Routes one command: ping is ignored, pong is recorded, and anything else is executed,
     * answered or queued. Results go back to the sender through msgCommand.respond. A null or
     * empty message, which parseIntent leaves after a failed parse, returns at once.
     */
    private void processCommand(MessagingHubCommand msgCommand){
        String cmdName, params = "";
        if (msgCommand == null) return;
        if (msgCommand.message == null) return;
        if (msgCommand.message.equals("")) return;
        Log.d(tag, "MessagingHubCall: "+msgCommand.sender+", message: "+msgCommand.message+", messageID: "+msgCommand.messageID);
        // Only the immediately previous ID is compared; ID 0 is never treated as a duplicate.
        if ((lastMessageId == msgCommand.messageID) && (msgCommand.messageID != 0)){
            Log.d(tag, "MessagingHubCall: skipped duplicate messageID: "+msgCommand.messageID);
        }else{
            if (msgCommand.message.equals("ping")){
                // a ping needs no handling
            } else if (msgCommand.message.equals("pong")) {
                lastPongTime = System.currentTimeMillis();
                lastMessageId = 0;
            } else{//all other commands go here, try to process
                cmdName = msgCommand.message;
                boolean processCommand = false;
                //separate params from command name if present
                int iParams = cmdName.indexOf(':');
                // For example, "open-x:5:6" gives cmdName "open-x" and params "5:6". "reloadApp"
                // has no colon, so params stays "".
                if (iParams!=-1){
                    cmdName = cmdName.substring(0, iParams);
                }
                if (iParams!=-1){
                    params = msgCommand.message;
                    params = params.substring(iParams+1, params.length());
                }
                // Double quotes become single quotes before the values are quoted into the
                // JavaScript call in executeInWebView.
                cmdName = cmdName.replaceAll("\"", "'");
                params = params.replaceAll("\"", "'");
                // Runs the command now when this package is the foreground process, or when the
                // name is on the immediate list, which runs even in the background.
                if (appContext.getPackageName().equals(getForegroundProcessName()) || isImmediateCommand(cmdName)){
                    processCommand = true;
                }else{// app is not in foreground, activate it
                    // The launch intent carries the command's extras, so the started activity
                    // receives the command details.
                    Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
                    msgCommand.putCommonExtras(launchIntent);
                    appContext.getApplicationContext().startActivity(launchIntent);
                    msgCommand.respond("app activating");
                    msgCommand.handled = null;
                    // The command is parked for flushPendingCommands to reprocess once the app is
                    // in front.
                    queueCommand(msgCommand);
                }
                // reloadHome is answered "ok" even when the app was just being activated, so it
                // can get both responses.
                if (cmdName.equals("reloadHome")){
                    msgCommand.respond("ok");
                    DeviceUtils.notifyStateChanged();
                } else if (processCommand){
                    executeInWebView(cmdName, params, msgCommand);
                } else {
                    // Queued commands leave lastMessageId unchanged, so reprocessing the same ID
                    // later is not skipped as a duplicate.
                    return;
                }
                lastMessageId = msgCommand.messageID;
            }

        }//else
    }

    private String getForegroundProcessName() {
        String result=null;
        ActivityManager.RunningAppProcessInfo foregroundInfo = findForegroundProcessInfo();
        if (foregroundInfo!=null) {
            result = foregroundInfo.processName;
        }
        return result;
    }
    /**
     * Returns the first running process at foreground importance that hosts no running service, or
     * the named launcher process even if it does. Returns null if none matches.
     */
    private ActivityManager.RunningAppProcessInfo findForegroundProcessInfo(){
        ActivityManager.RunningAppProcessInfo result = null;
        if (activityManager == null)
            activityManager = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            if (procInfo.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && (!isServiceProcess(procInfo.processName) || procInfo.processName.equals("bg.brasano.rc.launcher"))){
                result = procInfo;
                break;
            }
        }
        return result;
    }
    /**
     * True when any running service, from a query for up to 9999 of them, lives in the named
     * process. A null or empty name gives false.
     */
    private boolean isServiceProcess(String processName){
        boolean result = false;
        if (processName != null && !processName.isEmpty()) {
            if (activityManager == null)
                activityManager = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List <ActivityManager.RunningServiceInfo> serviceList
                    = activityManager.getRunningServices(9999);
            for (ActivityManager.RunningServiceInfo service : serviceList) {
                if (service.process.equals(processName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    /**
     * Commands on this list run even when another app is in the foreground.
     */
    private boolean isImmediateCommand(String cmdName){
        boolean result = false;
        if (cmdName!=null){
            if (cmdName.equals("getDate") || cmdName.equals("getPlatformInfo") || cmdName.equals("describeActivity")
                    || cmdName.equals("describeActivity2") || cmdName.equals("reloadApp") || cmdName.equals("rebootDevice")
                    || cmdName.equals("reboot") || cmdName.equals("disable-messaging-hub") || cmdName.equals("clear-preferences")
                    || cmdName.equals("do-factory-reset") || cmdName.equals("reset-channels-order")
                    || cmdName.equals("reset-pin")) result = true;
        }
        return result;
    }
    /**
     * The queue is searched from newest to oldest for the same messageID. A match, a null message
     * or an empty message adds nothing.
     */
    public void queueCommand(MessagingHubCommand msgCommand){
        if (msgCommand == null) return;
        boolean alreadyInTheQueue = false;
        if (msgCommand.message != null){
            if (!msgCommand.message.equals("")){
                int iPendingCommand = pendingCommands.size()-1;
                while (!alreadyInTheQueue && (iPendingCommand >= 0)){
                    if (pendingCommands.get(iPendingCommand).messageID == msgCommand.messageID) alreadyInTheQueue = true;
                    iPendingCommand--;
                };
                if (!alreadyInTheQueue) pendingCommands.add(msgCommand);
            };
        };
    }
    /**
     * Evaluates the command in the page and sends the value the callback receives back as the
     * response. The typeof guard keeps the script from failing when the page lacks the handler
     * function.
     */
    void executeInWebView(String cmdName, String params, final MessagingHubCommand msgCommand) {
        try {
            if (webBridge!=null){
                // For cmdName "open-x" and params "5" this builds:
                // if(typeof(rcmw.executeMessagingHubCmd) == 'function')
                // rcmw.executeMessagingHubCmd("open-x", "5").
                String command = "if(typeof(rcmw.executeMessagingHubCmd) == 'function') rcmw.executeMessagingHubCmd(" + JSONObject.quote(cmdName) + ", " + JSONObject.quote(params) + ")";
                webBridge.evaluateJavascript(command, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        handleResult(s);
                    }
                    void handleResult(String value) {
                        Log.d(tag, "MessagingHubCall: "+msgCommand.sender+", got: "+value+", message: "+msgCommand.message+", messageID: "+msgCommand.messageID);
                        msgCommand.respond(value);
                    }
                });
            }else{
                msgCommand.respond("Invalid state!");
            }
        } catch (Exception ex) {
            // Errors are only printed, and no response is sent.
            ex.printStackTrace();
        }
    }
    /**
     * Returns queued open-/play- messages joined newest first, each followed by a comma, e.g.
     * "play-b,open-a,". Those entries are removed from the queue. Any others are rerun after
     * reprocessDelayMS.
     */
    public String flushPendingCommands(long reprocessDelayMS, final String reason){
        String result = "";
        if (pendingCommands.size() > 0){
            for(int iPendingCommand = pendingCommands.size()-1; iPendingCommand >= 0; iPendingCommand--){
                MessagingHubCommand cmd = pendingCommands.get(iPendingCommand);
                if ((cmd.message.startsWith("open-")) || (cmd.message.startsWith("play-"))){
                    result += cmd.message + ",";
                    Log.d(tag, "MessagingHub Post returning message:" + cmd.message);
                    pendingCommands.remove(iPendingCommand);
                }
            }
        }
        if (pendingCommands.size() > 0){
            if (handler == null)
                handler = new Handler();
            // Cancels a flush posted earlier, so only the latest delay and reason take effect.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(tag, "MessagingHub Post processing size:" + pendingCommands.size() + ", reason=" + reason + ":" + reprocessDelayMS);
                    // Processes newest first. Each entry is still in the list during
                    // processCommand, so if the app is again not in front, queueCommand finds its
                    // ID and adds nothing before it is removed.
                    for(int iPendingCommand = pendingCommands.size()-1; iPendingCommand >= 0; iPendingCommand--){
                        MessagingHubCommand cmd = pendingCommands.get(iPendingCommand);
                        Log.d(tag, "MessagingHub Post processing message:" + cmd.message);
                        processCommand(cmd);
                        pendingCommands.remove(iPendingCommand);
                    }
                }
            }, reprocessDelayMS);
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Stored statically so the command methods and MessagingHubCommand can reach the context
        // and package manager.
        appContext = context;
        String packageName = ""; if (intent.hasExtra("packageName")) packageName = intent.getStringExtra("packageName");
        String appsList = ""; if (intent.hasExtra("data")) appsList = intent.getStringExtra("data");
        if (action != null){
            if (action.equals("bg.brasano.MessagingHubCmd")) {
                // Commands are handled only when the broadcast names a non-empty packageName,
                // which parseIntent keeps as the reply target.
                if (!packageName.equals("")){
                    // Every accepted command sets this flag to false before it is processed.
                    AppConfig.messagingEnabled = false;
                    MessagingHubCommand msgCommand = new MessagingHubCommand();
                    // The return value is ignored. On a failed parse the object's message stays
                    // null, and processCommand drops it.
                    msgCommand.parseIntent(intent);
                    processCommand(msgCommand);
                }
            }else if (action.equals("bg.brasano.launcher.RETURN_APPS_LIST")){
                // A whole list is passed to the page as it arrives; without a bridge it is
                // dropped.
                if (webBridge!=null){
                    webBridge.callJs("refreshAppList", appsList);
                    Log.d(tag, "commandsReceiver.onReceive: getAppsList:got RETURN call to "+packageName);
                    Log.d(tag, "commandsReceiver.onReceive: getAppsList:data:"+appsList);
                }
            }else if (!receivingAppsList && action.equals("bg.brasano.launcher.RETURN_APPS_LIST_CHUNK_START")){
                // Starts the buffer; its length of 2 marks "no entries yet" for the comma checks
                // below.
                appsListChunks = " [";
                Log.d(tag, "commandsReceiver.onReceive: getAppsList:got RETURN_APPS_LIST_CHUNK_START call to "+packageName);
            }else if (receivingAppsList && action.equals("bg.brasano.launcher.RETURN_APPS_LIST_CHUNK_START")){
                appsArray = new JSONArray();
                Log.d(tag, "commandsReceiver.onReceive: getAppsList:got RETURN_APPS_LIST_CHUNK_START call to "+packageName);
            }else if (!receivingAppsList && action.equals("bg.brasano.launcher.RETURN_APPS_LIST_CHUNK")){
                //data in brackets
                if (appsListChunks.length()>2) appsListChunks += ",";
                // Each chunk must be a bracketed array; its outer brackets are removed. Starting
                // from " [", chunks "[a,b]" and "[c]" give " [a,b,c".
                appsListChunks += appsList.substring(1, appsList.length()-1);
                Log.d(tag, "commandsReceiver.onReceive: getAppsList:got RETURN_APPS_LIST_CHUNK: "+appsListChunks.length());
            }else if (!receivingAppsList && action.equals("bg.brasano.launcher.RETURN_APPS_LIST_CHUNK_END")){
                //data in brackets
                Log.d(tag, "commandsReceiver.onReceive: getAppsList:got RETURN_APPS_LIST_CHUNK_END: "+appsListChunks.length());
                // An end payload of "[]" (length 2) adds nothing. Then " [a,b,c" closes to "
                // [a,b,c] ".
                if (appsList.length()>2) appsListChunks = appsListChunks+(appsListChunks.length()>2 ? "," : "")+appsList.substring(1, appsList.length()-1);
                appsListChunks += "] ";
                if (webBridge != null){
                    webBridge.callJs("refreshAppList", appsListChunks);
                    Log.d(tag, "commandsReceiver.onReceive_END: getAppsList: stringSize:"+appsListChunks.length());
                    // The buffer is cleared only after a successful send; otherwise the next chunk
                    // start resets it.
                    appsListChunks = "";
                }
            }else if (receivingAppsList && action.equals("bg.brasano.launcher.RETURN_APPS_LIST_CHUNK")){
                try {
                    // Payloads of two characters or fewer, such as "[]", are not parsed.
                    JSONArray jcData = null; if (appsList.length() > 2) jcData = new JSONArray(appsList);
                    if (jcData!= null){
                        for(int i =0 ;i<jcData.length()-1;i++){
                            appsArray.put(jcData.get(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(tag, "commandsReceiver.onReceive: getAppsList:got RETURN_APPS_LIST_CHUNK: "+appsList.length());
            }else if (receivingAppsList && action.equals("bg.brasano.launcher.RETURN_APPS_LIST_CHUNK_END")){
                Log.d(tag, "commandsReceiver.onReceive: getAppsList:got RETURN_APPS_LIST_CHUNK_END: "+appsList.length());
                try {
                    JSONArray jcData = null; if (appsList.length() > 2) jcData = new JSONArray(appsList);
                    if (jcData != null){
                        for(int i =0 ;i<jcData.length()-1;i++){
                            appsArray.put(jcData.get(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (webBridge != null){
                    String appsReturnString = appsArray.toString();
                    webBridge.callJs("refreshAppList", appsReturnString);
                    Log.d(tag, "commandsReceiver.onReceive_END: getAppsList:dataSize:"+appsReturnString.length()+", arraySize:"+appsArray.length());
                    // Starts a fresh array only after the page received the current one.
                    appsArray = new JSONArray();
                }
            }

        }
    }

    /**
     * Inner class, so instances belong to a receiver; its methods read the static appContext.
     */
    public class MessagingHubCommand {
        String sender, message, replyAction;
        String handled;
        /**
         * Broadcasts the response with the common extras, passing replyAction, taken from the
         * incoming packageName extra, to DeviceUtils.sendBroadcastSafely.
         */
        public void respond(String response) {
            Intent intent = createResponseIntent();
            intent.putExtra("response", response);
            DeviceUtils.sendBroadcastSafely(appContext.getApplicationContext(), intent, this.replyAction);
        }

        public Intent createResponseIntent() {
            Intent intent = new Intent();
            intent.setAction("bg.brasano.MessagingHubCmdResponse");
            return putCommonExtras(intent);
        }

        long messageID;

        /**
         * Adds this app's package name and the command's sender, message and ID. It is used for
         * responses and for the launch intent.
         */
        public Intent putCommonExtras(Intent intent) {
            intent.putExtra("packageName", appContext.getPackageName());
            intent.putExtra("sender", sender);
            intent.putExtra("message", message);
            intent.putExtra("messageID", messageID);
            return intent;
        }

        /**
         * Returns this command, or null on failure. Fields are reset first, so a failed or
         * incomplete intent leaves message null and messageID 0.
         */
        MessagingHubCommand parseIntent(Intent intent){
            String rnd = null;
            sender = null; message = null; replyAction = null;
            messageID = 0;
            if (intent == null) return null;
            // Both message and sender extras must be present; otherwise nothing is read.
            if (intent.hasExtra("message") && intent.hasExtra("sender")){
                try {
                    sender = intent.getStringExtra("sender");
                    message = intent.getStringExtra("message");
                    if (intent.hasExtra("rnd")) rnd = intent.getStringExtra("rnd");
                    // A missing or unreadable ID stays 0, which turns off duplicate detection for
                    // this command.
                    if (intent.hasExtra("messageID")) try {messageID = intent.getLongExtra("messageID", 0); } catch (Exception ex){};
                    if (intent.hasExtra("packageName")) replyAction = intent.getStringExtra("packageName");
                    // A message extra holding null becomes "", which processCommand ignores.
                    if (message == null) message = "";
                    Log.d(tag, "MessagingHub Command got from intent: "+message+", messageID="+messageID+", rnd="+rnd );
                }catch (Exception ex){
                    ex.printStackTrace();
                    return null;
                }
            }else{
                return null;
            }
            return this;
        }
    }
}
