/*
 * Static helpers and the state they share across test classes. server, service and started stay
 * set between calls until replaced, which is why serve stops the previous server and
 * destroyDownloadService clears service. startEngine joins serve, bindDownloadService and activity
 * setup, then waits for the controller to reach state 4. Tests call bindDownloadService before
 * building MainActivity and destroyDownloadService in tearDown.
 */
package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.kinetic.market.AppConfig;
import jp.co.talrovo.kn.lunaria.MainActivity;
import jp.co.talrovo.vaanigemalib.downloader.VAAnigemaLibDownloadService3;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import server.ContentServer;

/** What the system and the start command do for a test run: the content server, the service binding. */
public final class Host {
    /** The content the start command serves: the manifest and its two data files. */
    public static final File CONTENT = new File("stubs/content");
    public static ContentServer server;
    public static ServiceController<VAAnigemaLibDownloadService3> service;
    /** The lifecycle of the activity that startEngine ran. */
    public static ActivityController<MainActivity> started;

    /** Serves folder as the content server (the previous one stops) and points the app at it. */
    public static ContentServer serve(File folder) {
        try {
            if (server != null)
                server.stop();
            server = new ContentServer(folder, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // serve must run before anything reads CONTENT_URL, as the activity does when it starts.
        AppConfig.CONTENT_URL = server.baseUrl();
        return server;
    }

    /** The system's part of bindService for the download service, and the storage's real free space for StatFs. */
    public static void bindDownloadService(Application app) {
        Intent intent = new Intent(app, VAAnigemaLibDownloadService3.class);
        // Only created, never bound through Robolectric: the binder from onBind is handed to the
        // shadow, so the app's bindService gets it back.
        service = Robolectric.buildService(VAAnigemaLibDownloadService3.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, VAAnigemaLibDownloadService3.class), service.get().onBind(intent));
        File storage = app.getExternalFilesDir(null);
        // registerStats takes int block counts, so the usable bytes become 4096-byte blocks capped
        // at Integer.MAX_VALUE: 8 GiB usable gives 2097152 blocks.
        int blocks = (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / 4096);
        ShadowStatFs.registerStats(storage, blocks, blocks, blocks);
    }

    /** The system's part at the end: the download service is destroyed (Robolectric's stopService does not). */
    public static void destroyDownloadService() {
        if (service != null)
            service.destroy();
        // Cleared so a second call does nothing.
        service = null;
    }

    /** Runs MainActivity until its engine runs, with an empty manifest (nothing to download). */
    public static MainActivity startEngine() {
        Application app = RuntimeEnvironment.getApplication();
        File content = new File(app.getCacheDir(), "empty-content");
        try {
            content.mkdirs();
            // A manifest with an empty files list leaves nothing to download, so the app goes
            // straight on to the engine.
            Files.writeString(new File(content, AppConfig.DEFAULT_FILE_NAME).toPath(), "{\"files\": []}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        serve(content);
        bindDownloadService(app);
        started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = started.get();
        idleUntil(() -> activity.controller.state == 4);
        return activity;
    }

    /** Asserts that dir holds the content's two data files as served. */
    public static void assertDownloaded(File dir) throws IOException {
        for (String name : new String[] {"story.txt", "stage.txt"})
            assertEquals(Files.readString(new File(CONTENT, "data/" + name).toPath()),
                    Files.readString(new File(dir, name).toPath()));
    }

    /** Runs the main looper (its clock too) and lets other threads work until cond holds; fails after 10 s. */
    public static void idleUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each step advances the looper's clock by 20 ms so delayed messages run, then checks
            // cond; the 5 ms sleep lets background threads work between steps. A cond that already
            // holds returns after one step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
