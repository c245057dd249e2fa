/*
 * Supplies a JSON summary of the device's build properties, and a random ID that is created once
 * and then kept in Hawk.
 */
package cn.com.talvovo.mapp.util;

import android.os.Build;
import android.util.Log;

import com.orhanobut.hawk.Hawk;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息工具
 */
public class DeviceUtils {

    private static final String KEY_DEVICE_UNIQUE_ID = "DEVICE_UNIQUE_ID";

    public static JSONObject getDeviceInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("osVersion", Build.VERSION.RELEASE);
            info.put("sdkInt", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            Log.e("DeviceUtils", "getDeviceInfo", e);
        }
        // Returned even after a JSONException, holding only the fields put before it.
        return info;
    }

    /**
     * 本次安装的唯一ID，首次调用时生成并保存
     */
    public static synchronized String getDeviceUniqueId() {
        // Synchronized so that two first calls cannot both see null and store different IDs. The
        // ID changes only if the Hawk entry is lost.
        String id = Hawk.get(KEY_DEVICE_UNIQUE_ID);
        if (id == null) {
            id = UUID.randomUUID().toString();
            Hawk.put(KEY_DEVICE_UNIQUE_ID, id);
        }
        return id;
    }
}
