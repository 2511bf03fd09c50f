// Stand-in for the AMap location SDK (the served jar never reports a location here): receives location results.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
