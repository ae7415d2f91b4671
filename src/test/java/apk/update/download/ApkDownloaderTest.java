/*
 * Tests ApkDownloader's download flow and its completion check under Robolectric, with the shadow
 * of DownloadManager swapped for DeviceCursorDownloadManager. A loopback HTTP server gives each
 * download a URL that answers. Each test's listener records every callback in events. From
 * onProcess it also plays the download service: it edits the shadowed request's sizes and status,
 * or uses ending to fail or remove the request, so the downloader's polling sees progress and then
 * an end. download() blocks until isFinish and then drains the main looper, so dialog and toast
 * effects can be asserted.
 */
package apk.update.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import device.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import t.device.api.TPDownloadListener;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApkDownloaderTest.DeviceCursorDownloadManager.class)
public class ApkDownloaderTest {
    /** Robolectric's download cursor lacks isAfterLast; a device's has it. */
    @Implements(DownloadManager.class)
    public static class DeviceCursorDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // The rows still come from the stock shadow; only the type of the returned cursor
            // changes.
            Cursor rows = super.query(query);
            // Only the status and the two byte counts are copied, so getColumnIndex on any other
            // column of the copy returns -1.
            MatrixCursor copy = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
            // An empty result gives an empty copy, with no row to read.
            while (rows.moveToNext()) {
                copy.addRow(new Object[]{rows.getInt(rows.getColumnIndex(DownloadManager.COLUMN_STATUS)),
                        rows.getLong(rows.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                        rows.getLong(rows.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))});
            }
            // The copy starts before its first row, as a new device cursor does.
            return copy;
        }
    }

    /**
     * Plays the device's download service from the listener's onProcess: half the bytes on one
     * call, then all of them and success, so the poller ends after a few turns.
     */
    public static void playDownloadService(DownloadManager manager, long downloadId, float percent) {
        if (downloadId < 0) return; // the poller may turn before onStart
        // Looks up the shadow of the request that the downloader enqueued under the id it reported
        // in onStart.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(downloadId));
        // Example: a report other than 50 sets 500 of 1000 bytes, so the next report is 50.0, as
        // the first test asserts. On that call all 1000 bytes and success are set, and the
        // following poll ends the download.
        boolean half = percent == 50f;
        // The total is set on every call, so each percent is taken out of 1000 bytes.
        request.setTotalSize(1000);
        request.setBytesSoFar(half ? 1000 : 500);
        if (half) request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity and
     * download manager.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    /**
     * Callbacks may run off the test thread, so the list is synchronized; tests read it after the
     * latch opens.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Stays -1 until onStart; volatile, so a value written on a callback thread is seen by the
     * test thread.
     */
    private volatile long downloadId = -1;
    /** When set, the service ends the download this way instead of finishing it. */
    private volatile Consumer<Long> ending;
    private HttpServer server;

    @Before
    public void serveApk() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server on
        // this machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", exchange -> {
            // A length of -1 sends status 200 with no body; the tests read no bytes from it.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, so the next test can bind its own.
        server.stop(0);
    }

    private String url() {
        // Built from the bound address, so the URL carries the port picked at start.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/app.apk";
    }

    /** The host's listener; it also plays the device's download service for the enqueued request. */
    private void download(String json) throws InterruptedException {
        // Counted down once, by isFinish.
        CountDownLatch finished = new CountDownLatch(1);
        ApkDownloader.startDownload(activity, json, new TPDownloadListener() {
            public void onStart(long id) {
                events.add("start " + id);
                downloadId = id;
            }

            public void onProcess(float percent) {
                // When ending is set and an id is known, the service ends the download that way
                // instead of advancing it; the event is recorded after the service acts.
                if (ending != null && downloadId >= 0) ending.accept(downloadId);
                else playDownloadService(manager, downloadId, percent);
                events.add("process " + percent);
            }

            public void isFinish(boolean ok, String path) {
                events.add("finish " + ok + " " + path);
                finished.countDown();
            }
        });
        // Fails the test if isFinish does not come within 20 seconds.
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        // Runs work posted to the main thread, such as closing the dialog or showing a toast,
        // before the assertions look.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startDownloadEnqueuesTheApkAndReportsProgressAndTheFile() throws Exception {
        // Sets all four DownloadInfo fields.
        download("{\"urlDownload\":\"" + url() + "\",\"apkName\":\"app.apk\",\"Title\":\"Update\",\"Description\":\"v2\"}");
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(downloadId));
        assertEquals(url(), request.getUri().toString());
        assertEquals("Update", request.getTitle());
        assertEquals("v2", request.getDescription());
        // The MIME type for APK files.
        assertEquals("application/vnd.android.package-archive", request.getMimeType());
        String dir = FileUtils.getDownloadDir(activity);
        // The destination is the download folder plus apkName; the folder already ends in a
        // separator.
        assertEquals(Uri.fromFile(new File(dir + "app.apk")), request.getDestination());
        // The id given to onStart is the one the manager holds the request under.
        assertTrue(events.contains("start " + downloadId));
        assertTrue(events.contains("process 50.0"));
        // The finish event must come last, so no progress report follows it.
        assertEquals("finish true " + dir + "/app.apk", events.get(events.size() - 1));
        // A progress dialog was shown during the download.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void aFailedOrRemovedDownloadFinishesFalseAndClosesTheDialog() throws Exception {
        String json = "{\"urlDownload\":\"" + url() + "\",\"apkName\":\"app.apk\"}";
        // First run: the service marks the download failed, so the finish reports false with an
        // empty path.
        ending = id -> shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        download(json);
        assertEquals("finish false ", events.get(events.size() - 1));
        // The dialog is closed after a failed finish.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        events.clear();
        // Second run: the request is removed from the manager, so its query has no rows; this run
        // must also finish false.
        ending = id -> manager.remove(id);
        download(json);
        assertEquals("finish false ", events.get(events.size() - 1));
    }

    @Test
    public void isDownloadCompleteOnlyForASuccessfulDownload() {
        // Two requests are enqueued directly, without startDownload, and each is given a status.
        long done = manager.enqueue(new DownloadManager.Request(Uri.parse("http://host/a.apk")));
        shadowOf(shadowOf(manager).getRequest(done)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        long running = manager.enqueue(new DownloadManager.Request(Uri.parse("http://host/b.apk")));
        shadowOf(shadowOf(manager).getRequest(running)).setStatus(DownloadManager.STATUS_RUNNING);
        assertTrue(ApkDownloader.isDownloadComplete(activity, done));
        assertFalse(ApkDownloader.isDownloadComplete(activity, running));
        // Id 99 was never enqueued, so it has no row and counts as not complete.
        assertFalse(ApkDownloader.isDownloadComplete(activity, 99));
    }

    @Test
    public void badUrlOrNameFinishesFalseAndEmptyNameIsTestApk() throws Exception {
        // Binding a socket and then closing it leaves a loopback port with nothing listening, so a
        // connection there is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        download("{\"urlDownload\":\"http://127.0.0.1:" + closed.getLocalPort() + "/app.apk\",\"apkName\":\"app.apk\"}");
        // A toast with the expected message is shown for the URL that cannot be reached.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无效地址"));
        // The false finish is the first event, so no onStart came before it.
        assertEquals("finish false ", events.get(0));

        events.clear();
        // An apkName with a parent-folder step is refused before anything is enqueued, as the
        // request count of 0 shows.
        download("{\"urlDownload\":\"" + url() + "\",\"apkName\":\"../x.apk\"}");
        assertEquals("finish false ", events.get(0));
        assertEquals(0, shadowOf(manager).getRequestCount());

        events.clear();
        // Without apkName, the file is named test.apk.
        download("{\"urlDownload\":\"" + url() + "\"}");
        assertEquals(Uri.fromFile(new File(FileUtils.getDownloadDir(activity) + "test.apk")),
                shadowOf(shadowOf(manager).getRequest(downloadId)).getDestination());
    }
}
