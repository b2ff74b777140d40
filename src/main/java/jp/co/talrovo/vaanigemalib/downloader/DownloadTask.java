/*
 * Brings a local directory in line with remote manifests in the background. For each manifest name
 * it fetches and saves the manifest, parses it into remote entries, and compares them with local
 * files and their .valib_meta resume records. It then downloads what is missing or incomplete and
 * checks MD5 sums. stage moves through 1, 2 and 3 for each manifest so a poller can show progress,
 * while progress and totalSize are kept in kilobytes. Failures are stored in errorMessage, and the
 * completion handlers turn the outcome into a numeric state on the service reached through
 * listener, which must be a TaskCallback.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import common.CryptoUtil;
import common.StorageException;

public class DownloadTask extends AsyncTask<Void, Integer, Boolean> implements Downloader.DownloadListener {

    public Context context = null;
    public DownloadCallback listener = null;
    public int mode = 0;
    public String baseUrl = null;
    public ArrayList<String> fileNames = null;
    public String destDir = null;
    public String subDir = null;

    /**
     * The current manifest's entries, rebuilt for each manifest name.
     */
    public HashMap<String, ManifestParser.RemoteFile> remoteFiles = null;
    /**
     * Pending files keyed by relative path. The map is replaced at the start of each manifest, so
     * after the loop it holds only the last manifest's set.
     */
    public HashMap<String, ManifestParser.PendingFile> filesToDownload = null;
    public Downloader downloader = null;

    public int progress = 0;     // ダウンロード済みのデータサイズ（キロバイト単位）
    public int totalSize = 0;    // ダウンロード対象のすべてのファイルの合計サイズ（キロバイト単位）
    public int stage = 0;        // 処理の段階 1：ファイル一覧の取得とレジューム情報ファイルチェック
    // 2：ダウンロード
    // 3：ダウンロードしたファイルのチェック
    public String errorMessage = null;

    public interface DownloadCallback {
    }

    public DownloadTask(Context context,
                        int mode,
                        String baseUrl,
                        ArrayList<String> fileNames,
                        String saveDirPath,
                        String subDir,
                        DownloadCallback listener) {
        // The application context is kept rather than the caller's context.
        this.context = context.getApplicationContext();
        this.mode = mode;
        this.baseUrl = baseUrl;
        this.fileNames = fileNames;
        this.destDir = saveDirPath;
        this.subDir = subDir;
        this.listener = listener;
        // A null subDir becomes "", so each relative path starts with "/", e.g. "/name".
        if (this.subDir == null)
            this.subDir = "";

        this.stage = 0;
        filesToDownload = new HashMap<String, ManifestParser.PendingFile>();
        downloader = new Downloader();
    }

    @Override
    public Boolean doInBackground(Void... params) {

        progress = 0;
        totalSize = 0;
        errorMessage = null;
        stage = 1;
        try {
            context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
            // Each step is gated by isCancelled, so a cancel takes effect between steps. totalSize
            // is not reset per manifest, so it sums across all of them.
            for (String fn : fileNames) {
                String data = null;
                remoteFiles = null;
                filesToDownload = new HashMap<String, ManifestParser.PendingFile>();
                stage = 1;

                if (!isCancelled())
                    data = downloader.downloadText(baseUrl + "/" + fn, null);
                if (!isCancelled()) {
                    // The manifest name is confined to destDir before the manifest is written
                    // there.
                    checkInside(destDir, fn);
                    CryptoUtil.writeText(destDir + "/" + fn, data);
                }
                if (!isCancelled())
                    remoteFiles = ManifestParser.parse(data, mode);
                if (!isCancelled())
                    prepareLocalFiles(destDir, subDir);
                if (!isCancelled()) {
                    stage = 2;
                    startDownload();
                }
                if (!isCancelled()) {
                    stage = 3;
                    verifyChecksums(destDir);
                }
            }
        } catch (StorageException e) {
            // A StorageException carries its own message in reason; the other handlers prefix a
            // Japanese explanation.
            errorMessage = e.reason;
        } catch (NoSuchAlgorithmException e){
            errorMessage = "アルゴリズムが見つかりませんでした。" + e.toString();
        } catch (JSONException e) {
            errorMessage = "情報の解析に失敗しました。" + e.toString();
        } catch (IOException e) {
            errorMessage = e.toString();
        }

        // Besides exceptions, a checksum mismatch in verifyChecksums also sets errorMessage. This
        // is how that failure reaches the result, even though the loop carries on to later
        // manifests.
        if (errorMessage != null)
            return Boolean.FALSE;
        return Boolean.TRUE;
    }

    @Override
    public void onCancelled() {
        // Runs instead of onPostExecute after a cancel. State 6 is the cancelled state the
        // controller polls for.
        TaskCallback callback = (TaskCallback) listener;
        callback.service.state = 6;
        callback.service.task = null;
    }

    @Override
    public void onPostExecute(Boolean result) {
        TaskCallback callback = (TaskCallback)listener;
        // A successful run with an empty pending set reports 7 (nothing to download), otherwise 4.
        // Failure reports 5 and passes errorMessage along. Every path clears the service's task,
        // so pollers fall back to the service state.
        if (result) {
            // すべての処理が完了した。
            if (filesToDownload.isEmpty()) {
                // 対象ファイルなし。
                callback.service.state = 7;
                callback.service.task = null;
            } else {
                callback.service.state = 4;
                callback.service.task = null;
            }
        } else {
            callback.service.state = 5;
            callback.service.errorMessage = errorMessage;
            callback.service.task = null;
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // values[0] comes from onProgress and is already in kilobytes.
        progress = values[0];
    }

    public final void prepareLocalFiles(String basePath,
                                   String subDir) throws IOException, JSONException {
        // For each remote file: if the data and meta files both exist, the MD5 matches and
        // completed is set, the file is skipped. If they match but completed is false, the
        // download resumes from the current local size. A different MD5 or a missing file deletes
        // both files and starts from 0.
        for (Map.Entry<String, ManifestParser.RemoteFile> entry : remoteFiles.entrySet()) {
            ManifestParser.RemoteFile rf = entry.getValue();
            boolean doRemove = false;
            boolean needDownload = false;
            ManifestParser.LocalFileMeta meta = null;

            String relPath = subDir + "/" + rf.localName;
            checkInside(basePath, relPath);
            if (CryptoUtil.exists(basePath + "/" + relPath)
                    && CryptoUtil.exists(basePath + "/" + relPath + ".valib_meta")) {    // todo valib_meta hard coded
                meta = new ManifestParser.LocalFileMeta();
                String path = basePath + "/" + relPath + ".valib_meta";    // todo valib_meta hard coded
                try {
                    if (CryptoUtil.exists(path)) {
                        String data = CryptoUtil.readText(path);
                        if (!data.equals("")) {
                            // 元ファイル情報
                            JSONObject json = new JSONObject(data);
                            File file = new File(basePath + "/" + relPath);
                            FileInputStream ins = new FileInputStream(file);
                            // The available() count of a fresh stream is taken as the current
                            // size. For example, 300 KB already saved gives a resume offset of
                            // 307200.
                            long size = ins.available();
                            ins.close();

                            meta.originalSize = json.getInt("original_size");
                            meta.md5 = json.getString("md5");
                            meta.completed = json.getBoolean("completed");
                            meta.currentSize = size;
                        }
                    }
                } catch (JSONException e) {
                    // A corrupt meta record is deleted before rethrowing, so the next run finds no
                    // meta and downloads the file from scratch. This run still aborts with the
                    // parse error.
                    CryptoUtil.delete(path);
                    throw e;
                }

                if (rf.md5.equals(meta.md5)) {
                    if (!meta.completed)
                        needDownload = true;
                } else {
                    doRemove = true;
                    needDownload = true;
                }
            } else {
                doRemove = true;
                needDownload = true;
            }
            if (needDownload) {
                ManifestParser.PendingFile pf = new ManifestParser.PendingFile();
                pf.remotePath = rf.remotePath;
                pf.size = rf.size;
                // meta is non-null whenever doRemove is false, because only the matching-MD5
                // branch leaves doRemove false.
                pf.downloadedSize = doRemove ? 0 : meta.currentSize;
                pf.md5 = rf.md5;
                pf.localPath = relPath;
                filesToDownload.put(relPath, pf);

                if (doRemove) {
                    if (CryptoUtil.exists(basePath + "/" + relPath))
                        CryptoUtil.delete(basePath + "/" + relPath);
                    if (CryptoUtil.exists(basePath + "/" + relPath + ".valib_meta"))    // todo valib_meta hard coded
                        CryptoUtil.delete(basePath + "/" + relPath + ".valib_meta");    // todo valib_meta hard coded
                }

                // レジューム情報を残す
                long size = rf.size;
                String hash = rf.md5;
                String resumeFile = relPath + "." + "valib_meta";    // todo .valib_meta hard coded
                JSONObject json = new JSONObject();
                json.put("original_size", size);
                json.put("md5", hash);
                json.put("completed", false);
                // A fresh record with completed false is written for each pending file before any
                // bytes arrive, so an interrupted run can resume from it next time.
                CryptoUtil.writeText(basePath + "/" + resumeFile, json.toString());
            }
        }
    }

    private static void checkInside(String basePath, String relPath) throws IOException {
        // Both paths are canonicalized so "..", "." and symbolic links are resolved before
        // comparing. For example, relPath "../x" resolves outside base and is rejected.
        String base = new File(basePath + "/").getCanonicalPath();
        String target = new File(basePath + "/" + relPath).getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/app2" from matching base
        // "/data/app".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // Throwing IOException lets doInBackground turn this into errorMessage and a FALSE result.
        if (!target.startsWith(prefix))
            throw new IOException("不正なファイルパスです。(" + relPath + ")");
    }

    public final void startDownload() throws StorageException {
        ArrayList<Downloader.DownloadItem> downloadItems = new ArrayList<Downloader.DownloadItem>();
        for (Map.Entry<String, ManifestParser.PendingFile> entry : filesToDownload.entrySet()) {
            ManifestParser.PendingFile pf = entry.getValue();
            // Each size is truncated to whole kilobytes before summing, so a 1500-byte file adds 1
            // and a 500-byte file adds 0.
            totalSize += (int)(pf.size / 1024);
        }

        // ダウンロード開始

        // ダウンロード対象項目のリストを作成する
        for (Map.Entry<String, ManifestParser.PendingFile> entry : filesToDownload.entrySet()) {
            ManifestParser.PendingFile pf = entry.getValue();
            Downloader.DownloadItem item = downloader.new DownloadItem();
            item.url = baseUrl + "/" + pf.remotePath;
            item.name = pf.remotePath;
            item.size = pf.size;
            // The offset makes the downloader resume a partial file from its saved length.
            item.offset = pf.downloadedSize;
            item.localPath = destDir + "/" + pf.localPath;
            downloadItems.add(item);
        }

        // Passing this as listener lets the downloader report through onProgress and check
        // shouldStop for cancellation.
        downloader.downloadFiles(context, downloadItems, this);
    }

    @Override
    public void onProgress(String path, long bytes) {
        // Bytes are converted to kilobytes to match totalSize. publishProgress hands the value to
        // onProgressUpdate on the UI thread.
        publishProgress((int) (bytes / 1024));
    }

    @Override
    public boolean shouldStop() {
        return isCancelled();
    }

    public final boolean verifyChecksums(String basePath)
            throws IOException, NoSuchAlgorithmException, JSONException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (Map.Entry<String, ManifestParser.PendingFile> entry : filesToDownload.entrySet()) {
            ManifestParser.PendingFile f = entry.getValue();
            String path = basePath + "/" + f.localPath;
            // The stream is closed in finally even when a read throws.
            InputStream is = new FileInputStream(path);
            byte[] buff = new byte[4096];
            int len;
            try {
                for(;;) {
                    len = is.read(buff, 0, buff.length);
                    if (len < 0)
                        break;
                    md.update(buff, 0, len);
                }
            } finally {
                is.close();
            }
            String md5 = CryptoUtil.toHexString(md);
            // On a mismatch, errorMessage records the expected and actual sums, the file is
            // deleted, and checking stops. Later files therefore keep completed false in their
            // meta.
            if (!f.md5.equals(md5)) {
                errorMessage = "ファイルが破損しています！ (" + f.localPath + ")" + "\n正: " + f.md5 + "\n現: " + md5;
                CryptoUtil.delete(basePath + "/" + f.localPath);
                return false;
            }

            // レジューム情報ファイルを更新
            long size = f.size;
            String hash = f.md5;
            String resumeFile = f.localPath + ".valib_meta";    // todo .valib_meta hard coded
            JSONObject json = new JSONObject();
            json.put("original_size", size);
            json.put("md5", hash);
            json.put("completed", true);
            CryptoUtil.writeText(basePath + "/" + resumeFile, json.toString());
        }

        // Reached only when every pending file matched.
        return true;
    }
}
