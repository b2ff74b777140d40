/*
 * Exercises the engine host's services on a started engine. HTTP downloads stream to the engine
 * through header, data and finish calls. Socket events cross onto the UI thread before the engine
 * sees them. The id generator and battery receiver follow the activity's lifecycle, and pausing
 * playback takes down the video, ad and scheduler. Each test checks the engine's recorded calls
 * and their arguments, and the fields the host leaves behind.
 */
package app.kinetic.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import io.socket.client.Ack;
import io.socket.engineio.client.EngineIOException;
import jp.co.talrovo.kineticlib.KineticNativeInterface;
import jp.co.talrovo.kn.lunaria.MainActivity;
import testsupport.Host;
import testsupport.RealManagedDialogs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealManagedDialogs.class)
public class EngineServicesTest {

    @Test
    public void anHttpRequestStreamsItsResponseToTheEngineAndAFailureIsReported() throws Exception {
        KineticEngineHost host = Host.startEngine().controller.nativeBridge;
        KineticNativeInterface engine = host.nativeInterface;
        // Each repeat is 12 bytes of UTF-8, so the text is 600000 bytes; the test reassembles it
        // from however many data calls arrive.
        byte[] text = "月の光、".repeat(50000).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // The server sends the gzip form, so matching received against the plain text shows the
        // host inflates the body before handing it on.
        try (OutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(text);
        }
        // Port 0 lets the system pick a free loopback port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data", exchange -> {
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            // Echoing User-Agent back lets the test read what the host sent from X-Agent.
            exchange.getResponseHeaders().add("X-Agent", exchange.getRequestHeaders().getFirst("User-Agent"));
            // The cookie value comes from the query string, so the request's u42 shows up as
            // sid=u42 in the cookie store.
            exchange.getResponseHeaders().add("Set-Cookie", "sid=" + exchange.getRequestURI().getQuery() + "; Path=/");
            // Status 203 rather than 200 shows the host passes the real status code through.
            exchange.sendResponseHeaders(203, zipped.size());
            exchange.getResponseBody().write(zipped.toByteArray());
            exchange.close();
        });
        server.createContext("/empty", exchange -> {
            // Length -1 sends no body; the host still reports a header with length 0 and a finish
            // for id 9.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        int refused;
        // Opening and closing a listener yields a port with nothing listening, so a connection to
        // it is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            refused = closed.getLocalPort();
        }
        try {
            // The first argument is the id echoed in every engine call: 7 returns a body, 8 fails
            // to connect, and 9 returns an empty response.
            host.new HttpDownloadTask(7, new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/data?u42")).execute();
            host.new HttpDownloadTask(8, new HttpGet("http://127.0.0.1:" + refused + "/data")).execute();
            host.new HttpDownloadTask(9, new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/empty")).execute();
            // Waits for both finishes and the one connection error before the server is stopped.
            Host.idleUntil(() -> engine.calls("JniOnFinishConnect").size() == 2 && !engine.calls("JniOnConnectError").isEmpty());
        } finally {
            server.stop(0);
        }
        Object[] header = engine.calls("JniOnReceiveHeader").get(0);
        // The reported length is the compressed size sent as the content length, not the length of
        // the inflated text.
        assertArrayEquals(new Object[] {7, (long) zipped.size(), 203}, Arrays.copyOf(header, 3));
        Header[] headers = (Header[]) header[3];
        String agent = null;
        String encoding = null;
        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase("X-Agent"))
                agent = h.getValue();
            if (h.getName().equalsIgnoreCase("Content-Encoding"))
                encoding = h.getValue();
        }
        assertEquals(AppConfig.USER_AGENT, agent);
        assertEquals("gzip", encoding);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (Object[] data : engine.calls("JniOnReceiveData")) {
            assertEquals(7, data[0]);
            assertEquals((long) ((byte[]) data[1]).length, data[2]);
            received.write((byte[]) data[1]);
        }
        assertArrayEquals(text, received.toByteArray());
        assertArrayEquals(new Object[] {7}, engine.calls("JniOnFinishConnect").get(0));
        // The response cookie lands in the WebView CookieManager, and the request's host is kept
        // as cookieDomain.
        assertEquals("sid=u42", CookieManager.getInstance().getCookie("http://127.0.0.1/"));
        assertEquals("127.0.0.1", host.cookieDomain);
        // A refused connection is reported with code 0 and a fixed message.
        assertArrayEquals(new Object[] {8, 0, "ホストに接続できませんでした。ネットワークが ON になっているかを確認して下さい。"},
                engine.calls("JniOnConnectError").get(0));
        // Task 8 never reaches the header stage, so only 7 and 9 send headers, in that order.
        assertEquals(List.of(7, 9), StartTest.first(engine.calls("JniOnReceiveHeader")));
        assertArrayEquals(new Object[] {9, 0L, 204}, Arrays.copyOf(engine.calls("JniOnReceiveHeader").get(1), 3));
        assertArrayEquals(new Object[] {9}, engine.calls("JniOnFinishConnect").get(1));
    }

    @Test
    public void socketEventsReachTheEngineOnTheUiThreadAndAnAckIsKeptUnderItsKey() throws Exception {
        KineticEngineHost host = Host.startEngine().controller.nativeBridge;
        KineticNativeInterface engine = host.nativeInterface;
        // Startup calls are cleared, so the list holds only what this test causes.
        engine.calls.clear();
        host.connectionId = 5;
        Ack ack = args -> { };
        // The listeners are called from a plain thread. The empty call list after join shows that
        // nothing reaches the engine until the main looper runs.
        Thread socket = new Thread(() -> {
            host.onConnectListener.call();
            // A trailing Ack is taken out of the event's arguments and kept in pendingCallbacks
            // under a nonzero key. That key is the fourth argument the engine gets.
            host.onReceiveListener.call("chat", "hi", 3, ack);
            // An event without an ack gets empty arguments and key 0, so 0 means there is no
            // callback to answer.
            host.onReceiveListener.call("ping");
            host.onDisconnectListener.call("io server disconnect");
        });
        socket.start();
        socket.join();
        assertTrue(engine.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("JniSocketIOOnConnect", "JniSocketIOOnReceive", "JniSocketIOOnReceive",
                "JniSocketIOOnDisconnect"), StartTest.names(engine));
        assertArrayEquals(new Object[] {5}, engine.calls("JniSocketIOOnConnect").get(0));
        assertArrayEquals(new Object[] {5}, engine.calls("JniSocketIOOnDisconnect").get(0));
        Object[] chat = engine.calls("JniSocketIOOnReceive").get(0);
        assertEquals(5, chat[0]);
        assertEquals("chat", chat[1]);
        assertArrayEquals(new Object[] {"hi", 3}, (Object[]) chat[2]);
        int key = (Integer) chat[3];
        assertTrue(key != 0);
        assertEquals(1, host.pendingCallbacks.size());
        assertSame(ack, host.pendingCallbacks.get(key));
        assertArrayEquals(new Object[] {5, "ping", new Object[0], 0}, engine.calls("JniSocketIOOnReceive").get(1));

        // Counting the dialogs first lets the check read only the ones these two errors show.
        int before = ShadowDialog.getShownDialogs().size();
        // Each error listener shows a dialog with the exception's toString once the looper runs.
        host.onFirstErrorListener.call(new EngineIOException("xhr poll error"));
        host.onSecondErrorListener.call(new EngineIOException("websocket error"));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size()))
            shown.add(StartTest.message((AlertDialog) dialog));
        assertEquals(List.of("io.socket.engineio.client.EngineIOException: xhr poll error",
                "io.socket.engineio.client.EngineIOException: websocket error"), shown);
    }

    @Test
    public void theRunningHostHandsOutIdsAndFollowsTheBatteryWhileResumed() {
        MainActivity activity = Host.startEngine();
        KineticEngineHost host = activity.controller.nativeBridge;
        // The asserted order is not plain counting, so any change to how the host derives ids
        // breaks this check.
        assertEquals(List.of(0, 1, 3, 2, 7, 6), List.of(host.nextId(), host.nextId(), host.nextId(), host.nextId(),
                host.nextId(), host.nextId()));
        // While the activity is resumed, the receiver copies status and level from the broadcast.
        activity.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 57));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, host.batteryStatus);
        assertEquals(57, host.batteryLevel);
        // After pause the receiver no longer updates the host, so the level stays 57 although 20
        // was sent.
        Host.started.pause();
        activity.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 20));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(57, host.batteryLevel);
    }

    /**
     * Builds a battery-changed broadcast carrying only a status and a level.
     */
    static Intent battery(int status, int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level);
    }

    @Test
    public void pausePlaybackTakesTheVideoAwayAndBringsTheOverlayBack() {
        MainActivity activity = Host.startEngine();
        KineticEngineHost host = activity.controller.nativeBridge;
        FrameLayout root = host.rootLayout;
        // The input field shows that removeOverlay also detaches inputField and clears it, which
        // leaves the root empty.
        host.inputField = new EditText(activity);
        root.addView(host.inputField);
        host.removeOverlay();
        assertEquals(0, root.getChildCount());
        assertNull(host.overlayView);
        assertNull(host.inputField);
        AdView ad = host.adView = new AdView(activity);
        // The video sits inside the ad view, which sits in the root; pausePlayback must detach the
        // video and drop both references.
        KineticVideoView video = host.videoView = new KineticVideoView(activity);
        ad.addView(video);
        root.addView(ad);
        ScheduledExecutorService scheduler = host.scheduler = Executors.newSingleThreadScheduledExecutor();
        // Setting pendingResume shows that pausing clears a pending resume.
        host.pendingResume = true;
        host.pausePlayback();
        assertFalse(host.pendingResume);
        assertNull(video.getParent());
        assertNull(host.videoView);
        assertNull(host.adView);
        assertTrue(scheduler.isShutdown());
        assertNull(host.scheduler);
        // Afterwards the root holds only the overlay again, so pausePlayback restores what
        // removeOverlay took away.
        assertEquals(1, root.getChildCount());
        assertSame(host.overlayView, root.getChildAt(0));
    }
}
