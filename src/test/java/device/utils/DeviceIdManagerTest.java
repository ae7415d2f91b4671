/*
 * Tests DeviceIdManager's id gathering and MiitHelper's OAID timeout under Robolectric. @Before
 * fixes ANDROID_ID and resets two pieces of state: the manager's gaidProvider and MiitHelper's
 * static timeout flag. init() starts the manager and waits for its first callback, while done
 * counts every callback, so a test can check that there was only one. info() parses the JSON the
 * manager builds.
 */
package device.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceIdManager manager = DeviceIdManager.getInstance();
    private final AtomicInteger done = new AtomicInteger();
    /**
     * Released by each callback; init waits for one permit.
     */
    private final Semaphore called = new Semaphore(0);

    @Before
    public void device() {
        // A fixed ANDROID_ID makes the anid, deviceId and adid_ values known in advance.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        manager.gaidProvider = null;
        // static in MiitHelper: an earlier test's timeout must not drop this test's SDK answer
        MiitHelper.isTimeout = false;
    }

    private void init(boolean useOaid) throws InterruptedException {
        manager.init(app, useOaid, () -> {
            done.incrementAndGet();
            called.release();
        });
        assertTrue("init never called back", called.tryAcquire(5, TimeUnit.SECONDS));
    }

    private JsonObject info() {
        return JsonParser.parseString(manager.getDeviceInfoJson(app)).getAsJsonObject();
    }

    @Test
    public void initWithOaidStoresTheSdkIdAndCallsBackOnceDespiteTheTimeout() throws Exception {
        init(true);
        String oaid = MiitHelper.getOaid(app);
        assertFalse(oaid.isEmpty());
        // The id that the OAID SDK gave is stored and shown under the oaid key.
        assertEquals(oaid, info().get("oaid").getAsString());
        Thread.sleep(3500); // past the 1 s pause and the 2 s timeout
        // Only one callback came, even though the timeout had time to fire.
        assertEquals(1, done.get());
        assertFalse("an answered request must not time out and drop the next one", MiitHelper.isTimeout);
    }

    @Test
    public void initWithGaidCallsBackOnceAndTheProviderGivesItBack() throws Exception {
        init(false);
        // init in GAID mode set a provider that gives the id back.
        String gaid = manager.gaidProvider.getGaid();
        assertFalse(gaid.isEmpty());
        assertEquals(gaid, info().get("gaid").getAsString());
        assertEquals(1, done.get());
    }

    @Test
    public void getAdidHashesTheDevicePartsOrGivesTheGaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.useOaid = true;
        // In OAID mode the adid is the lowercase MD5 hex of "null" followed by the MAC with its
        // colons removed; a MAC of 02:00:00:00:00:00, for example, would give the input
        // null020000000000.
        String adid = manager.getAdid(activity);
        String parts = "null" + manager.getMacAddress(activity).replace(":", "");
        assertEquals(manager.md5Hex(parts, false), adid);
        assertTrue(adid.matches("[0-9a-f]{32}"));
        // The adid is also saved in preferences under ADID.
        assertEquals(adid, SpHelper.getString(activity, "ADID", ""));

        manager.useOaid = false;
        // In GAID mode with no provider, the adid is adid_ followed by ANDROID_ID.
        assertEquals("adid_a1b2c3d4e5f60718", manager.getAdid(activity));
        manager.gaidProvider = ProviderLoader.loadProvider("gaid-1", GaidClient.GaidCallback.class);
        // With a provider, the GAID itself is the adid.
        assertEquals("gaid-1", manager.getAdid(activity));
    }

    @Test
    public void getDeviceInfoJsonGivesTheDeviceAndTheModeId() {
        manager.useOaid = true;
        // OAID mode reads the oaid from preferences under the key OAID.
        SpHelper.putString(app, "OAID", "oaid-1");
        JsonObject info = info();
        assertEquals(Build.BRAND, info.get("brand").getAsString());
        assertEquals(Build.MODEL, info.get("model").getAsString());
        assertEquals("a1b2c3d4e5f60718", info.get("anid").getAsString());
        // Without IMEI access, deviceId falls back to ANDROID_ID.
        assertEquals("a1b2c3d4e5f60718", info.get("deviceId").getAsString());
        assertEquals("oaid-1", info.get("oaid").getAsString());
        // In OAID mode the gaid key is absent, not just empty.
        assertFalse(info.has("gaid"));
    }

    @Test
    public void imeiNeedsReadPhoneStateAndATargetBelowQ() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("866000000000001");
        // deviceId is the IMEI only with READ_PHONE_STATE and a target below Q. Each step changes
        // one condition: target P without the permission, P with it, then Q with it.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
        assertEquals("a1b2c3d4e5f60718", info().get("deviceId").getAsString());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("866000000000001", info().get("deviceId").getAsString());
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.Q;
        assertEquals("a1b2c3d4e5f60718", info().get("deviceId").getAsString());
    }

    @Test
    public void toHexPadsWithZerosAndHonoursCase() {
        byte[] bytes = {10, -1, 0};
        // Each byte gives two digits: 10 is padded to 0a, -1 is read as 255 and gives ff, and 0
        // gives 00.
        assertEquals("0aff00", manager.toHex(bytes, false));
        assertEquals("0AFF00", manager.toHex(bytes, true));
    }

    @Test
    public void miitTimeoutAnswersEmptyAndDropsALateSdkAnswer() throws Exception {
        // A stored value that the late answer must not overwrite.
        SpHelper.putString(app, "OAID", "before");
        MiitHelper helper = new MiitHelper(app);
        StringBuilder ids = new StringBuilder();
        // Sets the helper's private updater directly, so each answer is recorded as [id].
        ReflectionHelpers.setField(helper, "updater", (MiitHelper.AppIdsUpdater) id -> ids.append('[').append(id).append(']'));
        helper.startTimeout();
        // Waits past the 2 s timeout before the SDK answers.
        Thread.sleep(2500);
        helper.OnSupport(true, () -> "late");
        // The timeout answered once with an empty id, and the late answer was dropped.
        assertEquals("[]", ids.toString());
        assertEquals("before", MiitHelper.getOaid(app));
    }
}
