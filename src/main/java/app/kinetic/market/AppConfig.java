/*
 * Holds constants shared by the download, alarm, input dialog and notification code. AlarmReceiver
 * reads its intent by the EXTRA_ names, so whatever sets the alarm must use the same keys.
 */
package app.kinetic.market;

/**
 * The app's constants, and the settings that point it at its servers.
 */
public class AppConfig {
    public static final String APP_ID = "lunaria";
    public static final String USER_AGENT = "Lunaria/1.0 (Android)";

    /** The startup data's manifest, and the background download's when the engine names none. */
    public static final String DEFAULT_FILE_NAME = "filelist.json";
    public static final int RETRY_COUNT = 3;
    /**
     * 64 * 1024 gives chunks of 65536 bytes.
     */
    public static final int CHUNK_SIZE = 64 * 1024;
    public static final int MAX_CONNECTIONS = 2;

    public static final String ALARM_ACTION = "lunaria://alarm";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PATH = "path";
    /**
     * The extra is named cookie, but AlarmReceiver hands it to the download connection as its
     * token.
     */
    public static final String EXTRA_TOKEN = "cookie";

    /** The engine's input dialogs are this base plus 2000, 2001 and 2002. */
    public static final int inputDialogBaseId = 0;
    public static final String nativeInitArg = APP_ID;
    public static final String notificationChannelId = "download";
    public static final String notificationChannelName = "ダウンロード";

    /** Base address of the content server (manifest and data files). */
    public static String CONTENT_URL = System.getProperty("lunaria.content.url", "http://localhost:8080");
    /** Base address of the in-app billing API. */
    public static String BILLING_API_URL = System.getProperty("lunaria.billing.url", "http://localhost:8081/api");
}
