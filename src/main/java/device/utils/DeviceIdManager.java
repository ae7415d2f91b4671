/*
 * Builds device identifiers through a process-wide singleton. init picks the OAID path
 * (MiitHelper) or the GAID path (GaidClient), and the shared resultReady flag lets the caller's
 * WithVoid fire only for the first result after each init. getAdid returns the GAID, an
 * "adid_"-prefixed Android ID, or an MD5 hex of several hardware IDs that it stores under "ADID".
 * getDeviceInfoJson fills a DeviceInfo with IMEI, Android ID, brand, model and either the OAID or
 * the GAID. useOaid, which defaults to true and is set by init, selects the branch in both
 * methods.
 */
package device.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.UUID;

import t.device.api.DeviceInfo;
import t.device.api.WithVoid;

public class DeviceIdManager {
    public GaidClient.GaidCallback gaidProvider;
    private static final DeviceIdManager INSTANCE = new DeviceIdManager();

    public static DeviceIdManager getInstance() {
        return INSTANCE;
    }

    public boolean resultReady;
    public boolean useOaid = true;

    private void onOaidResult(WithVoid callback, String oaid)
    {

        if(resultReady)
            return;

        resultReady = true;
        if(callback!=null)
            callback.Call();
    }


    private void onGaidResult(WithVoid callback, String gaid)
    {
        // The provider is replaced on every GAID result, even after resultReady is set; only the
        // callback is limited to one call.
        gaidProvider = ProviderLoader.loadProvider(gaid, GaidClient.GaidCallback.class);

        if(resultReady)
            return;

        resultReady = true;
        if(callback!=null)
            callback.Call();
    }

    private String getImei(Context context)
    {
        String imei = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Returns "" without READ_PHONE_STATE, and also when the app targets Q or later and the
        // device runs Q or later. Otherwise it tries getImei on O and later and falls back to
        // getDeviceId when that is empty.
        if (!(PermissionChecker.checkSelfPermission(context,Manifest.permission.READ_PHONE_STATE)== PermissionChecker.PERMISSION_GRANTED)) {
            return "";
        }
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.Q || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = tm.getImei();
            }
            if (StringUtils.isEmpty(imei)) {
                imei = tm.getDeviceId();
            }
        }
        return imei;
    }
    public String getAdid(Activity context)
    {
        if(!useOaid)
        {
            if(gaidProvider!=null)
                return gaidProvider.getGaid();
            else
                return "adid_" + getAndroidId(context);
        }

        // Example: device ID "123" and MAC "AA:BB" give "123AABB", which is hashed to 32 lowercase
        // hex digits. Without the phone permission getDeviceId returns the text "null", which
        // counts as content, so the Android ID fallback is then skipped. An exception from any
        // source is logged and that source is skipped.
        StringBuffer uniq = new StringBuffer();
        try{
            uniq.append(getDeviceId(context));
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        /**mac地址，本机wifi硬件mac地址，注意获取需要权限*/
        try {
            uniq.append(getMacAddress(context).replace(":", ""));
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        if(uniq.length() <= 0)
        {
            try {
                uniq.append(getAndroidId(context));
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if(uniq.length() <= 0)
            uniq.append(UUID.randomUUID().toString().replace("-", ""));
        String id = md5Hex(uniq.toString(), false);

        // uniq cannot be empty here because of the UUID fallback, so every computed ID is saved.
        if(uniq.length()>0)
            saveAdid(id, context);
        return id;
    }

    /**本机wifi硬件mac地址，注意获取需要权限*/
    public String getMacAddress(Activity context) {
        try {
            StringBuffer macStringBuffer = new StringBuffer("");
            // eth1 is preferred over wlan0. Each byte is written as two uppercase hex digits plus
            // a colon, and the last colon is removed, so {0x0A, 0xFF} gives "0A:FF". No interface,
            // no hardware address or an exception gives "".
            NetworkInterface networkInterface = NetworkInterface
                    .getByName("eth1");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface == null) {
                return "";
            }
            byte[] mac = networkInterface.getHardwareAddress();
            if (mac != null) {
                for (byte b : mac) {
                    macStringBuffer.append(String.format("%02X:", b));
                }
            }
            if (macStringBuffer.length() > 0) {
                macStringBuffer.deleteCharAt(macStringBuffer.length() - 1);
            }
            return macStringBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getDeviceInfoJson(Context context)
    {
        DeviceInfo info = new DeviceInfo();
        info.imei = getImei(context);
        info.anid = getAndroidId(context);
        // The IMEI is used when present; an empty IMEI falls back to the Android ID.
        info.deviceId = StringUtils.isEmpty(info.imei) ? info.anid : info.imei;
        info.brand = Build.BRAND;
        info.model = Build.MODEL;
        // Only one of oaid and gaid is set. oaid is read from preferences, so it stays "" until a
        // MiitHelper result has been stored.
        if(useOaid)
        {
            info.oaid = MiitHelper.getOaid(context);
        }
        else if(gaidProvider != null)
        {
            info.gaid = gaidProvider.getGaid();
        }
        Log.d("GetDeviceId", "GetDeviceId GetDeviceInfo: "+info.toString());
        return info.toString();
    }

    public void saveAdid(String id, Activity context) {
        SpHelper.putString(context, "ADID", id);
    }

    public String md5Hex(String msg, boolean upper)
    {
        String hexStr = "";
        try {
            // getBytes uses the platform default charset. Any failure returns "".
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(msg.getBytes());
            hexStr = toHex(digest, upper);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hexStr;
    }

    public String toHex(byte[] digest, boolean upper)
    {
        StringBuffer md5str = new StringBuffer();
        int digestInt = 0;
        // Negative bytes get 256 added to reach 0 to 255, and values below 16 get a leading zero,
        // so each byte gives exactly two hex digits: -1 becomes 255, "ff", and 10 becomes "0a".
        for (int i = 0; i < digest.length; i++) {
            digestInt = digest[i];
            if (digestInt < 0) {
                digestInt += 256;
            }
            if (digestInt < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digestInt));
        }
        String res = md5str.toString();
        if(upper)
            return res.toUpperCase();
        else
            return res.toLowerCase();
    }

    public void init(Context context, boolean useOaid, WithVoid callback)
    {
        this.useOaid = useOaid;

        Log.d("GetDeviceId", "GetDeviceId Init MdidSdkHelper");

        // Reset before the request so the next OAID or GAID result fires callback exactly once.
        resultReady = false;
        if(useOaid) {
            MiitHelper.requestOaid(context, (oaid) -> {
                onOaidResult(callback, oaid);
            });
        }
        else
        {
            GaidClient.requestGaid(context, (gaid)->{
                onGaidResult(callback, gaid);
            });
        }
    }

    public String getDeviceId(Activity context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Returns the text "null" without permission, "" when both the target and the device are Q
        // or later, and otherwise TelephonyManager's device ID.
        if (!(PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)== PermissionChecker.PERMISSION_GRANTED)) {
            return "null";
        }
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.Q || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return tm.getDeviceId();
        }
        return "";
    }

    public String getAndroidId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
