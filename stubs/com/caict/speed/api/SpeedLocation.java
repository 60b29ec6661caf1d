/*
 * Stand-in for the network-test SDK's location value (the SDK is not served): what the SDK's user
 * hands to setLocation. An unset coordinate is Double.MIN_VALUE.
 */
package com.caict.speed.api;

public class SpeedLocation {
    private final double longitude;
    private final double latitude;
    private final String province;
    private final String city;
    private final String district;
    private final String addrStr;
    private final int source;

    public SpeedLocation(double longitude, double latitude, String province, String city, String district,
                         String addrStr, int source) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.province = province;
        this.city = city;
        this.district = district;
        this.addrStr = addrStr;
        this.source = source;
    }

    public double getLongitude() { return longitude; }

    public double getLatitude() { return latitude; }

    public String getProvince() { return province; }

    public String getCity() { return city; }

    public String getDistrict() { return district; }

    public String getAddrStr() { return addrStr; }

    public int getSoure() { return source; }

    @Override
    public String toString() {
        return "SpeedLocation{" + longitude + "," + latitude + " " + province + city + district + " " + addrStr + " src:" + source + "}";
    }
}
