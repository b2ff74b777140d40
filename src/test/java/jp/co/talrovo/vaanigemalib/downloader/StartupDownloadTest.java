/*
 * Drives MainActivity's startup download through its AlertDialogs against a ContentServer serving
 * Host.CONTENT or a copy with one manifest entry changed. start() binds the download service
 * before building the activity; dialogSaying waits for a showing dialog with the given text, and
 * press clicks and drains the main looper. The cases cover a full download, a resumed one, a
 * storage path of one's own, an md5 mismatch, a cancel and too little space; each failure ends
 * with the activity finishing.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import app.kinetic.market.AppConfig;
import jp.co.talrovo.kn.lunaria.MainActivity;
import server.ContentServer;
import testsupport.Host;
import testsupport.RealManagedDialogs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealManagedDialogs.class)
public class StartupDownloadTest {
    static final File CONTENT = Host.CONTENT;

    /**
     * The default download folder: files land directly in it, not in a subfolder.
     */
    File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);

    MainActivity start() {
        // The binding is registered before the activity is built, so it is in place when the
        // activity starts.
        Host.bindDownloadService(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static AlertDialog dialogSaying(String text) {
        // Waiting on the text skips earlier dialogs, such as a confirmation still on screen from a
        // previous step.
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The content with the stage file's manifest entry changed. */
    File contentWithStage(String key, Object value) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "content");
        new File(dir, "data").mkdirs();
        for (String name : new String[] {"data/story.txt", "data/stage.txt"})
            Files.copy(new File(CONTENT, name).toPath(), new File(dir, name).toPath());
        JSONObject manifest = new JSONObject(Files.readString(new File(CONTENT, "filelist.json").toPath()));
        manifest.getJSONArray("files").getJSONObject(1).put(key, value);
        Files.writeString(new File(dir, "filelist.json").toPath(), manifest.toString());
        return dir;
    }

    @After
    public void tearDown() {
        Host.destroyDownloadService();
    }

    @Test
    public void downloadsBothFilesToTheEngineAndASecondStartGoesStraightThere() throws Exception {
        ContentServer server = Host.serve(CONTENT);
        MainActivity activity = start();
        // The confirmation shows the size of both files together.
        AlertDialog confirm = dialogSaying("ダウンロード：9.05KB");
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        press(dialogSaying("ダウンロードが完了しました！"), DialogInterface.BUTTON_POSITIVE);
        // State 4 is the state in which the engine runs, the state Host.startEngine waits for.
        assertEquals(4, activity.controller.state);
        assertEquals(1, activity.controller.nativeBridge.nativeInterface.calls("JniOnCreate").size());
        Host.assertDownloaded(storage);

        server.requests.clear();
        // The files are complete, so a second start asks the server only for the manifest and goes
        // straight to the engine.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> second.controller.state == 4);
        assertEquals(1, server.requests.size());
    }

    @Test
    public void resumesAPartialFileFromItsSize() throws Exception {
        ContentServer server = Host.serve(CONTENT);
        byte[] story = Files.readAllBytes(new File(CONTENT, "data/story.txt").toPath());
        // The first 2000 bytes of story.txt with resume info saying the download isn't complete.
        Files.write(new File(storage, "story.txt").toPath(), java.util.Arrays.copyOf(story, 2000));
        Files.writeString(new File(storage, "story.txt.valib_meta").toPath(),
                "{\"original_size\":5670,\"md5\":\"1e14e2c380b1d8b8efa0a99a76550857\",\"completed\":false}");
        // A resume-info file left empty by an interrupted write: the file downloads again from 0.
        Files.writeString(new File(storage, "stage.txt").toPath(), "half");
        Files.writeString(new File(storage, "stage.txt.valib_meta").toPath(), "");
        start();
        // The total of 9.05KB less the 2000 bytes already held leaves about 7.09KB; stage.txt
        // counts in full because its resume info is empty.
        press(dialogSaying("ダウンロード： 残り 7.09KB"), DialogInterface.BUTTON_POSITIVE);
        dialogSaying("ダウンロードが完了しました！");
        // story.txt resumes from byte 2000, and stage.txt starts over with no range.
        assertTrue(server.requests.contains("/data/story.txt range=bytes=2000- cookie=null"));
        assertTrue(server.requests.contains("/data/stage.txt range=null cookie=null"));
        Host.assertDownloaded(storage);
    }

    @Test
    public void theStoragePathGivenToTheControllerHoldsTheDownload() throws Exception {
        Host.serve(CONTENT);
        Host.bindDownloadService(RuntimeEnvironment.getApplication());
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "own");
        own.mkdirs();
        // Gives the folder room for the space check, which bindDownloadService registers only for
        // the default folder.
        ShadowStatFs.registerStats(own, 100000, 100000, 100000);
        org.robolectric.android.controller.ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create();
        // Replaced between create and start so that the download, which begins after start, uses
        // the folder given here.
        app.get().controller.downloader = new DownloadController(app.get(), MainActivity.class.getName(), "Lunaria",
                AppConfig.CONTENT_URL, AppConfig.DEFAULT_FILE_NAME, 0, own.toString(), false, 0);
        app.start().resume();
        press(dialogSaying("よろしいですか"), DialogInterface.BUTTON_POSITIVE);
        dialogSaying("ダウンロードが完了しました！");
        Host.assertDownloaded(own);
        // Nothing is written to the default folder.
        assertFalse(new File(storage, "story.txt").exists());
    }

    @Test
    public void aCorruptFileIsDeletedAndReported() throws Exception {
        // An md5 that doesn't match stage.txt's content, so its check fails after download.
        Host.serve(contentWithStage("md5", "00000000000000000000000000000000"));
        MainActivity activity = start();
        press(dialogSaying("よろしいですか"), DialogInterface.BUTTON_POSITIVE);
        press(dialogSaying("ファイルが破損しています！ (/stage.txt)"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(storage, "stage.txt").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelEndsInTheCancelledDialog() {
        ContentServer server = Host.serve(CONTENT);
        MainActivity activity = start();
        press(dialogSaying("よろしいですか"), DialogInterface.BUTTON_NEGATIVE);
        press(dialogSaying("ダウンロードをキャンセルしました。"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Only the manifest was fetched before the cancel.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void tooLittleSpaceEndsInTheNoSpaceDialog() throws Exception {
        // 2^50 bytes is far more than the free space registered by bindDownloadService, which is
        // capped at Integer.MAX_VALUE blocks of 4096 bytes.
        Host.serve(contentWithStage("size", 1L << 50));
        MainActivity activity = start();
        press(dialogSaying("空き容量が足りません！"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
