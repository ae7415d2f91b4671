package device.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GaidClient {
    /**
     * Only getGaid is declared, so ProviderLoader can build one that always gives back a fixed
     * string.
     */
    public interface GaidCallback {
        String getGaid();
    }

    /**
     * Asks Google Play services for the advertising id off the main thread and answers once,
     * with "" when it can't be had.
     */
    public static void requestGaid(Context context, MiitHelper.AppIdsUpdater callback) {
        // Play services refuses this lookup on the main thread, hence the new thread.
        new Thread(() -> {
            String gaid = "";
            try {
                gaid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs on the worker thread, not the main one, and exactly once, with or without an
            // id.
            callback.onIdsValid(gaid);
        }).start();
    }
}
