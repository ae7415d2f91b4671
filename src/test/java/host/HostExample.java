/*
 * Drives the library as a host app would and prints each answer instead of asserting it. The
 * SecuritApi calls run first, and the main looper is drained so that answers given through
 * callbacks are printed. Then DeviceIdManager is started in OAID mode and in GAID mode in turn,
 * and each mode prints its adid and device JSON. Last, one APK download runs from the JSON in the
 * download system property, with onProcess playing the download service through
 * ApkDownloaderTest.playDownloadService.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import apk.update.download.ApkDownloader;
import apk.update.download.ApkDownloaderTest;
import device.utils.DeviceIdManager;
import t.device.api.TPDownloadListener;
import t.securit.api.SecuritApi;

/**
 * Plays the host app: makes each of the library's calls once and prints what comes back.
 * Run: mvn -B test -Dtest=HostExample -Ddownload='{"urlDownload":"http://...","apkName":"app.apk"}'
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApkDownloaderTest.DeviceCursorDownloadManager.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SecuritApi.CheckEnv(activity, json -> System.out.println("CheckEnv: " + json));
        System.out.println("GetAppList: " + SecuritApi.GetAppList(activity));
        System.out.println("HasRoot: " + SecuritApi.HasRoot());
        System.out.println("IsOpenDevelopMode: " + SecuritApi.IsOpenDevelopMode(activity));
        SecuritApi.IsRunOnEmulator(activity, answer -> System.out.println("IsRunOnEmulator: " + answer));
        SecuritApi.IsRunOnVirtual(activity, answer -> System.out.println("IsRunOnVirtual: " + answer));
        System.out.println("getNetworkOperator: " + SecuritApi.getNetworkOperator(activity));
        // Answers posted to the main thread, such as those of CheckEnv and IsRunOnEmulator, are
        // printed only once it drains.
        shadowOf(Looper.getMainLooper()).idle();

        DeviceIdManager ids = DeviceIdManager.getInstance();
        for (boolean useOaid : new boolean[]{true, false}) {
            CountDownLatch done = new CountDownLatch(1);
            ids.init(activity, useOaid, done::countDown);
            // The result of the wait is ignored, so a mode that never calls back still prints
            // after 5 seconds.
            done.await(5, TimeUnit.SECONDS);
            System.out.println((useOaid ? "OAID" : "GAID") + " getAdid: " + ids.getAdid(activity));
            System.out.println((useOaid ? "OAID" : "GAID") + " getDeviceInfoJson: " + ids.getDeviceInfoJson(activity));
        }

        DownloadManager manager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        CountDownLatch finished = new CountDownLatch(1);
        // An array holds the id so the anonymous listener can change it.
        long[] downloadId = {-1};
        // Without the property, the JSON is {}, which gives an empty DownloadInfo.
        ApkDownloader.startDownload(activity, System.getProperty("download", "{}"), new TPDownloadListener() {
            public void onStart(long id) {
                System.out.println("onStart: " + id);
                downloadId[0] = id;
            }

            public void onProcess(float percent) {
                System.out.println("onProcess: " + percent);
                ApkDownloaderTest.playDownloadService(manager, downloadId[0], percent);
            }

            public void isFinish(boolean ok, String path) {
                System.out.println("isFinish: " + ok + " " + path);
                finished.countDown();
            }
        });
        // Waits at most 20 seconds; the run ends either way.
        finished.await(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
