/*
 * Connects an Android activity to a native engine reached through KineticNativeInterface.
 * Lifecycle events, HTTP response headers and body chunks, Socket.IO events and download results
 * are all forwarded as Jni* calls made while holding the shared lock. Any exception from those
 * calls is routed to reportError on the UI thread. The host also owns the view tree (root layout,
 * overlay, ad and video views) and swaps the overlay back in when video stops. It also schedules a
 * single wake-up alarm, copies HTTP cookies into the WebView cookie store and hands out numeric
 * ids. lock, activity, freeIds and pendingCallbacks are used without null checks, so they must be
 * assigned before the methods that touch them run.
 */
package app.kinetic.market;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.util.SparseArray;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.GZIPInputStream;

import common.CryptoUtil;
import io.socket.client.Ack;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;
import connection.ConnectionInfo;
import jp.co.talrovo.kineticlib.KineticNativeInterface;
import jp.co.talrovo.vaanigemalib.downloader.DownloadConnection;
import jp.co.talrovo.vaanigemalib.downloader.Downloader;
import jp.co.talrovo.vaanigemalib.downloader.VAAnigemaLibDownloadService3;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class KineticEngineHost {

	/* グローバル変数 */
	public Context context = null;
	public Activity activity = null;
	/**
	 * Monitor held around every call into nativeInterface, so native callbacks coming from the UI
	 * thread, AsyncTask workers or download listeners never overlap.
	 */
	public Object lock = null;

	/* レイアウト */
	public boolean resumed = false;
	public KineticNativeInterface nativeInterface = null;
	public FrameLayout rootLayout = null;
	public OverlayView overlayView = null;
	public EditText inputField = null;
	public AdView adView = null;
	public KineticVideoView videoView = null;

	/* KineticEngine の初期化 */
	public boolean initialized = false;

	/* トラッキング */
	public Tracker tracker = null;

	/* その他 */
	public boolean pendingResume = false;
	public int counter = 0;
	public ScheduledExecutorService scheduler = null;

	/* HTTP */
	public SparseArray<HttpDownloadTask> taskMap = null;
	public HttpContext httpContext = null;
	public CookieStore cookieStore = null;
	public String cookieDomain = null;

	public ConnectionInfo connectionInfo = null;

	public HashMap<Integer, Ack> pendingCallbacks = null;
	public EditText textInput = null;

	/* Key Id Generator */
	public ArrayList<Integer> freeIds = null;
	/**
	 * Upper bound of the ids handed out so far; nextId doubles it each time freeIds runs dry.
	 */
	public int idCounter = 0;
	public int defaultCode = 13;

	/* Battery */
	public int batteryLevel = 0, batteryStatus = 0;
	/**
	 * Keeps the latest battery status and level from ACTION_BATTERY_CHANGED broadcasts; a missing
	 * extra reads as 0.
	 */
	public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			}
		}

	};

	/* Market */
	public PurchaseHelper purchaseHelper = new PurchaseHelper();

	public DialogState helper = null;

	public KineticEngineHost(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}

	public void scheduleAlarm(Context context, int id, String url, String path,
			String cookie, long after) {

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// intentの生成処理
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setData(Uri.parse(AppConfig.ALARM_ACTION));
		intent.putExtra(AppConfig.EXTRA_ID, id);
		intent.putExtra(AppConfig.EXTRA_URL, url);
		intent.putExtra(AppConfig.EXTRA_PATH, path);
		intent.putExtra(AppConfig.EXTRA_TOKEN, cookie);
		// after is multiplied by 1000 and passed as an absolute RTC_WAKEUP trigger time, so it is
		// read as seconds since the epoch. The fixed request code -1 with FLAG_UPDATE_CURRENT
		// reuses one PendingIntent, so a new call replaces the pending alarm and its extras rather
		// than adding a second one.
		alarmManager.set(AlarmManager.RTC_WAKEUP, 1000L * after, PendingIntent.getBroadcast(
				context, -1, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public void cancelAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setData(Uri.parse(AppConfig.ALARM_ACTION));
		// Rebuilds the same component, data and request code as scheduleAlarm so the PendingIntent
		// matches; extras are ignored when intents are matched, so they are not needed here.
		PendingIntent pending = PendingIntent.getBroadcast(context, -1, intent,
				PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pending);
	}

	/***********************
	 * 共通処理
	 ***********************/

	public void syncCookies() {
		if (cookieStore != null) {
			List<Cookie> cookies = cookieStore.getCookies();
			for (int i = 0; i < cookies.size(); i++) {
				Cookie cookie = cookies.get(i);
				if (cookie != null) {
					// Only name and value are copied, without path or expiry, and cookieDomain
					// ends up holding the domain of the last cookie in the store.
					String set = cookie.getName() + "=" + cookie.getValue() + ";";
					CookieManager.getInstance().setCookie(cookie.getDomain(), set);
					cookieDomain = cookie.getDomain();
				}
			}
		}

		// Runs even when cookieStore is null, so cookies set elsewhere are still flushed.
		CookieSyncManager.getInstance().sync();
	}

	public void addOverlay() {

		if (rootLayout != null) {
			if (overlayView == null) {
				// Created only once per root layout; removeOverlay must null this field before a
				// new overlay can be added.
				overlayView = new OverlayView(this);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				rootLayout.addView(overlayView, params);
			}
		}

	}

	public void removeOverlay() {
		if (rootLayout != null) {
			if (overlayView != null) {
				rootLayout.removeView(overlayView);
				overlayView = null;
			}

			if (inputField != null) {
				rootLayout.removeView(inputField);
				inputField = null;
			}
		}
	}

	public void removeViews() {

		try {
			// The video view is detached from the ad view first, because the adView reference is
			// cleared in the next step.
			if (adView != null && videoView != null) {
				adView.removeView(videoView);
				videoView = null;
			}
		}
		catch (NullPointerException e) {

		}

		if (rootLayout != null && adView != null) {
			rootLayout.removeView(adView);
			adView = null;
		}

		// Shutting the scheduler down stops any tasks it is still running for the removed views.
		if (scheduler != null) {
			scheduler.shutdown();
			scheduler = null;
		}

	}

	public void reportError(String message) {
		// Posted to the UI thread so it can be called from background and socket threads.
		activity.runOnUiThread(new ReportErrorTask(this, message));
	}

	/**
	 * Hands out the most recently freed id. When the pool is empty it adds the range
	 * idCounter..2*idCounter-1 and doubles idCounter; for example, with idCounter 4 and no free
	 * ids it adds 4 to 7, sets idCounter to 8 and returns 7.
	 */
	public int nextId() {
		// 空きIDが無くなったら範囲を倍に広げて補充する
		if (freeIds.size() == 0) {
			for (int i = idCounter; i < idCounter * 2; i++) {
				freeIds.add(i);
			}
			idCounter *= 2;
		}
		int result = freeIds.get(freeIds.size() - 1);
		freeIds.remove(freeIds.size() - 1);

		return result;
	}

	///////////////////////
	/// Downloader 関連
	///////////////////////

	public void stopDownloads(boolean scheduledStop) {
		 // A scheduled stop leaves the session and the running download untouched.
		 if (!scheduledStop) {
			 CryptoUtil.clearSession(activity);
			 Downloader.stop();
		 }
	}

	public void startDownload(String url, String path, String cookie, boolean closeAfterDownload, boolean useWifiOnly) {

		// jp.co.talrovo.vaanigemalib.downloader functions
		if (path == null) {
			// A null path falls back to the app's default file name.
			path = AppConfig.DEFAULT_FILE_NAME;
		}
		ArrayList<String> urls = new ArrayList<String>();
		urls.add(url);
		String referer = activity.getClass().getName();
		String category = AppConfig.APP_ID;
		int retryCount = AppConfig.RETRY_COUNT;
		int chunkSize  = AppConfig.CHUNK_SIZE;
		int threadCount = AppConfig.MAX_CONNECTIONS;
		Downloader.DownloadListener listener = new Downloader.DownloadListener() {
			@Override
			public void onError(String message) {
				synchronized (lock) {
					nativeInterface.JniMarketFuncOnErrorOnDownload(message);
				}
			}
			@Override
			public void onSuccess() {
				synchronized (lock) {
					nativeInterface.JniMarketFuncOnSuccessOnDownload();
				}
			}
		};

		Context appContext = activity.getApplicationContext();
		Downloader.activity = activity;
		Downloader.listener = listener;
		Downloader.appId = category;
		// Reset first so a failed start never leaves a storage path from an earlier download.
		Downloader.storagePath = null;
		Downloader.closeAfterDownload = closeAfterDownload;
		Downloader.useWifiOnly = useWifiOnly;
		File directory = activity.getExternalFilesDir(null);
		// With no external files directory the error goes through the same listener as download
		// failures, and the service is not started.
		if (directory == null) {
			listener.onError("SD カードがマウントされていません。");
		}
		else {
			Downloader.storagePath = directory.toString();
			Downloader.connection = new DownloadConnection(referer, category, retryCount, path, urls, cookie, chunkSize, threadCount);

			// Starting the service before binding keeps it running after the connection is
			// unbound.
			appContext.startService(new Intent(appContext, VAAnigemaLibDownloadService3.class));
			appContext.bindService(new Intent(appContext, VAAnigemaLibDownloadService3.class), Downloader.connection, 0);

			Downloader.handler = new Downloader.ServiceHandler();
			// Drops any queued start message, then posts a fresh one to run at once.
			Downloader.handler.removeMessages(0);
			Downloader.handler.sendMessageDelayed(Downloader.handler.obtainMessage(0), 0);
			Downloader.started = true;
		}

	}

	///////////////////////
	/// KineticEngine 連携
	///////////////////////

	public void onStart() {
		synchronized (lock) {
			try {
				nativeInterface.JniOnStart();
			} catch (Exception e) {
				reportError("onStart: " + e.toString());
			}
		}
	}

	public void onResume() {
		synchronized (lock) {
			pendingResume = false;

			// The root layout is set again on every resume, and the overlay is created only if
			// pausePlayback or removeOverlay cleared it.
			activity.setContentView(rootLayout);
			if (overlayView == null) {
				addOverlay();
			}
			else {
				overlayView.onResume();
			}

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
			// as soon as it is registered.
			activity.registerReceiver(batteryReceiver, filter);
			
			try {
				nativeInterface.JniOnResume();
			} catch (Exception e) {
				reportError("onResume: " + e.toString());
			}

			// Set only after the native resume call, even when that call failed and was reported.
			resumed = true;
		}
	}

	public void onReceiveData(int id, byte[] buffer, long length) {

		synchronized (lock) {
			try {
				nativeInterface.JniOnReceiveData(id, buffer, length);
			} catch (Exception e) {
				reportError(e.toString());
			}
		}
	}

	public void onReceiveHeader(int id, long contentLength, int statusCode, Header[] headers) {

		synchronized (lock) {

			try {
				nativeInterface.JniOnReceiveHeader(id, contentLength, statusCode, headers);
			} catch (Exception e) {
				reportError(e.toString());
			}
		}
	}

	/////////////////
	/// HTTP 関連
	/////////////////

	// レスポンスを受信しながらネイティブ側へ渡し、完了またはエラーを通知する
	public class HttpDownloadTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Key that ties every header, data and finish callback for this request to the native
		 * side.
		 */
		public int taskId = 0;
		public HttpUriRequest request = null;
		public String errorMessage = null;

		public HttpDownloadTask(int taskId, HttpUriRequest request) {
			this.taskId = taskId;
			this.request = request;
			this.errorMessage = null;
		}

		@Override
		public Void doInBackground(Void... params) {

			AndroidHttpClient httpClient = null;
			// ConnectException is caught before SocketException, and every specific type before
			// IOException, because Java uses the first matching catch clause; runtime exceptions
			// are not caught here.
			try {
				InputStream input = null;
				httpClient = AndroidHttpClient.newInstance(AppConfig.USER_AGENT);
				HttpParams httpParams = httpClient.getParams();
				// A connect timeout of 30 seconds, while a socket timeout of 0 lets a read wait
				// with no limit.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, 0);

				HttpResponse response = httpClient.execute(request, httpContext);

				// A response without a body (204, 304) has no entity: it reads as empty.
				long contentLength = response.getEntity() != null ? response.getEntity().getContentLength() : 0;
				int statusCode = response.getStatusLine().getStatusCode();
				Header[] headers = response.getAllHeaders();
				// Headers reach native code before any body bytes, and contentLength is 0 when the
				// response has no entity.
				onReceiveHeader(taskId, contentLength, statusCode, headers);
				input = response.getEntity() != null ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0]);

				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				// Only a gzip Content-Encoding is unwrapped; any other encoding is passed on as
				// raw bytes.
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					input = new GZIPInputStream(input);
				}

				int readLength = 0;
				// One 1 MiB buffer is reused for every chunk, so the native side must consume the
				// data during onReceiveData.
				final int bufferSize = 1024 * 1024;
				byte[] buffer = new byte[bufferSize];

				// The loop also stops if read returns 0, not only at end of stream (-1).
				while ((readLength = input.read(buffer)) > 0) {
					// Cancellation is checked after each read, so a blocked read still finishes
					// before the loop exits.
					if (isCancelled())
						break;
					onReceiveData(taskId, buffer, readLength);
				}

				// Runs only after the whole body was read without an exception.
				syncCookies();

			} catch(FileNotFoundException e) {
				errorMessage = "ダウンロードしようとしたファイルが見つかりませんでした。";
			} catch(ConnectTimeoutException e) {
				errorMessage = "タイムアウトが発生しました。ネットワークが ON になっているかを確認して下さい。";
			} catch(UnknownHostException e) {
				errorMessage = "ホストが見つかりませんでした。ネットワークが ON になっているかを確認して下さい。";
			} catch(ConnectException e) {
				errorMessage = "ホストに接続できませんでした。ネットワークが ON になっているかを確認して下さい。";
			} catch(SocketTimeoutException e) {
				errorMessage = "タイムアウトが発生しました。電波状態の良好なところで再度お試し下さい。";
			} catch(SocketException e) {
				errorMessage = "ソケットエラーが発生しました。電波状態が不安定な可能性があります。";
			} catch(ClientProtocolException e) {
				errorMessage = "クライアントのプロトコルエラーです。" + e.toString();
			} catch(IOException e) {
				errorMessage = "IO エラーです。" + e.toString();
			} finally {
				if (httpClient != null) {
					// Closed on every path so the client's connections are released.
					httpClient.close();
				}
			}

			return null;
		}

		/**
		 * When the task is cancelled, AsyncTask calls this instead of onPostExecute, so native
		 * code gets neither a finish nor an error callback.
		 */
		@Override
		public void onCancelled(Void result) {
		}

		@Override
		public void onPostExecute(Void result) {

			// Any caught exception becomes a connect error with code 0; otherwise the request is
			// reported as finished.
			if (errorMessage != null) {
				synchronized (lock) {
					try {
						nativeInterface.JniOnConnectError(taskId, 0, errorMessage);
					} catch (Exception e) {
						reportError(e.toString());
					}
				}
			}
			else {
				synchronized (lock) {
					try {
						nativeInterface.JniOnFinishConnect(taskId);
					} catch (Exception e) {
						reportError(e.toString());
					}
				}
			}
		}
	}

	public void pausePlayback() {
		// The overlay is restored only if a video view exists; otherwise only the pending-resume
		// flag is cleared.
		pendingResume = false;

		if (videoView != null) {
			videoView.stopPlayback();
			removeViews();
			addOverlay();
		}
	}


	// 最後の引数がコールバックならランダムなキーで登録し、そのキーを返す
	public int registerCallback(List<Object> parameters)
	{
		// Only a trailing Ack is taken from the list. It is stored under a random unused key and
		// removed from the list, so the remaining parameters can be passed on as plain values. 0
		// is returned when there is nothing to register.
		if (parameters.size() > 0 && parameters.get(parameters.size() - 1) instanceof Ack) {
			int key = 0;
			do {
				// Keys range from 0 up to Integer.MAX_VALUE - 1, and the loop retries until it
				// finds a key not already in use.
				key = (int)(Math.random() * Integer.MAX_VALUE);
			} while(pendingCallbacks.containsKey(key));
			pendingCallbacks.put(key, (Ack) parameters.get(parameters.size() - 1));
			parameters.remove(parameters.size() - 1);
			return key;
		}
		return 0;
	}

	public Emitter.Listener onConnectListener = new Emitter.Listener()
	{
		public void call(final Object ... arguments)
		{
			// Socket.IO emits on its own thread, so the native call is posted to the UI thread.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (nativeInterface != null)
					{
						synchronized (lock)
						{
							try
							{
								// connectionId is read when the runnable runs, not when the
								// listener was created.
								nativeInterface.JniSocketIOOnConnect(connectionId);
							}
							catch (Exception e)
							{
								reportError(e.toString());
							}
						}
					}
				}
			});
		}
	};

	public int connectionId = 0;

	public Emitter.Listener onFirstErrorListener = new Emitter.Listener()
	{
		public void call(final Object ... arguments)
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The first argument is cast to EngineIOException and its text reported.
					EngineIOException error = (EngineIOException)arguments[0];
					String errorString = error.toString();
					reportError(errorString);
				}
			});
		}
	};

	public Emitter.Listener onSecondErrorListener = new Emitter.Listener()
	{
		public void call(final Object ... arguments)
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					EngineIOException error = (EngineIOException)arguments[0];
					String errorString = error.toString();
					reportError(errorString);
				}
			});
		}
	};

	public Emitter.Listener onDisconnectListener = new Emitter.Listener()
	{
		public void call(final Object ... arguments)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (nativeInterface != null)
					{
						synchronized (lock)
						{
							try
							{
								nativeInterface.JniSocketIOOnDisconnect(connectionId);
							} catch (Exception e)
							{
								reportError(e.toString());
							}
						}
					}
				}
			});
		}
	};

	public Emitter.Listener onReceiveListener = new Emitter.Listener() {
		public void call(final Object ... arguments)
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					if (nativeInterface != null)
					{
						ArrayList<Object> list = new ArrayList<Object>(Arrays.asList(arguments));
						// The first argument is taken as the event name, and the remaining
						// arguments become the event parameters.
						String eventName = (String) list.remove(0);
						final int callbackId = registerCallback(list);
						final Object[] parameters = list.toArray(new Object[list.size()]);
						synchronized (lock)
						{
							try
							{
								nativeInterface.JniSocketIOOnReceive(connectionId, eventName, parameters, callbackId);
							}
							catch (Exception e)
							{
								reportError(e.toString());
							}
						}
					}
				}
			});
		}
	};
}
