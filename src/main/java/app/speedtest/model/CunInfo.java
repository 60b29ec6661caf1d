package app.speedtest.model;

/**
 * The test place (cun) the user set: administrative names down to the village, the place's scene,
 * type and position, and its coordinates.
 */
public class CunInfo {
    public String province, city, district, town, cunName, address, scene, type, position;
    public double longitude, latitude;

    public CunInfo(String province, String city, String district, String town, String cunName, String address,
                   String scene, String type, String position, double longitude, double latitude) {
        this.province = province;
        this.city = city;
        this.district = district;
        this.town = town;
        this.cunName = cunName;
        this.address = address;
        this.scene = scene;
        this.type = type;
        this.position = position;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /** The full place text: district, town, village and the street address. */
    public String getAddress() {
        return district + town + cunName + address;
    }
}
