package app.speedtest.model;

import java.io.Serializable;

/**
 * One Wi-Fi network as seen by the device: the connected one, or an entry of a scan.
 */
public class WifiRecord implements Serializable {
    public String ssid = "";
    public String bssid = "";
    public int rssi = 0;
    public int level = 0;
    public int frequency = 0;
    public int channel = 0;
    public int linkSpeed = 0;
    public int wifiStandard = 0;
    public int snr = 0;
    public int interference = 0;
    public int signalMargin = 0;
    public String label = "";
    public String vendor = "";
}
