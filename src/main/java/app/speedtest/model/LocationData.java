/*
 * Serializable holder for where the device is: coordinates and a radius kept as text, place names
 * from province down to town plus a street address, and an integer source. Every string starts
 * empty and source starts at 0, so a fresh instance reads as unknown rather than null.
 */
package app.speedtest.model;

import java.io.Serializable;

/**
 * Where the device is: coordinates as text (empty when unknown), the place names, and the source
 * of the fix.
 */
public class LocationData implements Serializable {
    /**
     * Kept as text, not a number, so an empty string can stand for an unknown coordinate; callers
     * must parse it before any arithmetic.
     */
    private String longitude = "";
    private String latitude = "";
    private String province = "";
    private String city = "";
    private String district = "";
    private String town = "";
    private String address = "";
    private String radius = "";
    /**
     * Only 0 is given here, as the default; what other values mean is set by the code that fills
     * this object.
     */
    private int source = 0;

    public String getLongitude() { return longitude; }

    public void setLongitude(String longitude) { this.longitude = longitude; }

    public String getLatitude() { return latitude; }

    public void setLatitude(String latitude) { this.latitude = latitude; }

    public String getProvince() { return province; }

    public void setProvince(String province) { this.province = province; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public String getDistrict() { return district; }

    public void setDistrict(String district) { this.district = district; }

    public String getTown() { return town; }

    public void setTown(String town) { this.town = town; }

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }

    public String getRadius() { return radius; }

    public void setRadius(String radius) { this.radius = radius; }

    public int getSource() { return source; }

    public void setSource(int source) { this.source = source; }
}
