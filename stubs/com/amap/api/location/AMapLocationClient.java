// Stand-in for the AMap location SDK (the served jar never reports a location here): hands on to android.location.LocationManager.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    private final LocationManager mLocationManager;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private AMapLocationListener mListener;
    private boolean mStarted;
    private final LocationListener mUpdates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(new AMapLocation(location));
        }
    };

    public AMapLocationClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    /** Reports the newest last known fix first (AMap's cache), then the updates of the mode's providers. */
    public void startLocation() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        AMapLocation result;
        try {
            Location last = null;
            for (String provider : providers()) {
                // Fixes come straight from Android's own providers, so their coordinates are
                // WGS-84 in this stub, unlike AMap, which reports GCJ-02 coordinates inside
                // mainland China.
                mLocationManager.requestLocationUpdates(provider, mOption.getInterval(), 0, mUpdates, Looper.getMainLooper());
                Location known = mLocationManager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            }
            if (last == null) {
                return;
            }
            result = new AMapLocation(last);
        } catch (SecurityException e) {
            result = new AMapLocation(LocationManager.GPS_PROVIDER);
            result.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
            result.setErrorInfo("缺少定位权限");
        }
        final AMapLocation location = result;
        new Handler(Looper.getMainLooper()).post(() -> report(location));
    }

    public void stopLocation() {
        mStarted = false;
        mLocationManager.removeUpdates(mUpdates);
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void onDestroy() {
        stopLocation();
        mListener = null;
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        if (mOption.getLocationMode() != AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (mOption.getLocationMode() != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        providers.retainAll(mLocationManager.getAllProviders());
        return providers;
    }

    private void report(AMapLocation location) {
        if (!mStarted) {
            return;
        }
        if (mOption.isOnceLocation() || location.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
            stopLocation();
        }
        if (mListener != null) {
            mListener.onLocationChanged(location);
        }
    }
}
