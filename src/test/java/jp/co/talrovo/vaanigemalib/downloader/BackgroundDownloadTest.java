/*
 * Tests KineticEngineHost's download calls and its alarm against a local ContentServer. Files land
 * in the app's external files folder under "lunaria", and each result reaches the engine as a
 * recorded call on KineticNativeInterface, JniMarketFuncOnSuccessOnDownload or
 * JniMarketFuncOnErrorOnDownload, which tests poll with Host.idleUntil. Each test first starts the
 * engine or binds the download service through Host, and tearDown destroys the service so the next
 * test begins without one.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.kinetic.market.KineticEngineHost;
import jp.co.talrovo.kineticlib.KineticNativeInterface;
import server.ContentServer;
import testsupport.Host;
import testsupport.RealManagedDialogs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealManagedDialogs.class)
public class BackgroundDownloadTest {
    Application app = RuntimeEnvironment.getApplication();
    File appDir = new File(app.getExternalFilesDir(null), "lunaria");

    /**
     * Reads the file's .valib_meta and looks for the completed flag; a file not yet written gives
     * false, so polling can begin before the download does.
     */
    boolean completed(String name) {
        try {
            return Files.readString(new File(appDir, name + ".valib_meta").toPath()).contains("\"completed\":true");
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @After
    public void tearDown() {
        Host.destroyDownloadService();
    }

    @Test
    public void startDownloadFetchesTheManifestFilesAndTellsTheEngine() throws Exception {
        KineticEngineHost host = Host.startEngine().controller.nativeBridge;
        ContentServer server = Host.serve(Host.CONTENT);
        // The arguments are the server, no file name (the default manifest), the cookie "sid=7"
        // and two false flags.
        host.startDownload(server.baseUrl(), null, "sid=7", false, false);
        // Stopping with true lets the running download finish and still answer the engine, unlike
        // stopDownloads(false) below.
        host.stopDownloads(true);
        KineticNativeInterface engine = host.nativeInterface;
        Host.idleUntil(() -> !engine.calls("JniMarketFuncOnSuccessOnDownload").isEmpty());
        Host.assertDownloaded(appDir);
        // ContentServer logs each request as path, Range header and cookie: the manifest is
        // fetched whole, and the data file in a first range of 65536 bytes.
        assertTrue(server.requests.contains("/filelist.json range=null cookie=sid=7"));
        assertTrue(server.requests.contains("/data/story.txt range=bytes=0-65535 cookie=sid=7"));
        // Downloader.started is cleared once the download has ended.
        assertFalse(Downloader.started);
    }

    @Test
    public void aMissingManifestEndsInTheEnginesError() {
        KineticEngineHost host = Host.startEngine().controller.nativeBridge;
        ContentServer server = Host.serve(Host.CONTENT);
        // Asking for list.json under /none makes the server answer 404, which the engine gets as
        // the error message.
        host.startDownload(server.baseUrl() + "/none", "list.json", null, false, false);
        Host.idleUntil(() -> !host.nativeInterface.calls("JniMarketFuncOnErrorOnDownload").isEmpty());
        String message = (String) host.nativeInterface.calls("JniMarketFuncOnErrorOnDownload").get(0)[0];
        assertTrue(message, message.contains("HTTP 404"));
    }

    @Test
    public void stopDownloadsStopsTheServiceWithoutAnAnswer() throws Exception {
        KineticEngineHost host = Host.startEngine().controller.nativeBridge;
        host.startDownload(Host.serve(Host.CONTENT).baseUrl(), null, null, false, false);
        // Waits for the service connection, so the stop reaches a running service.
        Host.idleUntil(() -> Downloader.connection.service != null);
        host.stopDownloads(false);
        assertNull(Downloader.handler);
        assertFalse(Downloader.started);
        assertEquals(VAAnigemaLibDownloadService3.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // 300 ms of real time and one second of looper time give any late answer the chance to
        // arrive before checking that none did.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(host.nativeInterface.calls("JniMarketFuncOnSuccessOnDownload").isEmpty());
        assertTrue(host.nativeInterface.calls("JniMarketFuncOnErrorOnDownload").isEmpty());
    }

    @Test
    public void theAlarmRunsTheDownloadWithNoActivity() throws Exception {
        Host.bindDownloadService(app);
        ContentServer server = Host.serve(Host.CONTENT);
        // A host with no activity, as when the alarm fires while the app isn't open.
        KineticEngineHost host = new KineticEngineHost(app, null);
        // The trigger time is given in seconds and scheduled in milliseconds: 2000000000 s becomes
        // 2000000000000 ms.
        host.scheduleAlarm(app, 3, server.baseUrl(), null, "sid=9", 2000000000L);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(2000000000000L, alarm.getTriggerAtMs());
        // Sends the alarm's PendingIntent as the system would at the trigger time, which runs the
        // download.
        alarm.operation.send();
        Host.idleUntil(() -> completed("story.txt") && completed("stage.txt"));
        Host.assertDownloaded(appDir);
        assertTrue(server.requests.contains("/filelist.json range=null cookie=sid=9"));
        host.cancelAlarm(app);
        assertNull(alarms.getNextScheduledAlarm());
    }
}
