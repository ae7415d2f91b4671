/*
 * Asks MdidSdkHelper for the OAID on a background thread and reports it to an AppIdsUpdater once.
 * requestOaid loads the native library, then doInit starts the SDK, whose answer arrives in
 * OnSupport. If no answer comes within about a second, a 2-second timer calls OnSupport with no
 * supplier, so the updater gets "". OnSupport saves a received OAID in preferences under "OAID",
 * where getOaid reads it. The timer and isTimeout are static and shared by every helper, while
 * answered belongs to one helper.
 */
package device.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.Timer;
import java.util.TimerTask;

public class MiitHelper implements IIdentifierListener {

    private AppIdsUpdater updater;
    public static final String TAG = MiitHelper.class.getSimpleName();
    final public boolean initialized = true;

    public static boolean isTimeout = false;

    private static Timer timer = new Timer();

    private Context context;

    /** Set by the first OnSupport of this helper, from the SDK or the timeout; later ones are dropped. */
    private volatile boolean answered = false;

    public MiitHelper(Context context) {
        this.context = context;
    }

    /**
     * 初始化sdk
     */
    @SuppressLint("WrongConstant")
    private int initSdk(Context context)
    {
        try {
            // This helper is passed as the listener. On an exception the updater receives a fixed
            // message text in place of an ID, and the returned 1008615 is logged by logInitResult.
            return MdidSdkHelper.InitSdk(context, true, this);
        }catch (Exception e)
        {
            if(updater!=null)
                updater.onIdsValid("OAID Get With Exception");
            return 1008615;
        }
    }

    public static void requestOaid(Context context, AppIdsUpdater updater)
    {
        MiitHelper helper = new MiitHelper(context);
        // The library is loaded before the thread starts, so a load failure throws in the caller
        // and not on the worker thread.
        System.loadLibrary("secsdk");
        new Thread(() -> doInit(helper, updater, context)).start();
    }

    /**
     * Order matters: the updater is set first so initSdk and OnSupport can report. The timeout
     * timer starts only after a fixed 1s pause, and only if the SDK has not answered by then.
     */
    private static void doInit(MiitHelper helper, AppIdsUpdater updater, Context context) {
        helper.updater = updater;

        helper.logInitResult(context);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (!helper.answered)
            helper.startTimeout();
    }

    public static String getOaid(Context context)
    {
        return SpHelper.getString(context, "OAID", "");
    }

    @Override
    public synchronized void OnSupport(boolean isSupported, IdSupplier supplier) {
        Log.d(TAG,"supplier"+supplier);
        // The synchronized method orders SDK and timer calls. isTimeout blocks any report after a
        // timeout has fired, and answered blocks a second report from this helper. A null
        // supplier, which the timer sends, reports "" and leaves the stored OAID unchanged.
        if(isTimeout || answered)
            return;
        answered = true;
        cancelTimeout();

        if(supplier==null)
        {
            if(updater!=null)
                updater.onIdsValid("");
            return;
        }

        String oaid = supplier.getOAID();
        String log = "support: " + (isSupported?"true":"false")+"\n";
        log += "OAID: " + oaid+"\n";
        Log.d(TAG, log);
        SpHelper.putString(context, "OAID", oaid);

        if(updater!=null)
            updater.onIdsValid(oaid);
    }

    public void cancelTimeout()
    {
        // The timer is static, so this stops the pending timeout of whichever helper scheduled
        // last.
        if(timer!=null)
        {
            timer.cancel();
            timer = null;
        }
    }
    public void startTimeout()
    {
        // Clears the timeout state left by an earlier helper. The shared timer is then replaced by
        // one that fires once after 2000 ms.
        isTimeout = false;
        TimerTask timerTask = new TimerTask()
        {


            @Override
            public void run() {
                Log.d(TAG,"IsTimout");
                // OnSupport runs before isTimeout is set, so it calls cancelTimeout, which cancels
                // this same timer. The updater then receives "", unless the SDK has answered first.
                OnSupport(false, null);
                isTimeout = true;
                timer = null;
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 2000);

    }
    public void logInitResult(Context context)
    {
        // Only logs the result. Each listed return code gets its own message, and any other code
        // logs nothing.
        int err = initSdk(context);

        if (err == 1008612) {
            Log.d(TAG,"getDeviceIds: error：不支持的设备");
        } else if (err == 1008613) {
            Log.d(TAG,"getDeviceIds: error：加载配置文件出错");
        } else if (err == 1008611) {
            Log.d(TAG,"getDeviceIds: error：不支持的设备厂商");
        } else if (err == 1008614) {
            Log.d(TAG,"getDeviceIds: error：获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程");
        } else if (err == 1008615) {
            Log.d(TAG,"getDeviceIds: error：反射调用出错");
        }
    }

    public static interface AppIdsUpdater{
        public void onIdsValid(String id);
    }
}
