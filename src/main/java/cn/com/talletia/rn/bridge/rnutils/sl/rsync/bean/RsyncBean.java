/*
 * Mutable holder for one device's rsync settings: access type, password, and the local TF and NAS
 * store paths. RsyncDBHelper fills it when it reads a row and takes it when it writes one.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.rsync.bean;

public class RsyncBean
{
    /**
     * 设备接入类型
     */
    private int deviceAccessType;
    /**
     * 设备密码
     */
    private String password;
    /**
     * 本地TF存储位置
     */
    private String localTFStorePath;
    /**
     * 本地NAS存储位置
     */
    private String localNASStorePath;

    public int getDeviceAccessType()
    {
        return deviceAccessType;
    }

    public String getLocalNASStorePath()
    {
        return localNASStorePath;
    }

    public String getLocalTFStorePath()
    {
        return localTFStorePath;
    }

    /**
     * Returns the password in plain form; RsyncDBHelper applies AESHelper.encode before storing it
     * and AESHelper.decode after reading it.
     */
    public String getPassword()
    {
        return password;
    }

    public void setDeviceAccessType(int deviceAccessType)
    {
        this.deviceAccessType = deviceAccessType;
    }

    public void setLocalNASStorePath(String localNASStorePath)
    {
        this.localNASStorePath = localNASStorePath;
    }

    public void setLocalTFStorePath(String localTFStorePath)
    {
        this.localTFStorePath = localTFStorePath;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
