/*
 * Holds a device's identifiers, brand and model; toString turns them into JSON with Gson, which
 * leaves null fields out.
 */
package t.device.api;

import com.google.gson.Gson;

public class DeviceInfo {
    public String imei;
    public String anid;
    public String deviceId;
    public String brand;
    public String model;
    public String oaid;
    public String gaid;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
