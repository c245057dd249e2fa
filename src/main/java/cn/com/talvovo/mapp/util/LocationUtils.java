/*
 * Starts an AMap location request that reports to the caller's listener, and turns a location
 * result into JSON.
 */
package cn.com.talvovo.mapp.util;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位工具
 */
public class LocationUtils {

    /**
     * 单次定位，结果交给监听者
     */
    public static void startLocation(Context context, AMapLocationListener listener) {
        // The application context is passed so the client does not hold onto an activity. A new
        // client is made on every call and is not kept here.
        AMapLocationClient client = new AMapLocationClient(context.getApplicationContext());
        client.setLocationListener(listener);
        client.startLocation();
    }

    public static JSONObject toJson(AMapLocation location) {
        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", location.getErrorCode());
            // errorCode is always present. Coordinates, accuracy and time are added only when it
            // is 0, so any other code yields an object with that one field.
            if (location.getErrorCode() == 0) {
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
                json.put("accuracy", location.getAccuracy());
                json.put("time", location.getTime());
            }
        } catch (JSONException e) {
            Log.e("LocationUtils", "toJson", e);
        }
        return json;
    }
}
