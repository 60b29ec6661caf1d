package cn.com.talletia.rn.bridge;

import cn.com.talletia.android.util.MmkvUtils;

import org.json.JSONObject;

/**
 * The address of the cloud (SCP) that the user chose: the scpDomain of the stored station choice.
 */
public class FmUtils {

    /**
     * Returns "" when no station has been chosen or the stored choice is not JSON.
     */
    public static String getScpServer() {
        String choice = MmkvUtils.INSTANCE.getString("choice", "", "stationChoice", null);
        try {
            return new JSONObject(choice).optString("scpDomain");
        } catch (Exception e) {
            return "";
        }
    }
}
