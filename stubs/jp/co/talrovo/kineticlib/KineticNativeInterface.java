/*
 * Stand-in for the native engine's Java interface (the engine itself is not rebuilt). Each Jni
 * method records its call with its arguments, and logs it, so a run can read what the engine was
 * told; a test may set `failure` to have every call throw after recording.
 */
package jp.co.talrovo.kineticlib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.kinetic.market.KineticEngineHost;

public class KineticNativeInterface {
    public final KineticEngineHost host;
    public final List<Object[]> calls = new ArrayList<>();
    public RuntimeException failure = null;

    public KineticNativeInterface(KineticEngineHost host) {
        this.host = host;
    }

    /** The recorded arguments of each call of one method, in order. */
    public synchronized List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                found.add(Arrays.copyOfRange(call, 1, call.length));
            }
        }
        return found;
    }

    private synchronized void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        Log.i("KineticEngine", name + Arrays.deepToString(args));
        if (failure != null) {
            throw failure;
        }
    }

    public void JniOnInit(String arg) { record("JniOnInit", arg); }
    public void JniOnCreate(int fresh) { record("JniOnCreate", fresh); }
    public void JniOnStart() { record("JniOnStart"); }
    public void JniOnResume() { record("JniOnResume"); }
    public void JniOnPause() { record("JniOnPause"); }
    public void JniOnStop() { record("JniOnStop"); }
    public void JniOnDestroy() { record("JniOnDestroy"); }
    public void JniOnBackPressed() { record("JniOnBackPressed"); }
    public void JniOnCreateOptionsMenu() { record("JniOnCreateOptionsMenu"); }
    public void JniOnLowMemory() { record("JniOnLowMemory"); }
    public void JniOnNewIntentUri(String uri) { record("JniOnNewIntentUri", uri); }
    public void JniLocationOnFail() { record("JniLocationOnFail"); }
    public void JniOnInputName(String text) { record("JniOnInputName", text); }
    public void JniOnInputText(String text) { record("JniOnInputText", text); }
    public void JniOnInputTextAlt(String text) { record("JniOnInputTextAlt", text); }
    public void JniOnReceiveHeader(int id, long length, int status, org.apache.http.Header[] headers) { record("JniOnReceiveHeader", id, length, status, headers); }
    public void JniOnReceiveData(int id, byte[] buffer, long length) { record("JniOnReceiveData", id, Arrays.copyOf(buffer, (int) length), length); }
    public void JniOnFinishConnect(int id) { record("JniOnFinishConnect", id); }
    public void JniOnConnectError(int id, int code, String message) { record("JniOnConnectError", id, code, message); }
    public void JniMarketFuncOnSuccessOnDownload() { record("JniMarketFuncOnSuccessOnDownload"); }
    public void JniMarketFuncOnErrorOnDownload(String message) { record("JniMarketFuncOnErrorOnDownload", message); }
    public void JniSocketIOOnConnect(int connectionId) { record("JniSocketIOOnConnect", connectionId); }
    public void JniSocketIOOnDisconnect(int connectionId) { record("JniSocketIOOnDisconnect", connectionId); }
    public void JniSocketIOOnReceive(int connectionId, String event, Object[] parameters, int callbackId) { record("JniSocketIOOnReceive", connectionId, event, parameters, callbackId); }
    public void JniGooglePlayFuncOnFinishOnGetItemInfo(int code, String message) { record("JniGooglePlayFuncOnFinishOnGetItemInfo", code, message); }
    public void JniGooglePlayFuncOnFinishOnCheckItemInHand(int code, int owned, String message) { record("JniGooglePlayFuncOnFinishOnCheckItemInHand", code, owned, message); }
    public void JniGooglePlayFuncOnFinishOnAcknowledgeItem(int code, String message) { record("JniGooglePlayFuncOnFinishOnAcknowledgeItem", code, message); }
    public void JniGooglePlayFuncOnFinishOnUseItem(int code, String message) { record("JniGooglePlayFuncOnFinishOnUseItem", code, message); }
    public void JniGooglePlayFuncOnFinishOnPurchaseItem(int code, String message) { record("JniGooglePlayFuncOnFinishOnPurchaseItem", code, message); }
}
