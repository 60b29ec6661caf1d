/*
 * Gathers device, SIM and radio details through a single shared PhoneInfo built by getInstance.
 * The constructor first runs refreshSubscription, which fetches the active subscriptions, finds
 * the index of the default data subscription and binds telephonyManager to it. Only then does it
 * log everything through logDeviceInfo, because most getters read telephonyManager, subscriptions
 * or slotIndex. getNetType layers four detections, recording the path taken in modeDesc: a 5G
 * check, TelephonyManager's type getters, a value pushed in through notifySingleNetType, and a
 * validated-cellular fallback. collectDeviceInfo packs the same getters into a UserProfile.
 */
package app.network.phone;

import app.speedtest.model.UserProfile;
import app.util.AppUtil;
import app.util.DigestUtils;
import app.util.Logger;
import app.util.PlatformCheck;
import app.util.StringUtils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PhoneInfo {
    /**
     * Created lazily by getInstance; the static appContext it sets is read by every instance
     * method.
     */
    public static PhoneInfo instance = null;
    public static Context appContext;
    public TelephonyManager telephonyManager = null;
    /**
     * Active subscriptions from the last completed refreshSubscription; empty until then, or while
     * READ_PHONE_STATE is not granted.
     */
    public List<SubscriptionInfo> subscriptions = new ArrayList<SubscriptionInfo>();
    /**
     * Starts at 1 and is set to the subscription count on each refresh that gets that far.
     */
    public int slotCount = 1;
    /**
     * Index into subscriptions of the default data subscription, or -1 when none matched. When it
     * is 0 or more, the MCC, MNC and operator getters read that SubscriptionInfo instead of
     * telephonyManager.
     */
    public int slotIndex = -1;
    /**
     * Names the branch of getNetType or isFiveGAvailable that produced the last result; logged
     * beside NetType.
     */
    public String modeDesc = "";
    /**
     * Supplied by notifySingleNetType. getNetType returns it only after the 5G and
     * TelephonyManager checks give nothing.
     */
    public int singleNetType = 0;
    /**
     * Set true on entry to getNetType and cleared only when it reaches the singleNetType stage.
     */
    public boolean singleChecking = false;

    /**
     * Substrings looked for in ServiceState.toString() by containsFiveGState, which tests only
     * every other entry.
     */
    public static String[] fiveGAvailable = {
            "nrState=CONNECTED",
            "nsaState=5",
            "nsaState=2",
            "mConfigRadioTech=20", //mConfigRadioTech in Service state
            "nrStatus=NOT_RESTRICTED", //nr_status in Service state
            "isNrAvailable = true", //nr_status in Service state
    };

    /**
     * refreshSubscription must run before logDeviceInfo because it assigns telephonyManager, which
     * getSimState and getNetType dereference.
     */
    public PhoneInfo(Context context) {
        appContext = context;
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

        refreshSubscription();
        logDeviceInfo();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static PhoneInfo getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneInfo(context);
        }
        return instance;
    }

    /**
     * Calls android.os.SystemProperties.get(String) by reflection; an empty value or any failure
     * gives defaultValue.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            Class spClz = Class.forName("android.os.SystemProperties");
            String value = (String) spClz.
                    getDeclaredMethod("get", String.class).invoke(spClz, key);
            if (value.isEmpty()) {
                return defaultValue;
            } else {
                return value;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Asks the vendor BuildEx class for the OS brand by reflection. Any failure, including the
     * class being absent, counts as not Harmony.
     */
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "Harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Builds "TS" plus the upper-case MD5 hex of a random UUID kept in PrefStore. When none is
     * stored, the UUID is created and saved on the first call, so later calls give the same id
     * while the stored value lasts.
     */
    public String getUniqueId() {
        String deviceId = "";

        if (StringUtils.isEmpty(deviceId)) {
            String uniqueID = PrefStore.getUniqueId(appContext);
            if (StringUtils.isEmpty(uniqueID)) {
                uniqueID = UUID.randomUUID().toString();
                PrefStore.saveUniqueId(appContext, uniqueID);
            }
            deviceId = "TS" + DigestUtils.md5Hex(uniqueID).toUpperCase();

            Logger.info("MyPhone", "uniqueID:" + uniqueID);
        }
        return deviceId;
    }

    /**
     * Stores the pushed type and re-logs, which runs getNetType. It returns true only when that
     * getNetType reached the singleNetType stage, that is, when no 5G or TelephonyManager type was
     * found; otherwise singleChecking stays true and this returns false.
     */
    public boolean notifySingleNetType(int netType) {
        Logger.info("MyPhone", "notifySingleCheckNetType netType:" + netType);
        singleNetType = netType;
        logDeviceInfo();
        return !singleChecking;
    }

    /**
     * Fills a UserProfile from the getters in a fixed order. It passes the unique id, model, OS
     * version, radio version, kernel version and board name to setters, then the operator name,
     * MCC and MNC to the filter methods. It ends with the app id plus version as the account id
     * and the lower-cased manufacturer as the tag. Each value goes into the setter called beside
     * it.
     */
    public UserProfile collectDeviceInfo() {
        UserProfile userProfile = new UserProfile();
        String deviceId = getUniqueId();
        userProfile.setDeviceModel(deviceId != null ? deviceId : "");

        String manufacturer = getDeviceModel();
        userProfile.setManufacturer(manufacturer);

        String systemVersion = getOsVersion();
        userProfile.setNetwork(systemVersion);

        String radioVersion = getRadioVersion();
        userProfile.setPhoneNumber(radioVersion);

        String kernalVersion = getKernelVersion();
        userProfile.setCarrier(kernalVersion);

        String innerVersion = getBoardName();
        userProfile.setImsi(innerVersion);

        String operatorName = getMobileOperatorName();
        userProfile.filterDeviceModel(operatorName);

        String mccFromImsi = getMccFromImsi();
        userProfile.filterManufacturer(mccFromImsi);

        String iccidFromImsi = getMncFromImsi();
        userProfile.filterNetwork(iccidFromImsi);

        userProfile.setAccountId(AppUtil.getAppId(appContext) + AppUtil.getAppVersion(appContext));

        String uppercase = Build.MANUFACTURER.toLowerCase();
        userProfile.setTag(uppercase);

        return userProfile;
    }

    /**
     * 获取移动设备型号
     */
    public String getDeviceModel() {
        String model = "";

        try {
            model = android.os.Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Maps a five-character SIM operator code to one of three fixed carrier names. Any code not
     * listed returns the catch-all string.
     */
    public final String getOperatorName(String simOperator) {
        switch (simOperator) {
            case "46000"://中国移动
            case "46002":
            case "46004":
            case "46007":
            case "46008":
            case "46020":
            case "46099":
                return "中国移动";
            case "46001"://中国联通
            case "46006":
            case "46009":
                return "中国联通";
            case "46003"://中国电信
            case "46005":
            case "46011":
            case "46012":
            case "46013":

                return "中国电信";

            default:
                return "其他";
        }
    }

    public String getUniqueIdOrEmpty() {
        String deviceId = getUniqueId();
        return deviceId != null ? deviceId : "";
    }

    /**
     * 获取移动设备系统内部版本
     */
    public String getBoardName() {
        String innerVersion = "";

        try {
            // Build.BOARD passed through sanitizeText; any exception gives an empty string.
            innerVersion = android.os.Build.BOARD;
            innerVersion = sanitizeText(innerVersion);
        } catch (Exception e) {
            innerVersion = "";
            e.printStackTrace();
        }
        return innerVersion;
    }

    /**
     * Reads the MCC of subscriptions at simCardId: from Android Q with the string getter, before
     * that with the int getter. simCardId must be a valid index whenever the list is non-empty; an
     * empty list gives "".
     */
    public final String getMccAt(int simCardId) {
        if (subscriptions.size() > 0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                return String.valueOf(subscriptions.get(simCardId).getMccString());
            }
            return String.valueOf(subscriptions.get(simCardId).getMcc());
        }
        return "";
    }

    /**
     * 获取移动内核版本
     */
    public String getKernelVersion() {
        // Runs "cat /proc/version", joins its output lines with no separator, and keeps the token
        // after the first "version ". For "Linux version 4.19.113-perf (build@host) ..." the
        // result is "4.19.113-perf", then sanitized. A new process is started on every call.
        String KernelVersion = "";

        Process process = null;
        try {
            process = Runtime.getRuntime().exec("cat /proc/version");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // get the output line
        InputStream outs = process.getInputStream();
        InputStreamReader isrout = new InputStreamReader(outs);
        BufferedReader brout = new BufferedReader(isrout, 8 * 1024);

        String result = "";
        String line;
        // get the whole standard output string
        try {
            while ((line = brout.readLine()) != null) {
                result += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                brout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            process.destroy();
        }

        if (result != "") {
            String Keyword = "version ";
            int index = result.indexOf(Keyword);
            line = result.substring(index + Keyword.length());
            index = line.indexOf(" ");
            KernelVersion = line.substring(0, index);
        }

        Logger.info("MyPhone", "getKernalVersion:" + KernelVersion);
        return sanitizeText(KernelVersion);
    }

    /* 通过ServiceState字符串判断5g是否可用，每隔一项检查一次 */
    public final boolean containsFiveGState(String serviceState) {
        // With i += 2 the checks are "nrState=CONNECTED", "nsaState=2" and
        // "nrStatus=NOT_RESTRICTED"; a match on any one is enough.
        for (int i = 0; i < fiveGAvailable.length; i += 2) {
            if (serviceState.contains(fiveGAvailable[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取手机制造商
     */
    public String getManufacturer() {
        String manufacturer = "";

        try {
            manufacturer = android.os.Build.MANUFACTURER;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return manufacturer;
    }

    /**
     * Same as getMccAt, but for the MNC. Before Q the int getter is passed to String.valueOf, so
     * an MNC of "01" comes back as "1".
     */
    public final String getMncAt(int simCardId) {
        if (subscriptions.size() > 0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                return String.valueOf(subscriptions.get(simCardId).getMncString());
            }
            return String.valueOf(subscriptions.get(simCardId).getMnc());
        }
        return "";
    }

    /**
     * A matched data subscription supplies the MCC; otherwise it is the first three characters of
     * getSimOperator, so "46001" gives "460".
     */
    public String getMccFromImsi() {
        if (slotIndex > -1 && slotCount > 0) {
            return getMccAt(slotIndex);
        }

        String imsi = telephonyManager.getSimOperator();
        String value = "";
        if (null != imsi && !imsi.equals("")) {
            value = imsi.substring(0, 3);
        }
        return value;
    }

    /**
     * Keeps a value on one line and free of semicolons: ';' becomes '-', and CR and LF are
     * removed.
     */
    public final String sanitizeText(String text) {
        return text.replace(";", "-").replace("\r", "").replace("\n", "");
    }

    /**
     * Same fallback as getMccFromImsi, but takes the characters at indexes 3 and 4, so "46001"
     * gives "01". A six-character code still yields only two digits.
     */
    public String getMncFromImsi() {
        if (slotIndex > -1 && slotCount > 0) {
            return getMncAt(slotIndex);
        }

        String imsi = telephonyManager.getSimOperator();
        String value = "";
        if (null != imsi && !imsi.equals("")) {
            value = imsi.substring(3, 5);
        }
        return value;
    }

    /**
     * Returns the carrier name of the given subscription; -1, or an empty list, gives "".
     */
    public final String getCarrierNameAt(int simCardId) {
        if (subscriptions.size() > 0) {
            if (simCardId > -1) {
                return String.valueOf(subscriptions.get(simCardId).getCarrierName());
            } else {
                return "";
            }
        }
        return "";
    }

    /**
     * Prefers the data subscription's carrier name, then the mapped SIM operator code, then the
     * network operator name. Only the last is passed through sanitizeText.
     */
    public String getMobileOperatorName() {
        if (subscriptions.size() > 0 && slotIndex > -1) {
            return getCarrierNameAt(slotIndex);
        }
        String operator = telephonyManager.getSimOperator();
        if (!operator.isEmpty()) {
            return getOperatorName(operator);
        }
        return sanitizeText(telephonyManager.getNetworkOperatorName());
    }

    /**
     * Tries 5G detection first, then TelephonyManager's own types, then the pushed singleNetType,
     * then LTE if the active network is validated cellular, else 0. singleChecking is set on entry
     * and cleared only when the first two steps give nothing; notifySingleNetType reports that
     * back.
     */
    public int getNetType() {
        singleChecking = true;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (isFiveGAvailable()) {
            return TelephonyManager.NETWORK_TYPE_NR;
        }
        int type = getNetTypeFromTelephony();
        if (type != 0) {
            return type;
        }

        singleChecking = false;
        if (0 != singleNetType) {
            modeDesc = "Mode: singleCheckNetType[Status]";
            return singleNetType;
        }

        // A validated cellular network with no known type is reported as LTE.
        if (NetworkUtils2.isCellularConnected(appContext)) {
            type = TelephonyManager.NETWORK_TYPE_LTE;
            modeDesc = "Mode: [default LTE]";
        }

        return type;
    }

    /**
     * 获取手机系统版本
     */
    public String getOsVersion() {
        // Example: not Harmony, an empty platform-version property and release 13 give "Android
        // 13". A non-empty property replaces the release number.
        String osBrand = isHarmonyOs() ? "Harmony " : "Android ";

        String hiSysVersion = getSystemProperty("hw_sc.build.platform.version", "");
        if (hiSysVersion.isEmpty())
            return osBrand + android.os.Build.VERSION.RELEASE;

        return osBrand + hiSysVersion;
    }

    /*
     * mobile radio version
     * */
    public String getRadioVersion() {
        String radioVersion;
        try {
            // Keeps the part before the first comma. A null radio version throws inside the try
            // and yields "".
            radioVersion = Build.getRadioVersion().split(",")[0];
            radioVersion = sanitizeText(radioVersion);
        } catch (Exception e) {
            radioVersion = "";
            e.printStackTrace();
        }

        return radioVersion;
    }

    /**
     * Tries getNetworkType, then getDataNetworkType, then getVoiceNetworkType, returning the first
     * positive value and noting its source in modeDesc. A SecurityException from a missing
     * permission is swallowed, and every path that finds nothing returns NETWORK_TYPE_UNKNOWN (0).
     */
    public int getNetTypeFromTelephony() {
        try {
            int type = telephonyManager.getNetworkType();
            if (type > 0) {
                modeDesc = "Mode:TelephonyManager getNetworkType [Method]";
                return type;
            }

            type = telephonyManager.getDataNetworkType();
            if (type > 0) {
                modeDesc = "Mode:TelephonyManager getDataNetworkType [Method]";
                return type;
            }

            type = telephonyManager.getVoiceNetworkType();
            if (type > 0) {
                modeDesc = "Mode:TelephonyManager getVoiceNetworkType [Method]";
                return type;
            }
        } catch (SecurityException e) {
        }

        return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    /**
     * According the network status, determine whether 5G network
     */
    public final boolean isFiveGAvailable() {
        // Needs Android O or later and both READ_PHONE_STATE and ACCESS_COARSE_LOCATION granted.
        // Without them it answers false without reading ServiceState.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        ServiceState state = telephonyManager.getServiceState();
        //Get the method on Huawei 29 or higher
        if (PlatformCheck.isHuawei() && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // On Huawei devices from Q, the reflective radio-technology value decides alone; the
            // string check below is not reached even when this gives false.
            if (getConfigRadioTech(state) == TelephonyManager.NETWORK_TYPE_NR) {
                modeDesc = "Mode:networkTypeOnHw [Method]";
                return true;
            } else {
                return false;
            }
        }
        // On other devices the ServiceState text is matched against the patterns; a null state
        // gives false.
        if (null != state && containsFiveGState(state.toString())) {
            modeDesc = "Mode:isServiceStateFiveGAvailable [Method]";
            return true;
        }
        return false;
    }

    /**
     * Calls the vendor ServiceStateEx.getConfigRadioTechnology(ServiceState) by reflection. A null
     * state, or any reflection failure (which is logged), gives 0.
     */
    public static int getConfigRadioTech(ServiceState state) {
        if (state == null) {
            return 0;
        }
        int g5Num = 0;
        try {
            Class<?> serviceStateExClass = Class.forName("com.huawei.android.telephony.ServiceStateEx");
            Method method_networkTypeOnHw = serviceStateExClass.getDeclaredMethod("getConfigRadioTechnology", ServiceState.class);
            g5Num = (Integer) method_networkTypeOnHw.invoke(null, state);
        } catch (Exception e) {
            Logger.error("MyPhone", e);
        }

        return g5Num;
    }

    /**
     * get SIM card status
     */
    public int getSimState() {
        // Reads from telephonyManager, which refreshSubscription may have bound to the data
        // subscription.
        return telephonyManager.getSimState();
    }

    /**
     * If insert or unplug sim card should update status.
     */
    public void notifyCardChange() {
        // Re-reads the subscriptions so that slotIndex and telephonyManager follow a card change,
        // then logs the new state.
        Logger.info("MyPhone", "notifyCardChange");
        refreshSubscription();

        logDeviceInfo();
    }

    public final void refreshSubscription() {
        // telephonyManager is assigned before any permission check, so the getters have a manager
        // even when the refresh stops early. An early return leaves subscriptions, slotCount and
        // slotIndex as they were.
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            if (!PrefStore.isGrantPhone(appContext))
                return;

            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            subscriptions = SubscriptionManager.from(appContext).getActiveSubscriptionInfoList();
            // A null list from SubscriptionManager is replaced by an empty one, so the size checks
            // elsewhere never meet null.
            if (subscriptions == null)
                subscriptions = new ArrayList<>();

            Logger.info("MyPhone", "mSubInfoList:" + subscriptions.toString());
            slotCount = subscriptions.size();
            // With no active subscriptions this returns before slotIndex is reset, so slotIndex
            // keeps its earlier value while slotCount becomes 0.
            if (slotCount <= 0) {
                return;
            }

            int subscriptionId = getDefaultDataSubId(appContext);
            // slotIndex is reset and then assigned only on a match, so with no match it stays -1;
            // with duplicate ids the last match wins.
            slotIndex = -1;
            for (int i = 0; i < subscriptions.size(); i++) {
                int id = subscriptions.get(i).getSubscriptionId();
                if (id == subscriptionId) {
                    slotIndex = i;
                }
            }
            Logger.info("MyPhone", "subScriptionId:" + subscriptionId + "mCurrSlotIndex:" + slotIndex + " SlotCount:" + slotCount);

            if (slotIndex != -1) {
                // Binding to the matched subscription makes getSimOperator, getNetworkType and
                // getSimState read that SIM.
                telephonyManager = telephonyManager.createForSubscriptionId(subscriptionId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries four hidden SubscriptionManager method names in turn by reflection, keeping the first
     * result other than -1. Every failure is swallowed, and -1 means none worked.
     */
    public static int getDefaultDataSubId(Context context) {
        int subscriptionId = -1;
        try {
            SubscriptionManager manager = SubscriptionManager.from(context.getApplicationContext());
            Method getDefaultDataSubIdMethod = manager.getClass().getMethod("getDefaultDataSubId");
            if (getDefaultDataSubIdMethod != null) {
                subscriptionId = (Integer) getDefaultDataSubIdMethod.invoke(manager);
            }
        } catch (Exception e) {
        }
        if (subscriptionId == -1) {
            try {
                SubscriptionManager manager = SubscriptionManager.from(context.getApplicationContext());
                Method getDefaultDataSubIdMethod = manager.getClass().getMethod("getDefaultDataSubscrptionId");
                if (getDefaultDataSubIdMethod != null) {
                    subscriptionId = (Integer) getDefaultDataSubIdMethod.invoke(manager);
                }
            } catch (Exception e) {
            }
        }
        if (subscriptionId == -1) {
            try {
                SubscriptionManager manager = SubscriptionManager.from(context.getApplicationContext());
                Method getDefaultDataSubIdMethod = manager.getClass().getMethod("getDefaultDataSubscriptionId");
                if (getDefaultDataSubIdMethod != null) {
                    subscriptionId = (Integer) getDefaultDataSubIdMethod.invoke(manager);
                }
            } catch (Exception e) {
            }
        }

        if (subscriptionId == -1) {
            try {
                SubscriptionManager manager = SubscriptionManager.from(context.getApplicationContext());
                Method getDefaultDataSubIdMethod = manager.getClass().getMethod("getDefaultDataPhoneId");
                if (getDefaultDataSubIdMethod != null) {
                    subscriptionId = (Integer) getDefaultDataSubIdMethod.invoke(manager);
                }
            } catch (Exception e) {
            }
        }
        return subscriptionId;
    }

    /**
     * Each call re-runs every getter. That starts a cat process for the kernel version, may create
     * and persist the unique id, and runs getNetType, which changes singleChecking and modeDesc.
     */
    public final void logDeviceInfo() {
        Logger.info("MyPhone", "Manufacturer: " + getManufacturer());
        Logger.info("MyPhone", "DeviceModel:" + getDeviceModel());
        Logger.info("MyPhone", "OSVersion:" + getOsVersion());
        Logger.info("MyPhone", "KernalVersion: " + getKernelVersion());
        Logger.info("MyPhone", "InnerVersion: " + getBoardName());
        Logger.info("MyPhone", "RadioVersion: " + getRadioVersion());
        Logger.info("MyPhone", "DeviceId: " + getUniqueId());
        Logger.info("MyPhone", "SimState: " + getSimState());
        Logger.info("MyPhone", "NetType: " + getNetType() + "\t" + modeDesc);
        Logger.info("MyPhone", "SingleNetType: " + singleNetType);
        Logger.info("MyPhone", "MobileOperatorName: " + getMobileOperatorName());
        Logger.info("MyPhone", "MccFromImsi: " + getMccFromImsi());
        Logger.info("MyPhone", "MncFromImsi: " + getMncFromImsi());
    }
}
