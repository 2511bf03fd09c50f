/*
 * Holds a latitude and a longitude as doubles; both are 0.0 until set.
 */
package calnorex.abeasy.model;

/**
 * A map position (latitude and longitude).
 */
public class AddressInfo {

    private double mLat;
    private double mLon;

    public double getLat() {
        return mLat;
    }

    public void setLat(double lat) {
        mLat = lat;
    }

    public double getLon() {
        return mLon;
    }

    public void setLon(double lon) {
        mLon = lon;
    }
}
