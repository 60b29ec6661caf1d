/*
 * Maps the engine's integer result codes to fixed Chinese display texts; format and codeToText are
 * the same lookup under other names, and DigResult reaches it through format.
 */
package app.speedtest.model;

/**
 * Texts of the engine's result codes.
 */
public class DurationFormatter {
    /**
     * Zero is success and -1 is not finished; any code not listed falls to the default, which puts
     * the number after a fixed prefix, so 404 ends in 404.
     */
    public static String describeCode(int code) {
        switch (code) {
            case 0: return "成功";
            case -1: return "未完成";
            case 108: return "网络不可用";
            case 109: return "流量超出上限";
            case 110: return "获取运营商失败";
            case 111: return "正在获取运营商";
            case 113: return "网络类型未知";
            case 118: return "请设置测试场所";
            case 121: return "服务器请求失败";
            case 122: return "服务器列表无效";
            case 130: return "连接测速服务器失败";
            case 131: return "测速服务器无应答";
            case 132: return "测速服务器拒绝";
            case 133: return "测速服务器繁忙";
            case 134: return "测速服务器校验失败";
            case 137: return "下载无数据";
            case 138: return "上传无数据";
            case 139: return "服务器匹配失败";
            case 201: return "域名不存在";
            case 202: return "域名解析暂时失败";
            case 203: return "域名解析失败";
            case 990: return "测试已取消";
            case 991: return "未初始化";
            case 992: return "正在测试";
            case 999: return "测试失败";
            default: return "错误码" + code;
        }
    }

    public static String format(int code) {
        return describeCode(code);
    }

    public static String codeToText(int code) {
        return describeCode(code);
    }
}
