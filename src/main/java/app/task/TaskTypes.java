/*
 * Defines the numeric test-type ids and maps between three forms of a type: its id, an internal
 * code name and a display name. getTypeName turns an id into the code name, and getDisplayName
 * turns it into the display name. getTypeCode maps a display name back to the code name, so for
 * each of the fifteen ids getTypeCode(getDisplayName(t)) equals getTypeName(t). Any input none of
 * the switches knows yields "".
 */
package app.task;

public
class TaskTypes
{
    public static final int TYPE_BROWSER  = 1;
    public static final int TYPE_VIDEO    = 2;
    public static final int TYPE_DNS      = 3;
    public static final int TYPE_PING     = 4;
    public static final int TYPE_SPEED    = 5;
    public static final int TYPE_TRACE    = 6;
    public static final int TYPE_FILEDOWN = 7;
    public static final int TYPE_WLAN     = 8;
    public static final int TYPE_PROCOTOL = 9;
    /**
     * Ids are not contiguous. 10 to 15 are unassigned, and TYPE_WLANSCAN (16) lies below TYPE_AUTO
     * (17).
     */
    public static final int TYPE_AUTO     = 17;
    public static final int TYPE_AUTOWIFI = 18;
    public static final int TYPE_WLANSCAN = 16;
    public static final int TYPE_DIG      = 19;
    public static final int TYPE_SERVER_MATCH = 33;
    public static final int TYPE_GAME     = 35;

    public static final
    String getTypeCode(String v)
    {
        String code="";
        // A string switch matches exactly and case-sensitively, so "DNS" or "Ping" give "". A null
        // v throws NullPointerException. For example, getTypeCode(getDisplayName(TYPE_AUTOWIFI))
        // gives "autowifi".
        switch (v){
            case "网页测速": code=/*1*/"browser";break;
            case "视频测速": code=/*2*/"video";break;
            case "dns": code=/*3*/"dns";break;
            case "ping":code=/*4*/"ping";break;
            case "带宽测速": code=/*5*/"speedtest";break;
            case "traceroute": code=/*6*/"traceroute";break;
            case "文件下载": code=/*7*/"filedown";break;
            case "wlan": code=/*8*/"wlan";break;
            case "appprocotol": code=/*9*/"appprocotol";break;
            case "游戏测试": code= /*35*/"game";break;
            case "server_match": code=/*33*/"server_match";break;
            case "自动测试": code=/*17*/"auto";break;
            case "WIFI测试": code=/*18*/"autowifi";break;
            case "覆盖测试": code=/*16*/"wlanscan";break;
            case "dig": code=/*19*/"dig";break;
        }
        return code;
    }

    public static final
    String getTypeName(int type)
    {
        String name = "";

        // Code names need not match the constant names, e.g. getTypeName(5) gives "speedtest". An
        // unassigned id such as 10 gives "".
        switch (type)
        {
            case TYPE_BROWSER   : name="browser";break;
            case TYPE_PING      : name="ping";break;
            case TYPE_VIDEO     : name="video";break;
            case TYPE_DNS       : name="dns";break;
            case TYPE_TRACE     : name="traceroute";break;
            case TYPE_SPEED     : name="speedtest";break;
            case TYPE_FILEDOWN  : name="filedown";break;
            case TYPE_WLAN      : name="wlan";break;
            case TYPE_AUTO      : name="auto";break;
            case TYPE_AUTOWIFI  : name="autowifi";break;
            case TYPE_WLANSCAN  : name="wlanscan";break;
            case TYPE_GAME      : name="game";break;
            case TYPE_DIG       : name="dig";break;
            case TYPE_SERVER_MATCH: name="server_match";break;
            case TYPE_PROCOTOL:     name="appprocotol";break;

        }

        return name;
    }

public static final String getDisplayName(final int type) {
// Some types reuse their code name as display name, such as dns, ping, traceroute, wlan,
// appprocotol, dig and server_match. The others get a distinct label that getTypeCode maps back.
switch (type) {
case TYPE_BROWSER:/* 1 */return "网页测速";
case TYPE_VIDEO:/* 2 */return "视频测速";
case TYPE_DNS:/* 3 */return "dns";
case TYPE_PING:/* 4 */return "ping";
case TYPE_SPEED:/* 5 */return "带宽测速";
case TYPE_TRACE:/* 6 */return "traceroute";
case TYPE_FILEDOWN:/* 7 */return "文件下载";
case TYPE_WLAN:/* 8 */return "wlan";
case TYPE_PROCOTOL:/* 9 */return "appprocotol";
case TYPE_AUTO:/* 17 */return "自动测试";
case TYPE_AUTOWIFI:/* 18 */return "WIFI测试";
case TYPE_WLANSCAN:/* 16 */return "覆盖测试";
case TYPE_DIG:/* 19 */return "dig";
case TYPE_GAME:/* 35 */return "游戏测试";
case TYPE_SERVER_MATCH:/* 33 */return "server_match";
default:
break;
}
return "";
}

}
