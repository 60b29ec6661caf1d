/*
 * Holds the playback settings for a measurement run in one shared, lazily created instance.
 * Settings arrive through copyFrom from a PlayerConfigModel, and logInfo writes the current values
 * to the debug log. The fields are public and are read or written directly; no method checks their
 * values.
 */
package app.player.core;

import app.util.Logger;

public class PlaybackConfig
{
    /**
     * Created on the first getInstance call and reused after that. A PlaybackConfig built directly
     * with new is a separate object that getInstance never returns.
     */
    public static PlaybackConfig instance;

    public boolean psCall;
    public String url;
    public boolean mediaQualityFlag;
    public int mediaQuality;
    public int playtimeMs;
    public int mediaPlayTimeMs;
    public int mediaPlayPercent;
    public boolean useMediaPlayPercent;
    public int bufferingTimeMs;
    public int bufferingPercent;
    public boolean useBufferingPercent;
    public int bufferingCounts;
    public int bufferMaxTimeMs;
    public int prebufferTimeMs;
    public int rebufferTimeMs;
    /**
     * These two fields exist only here and not in PlayerConfigModel, so copyFrom never changes
     * them; they keep 15000 ms and true unless assigned directly.
     */
    public int prebufferTimeoutMs;
    public boolean justFirstFile;

    public static String TAG = "Config";

    public PlaybackConfig() {
        psCall = false;
        url = "";
        mediaQualityFlag = false;
        // mediaQuality starts at 2 here but at 0 in PlayerConfigModel, so a copyFrom from an
        // untouched model lowers it to 0.
        mediaQuality = 2;
        playtimeMs = 0;
        mediaPlayTimeMs = 0;
        mediaPlayPercent = 0;
        useMediaPlayPercent = false;
        bufferingTimeMs = 0;
        bufferingPercent = 0;
        useBufferingPercent = false;
        bufferingCounts = 0;
        bufferMaxTimeMs = 60000;
        prebufferTimeMs = 4000;
        rebufferTimeMs = 4000;
        prebufferTimeoutMs = 15000;
        justFirstFile = true;
    }

    // 提供全局访问点
    public static PlaybackConfig getInstance() {
        if (instance == null) {
            instance = new PlaybackConfig();
        }
        return instance;
    }

    public void logInfo()
    {
        // Logs in two debug entries. mediaQualityFlag appears in neither, and the second entry
        // holds the two fields that copyFrom doesn't touch.
        Logger.debug(TAG, "Start info-> " + "\r\n" +
                            " ps_call:" + psCall + "\r\n" +
                            " url:" + url + "\r\n" +
                            " media_quality:" + mediaQuality + "\r\n" +
                            " playtime_ms:" + playtimeMs  + "\r\n" +
                            " media_play_time_ms:" + mediaPlayTimeMs + "\r\n" +
                            " media_play_percent:" + mediaPlayPercent + "\r\n" +
                            " use_media_play_percent:" + useMediaPlayPercent + "\r\n" +
                            " buffering_time_ms:" + bufferingTimeMs + "\r\n" +
                            " buffering_percent:" + bufferingPercent + "\r\n" +
                            " use_buffering_percent:" + useBufferingPercent + "\r\n" +
                            " buffering_counts:" + bufferingCounts + "\r\n" +
                            " buffer_max_time_ms:" + bufferMaxTimeMs + "\r\n" +
                            " prebuffer_time_ms:" + prebufferTimeMs + "\r\n" +
                            " rebuffer_time_ms:" + rebufferTimeMs);
        Logger.debug(TAG, "Other info->" + "\r\n" +
                            " prebuffer_timeout_ms:" + prebufferTimeoutMs + "\r\n" +
                            " just_first_file:" + justFirstFile);
    }

    /**
     * Copies each shared setting one field at a time, so model must not be null. url ends up
     * referring to the same String object as the model's.
     */
    public void copyFrom(MeasurementModels.PlayerConfigModel model)
    {
        this.psCall = model.psCall;
        this.url = model.url;
        this.mediaQualityFlag = model.mediaQualityFlag;
        this.mediaQuality = model.mediaQuality;
        this.playtimeMs = model.playtimeMs;
        this.mediaPlayTimeMs = model.mediaPlayTimeMs;
        this.mediaPlayPercent = model.mediaPlayPercent;
        this.useMediaPlayPercent = model.useMediaPlayPercent;
        this.bufferingTimeMs = model.bufferingTimeMs;
        this.bufferingPercent = model.bufferingPercent;
        this.useBufferingPercent = model.useBufferingPercent;
        this.bufferingCounts = model.bufferingCounts;
        this.bufferMaxTimeMs = model.bufferMaxTimeMs;
        this.prebufferTimeMs = model.prebufferTimeMs;
        this.rebufferTimeMs = model.rebufferTimeMs;
    }
}
