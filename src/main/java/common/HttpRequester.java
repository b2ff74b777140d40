/*
 * Sends an HTTP request on a new thread and delivers one of three outcomes to a RequestCallback on
 * the main thread. send can first show CryptoUtil's base+3 progress dialog, then runs exchange on
 * the worker and turns network failures into user messages. It then posts back, hides the dialog,
 * and checks CryptoUtil.cancelPending before choosing onCancel, onError or onResponse.
 */
package common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Runs one HttpURLConnection off the main thread, optionally behind the request progress dialog,
 * and answers on the main thread.
 */
public class HttpRequester {
    public interface RequestCallback {
        void onResponse(String body);

        void onError(String message);

        void onCancel();
    }

    public void send(final Activity activity, final HttpURLConnection connection, final byte[] body,
            String message, final boolean showProgress, final RequestCallback callback) {
        // The dialog is shown on the calling thread, so send must be called from the main thread
        // when showProgress is set.
        if (showProgress) {
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            CryptoUtil.showDialog(activity, CryptoUtil.dialogBaseId + 3, bundle);
        }
        // The handler targets the main looper, so the callback runs there whatever thread called
        // send.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;
                String error = null;
                try {
                    response = exchange(connection, body);
                } catch (UnknownHostException e) {
                    error = "ホストが見つかりませんでした。ネットワークが ON になっているかを確認して下さい。";
                } catch (ConnectException e) {
                    error = "ホストに接続できませんでした。ネットワークが ON になっているかを確認して下さい。";
                } catch (SocketTimeoutException e) {
                    error = "タイムアウトが発生しました。電波状態の良好なところで再度お試し下さい。";
                } catch (IOException e) {
                    error = "IO エラーです。" + e.toString();
                }
                final String result = response;
                final String failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (showProgress) {
                            CryptoUtil.dismissProgress(activity);
                        }
                        // A cancel wins over both the result and the error. The request ran to its
                        // end, but only onCancel is called, and the flag is cleared for the next
                        // request.
                        if (CryptoUtil.cancelPending) {
                            CryptoUtil.cancelPending = false;
                            callback.onCancel();
                        } else if (failure != null) {
                            callback.onError(failure);
                        } else {
                            // An HTTP error status still arrives here, because exchange returns
                            // the error body and does not throw.
                            callback.onResponse(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the body, if any, and reads the answer, from the error stream for an error status. The
     * caller releases its connection once the request is handed over, so the request runs on a
     * connection of its own with the same settings.
     */
    private static String exchange(HttpURLConnection request, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.getURL().openConnection();
        connection.setRequestMethod(request.getRequestMethod());
        connection.setDoOutput(request.getDoOutput());
        // Each header keeps all its values, which are added one by one.
        for (Map.Entry<String, List<String>> header : request.getRequestProperties().entrySet()) {
            for (String value : header.getValue()) {
                connection.addRequestProperty(header.getKey(), value);
            }
        }
        if (body != null) {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        // A status of 400 or more reads the error stream. That stream can be null, and the result
        // is then an empty string.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream input = in) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = input.read(buffer)) > 0) {
                    data.write(buffer, 0, n);
                }
            }
        }
        connection.disconnect();
        return new String(data.toByteArray(), StandardCharsets.UTF_8);
    }
}
