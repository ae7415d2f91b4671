/*
 * Tests SecuritApi's checks under Robolectric. @Before makes the device look like a phone, with
 * ordinary Build fields and the camera flash, Bluetooth and light sensor features, so the emulator
 * check finds no signs. emulatorSigns switches three Build fields to emulator values. checkEnv()
 * runs CheckEnv, checks that it answers only after the main looper drains and exactly once, and
 * parses the JSON. The other tests set the root state, settings, telephony and accessibility
 * shadows directly and read each SecuritApi answer.
 */
package t.securit.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityManager;


import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import device.security.SecurityUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecuritApiTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    /** A phone: real-looking Build fields and the hardware that emulators lack. */
    @Before
    public void phone() {
        // The hardware name qcom avoids the emulator hardware names, which would count as a sure
        // sign.
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setFingerprint("brand/phone/phone:15/AP3A/1:user/release-keys");
        ShadowBuild.setModel("Phone 9");
        ShadowBuild.setManufacturer("Brand");
        ShadowBuild.setProduct("phone");
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA_FLASH,
                PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_SENSOR_LIGHT}) {
            shadowOf(context.getPackageManager()).setSystemFeature(feature, true);
        }
    }

    private void emulatorSigns() {
        // These raise the emulator count to 3: the fingerprint contains generic, the model
        // contains android sdk built for, and the product contains sdk; the hardware stays qcom.
        ShadowBuild.setFingerprint("google/sdk_gphone64_arm64/emu64a:15/generic:userdebug/dev-keys");
        ShadowBuild.setModel("Android SDK built for arm64");
        ShadowBuild.setProduct("sdk_gphone64_arm64");
    }

    private JsonObject checkEnv() {
        answers.clear();
        SecuritApi.CheckEnv(context, answers::add);
        // CheckEnv waits for the emulator check, whose answer reaches it only when the main looper
        // runs.
        assertTrue("reported before the emulator check answered", answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        return JsonParser.parseString(answers.get(0)).getAsJsonObject();
    }

    @Test
    public void checkEnvReportsAllFlagsOnceBothChecksAnswered() {
        JsonObject env = checkEnv();
        for (String flag : new String[]{"IsRooted", "isOpenDebug", "IsVpnOpen", "IsRunEmu", "IsRunVirtual"}) {
            assertTrue(flag, env.has(flag));
        }
        // With the phone setup, neither the emulator check nor the container check fires.
        assertFalse(env.get("IsRunEmu").getAsBoolean());
        assertFalse(env.get("IsRunVirtual").getAsBoolean());

        emulatorSigns();
        // Three signs are above two, so IsRunEmu turns true.
        assertTrue(checkEnv().get("IsRunEmu").getAsBoolean());
    }

    @Test
    public void getAppListListsEnabledAccessibilityServices() {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.reader";
        resolveInfo.nonLocalizedLabel = "Reader";
        AccessibilityServiceInfo service = new AccessibilityServiceInfo();
        // AccessibilityServiceInfo has no setter for its ResolveInfo, so reflection puts it in the
        // private field.
        ReflectionHelpers.setField(service, "mResolveInfo", resolveInfo);
        shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(service));

        // Each enabled service is listed as package|label in a JSON array.
        assertEquals("[\"com.reader|Reader\"]", SecuritApi.GetAppList(context));
    }

    @Test
    public void hasRootLooksForSuOnceAndKeepsTheAnswer() {
        // Sets the kept root answer directly, and HasRoot gives it back without searching again:
        // -1 gives false and 1 gives true.
        ReflectionHelpers.setStaticField(SecurityUtils.class, "rootState", -1);
        assertFalse(SecuritApi.HasRoot());
        ReflectionHelpers.setStaticField(SecurityUtils.class, "rootState", 1);
        assertTrue(SecuritApi.HasRoot());
    }

    @Test
    public void isOpenDevelopModeReadsTheAdbSetting() {
        assertFalse(SecuritApi.IsOpenDevelopMode(context));
        // Turning adb_enabled on changes the answer to true.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertTrue(SecuritApi.IsOpenDevelopMode(context));
    }

    @Test
    public void isRunOnEmulatorAnswersFromTheDeviceSigns() {
        // Asked first as a phone and then with emulator signs; the answers arrive in that order
        // once the looper drains.
        SecuritApi.IsRunOnEmulator(context, answers::add);
        emulatorSigns();
        SecuritApi.IsRunOnEmulator(context, answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("false", "true"), answers);
    }

    @Test
    public void isRunOnVirtualIsFalseOnANormalRun() {
        SecuritApi.IsRunOnVirtual(context, answers::add);
        // Answers during the call, with no looper drain needed.
        assertEquals(Collections.singletonList("false"), answers);
    }

    @Test
    public void getNetworkOperatorGivesTheTelephonyOperator() {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("46000");
        // The operator string is passed through unchanged.
        assertEquals("46000", SecuritApi.getNetworkOperator(context));
    }

    @Test
    public void suspectCountAboveTwoMeansEmulatorAndNoCountLineToo() {
        // A count of 3 means an emulator and 2 does not, and a report with no count line is also
        // taken as an emulator.
        for (String report : new String[]{"model = x\nsuspectCount = 3", "suspectCount = 2", "no count"}) {
            // Calls the private report parser directly with each report.
            ReflectionHelpers.callStaticMethod(SecurityUtils.class, "handleEmulatorInfo",
                    ClassParameter.from(String.class, report), ClassParameter.from(WithString.class, (WithString) answers::add));
        }
        assertEquals(Arrays.asList("true", "false", "true"), answers);
    }
}
