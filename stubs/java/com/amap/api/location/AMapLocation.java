/*
 * Stand-in for the AMap location SDK (not served by any registry): a fix, or an error code when there is none.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION = 12;

    private int errorCode = LOCATION_SUCCESS;

    public AMapLocation(Location location) {
        super(location);
    }

    public AMapLocation(int errorCode) {
        super("none");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
