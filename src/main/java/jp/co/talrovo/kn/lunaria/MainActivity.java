/*
 * Fills the inherited controller with this app's launcher and loader steps, a DownloadController
 * for the startup data and a BillingSession.
 */
package jp.co.talrovo.kn.lunaria;

import android.os.Bundle;

import app.kinetic.market.AppConfig;
import app.kinetic.market.BillingSession;
import app.kinetic.market.JniActivity;
import jp.co.talrovo.vaanigemalib.downloader.DownloadController;
import startup.LauncherStep;
import startup.LoaderStep;

/**
 * The app's start: the startup steps, the startup data download and Play billing, then the engine.
 */
public class MainActivity extends JniActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        controller.launcher = new LauncherStep();
        controller.loader = new LoaderStep();
        controller.downloader = new DownloadController(this, getClass().getName(), getString(R.string.app_name),
                AppConfig.CONTENT_URL, AppConfig.DEFAULT_FILE_NAME, 0, null, false, 0);
        controller.billing = new BillingSession(this);
        // All four are set before super.onCreate(), so they are in place when JniActivity's
        // onCreate runs.
        super.onCreate(savedInstanceState);
    }
}
