/*
 * Reports a location mismatch when the stored location lies more than maxDistance from the
 * coordinates in the stored CunInfo. The distance is plain Euclidean distance on longitude and
 * latitude in degrees, not a great-circle distance.
 */
package app.network.phone;

import android.content.Context;

import app.speedtest.model.CunInfo;
import app.speedtest.model.LocationData;
import app.util.Logger;
import app.util.StringUtils;

public class LocationValidator {
  /**
   * Compared directly with the degree distance. Example: a longitude difference of 0.006 and a
   * latitude difference of 0.008 give exactly 0.01, which is not greater than the limit, so that
   * is no mismatch.
   */
  public static double maxDistance = 0.01D;

  public static double distance (double lon1, double lat1, double lon2, double lat2) {
    // The parameters are reused to hold the absolute differences.
    lon1 = Math.abs(lon2 - lon1);
    lat1 = Math.abs(lat2 - lat1);
    return Math.sqrt(lon1 * lon1 + lat1 * lat1);
  }

  public static boolean isLocationMismatch(Context context) {
    LocationData locationData = PrefStore.loadLocation(context);
    CunInfo cunInfo = PrefStore.getCunInfo(context);
    double dist = distance(cunInfo.longitude, cunInfo.latitude,
        StringUtils.toDouble(locationData.getLongitude()).doubleValue(), StringUtils.toDouble(locationData.getLatitude()).doubleValue());

    if (dist > maxDistance) {
      Logger.log("SysUtil", "distance:" + dist + " over MAX_DISTANCE pos1:" + String.format("%.6f", cunInfo.longitude) + "," +
          String.format("%.6f", cunInfo.latitude) + " pos2:" + locationData.getLongitude() + "," + locationData.getLatitude());
      return true;
    }
    return false;
  }
}
