/*
 * Stand-in for the AMap location SDK (not served by any registry): one fix, taken from the platform's
 * LocationManager (the newest last known location of its providers), given to the listener on the main thread.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {

    private final Context context;
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /**
     * This stub reports a single fix, the newest cached last-known location, once. The AMap SDK
     * instead runs its own positioning and by default keeps reporting fixes until stopLocation.
     */
    public void startLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(false)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // no permission for this provider
            }
        }
        final AMapLocation fix = best == null
                ? new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION) : new AMapLocation(best);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLocationChanged(fix);
            }
        });
    }
}
