/*
 * Holds a network type id, a name, an optional SSID and a category derived from the id. The
 * no-argument form gives id 0, name "UNKNOWN", category 0 and an empty SSID.
 */
package app.speedtest.model;

public class NetworkClass {
  public int id = 0;
  public String name = "UNKNOWN";
  public int category = 0;
  public String ssid = "";

  public NetworkClass() {
  }

  public NetworkClass(int id, String name) {
    this();
    this.id = id;
    this.name = name;
    int catg = 1;
    // Id 0 maps to category 0 and id 9 to category 2; any other id, such as 13, maps to 1.
    if (id == 0) {
      catg = 0;
    } else if (id == 9) {
      catg = 2;
    } else {
      catg = 1;
    }
    this.category = catg;
  }

  public NetworkClass(int id, String name, String ssid) {
    this(id, name);
    this.ssid = ssid;
  }

  public int getCategory() {
    return this.category;
  }

  public int getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public String getSsid() {
    return this.ssid;
  }

  @Override
  public String toString() {
    return "NetworkClass{id:" + this.id + " name:" + this.name + " catg:" + this.category + " ssid:" + this.ssid + "}";
  }
}
