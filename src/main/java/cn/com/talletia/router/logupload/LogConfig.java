/*
 * Holds the logging and crash-log upload settings as mutable fields with plain getters and
 * setters; every field starts with a default, and each setter replaces it without checking the
 * value. The log upload interface takes an instance of this class with each crash-log upload call.
 */
package cn.com.talletia.router.logupload;

/**
 * 日志配置: the log file names, sizes and ages, and the hosts of the crash-log server.
 * Sizes are bytes, the alive time is seconds.
 */
public class LogConfig {
    private String appName = "iPartner";
    private String namePrefix = "mf";
    private boolean openConsole = true;
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes, 2 MiB per log file; the L suffix makes the product a
     * long.
     */
    private long maxFileSize = 2L * 1024 * 1024;
    private long maxFileCount = 10;
    /**
     * 7 × 24 × 60 × 60 = 604,800 seconds, seven days.
     */
    private long maxAliveTime = 7L * 24 * 60 * 60;
    private String publicKey = "";
    private boolean testEnv = false;
    /**
     * The class holds both hosts and never picks one by testEnv; whoever reads the config makes
     * that choice.
     */
    private String crashTestHost = "https://test.api.example:443/frame-logs/crashLog/";
    private String crashProdHost = "https://api.example:443/frame-logs/crashLog/";

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getNamePrefix() { return namePrefix; }
    public void setNamePrefix(String namePrefix) { this.namePrefix = namePrefix; }
    public boolean getOpenConsole() { return openConsole; }
    public void setOpenConsole(boolean openConsole) { this.openConsole = openConsole; }
    public long getMaxFileSize() { return maxFileSize; }
    public void setMaxFileSize(long maxFileSize) { this.maxFileSize = maxFileSize; }
    public long getMaxFileCount() { return maxFileCount; }
    public void setMaxFileCount(long maxFileCount) { this.maxFileCount = maxFileCount; }
    public long getMaxAliveTime() { return maxAliveTime; }
    public void setMaxAliveTime(long maxAliveTime) { this.maxAliveTime = maxAliveTime; }
    public String getPublicKey() { return publicKey; }
    public void setPublicKey(String publicKey) { this.publicKey = publicKey; }
    public boolean getTestEnv() { return testEnv; }
    public void setTestEnv(boolean testEnv) { this.testEnv = testEnv; }
    public String getCrashTestHost() { return crashTestHost; }
    public void setCrashTestHost(String crashTestHost) { this.crashTestHost = crashTestHost; }
    public String getCrashProdHost() { return crashProdHost; }
    public void setCrashProdHost(String crashProdHost) { this.crashProdHost = crashProdHost; }
}
