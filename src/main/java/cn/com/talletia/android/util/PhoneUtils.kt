/*
 * Wraps phone facilities: system properties read by reflection, build and app version data,
 * TelephonyManager queries, and launching the SMS, call and dial screens. Each launcher builds an
 * implicit intent and asks isIntentHandled whether any activity accepts it. It starts the intent
 * with FLAG_ACTIVITY_NEW_TASK only when one does, and returns whether it launched. Reflection and
 * package lookup failures become an empty string instead of an exception.
 */
package cn.com.talletia.android.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager

import androidx.annotation.RequiresPermission

/**
 * 手机相关工具类
 *
 */
object PhoneUtils {
    /**
     * 获取相关系统属性
     */
    fun getSystemProperty(key: String) = try {
        // Calls the hidden SystemProperties.get(key, default) by reflection with an empty default;
        // the method is static, so the receiver passed to invoke is ignored, and any lookup or
        // cast failure yields "".
        val c = Class.forName("android.os.SystemProperties")
        c.getMethod("get", String::class.java, String::class.java)
                .invoke(c, key, "") as String
    } catch (e: Exception) {
        ""
    }

    /**
     * 获取手机型号
     */
    fun getSystemModel(): String = Build.MODEL

    /**
     * 获取系统版本信息
     */
    fun getSystemVersion(): String = Build.VERSION.RELEASE

    /**
     * 获取当前应用版本信息
     */
    fun getVersion(context: Context): String = try {
        val pm = context.packageManager
        // Looks up this app's own package; a failed lookup prints the stack trace and returns "".
        val pi = pm.getPackageInfo(context.packageName, 0)
        pi.versionName
    } catch (e: Exception) {
        e.printStackTrace()
        ""

    }

    /**
     * 判断是否属于android 手机
     */
    fun isPhone(context: Context) = getTelephonyManager(context).phoneType != TelephonyManager.PHONE_TYPE_NONE

    /**
     * Intent 是否能被处理
     *
     * @param context Android Context
     * @param intent 意图
     */
    fun isIntentHandled(context: Context, intent: Intent): Boolean {
        // 检查是否有APP 注册
        val list = context.packageManager
                .queryIntentActivities(
                        intent,
                        PackageManager.MATCH_DEFAULT_ONLY
                )
        // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, which startActivity
        // needs to resolve an implicit intent, so true means at least one activity can take this
        // launch.
        return list.isNotEmpty()
    }

    /**
     * 打开发送短信界面
     *
     * @param context Android Context
     * @param phoneNumber 电话号码
     * @param content 短信内容
     * @return true 成功打开短信界面, 否则返回false
     */
    fun sendSms(context: Context, phoneNumber: String, content: String): Boolean {
        // For phoneNumber "12345" the URI is "smsto:12345"; the number is inserted unencoded.
        val sendIntent = Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:$phoneNumber"))
        if (PhoneUtils.isIntentHandled(context, sendIntent)) {
            // The message goes in the "sms_body" extra, which SMS apps read to prefill the text.
            sendIntent.putExtra("sms_body", content)
            // FLAG_ACTIVITY_NEW_TASK lets the launch work when context is not an Activity, such as
            // an application context.
            context.startActivity(sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        }
        return false
    }

    /**
     * 获取TelephonyManager对象
     */
    fun getTelephonyManager(context: Context) =
            context.applicationContext.getSystemService(
                    Context.TELEPHONY_SERVICE
            ) as TelephonyManager


    /**
     * 获取sim卡运营商
     */
    fun getSimOperatorByMnc(context: Context): String = getTelephonyManager(context).simOperator?.let {
        // simOperator is the SIM's MCC+MNC string. Listed codes map to a carrier name, and any
        // other code comes back unchanged, so "99999" returns "99999". A null operator gives "".
        when (it) {
            "46000", "46002", "46007", "46020" -> "中国移动"
            "46001", "46006", "46009" -> "中国联通"
            "46003", "46005", "46011" -> "中国电信"
            else -> it
        }
    } ?: ""


    /**
     * 获取手机类型
     *
     * @param context Android Context
     *
     * @see android.telephony.TelephonyManager.PHONE_TYPE_NONE
     * @see android.telephony.TelephonyManager.PHONE_TYPE_GSM
     * @see android.telephony.TelephonyManager.PHONE_TYPE_CDMA
     *
     * @return 0: 非手机, 1: GSM, GPRS, EDGE等, 2: CDMA EVDO等
     */
    fun getPhoneType(context: Context): Int {
        return getTelephonyManager(context).phoneType
    }


    /**
     * 拨打电话
     *
     * @param context Android Context
     * @param phoneNumber 电话
     */
    @RequiresPermission(Manifest.permission.CALL_PHONE)
    fun call(context: Context, phoneNumber: String): Boolean {
        // ACTION_CALL places the call at once and needs the CALL_PHONE permission at runtime,
        // unlike ACTION_DIAL in dial.
        val intent = Intent(Intent.ACTION_CALL,
                Uri.parse("tel:$phoneNumber"))
        if (PhoneUtils.isIntentHandled(context, intent)) {
            context.startActivity(
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    )
            )
            return true
        }
        return false
    }

    /**
     * 拨号
     *
     * @param context Android Context
     * @param phoneNumber 电话
     */
    fun dial(context: Context, phoneNumber: String): Boolean {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        val intent = Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:$phoneNumber"))
        if (PhoneUtils.isIntentHandled(context, intent)) {
            context.startActivity(
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    )
            )
            return true
        }
        return false
    }
}
