/*
 * Downloads an APK through the system DownloadManager and reports progress to a progress dialog
 * and an optional listener. startDownload parses the JSON into download info, rejects names that
 * resolve outside the download directory, probes the URL, then enqueues the request. A background
 * thread polls the download row until it finishes or disappears, and reports the result. All
 * dialog work is posted to the main thread through one shared Handler, and the dialog lives in one
 * static field shared by every call.
 */
package apk.update.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import t.device.api.DownloadInfo;
import t.device.api.TPDownloadListener;
import device.utils.FileUtils;
import device.utils.JsonUtils;
import device.utils.StringUtils;

public class ApkDownloader {
    /**
     * Holds only the most recently shown dialog, so a second download replaces the reference and
     * later updates and dismissals apply to the newer one.
     */
    private static ProgressDialog progressDialog;

    public static void startDownload(Activity activity, String jsonStr, TPDownloadListener listener) {
        // Display the Loading Dialog on the main thread
        runOnMainThread(() -> showProgressDialog(activity));

        DownloadInfo dInfo = JsonUtils.fromJson(jsonStr, DownloadInfo.class);
        if (StringUtils.isEmpty(dInfo.apkName)) {
            dInfo.apkName = "test.apk";
        }

        String downloadDir = FileUtils.getDownloadDir(activity);
        // Canonical paths turn a name such as "../x.apk" into a path outside the download
        // directory, so it fails the prefix check and the download is refused before anything is
        // enqueued.
        if (!isInsideDir(downloadDir, downloadDir + dInfo.apkName)) {
            Log.d("TPDown", "DownloadFile: invalid apk name: " + dInfo.apkName);
            if (listener != null) {
                listener.isFinish(false, "");
            }
            // Hide progress bar
            runOnMainThread(() -> dismissProgress());
            return;
        }

        // The probe runs on the calling thread, so startDownload can block for up to the connect
        // and read timeouts before returning.
        if (!isUrlReachable(dInfo.urlDownload)) {
            Log.d("TPDown", "DownloadFile: error url: " + dInfo.urlDownload);
            runOnMainThread(() -> showInvalidUrlToast(activity, dInfo));

            if (listener != null) {
                listener.isFinish(false, "");
            }
            // Hide progress bar
            runOnMainThread(() -> dismissProgress());
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(dInfo.urlDownload));
        request.setDescription(dInfo.Description);//Description
        request.setTitle(dInfo.Title);//Title
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresDeviceIdle(false);
            request.setRequiresCharging(false);
        }
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.allowScanningByMediaScanner();

        String fileName = FileUtils.getDownloadDir(activity) + dInfo.apkName;
        request.setDestinationUri(Uri.fromFile(new File(fileName))); //save file in File location

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = manager.enqueue(request);
        // Polls the download row in a loop until its status is successful or failed, or the row
        // disappears, in which case isOk stays false.
        new Thread(() -> {
            boolean isDone = false;
            boolean isOk = false;
            while (!isDone) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = manager.query(query);
                if (!cursor.moveToFirst()) { // removed, e.g. cancelled from the notification
                    cursor.close();
                    break;
                }

                // Both byte counts are read as floats so the division below is not integer
                // division.
                @SuppressLint("Range") float soFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                @SuppressLint("Range") float total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                @SuppressLint("Range") int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    isDone = true;
                    isOk = status == DownloadManager.STATUS_SUCCESSFUL;
                }
                Log.d("TPDown", "DownloadFile: " + soFar + "/" + total);
                // For example, 512 of 2048 bytes gives 25.0, which updateProgress shows with two
                // decimals as "25.00".
                float progress = (soFar / total) * 100f;
                if (listener != null) {
                    listener.onProcess(progress);
                }
                runOnMainThread(() -> updateProgress(progress));
                cursor.close();
            }
            if (listener != null) {
                // On success the path is built with an explicit "/" between directory and name,
                // unlike the destination path built above.
                listener.isFinish(isOk, isOk ? FileUtils.getDownloadDir(activity) + "/" + dInfo.apkName : "");
            }
            runOnMainThread(() -> hideProgress());

        }).start();
        // Runs after the polling thread has started, so onProcess calls from that thread may reach
        // the listener before onStart.
        if (listener != null) {
            listener.onStart(downloadId);
        }
    }

    private static void showProgressDialog(Activity activity) {
        progressDialog = ProgressDialog.show(activity, "正在更新...", "下载中...", true);
        progressDialog.setMax(100);
    }

    private static void updateProgress(float progress) {
        if (progressDialog != null) {
            String updateMessage = "下载中:" + String.format("%.2f", progress) + "%";
            progressDialog.setMessage(updateMessage);
        }
    }

    private static void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    public static Handler mainHandler;

    /**
     * The Handler is created on first use and bound to the main Looper, and actions posted to it
     * run in the order they were posted.
     */
    public static void runOnMainThread(Runnable action) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(action);
    }

    /**
     * Returns true only when a row with this id exists and its status is successful; an empty
     * cursor leaves moveToFirst false and isAfterLast true, giving false.
     */
    public static boolean isDownloadComplete(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query  = new DownloadManager.Query();
        query.setFilterById(downloadId);
        try (Cursor cursor = downloadManager.query(query)) {
            cursor.moveToFirst();
            if (cursor.isAfterLast())
                return false;
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (cursor.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL)
                return true;
            return false;
        }
    }

    /**
     * Counts status codes from 100 to 399 as reachable after following redirects, so 404 or 500
     * give false, as does any exception while opening, connecting or reading the response code.
     */
    private static boolean isUrlReachable(String urlStr) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            try {
                urlConnection.connect();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            int responseCode = urlConnection.getResponseCode();
            urlConnection.disconnect();
            return responseCode >= 100 && responseCode < 400;
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }
    }

    private static boolean isInsideDir(String baseDir, String fileName) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(fileName).getCanonicalPath();
            // Adding the separator keeps a sibling such as "/a/dl2/x" from matching base "/a/dl".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private static void showInvalidUrlToast(Activity activity, DownloadInfo dInfo) {
        Toast.makeText(activity, "无效地址: \n" + dInfo.urlDownload, Toast.LENGTH_SHORT).show();
    }
}
