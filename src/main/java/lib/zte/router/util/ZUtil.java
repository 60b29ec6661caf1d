/*
 * Static helpers used across the library: JSON array editing, string padding and length counting,
 * IPv4 and MAC address text, password strength rating with an input filter for password fields,
 * dp/px conversion, and typed extraction of objects carried in Message.obj. The methods share no
 * state and each works only on its own arguments.
 */
package lib.zte.router.util;

import android.content.Context;
import android.os.Message;
import android.text.method.NumberKeyListener;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.zte.base.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class ZUtil {

    /**
     * Json数组中删除指定位置数据
     *
     * @return
     */
    public static JSONArray JsonArrayRemove(JSONArray array, int index) {
        // A new array is always returned and the input is left unchanged; a negative index yields
        // an empty array.
        JSONArray removeedJosnArr = new JSONArray();
        if (index < 0) {
            return removeedJosnArr;
        }
        // An index equal to length passes and copies every element. An index above length returns
        // an empty array. Elements of any type are kept. Example: [a,b,c] with index 1 gives
        // [a,c].
        if (index > array.length()) {
            return removeedJosnArr;
        }
        for (int i = 0; i < index; i++) {
            try {
                removeedJosnArr.put(array.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = index + 1; i < array.length(); i++) {
            try {
                removeedJosnArr.put(array.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return removeedJosnArr;
    }

    /**
     * 不足2位，前面补0
     *
     * @param s
     * @return
     */
    public static String format(String s) {
        // Only one-character strings are padded: "7" becomes "07", while "" and "123" come back
        // unchanged.
        String result = s;
        if (s.length() == 1) {
            result = "0" + s;
        }
        return result;
    }

    /**
     * Format the ip
     */
    public static String intToIp(int i) {

        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);

    }


    /**
     * 获取当前手机系统中的MAC地址
     *
     * @param context
     * @return
     */
    public static String getMyMacAddr(Context context) {
        String macSerial = "";
        try {
            List<NetworkInterface> ints = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : ints) {
                // if the network interface is not wlan, then skip it
                if (!intf.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] mac;
                mac = intf.getHardwareAddress();
                if (mac == null)
                 {
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Each byte becomes two upper-case hex digits plus a colon, and the trailing
                    // colon is removed below, giving text like AA:BB:CC:DD:EE:FF.
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                macSerial = buf.toString();
                break;
            }
        } catch (Exception e) {

        }

        return macSerial;
    }


    /**
     * 计算字符串长度：中文等全角字符按4计，其他字符按1计
     */
    public static Integer transCn2En(String s) {
        String reg = "[\u0391-\uFFE5]";
        Integer count = 0;
        for (int i = 0; i < s.length(); i++) {
            String character = s.substring(i, i + 1);
            // Each character inside the class range adds 4 and any other adds 1: "ab" counts 2,
            // and "a" followed by one such character counts 5.
            if (character.matches(reg)) {
                count += 4;
            } else {
                count += 1;
            }
        }
        return count;
    }


    /**
     *  1，密码长度不小于n
     *  2，数字，大小字母，键盘上有的特殊字符，其中大于等于3种匹配到
     *  3，数字，大小字母，键盘上有的特殊字符，其中只有两种有
     *  4，弱密码
     * @param source 密码
     * @param n 密码最短位数
     * @return
     */
    public static int getPasswordStrength(String source,int n) {
        int strong = 2;
        int medium = 1;
        int weak = 0;
        // Returns 2 for strong, 1 for medium and 0 for weak; null or shorter than n is weak before
        // any pattern runs.
        if (source == null || source.length() < n) {
            return weak;
        }
        /** 首先将其中某些特殊字符替换为@ **/
        String temp_source = source.replace('+', '@').replace('[', '@').
                replace(']', '@').replace('\\', '@').replace('|', '@')
                .replace('{', '@').replace('}', '@').replace('_', '@')
                .replace('^', '@');

        // Letters of either case, digits and printable punctuation form three classes; the
        // lookaheads reject text made of only one or only two classes, so this matches only when
        // all three appear, e.g. "abc123!".
        String PASSWORD_CHECK_2 = "^" + "(?![a-zA-Z]+$)(?!\\d+$)(?![\\x21-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7E]+$)" +
                "(?![a-zA-Z\\d]+$)" + "(?![a-zA-Z\\x21-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7E]+$)" + "(?![\\d\\x21-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7E]+$)" + "[a-zA-Z\\d\\x21-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7E]+$";
        // Matches when at least two classes appear, e.g. "abc123"; a single class such as
        // "abcdef", or any character outside the three classes such as a space, fails both
        // patterns and gives weak.
        String PASSWORD_CHECK_3 = "^" + "(?![a-zA-Z]+$)(?!\\d+$)(?![\\x21-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7E]+$)" + "[a-zA-Z\\d\\x21-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7E]+$";

        Pattern checkPwd2 = Pattern.compile(PASSWORD_CHECK_2);
        Pattern checkPwd3 = Pattern.compile(PASSWORD_CHECK_3);
        Matcher matcher = checkPwd2.matcher(temp_source);
        if (matcher.matches()) {
            LogUtils.logd("tltest", "密码强");
            return strong;//同时存在以3类字符及以上
        } else if (checkPwd3.matcher(temp_source).matches()) {
            LogUtils.logd("tltest", "密码中");
            return medium;
        } else
            LogUtils.logd("tltest", "密码弱");
        return weak;
    }

    /**
     * Limits password input to acceptedChars; the default set is digits, both letter cases and
     * keyboard punctuation, and getInputType returns -1 unless another type is given.
     */
    public static class MyPasswordCheckListenter extends NumberKeyListener {
        public int inputType;

        public String acceptedChars;

        public MyPasswordCheckListenter() {
            inputType = -1;
            acceptedChars = "0123456789"
                    + "abcdefghijklmnopqrstuvwxyz"
                    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                    + "~!@#$%^&*()_+`-={}|[]\\:\";',./<>?";
        }

        public MyPasswordCheckListenter(int inputType, String acceptedChars) {
            this.inputType = inputType;
            this.acceptedChars = acceptedChars;
        }

        @Override
        public char[] getAcceptedChars() {
            return acceptedChars.toCharArray();
        }

        public int getInputType() {
            return inputType;
        }
    }

    /**
     * 值转换
     *
     * @param value
     * @return
     */
    public static int px2dip(Context context, float value) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for positive values: 15 px at density
        // 2.0 gives 7.5 + 0.5, so 8 dp.
        return (int) (value / scale + 0.5f);
    }

    /**
     * 值转换
     *
     * @param value
     * @return
     */
    public static int dip2px(Context context, float value) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding: 10 dp at density 1.5 gives 15.5, so 15 px.
        return (int) (value * scale + 0.5f);
    }

    /**
     * 获取消息发生时候的ZResult
     *
     * @param msg
     * @return
     */
    public static ZNetResult getZNetResultFromMsg(Message msg) {
        // Subclasses of ZNetResult are accepted too; any other object or a null message gives
        // null.
        if (msg != null && msg.obj != null && ZNetResult.class.isAssignableFrom(msg.obj.getClass())) {
            return (ZNetResult) msg.obj;
        } else {
            return null;
        }
    }

    /**
     * 获取消息发生时候的ZUserTips
     *
     * @param msg
     * @return
     */
    public static ZUserTips getUserTipsFromMsg(Message msg) {
        if (msg != null && msg.obj != null) {
            return (ZUserTips) msg.obj;
        } else {
            return null;
        }
    }

    /**
     * 获取当前事件动作EventObject
     *
     * @param msg
     * @return
     */
    public static EventObject getEventFromMsg(Message msg) {
        // Same type check as getZNetResultFromMsg, for EventObject and its subclasses.
        if (msg != null && msg.obj != null && EventObject.class.isAssignableFrom(msg.obj.getClass())) {
            return (EventObject) msg.obj;
        } else {
            return null;
        }
    }

    /**
     * 获取字符串对应占用字节个数数量
     *
     * @param param
     * @return
     */
    public static int getLengthStringToByte(String param) {
        int byteCount = 0;
        if (param == null) {
            return 0;
        }
        // Counts bytes in the platform default charset, so for non-ASCII text the result depends
        // on that encoding; null gives 0.
        byte[] bytes = param.getBytes();
        if (bytes != null) {
            byteCount = bytes.length;
        }
        return byteCount;
    }
}
