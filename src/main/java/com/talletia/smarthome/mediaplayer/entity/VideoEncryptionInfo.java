package com.talletia.smarthome.mediaplayer.entity;

/**
 * How the video that plays next is encrypted: its mode (0 for none) and the keys of the session.
 */
public class VideoEncryptionInfo {
    private int[] encryptmode = {0};
    private String sessionkey;
    private String datasessionkey;

    /** The modes, the first one being the one in use. */
    public void setEncryptmode(int[] encryptmode) {
        this.encryptmode = encryptmode;
    }

    public int getEncryptmode() {
        return encryptmode == null || encryptmode.length == 0 ? 0 : encryptmode[0];
    }

    public boolean isEncryptenabled() {
        return getEncryptmode() != 0;
    }

    public String getSessionkey() {
        return sessionkey;
    }

    public void setSessionkey(String sessionkey) {
        this.sessionkey = sessionkey;
    }

    public String getDatasessionkey() {
        return datasessionkey;
    }

    public void setDatasessionkey(String datasessionkey) {
        this.datasessionkey = datasessionkey;
    }
}
