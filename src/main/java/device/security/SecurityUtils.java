/*
 * Runs checks on the device environment: emulator and virtual-app detection through
 * EasyProtectorLib, a probe for an su binary, the ADB setting, enabled accessibility services and
 * active tunnel interfaces. The two library checks report "true" or "false" through a WithString
 * callback. The other checks return their values directly. isRooted keeps its answer in rootState
 * for the life of the process.
 */
package device.security;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.lahm.library.EasyProtectorLib;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import t.securit.api.WithString;

public class SecurityUtils {
	/**
	 * A true result from the library is reported here at once. Any report text the library passes
	 * to the lambda is parsed later on the main thread, so the callback can also hear "true" or
	 * "false" from handleEmulatorInfo.
	 */
	public static void checkEmulator(Context context, WithString callback)
	{
		boolean checkRes = EasyProtectorLib.checkIsRunningInEmulator(context, checkInfo ->
		{
			postEmulatorInfo(callback, checkInfo);
		});
		if(checkRes)
		{
			if(callback!=null)
				callback.Call("true");
		}

		Log.d("SecuritUtils", "IsRunOnEmulator: checkRes="+checkRes);
	}
	/**
	 * Example: a report ending "suspectCount = 3" gives parts[1] " 3", which is above 2, so "true"
	 * is sent; "suspectCount = 2" sends "false". Parsing runs even when the callback is null.
	 */
	private static void handleEmulatorInfo(String checkInfo, WithString callback)
	{
		Log.d("SecuritUtils", "IsRunOnEmulator: checkInfo=\n"+checkInfo);
		boolean checkRes = false;
		{
			final String marker = "suspectCount = ";
			int ind = checkInfo.indexOf(marker);
			if(ind>=0)
			{
				// The substring runs to the end of the report, so parts[1] holds everything after
				// the first '='. parseInt throws if any further text follows the number.
				String suspectText = checkInfo.substring(ind);
				if(suspectText.length()>0)
				{
					String[] parts = suspectText.split("=");
					// more than two suspicious markers count as an emulator
					if(Integer.parseInt(parts[1].trim())>2)
						checkRes = true;
				}
				else
					return;
			}
			else
				// no suspect count reported: treated as an emulator
				checkRes = true;
		}
		if(callback==null)
			return;
		if(checkRes)
		{
			callback.Call("true");
		}
		else {
			callback.Call("false");
		}
	}
	private static void notifyTrue(WithString callback)
	{
		if(callback!=null)
			callback.Call("true");
	}

	private static void postEmulatorInfo(WithString callback, String checkInfo) {
		// Bound to the main looper, so the parsing and the callback run on the UI thread whichever
		// thread the library reports from.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(() -> {
			handleEmulatorInfo(checkInfo, callback);
		});
	}

	/**
	 * -1 means not yet checked, 0 means no su was found and 1 means su was found; once the value
	 * is 0 or 1 it is never rechecked.
	 */
	private static int rootState = -1;

	/*0 no, 1 true*/
	public static boolean isRooted() {
		if (rootState == 1)
			return true;
		if (rootState == 0)
			return false;

		String[] rootPaths = {
				"/system/bin/",
				"/system/xbin/",
				"/system/sbin/",
				"/sbin/",
				"/vendor/bin/"
		};
		try {
			// Stops at the first directory that holds an su file. An exception leaves the loop,
			// and the state then falls through to 0.
			for(String path : rootPaths) {
				File rootFile = new File(path + "su");
				if (rootFile.exists()) {
					rootState = 1;
					return true;
				}
			}
		} catch (Exception e) {
		}

		rootState = 0;
		return false;
	}

	public static boolean isAdbEnabled(Context context) {
		// A missing setting defaults to 0 and counts as disabled; any positive value counts as
		// enabled.
		return Settings.Secure.
				getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0)
				> 0;
	}

	public static List<String> getAccessibilityServices(Context context) {
		if (context == null) {
			return null;
		}
		// Holds one "package|label" entry per enabled service of any feedback type, and stays
		// empty when no service is enabled.
		List<String> services = new ArrayList<>();
		AccessibilityManager am = (AccessibilityManager) context.getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
		List<AccessibilityServiceInfo> accessibilityServices = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
		PackageManager pm = context.getPackageManager();
		for (AccessibilityServiceInfo accessibilityServiceInfo : accessibilityServices) {
			String packageName = accessibilityServiceInfo.getResolveInfo().serviceInfo.packageName;
			String label = accessibilityServiceInfo.getResolveInfo().loadLabel(pm).toString();
			services.add(packageName+"|"+label);
		}
		return services;
	}
    public static void checkVirtualApk(Context context, WithString callback)
    {
		// A random UUID is the package name argument. A false result reports "false" here; "true"
		// arrives only through the library's lambda via notifyTrue.
		String packageName = UUID.randomUUID().toString();
		boolean checkRes = EasyProtectorLib.checkIsRunningInVirtualApk(packageName, () -> {
			notifyTrue(callback);
		});
		if(!checkRes)
		{
			if(callback!=null)
				callback.Call("false");
		}
		Log.d("SecuritUtils", "IsRunOnVirtual: checkRes = "+checkRes);
    }

	public static boolean isVpnUsed() {
		try {

			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			if (nis == null) {
				return false;
			}
			List<NetworkInterface> interfaces = Collections.list(nis);
			for (NetworkInterface intf : interfaces) {
				// Interfaces that are down or have no addresses are skipped. Only the names tun0,
				// tun1 and ppp0 count as a VPN. No interfaces at all, or any throwable, yields
				// false.
				if (!intf.isUp() ||
						intf.getInterfaceAddresses().size() == 0)
					continue;
				Log.d("SecuritUtils", "isVpnUsed() NetworkInterface Name: " + intf.getName());
				if ("tun0".equals(intf.getName()) ||
						"tun1".equals(intf.getName())
						|| "ppp0".equals(intf.getName())) {
					return true; // The VPN is up
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
}
