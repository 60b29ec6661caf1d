package app.network.phone;

import android.content.Context;

import app.speedtest.model.CunInfo;
import app.speedtest.model.LocationData;
import app.util.Logger;
import app.util.StringUtils;

public class LocationValidator {
  public static double maxDistance = 0.01D;

  /**
   * Plain Euclidean distance in raw degrees, not metres. Offsets 0.006 and 0.008 give exactly
   * 0.01, which is not over the limit.
   */
  public static double distance (double paramDouble1, double paramDouble2, double paramDouble3, double paramDouble4) {
    paramDouble1 = Math.abs(paramDouble3 - paramDouble1);
    paramDouble2 = Math.abs(paramDouble4 - paramDouble2);
    return Math.sqrt(paramDouble1 * paramDouble1 + paramDouble2 * paramDouble2);
  }

  public static boolean isLocationMismatch(Context paramContext) {
    LocationData locationData = PrefStore.loadLocation(paramContext);
    CunInfo cunInfo = PrefStore.getCunInfo(paramContext);
    double d1 = distance(cunInfo.longitude, cunInfo.latitude,
        StringUtils.toDouble(locationData.getLongitude()).doubleValue(), StringUtils.toDouble(locationData.getLatitude()).doubleValue());

    if (d1 > maxDistance) {
      Logger.log("SysUtil", "distance:" + d1 + " over MAX_DISTANCE pos1:" + String.format("%.6f", cunInfo.longitude) + "," +
          String.format("%.6f", cunInfo.latitude) + " pos2:" + locationData.getLongitude() + "," + locationData.getLatitude());
      return true;
    }
    return false;
  }
}
