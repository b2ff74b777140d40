/*
 * Gathers static helpers shared across the app: Activity-managed dialogs keyed from dialogBaseId,
 * the base+3 request progress dialog with its cancel flag, and small file, hashing, RSA and
 * encoding routines. The progress dialog is opened through showDialog, built by createDialog and
 * recorded in progressDialog by prepareDialog; dismissProgress and clearSession end it.
 * cancelPending is set by the dialog's cancel button and read and cleared by HttpRequester when
 * the request answers.
 */
package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.kinetic.market.AppConfig;

/**
 * The app's shared helpers: managed dialogs, the request progress dialog, files and crypto.
 */
public class CryptoUtil {
    /** Managed dialog ids: base+3 is the request progress dialog, base+20..24 the download dialogs. */
    public static int dialogBaseId = 1000;
    /** The request progress dialog while it is shown. */
    public static ProgressDialog progressDialog = null;
    /** Set when the user cancelled a running request; cleared when the request ends. */
    public static boolean cancelPending = false;
    /**
     * Copied into the download service by DownloadConnection when the service binds.
     */
    public static int serviceMode = 0;
    /**
     * Sent as the User-Agent header on every Downloader request.
     */
    public static String USER_AGENT = AppConfig.USER_AGENT;
    /** The listener that the yes/no dialog of DialogUtil calls. */
    public static DialogUtil.DialogListener pendingListener = null;

    public static void showDialog(Activity activity, int id, Bundle args) {
        activity.showDialog(id, args);
    }

    /**
     * Builds only the base+3 dialog, and every other id gets null. The back key cannot close it,
     * so it goes away only through its cancel button or dismissProgress.
     */
    public static Dialog createDialog(final Activity activity, int id, Bundle args) {
        if (id != dialogBaseId + 3) {
            return null;
        }
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("");
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The request goes on until it ends; the dialog says so meanwhile.
                cancelPending = true;
                Bundle bundle = new Bundle();
                bundle.putString("message", "処理をキャンセル中…。");
                // Clicking the button closed the dialog. Showing the same id again puts it back,
                // and the new message travels in the args Bundle that prepareDialog reads.
                showDialog(activity, dialogBaseId + 3, bundle);
            }
        });
        return dialog;
    }

    /**
     * Keeps the shown dialog in progressDialog, which dismissProgress needs. When args carries no
     * message, the previous text stays.
     */
    public static void prepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == dialogBaseId + 3) {
            progressDialog = (ProgressDialog) dialog;
            if (args != null && args.getString("message") != null) {
                progressDialog.setMessage(args.getString("message"));
            }
        }
    }

    /** Hides the request progress dialog, if shown. */
    public static void dismissProgress(Activity activity) {
        // The null check makes a second call a no-op, since Activity.dismissDialog throws for an
        // id that was never shown.
        if (progressDialog != null) {
            progressDialog = null;
            activity.dismissDialog(dialogBaseId + 3);
        }
    }

    public static void showErrorDialog(Activity activity, String title, String message,
            DialogInterface.OnClickListener listener) {
        // The dialog cannot be cancelled, so it closes only through OK, which calls listener.
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .show();
    }

    /** Drops this activity's request dialog and the download dialogs, so a later state builds its own. */
    public static void clearSession(Activity activity) {
        // The dialog is dismissed first, then removeDialog drops the managed instances so the next
        // showDialog for these ids builds new ones. Clearing cancelPending keeps a later request
        // from being reported as cancelled.
        dismissProgress(activity);
        cancelPending = false;
        activity.removeDialog(dialogBaseId + 3);
        for (int id = dialogBaseId + 20; id <= dialogBaseId + 24; id++) {
            activity.removeDialog(id);
        }
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static String readText(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Missing parent folders are created first, and an existing file is overwritten rather than
     * appended to.
     */
    public static void writeText(String path, String data) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns false when the file is absent or cannot be removed.
     */
    public static boolean delete(String path) {
        return new File(path).delete();
    }

    public static String toHexString(MessageDigest md) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits: -1 masks to 255 and gives "ff", and 10 gives
        // "0a". Calling digest() also resets md.
        for (byte b : md.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String hash(String text) throws NoSuchAlgorithmException {
        // SHA-256 of the UTF-8 bytes yields 32 bytes, so the result is always 64 hex characters.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(text.getBytes(StandardCharsets.UTF_8));
        return toHexString(md);
    }

    /** Decodes a base64 X.509 public key; a missing or malformed key is an invalid key spec. */
    public static byte[] decodeKey(String key) throws InvalidKeySpecException, NoSuchAlgorithmException {
        if (key == null) {
            throw new InvalidKeySpecException("no key");
        }
        byte[] der;
        try {
            // Base64 errors are rethrown as InvalidKeySpecException, so callers handle one failure
            // type.
            der = Base64.decode(key, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException(e);
        }
        // The key is built only to check it. The DER bytes are returned, and encrypt builds the
        // key again from them.
        KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        return der;
    }

    public static byte[] encrypt(byte[] key, byte[] data) throws InvalidKeyException, InvalidKeySpecException,
            NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException {
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        // PKCS#1 v1.5 padding takes 11 bytes of the block, so a 2048-bit key encrypts at most 256
        // - 11 = 245 bytes; longer data throws IllegalBlockSizeException.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    public static String toBase64(byte[] data) {
        // NO_WRAP gives a single line with no line breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String urlEncode(String text) throws UnsupportedEncodingException {
        // Uses form encoding, so "a b&c" becomes "a+b%26c".
        return URLEncoder.encode(text, "UTF-8");
    }

    public static String getDeviceKey(Context context) {
        // Returns the device's Settings.Secure ANDROID_ID string.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
