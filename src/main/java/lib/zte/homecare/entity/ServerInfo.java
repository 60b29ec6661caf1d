package lib.zte.homecare.entity;

import android.text.TextUtils;

import com.example.libhomecare.R;
import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import lib.zte.homecare.ZTEHomecareSDK;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable covers only instance fields; the static defaultServerInfo is not written, so a
 * deserialized copy still depends on the process-wide cache for its fallbacks.
 */
public class ServerInfo implements Serializable {

    private static final long serialVersionUID = 7972418943031130578L;

    /**
     * Gson fills this from the appRDUrl key, but getDisUrl falls back to the disUrl key of the
     * default JSON, so the two sources name this value differently.
     */
    @SerializedName("appRDUrl")
    private String disUrl;

    @SerializedName("app-res")
    private String app_res;

    @SerializedName("notice_all")
    private String notice_all;

    @SerializedName("remotediagnosis_privacy")
    private String remotediagnosis_privacy;

    @SerializedName("cloud_storage_disclaimer")
    private String cloudStorageDisclaimer;

    /**
     * Public fields like this one can be assigned directly by callers; the getter still falls back
     * to the default only while the field is null.
     */
    public String cloudstoragehelpurl;       //云存储帮助
    public String camofflinehelpurl;
    public String m3u8url;                   //云视频播放地址
    public String splashadurl;               //广告
    public String pubcamappurl;
    public String helpurl;                   //帮助
    public String forumurl;                  //论坛
    public String qqhelpurl;                 //QQ帮助群
    public String agreementurl;
    public String clouduploadurl;            //上传云地址
    public String pubcamvcodetimeoutfaqurl;
    public String onlinestoretmallurl;       //预约设备在线天猫商城购买url
    private String ztemall;                  //商城
    @SerializedName("h5localurl")
    private String h5localurl;


    /**
     * Kept as a string and parsed to an int by getNewPrivacyVersion; no default lookup exists for
     * it.
     */
    private String newPrivacyVersion; // 新隐私协议版本号
    private String privacyUrl; // 新隐私协议URL
    /**
     * Parsed by getPrivacyVersion and set through setPrivacyVersion; like newPrivacyVersion it has
     * no default fallback.
     */
    private String privacyVersion; // 老隐私协议版本号
    private String hcmurl;
    /**
     * Shared by getEmcurl and getEmcurlSCP2: whichever runs first while it is empty stores its own
     * default here, and the other then returns that stored value.
     */
    private String emcurl;                   //查询当前云地址
    private String vshareurl;
    private String cloudstorageurl;          //拉设备详情请求地址
    private String experiencecameraurl;
    @SerializedName("officialnoticeurl")
    private String officialNoticeURL;
    @SerializedName("homehosturl")
    private String homehosturl;
    @SerializedName("ifttturl")
    private String ifttturl;
    public String zteqqhelpurl;
    private String getlockbusinessurl; //查询门锁信息
    private String insuranceurl;
    private String homecare_apprls_android;
    private String appnorthurl;
    private String appnorthurlv1;
    public String rmtaddress;
    private String routerreportcardurl;
    public String router_ability;//路由器信息查询
    public String router_device_image;//路由器图片
    /**
     * Has no default fallback, so getStunservers returns whatever Gson or a caller put here,
     * possibly null.
     */
    public String[] stunservers;//stun地址列表
    @SerializedName("base_device_image_url")
    private String base_device_image_url; // 设备默认图片根地址
    @SerializedName("commonResourceBasePath")
    private String commonResourceBasePath; // 获取公共资源根地址
    /**
     * Process-wide cache of the bundled defaults, filled lazily by getDefaultServerInfo; being
     * static, it is never part of the serialized state.
     */
    private static JSONObject defaultServerInfo;

    /**
     * Loads the raw resource serverinfo into a JSONObject on first use and returns the cached
     * object afterwards. An empty object counts as not loaded, so after a failed read or parse,
     * which leaves an empty object, the next call tries the resource again. The context from
     * getContext() must be available before the first call.
     */
    public static JSONObject getDefaultServerInfo() {
        if (null == defaultServerInfo || defaultServerInfo.length() == 0) {
            InputStream instr = null;
            try {
                // The stream is opened inside the try so that the finally block can close it
                // whether reading or parsing fails.
                instr = (ZTEHomecareSDK.getContext().getResources()).openRawResource(R.raw.serverinfo);
                // The buffer is sized from available() and filled by one read call; a read that
                // returns zero or -1 leaves an empty object, which the next call retries.
                byte[] buffer = new byte[instr.available()];
                if (instr.read(buffer) > 0) {
                    // The bytes are decoded as UTF-8 before parsing, so the resource must be UTF-8
                    // JSON.
                    String res = EncodingUtils.getString(buffer, "UTF-8");
                    defaultServerInfo = new JSONObject(res);
                } else {
                    defaultServerInfo = new JSONObject();
                }
            } catch (IOException | JSONException e) {
                // Storing an empty object rather than null still satisfies the length check above,
                // so later calls retry the load.
                defaultServerInfo = new JSONObject();
                e.printStackTrace();
            } finally {
                if (null != instr) {
                    try {
                        instr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        return defaultServerInfo;
    }

    /**
     * Falls back to the adstaturl default when the field is null or empty, then removes one
     * trailing slash from the returned copy only, e.g. host/stat/ gives host/stat. optString
     * returns an empty string for a missing key, so endsWith never sees null.
     */
    public String getAdstaturl() {
        if (TextUtils.isEmpty(adstaturl)) {
            adstaturl = getDefaultServerInfo().optString("adstaturl");
        }

        if (adstaturl.endsWith("/")) {
            int index = adstaturl.length() - 1;
            return adstaturl.substring(0, index);
        }

        return adstaturl;
    }

    public String getAgreementurl() {
        if (null == agreementurl) {
            agreementurl = getDefaultServerInfo().optString("agreementurl");
        }
        // The locale suffix is rebuilt on every call from the current configuration, e.g. language
        // zh and country CN give ?locale=zh_CN, and an empty country gives ?locale=zh_.
        return agreementurl + "?locale=" + ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getLanguage()
                + "_" + ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Tests only for null, so an empty string from the server is returned as is.
     */
    public String getApp_act() {
        if (null == app_act) {
            app_act = getDefaultServerInfo().optString("app_act");
        }
        return app_act;
    }

    /**
     * Gson maps these two fields by their own names because they carry no SerializedName
     * annotation.
     */
    private String adstaturl;
    public String app_act;

    public String getAppnorthurl() {
        if (TextUtils.isEmpty(appnorthurl)) {
            // Logs only when the server left the value null or empty, just before the default is
            // used.
            Log.d("ServerInfo", "appnorthurl is null");
            appnorthurl = getDefaultServerInfo().optString("appnorthurl");
        }
        return appnorthurl;
    }

    /**
     * Reads the default under app-res, the same key the SerializedName annotation uses for the
     * server JSON.
     */
    public String getAppres() {
        if (null == app_res) {
            app_res = getDefaultServerInfo().optString("app-res");
        }
        return app_res;
    }

    /**
     * Trims one trailing slash like getAdstaturl and logs when the default is used; the stored
     * field keeps its slash.
     */
    public String getBaseDeviceImageUrl() {
        if (TextUtils.isEmpty(base_device_image_url)) {
            Log.d("ServerInfo", "base_device_image_url is null");
            base_device_image_url = getDefaultServerInfo().optString("base_device_image_url");
        }

        if (base_device_image_url.endsWith("/")) {
            int index = base_device_image_url.length() - 1;
            return base_device_image_url.substring(0, index);
        }

        return base_device_image_url;
    }

    public String getCamofflinehelpurl() {
        if (null == camofflinehelpurl) {
            camofflinehelpurl = getDefaultServerInfo().optString("camofflinehelpurl");
        }
        return camofflinehelpurl;
    }

    /**
     * The default key is cloud_storage_disclaimer, matching the annotation, and the locale query
     * is added as in getAgreementurl.
     */
    public String getCloudStorageDisclaimer() {
        if (null == cloudStorageDisclaimer) {
            cloudStorageDisclaimer = getDefaultServerInfo().optString("cloud_storage_disclaimer");
        }
        return cloudStorageDisclaimer + "?locale=" + ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getLanguage()
                + "_" + ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getCountry();
    }

    public String getCloudstoragehelpurl() {
        if (null == cloudstoragehelpurl) {
            cloudstoragehelpurl = getDefaultServerInfo().optString("cloudstoragehelpurl");
        }
        return cloudstoragehelpurl + "?locale=" + ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getLanguage()
                + "_" + ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getCountry();
    }

    /**
     * An empty or missing value takes the default, and the returned copy loses one trailing slash.
     */
    public String getCloudstorageurl() {
        if (TextUtils.isEmpty(cloudstorageurl)) {
            cloudstorageurl = getDefaultServerInfo().optString("cloudstorageurl");
        }

        if (cloudstorageurl.endsWith("/")) {
            int index = cloudstorageurl.length() - 1;
            return cloudstorageurl.substring(0, index);
        }

        return cloudstorageurl;
    }

    public String getClouduploadurl() {
        if (null == clouduploadurl) {
            clouduploadurl = getDefaultServerInfo().optString("clouduploadurl");
        }
        return clouduploadurl;
    }

    public String getCommonResourceBasePath() {
        if (TextUtils.isEmpty(commonResourceBasePath)) {
            commonResourceBasePath = getDefaultServerInfo().optString("commonResourceBasePath");
        }
        return commonResourceBasePath;
    }

    /**
     * Falls back to the disUrl key, not to appRDUrl, which is the key that server data uses for
     * this field.
     */
    public String getDisUrl() {
        if (TextUtils.isEmpty(disUrl)) {
            disUrl = getDefaultServerInfo().optString("disUrl");
        }
        return disUrl;
    }

    public String getEmcurl() {
        if (TextUtils.isEmpty(emcurl)) {
            emcurl = getDefaultServerInfo().optString("emcurl");
        }

        if (emcurl.endsWith("/")) {
            int index = emcurl.length() - 1;
            return emcurl.substring(0, index);
        }
        return emcurl;
    }

    /**
     * Looks up the emcurlSCP2 default but stores it in the emcurl field, so if getEmcurl or
     * setEmcurl already filled emcurl, that value is returned instead.
     */
    public String getEmcurlSCP2() {
        if (TextUtils.isEmpty(emcurl)) {
            emcurl = getDefaultServerInfo().optString("emcurlSCP2");
        }

        if (emcurl.endsWith("/")) {
            int index = emcurl.length() - 1;
            return emcurl.substring(0, index);
        }
        return emcurl;
    }

    public String getExperiencecameraurl() {
        if (TextUtils.isEmpty(experiencecameraurl)) {
            experiencecameraurl = getDefaultServerInfo().optString("experiencecameraurl");
        }
        return experiencecameraurl;
    }

    public String getForumurl() {
        if (null == forumurl) {
            forumurl = getDefaultServerInfo().optString("forumurl");
        }
        return forumurl;
    }

    public String getGetlockbusinessurl() {
        if (TextUtils.isEmpty(getlockbusinessurl)) {
            getlockbusinessurl = getDefaultServerInfo().optString("getlockbusinessurl");
        }
        return getlockbusinessurl;
    }

    /**
     * Null check only: an empty h5localurl from the server is kept rather than replaced.
     */
    public String getH5LocalUrl() {
        if (null == h5localurl) {
            h5localurl = getDefaultServerInfo().optString("h5localurl");
        }
        return h5localurl;
    }

    public String getHcmurl() {
        if (TextUtils.isEmpty(hcmurl)) {
            hcmurl = getDefaultServerInfo().optString("hcmurl");
        }

        if (hcmurl.endsWith("/")) {
            int index = hcmurl.length() - 1;
            return hcmurl.substring(0, index);
        }

        return hcmurl;
    }

    /**
     * Unlike the other trimming getters, this writes the trimmed value back into helpurl, so later
     * calls see the stored form before the locale query is appended.
     */
    public String getHelpurl() {
        if (null == helpurl) {
            helpurl = getDefaultServerInfo().optString("helpurl");
        }

        if (helpurl.endsWith("/")) {
            int index = helpurl.length() - 1;
            helpurl = helpurl.substring(0, index);
        }

        return helpurl + "?locale=" + ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getLanguage()
                + "_" + ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getCountry();
    }

    public String getHomecare_apprls_android() {
        if (TextUtils.isEmpty(homecare_apprls_android)) {
            homecare_apprls_android = getDefaultServerInfo().optString("homecare_apprls_android");
        }
        return homecare_apprls_android;
    }

    public String getInsuranceurl() {
        if (TextUtils.isEmpty(insuranceurl)) {
            insuranceurl = getDefaultServerInfo().optString("insuranceurl");
        }
        return insuranceurl;
    }

    /**
     * Same fallback and slash trim as getAdstaturl; the stored field keeps any trailing slash.
     */
    public String getM3u8url() {
        if (TextUtils.isEmpty(m3u8url)) {
            m3u8url = getDefaultServerInfo().optString("m3u8url");
        }

        if (m3u8url.endsWith("/")) {
            int index = m3u8url.length() - 1;
            return m3u8url.substring(0, index);
        }

        return m3u8url;
    }

    /**
     * Returns 0 when the value is null, empty or not a valid integer, e.g. 12 gives 12 and 1.2
     * gives 0 through the caught exception.
     */
    public int getNewPrivacyVersion() {
        if (!TextUtils.isEmpty(newPrivacyVersion)) {
            try {
                return Integer.parseInt(newPrivacyVersion);
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Appends a fixed osname query after an optional slash trim, e.g. notice/ and notice both give
     * notice?osname=android.
     */
    public String getNotice_all() {
        if (TextUtils.isEmpty(notice_all)) {
            notice_all = getDefaultServerInfo().optString("notice_all");
        }

        if (notice_all.endsWith("/")) {

            int index = notice_all.length() - 1;
            return notice_all.substring(0, index) + "?osname=android";
        }
        return notice_all + "?osname=android";
    }

    /**
     * The camel-case field is bound to the lower-case key officialnoticeurl, and the default
     * lookup uses that same key.
     */
    public String getOfficialNoticeURL() {
        if (TextUtils.isEmpty(officialNoticeURL)) {
            officialNoticeURL = getDefaultServerInfo().optString("officialnoticeurl");
        }
        return officialNoticeURL;
    }

    public String getOnlinestoretmallurl() {
        if (null == onlinestoretmallurl) {
            onlinestoretmallurl = getDefaultServerInfo().optString("onlinestoretmallurl");
        }
        return onlinestoretmallurl;
    }

    public String getPrivacyUrl() {
        if (null == privacyUrl) {
            privacyUrl = getDefaultServerInfo().optString("privacyUrl");
        }
        return privacyUrl + "?locale=" + ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getLanguage()
                + "_" + ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Returns 0 only when the field is null; otherwise the result is Integer.parseInt of the
     * stored string, with no catch in this method.
     */
    public int getPrivacyVersion() {
        if (privacyVersion != null) {
            return Integer.parseInt(privacyVersion);
        } else {
            return 0;
        }
    }

    public String getPubcamappurl() {
        if (null == pubcamappurl) {
            pubcamappurl = getDefaultServerInfo().optString("pubcamappurl");
        }
        return pubcamappurl;
    }

    public String getPubcamvcodetimeoutfaqurl() {
        if (null == pubcamvcodetimeoutfaqurl) {
            pubcamvcodetimeoutfaqurl = getDefaultServerInfo().optString("pubcamvcodetimeoutfaqurl");
        }
        // The locale query is appended after the fallback, with no slash trim first.
        return pubcamvcodetimeoutfaqurl + "?locale=" + ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getLanguage()
                + "_" + ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getCountry();
    }

    public String getQqhelpurl() {
        if (null == qqhelpurl) {
            qqhelpurl = getDefaultServerInfo().optString("qqhelpurl");
        }
        return qqhelpurl;
    }

    public String getRouter_device_image() {
        if (TextUtils.isEmpty(router_device_image)) {
            router_device_image = getDefaultServerInfo().optString("router_device_image");
        }
        return router_device_image;
    }

    public String getRouterreportcardurl() {
        if (TextUtils.isEmpty(routerreportcardurl)) {
            routerreportcardurl = getDefaultServerInfo().optString("routerreportcardurl");
        }

        if (!routerreportcardurl.startsWith("http")) {
            routerreportcardurl = "https://" + routerreportcardurl;
        }

        return routerreportcardurl;
    }

    public String getSplashadurl() {
        if (null == splashadurl) {
            splashadurl = getDefaultServerInfo().optString("splashadurl");
        }
        return splashadurl;
    }

    public String getVshareurl() {
        if (TextUtils.isEmpty(vshareurl)) {
            vshareurl = getDefaultServerInfo().optString("vshareurl");
        }
        return vshareurl;
    }

    public String getZteQqhelpurl() {
        if (null == zteqqhelpurl) {
            zteqqhelpurl = getDefaultServerInfo().optString("zteqqhelpurl");
        }
        return zteqqhelpurl;
    }

    /**
     * Null check only, so an empty server value is kept; a trailing slash is removed from the
     * returned copy, not from the field.
     */
    public String getZtemall() {
        if (null == ztemall) {
            ztemall = getDefaultServerInfo().optString("ztemall");
        }

        if (ztemall.endsWith("/")) {
            int index = ztemall.length() - 1;
            return ztemall.substring(0, index);
        }

        return ztemall;
    }

    /**
     * Returns the field with no default fallback, so it stays null unless the server JSON or a
     * caller supplied it.
     */
    public String getAppnorthurlv1() {
        return appnorthurlv1;
    }

    /**
     * Does not store the default: each call with an empty field reads homehosturl from the cached
     * default object again.
     */
    public String getHomehostURL() {
        return TextUtils.isEmpty(homehosturl) ? getDefaultServerInfo().optString("homehosturl") : homehosturl;
    }

    /**
     * Same non-caching fallback as getHomehostURL, using the ifttturl key.
     */
    public String getIFTTTURL() {
        return TextUtils.isEmpty(ifttturl) ? getDefaultServerInfo().optString("ifttturl") : ifttturl;
    }

    /**
     * No fallback here, unlike most getters; the result may be null.
     */
    public String getRemotediagnosis_privacy() {
        return remotediagnosis_privacy;
    }

    public String getRmtaddress() {
        return rmtaddress;
    }

    public String getRouter_ability() {
        return router_ability;
    }

    /**
     * Returns the array field directly, with no default fallback.
     */
    public String[] getStunservers() {
        return stunservers;
    }


    /**
     * Setters replace the field only. Passing null makes the matching getter use the default
     * again, and for getters that test with isEmpty, an empty string does too.
     */
    public void setAdstaturl(String adstaturl) {
        this.adstaturl = adstaturl;
    }

    public void setApp_act(String app_act) {
        this.app_act = app_act;
    }

    public void setAppres(String app_res) {
        this.app_res = app_res;
    }

    public void setCloudStorageDisclaimer(String cloudStorageDisclaimer) {
        this.cloudStorageDisclaimer = cloudStorageDisclaimer;
    }

    public void setCloudstorageurl(String cloudstorageurl) {
        this.cloudstorageurl = cloudstorageurl;
    }

    public void setCommonResourceBasePath(String commonResourceBasePath) {
        this.commonResourceBasePath = commonResourceBasePath;
    }

    /**
     * This value feeds both getEmcurl and getEmcurlSCP2, since they share the field.
     */
    public void setEmcurl(String emcurl) {
        this.emcurl = emcurl;
    }

    public void setGetlockbusinessurl(String getlockbusinessurl) {
        this.getlockbusinessurl = getlockbusinessurl;
    }

    public void setHcmurl(String hcmurl) {
        this.hcmurl = hcmurl;
    }

    public void setInsuranceurl(String insuranceurl) {
        this.insuranceurl = insuranceurl;
    }

    public void setNotice_all(String notice_all) {
        this.notice_all = notice_all;
    }

    public void setOfficialNoticeURL(String officialNoticeURL) {
        this.officialNoticeURL = officialNoticeURL;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    /**
     * Stores the raw string that getPrivacyVersion later parses with Integer.parseInt.
     */
    public void setPrivacyVersion(String privacyVersion) {
        this.privacyVersion = privacyVersion;
    }

    public void setRemotediagnosis_privacy(String remotediagnosis_privacy) {
        this.remotediagnosis_privacy = remotediagnosis_privacy;
    }

    public void setRouter_ability(String router_ability) {
        this.router_ability = router_ability;
    }

    public void setRouter_device_image(String router_device_image) {
        this.router_device_image = router_device_image;
    }

    public void setZtemall(String ztemall) {
        this.ztemall = ztemall;
    }

}
