/*
 * Runs device-environment checks and reports them together as JSON. CheckEnv sets the root, adb
 * and VPN flags at once, then chains two callback-based checks: the emulator result goes to
 * handleEmulatorResult, which starts the multi-instance check, whose result goes to
 * reportEnvResult for serialization and delivery. One CheckEnvResult is shared across these
 * callbacks and is complete only when the last one runs.
 */
package t.securit.api;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.Gson;

import device.security.SecurityUtils;

public class SecuritApi {
    /**
     * 检查运行环境，结果以 JSON 回调
     */
    public static void CheckEnv(Context context, WithString callback) {
        CheckEnvResult result = new CheckEnvResult();
        //检查 ROOT
        result.IsRooted = HasRoot();
        //检查 开发者模式
        result.isOpenDebug = IsOpenDevelopMode(context);
        //检查 VPN
        result.IsVpnOpen = SecurityUtils.isVpnUsed();
        //检查是否模拟器
        IsRunOnEmulator(context,  (isEmulator)-> {
            handleEmulatorResult(result, context, callback, isEmulator);
        });
    }
    /**
     * 获取应用列表
     */
    public static String GetAppList(Context context) {
       // Returns the accessibility-service list from SecurityUtils, serialized to JSON.
       return GsonUtils.toJson(SecurityUtils.getAccessibilityServices(context));
    }

    /**
     * 检查是否获取root权限
     */
    public static boolean HasRoot() {
        return SecurityUtils.isRooted();
    }

    /**
     * 检查是否开启开发者模式
     */
    public static boolean IsOpenDevelopMode(Context context) {
        return SecurityUtils.isAdbEnabled(context);
    }
    /**
     * 检查是否运行在模拟器中
     *
     * @param context  上下文
     * @param callback 回调，检查结果
     */
    public static void IsRunOnEmulator(Context context, WithString callback) {
        SecurityUtils.checkEmulator(context, callback);
    }
    /**
     * 检查是否运行在多开APP中
     */
    public static void IsRunOnVirtual(Context context, WithString callback) {
        SecurityUtils.checkVirtualApk(context, callback);
    }
    /**
     * 获取当前网络运营商
     */
    public static String getNetworkOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getNetworkOperator();
        }
        // An empty string is returned when the telephony service is unavailable, so callers never
        // get null.
        return "";
    }

    /**
     * 处理模拟器结果
     */
    private static void handleEmulatorResult(CheckEnvResult result, Context context, WithString callback, String isEmulator) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so null or any other
        // text counts as not an emulator; the same holds for isVirtual below.
        result.IsRunEmu = Boolean.parseBoolean(isEmulator);
        // 模拟器检查完成后继续检查多开环境
        IsRunOnVirtual(context, (isVirtual) -> reportEnvResult(result, callback, isVirtual));
    }

    /**
     * 报告环境检查结果
     */
    private static void reportEnvResult(CheckEnvResult result, WithString callback, String isVirtual) {
        result.IsRunVirtual = Boolean.parseBoolean(isVirtual);

        // 序列化结果并回调
        String jsonResult = new Gson().toJson(result);
        Log.d("SecuritUtils", "CheckEnv: \n" + jsonResult);

        // With a null callback the checks still run and the JSON is still logged, but nothing is
        // delivered.
        if (callback != null) {
            callback.Call(jsonResult);
        }
    }
}
