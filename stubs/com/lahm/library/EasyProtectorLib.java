// Stand-in for the EasyProtector checking library, which no registry serves: only the two checks
// that device.security.SecurityUtils calls, written from those callers.
package com.lahm.library;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;

public class EasyProtectorLib {
    public interface EmulatorCheckCallback {
        void findEmulator(String emulatorInfo);
    }

    public interface VirtualCheckCallback {
        void findSuspect();
    }

    /**
     * Counts this device's emulator signs and hands the callback a report whose last line is
     * "suspectCount = N". Returns true only for a sure sign: the emulator's own hardware.
     */
    public static boolean checkIsRunningInEmulator(Context context, EmulatorCheckCallback callback) {
        StringBuilder report = new StringBuilder();
        int suspectCount = 0;
        boolean sure = sign(report, "hardware", Build.HARDWARE, "goldfish", "ranchu");
        if (sure) suspectCount++;
        if (sign(report, "fingerprint", Build.FINGERPRINT, "generic", "emulator", "vbox")) suspectCount++;
        if (sign(report, "model", Build.MODEL, "emulator", "android sdk built for")) suspectCount++;
        if (sign(report, "manufacturer", Build.MANUFACTURER, "genymotion")) suspectCount++;
        if (sign(report, "product", Build.PRODUCT, "sdk", "emulator", "vbox86")) suspectCount++;
        PackageManager pm = context.getPackageManager();
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA_FLASH,
                PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_SENSOR_LIGHT}) {
            boolean has = pm.hasSystemFeature(feature);
            report.append(feature).append(" = ").append(has ? "present" : "missing").append('\n');
            if (!has) suspectCount++;
        }
        report.append("suspectCount = ").append(suspectCount);
        if (callback != null) callback.findEmulator(report.toString());
        return sure;
    }

    private static boolean sign(StringBuilder report, String name, String value, String... marks) {
        String lower = value == null ? "" : value.toLowerCase();
        boolean found = false;
        for (String mark : marks) found |= lower.contains(mark);
        report.append(name).append(" = ").append(value).append(found ? " (suspect)" : "").append('\n');
        return found;
    }

    /**
     * A multi-open container runs the app with its files kept under the host app's folder, so the
     * app's own name shows in this process's mapped files at a path that is not its own data or
     * code folder. Returns true, and calls the callback, when it finds such a path.
     */
    public static boolean checkIsRunningInVirtualApk(String uniqueMsg, VirtualCheckCallback callback) {
        try (BufferedReader maps = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = maps.readLine()) != null) {
                int at = line.indexOf('/');
                String path = at < 0 ? "" : line.substring(at);
                if (path.contains("/" + uniqueMsg) && !path.matches(
                        "/data/(data|app|user/\\d+|user_de/\\d+)/" + java.util.regex.Pattern.quote(uniqueMsg) + "[-/].*")) {
                    if (callback != null) callback.findSuspect();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
