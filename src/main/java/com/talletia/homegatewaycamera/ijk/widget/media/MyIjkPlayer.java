/*
 * Holds one IjkMediaPlayer, sets its logging, buffer size and either a live (RTSP) or a
 * short-video option set, then hands it to an IjkVideoView for playback. configure (or init, which
 * only calls it) has to run before setVideoPath or setVideoURI, because mediaPlayer is assigned
 * only at the end of configure. The option choice reads two static fields of MyCameraApplication:
 * videoEncryptionInfo picks which encryption keys are passed, and ChosedCamera's RTSP capability
 * picks which play commands are sent. The shared instance comes from getInstance, but the public
 * constructor also allows separate instances.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import android.net.Uri;

import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.mediaplayer.common.MyCameraApplication;
import com.talletia.smarthome.mediaplayer.entity.VideoEncryptionInfo;

import ijk.media.player.IMediaPlayer;
import ijk.media.player.IjkMediaPlayer;

import java.io.File;

import lib.zte.homecare.entity.DevData.Camera.Camera;
import lib.zte.homecare.entity.RtspCapability;

public class MyIjkPlayer {
    public static final String TAG = "MyIjkPlayer";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    public static MyIjkPlayer instance;
    /**
     * Refers to the same object as ijkPlayer once configure has run; it is null before that, so
     * the view methods below would pass null.
     */
    public IMediaPlayer mediaPlayer;
    /**
     * Created in the constructor; configure creates a new one if this field has been set to null.
     */
    public IjkMediaPlayer ijkPlayer;

    public MyIjkPlayer() {
        Log.d(TAG, "CameraInstance:new");
        ijkPlayer = new IjkMediaPlayer();
    }

    public static MyIjkPlayer getInstance() {
        if (instance == null) {
            instance = new MyIjkPlayer();
        }
        return instance;
    }

    /**
     * Stops and resets only the given view's playback; ijkPlayer and mediaPlayer keep their state
     * and options.
     */
    public void onlyStop(IjkVideoView ijkVideoView){
        ijkVideoView.stop();
        ijkVideoView.reset();
    }

    public final void configure(boolean isLive) {
        // Lets configure run again after ijkPlayer has been cleared, so options are always applied
        // to a live object.
        if (ijkPlayer == null) {
            Log.d(TAG, "CameraInstance:newAgain");
            ijkPlayer = new IjkMediaPlayer();
        }
        // Called on the class rather than on ijkPlayer, so the level is not tied to this player
        // instance.
        IjkMediaPlayer.native_setLogLevel(8);//日志打印等级
        // The log folder sits under the application's library file directory, at "/ijk/log".
        String logFilePath = MyCameraApplication.getInstance().getFileIO().getLibraryFileDirectory() + "/ijk/log";
        File file = new File(logFilePath);
        // mkdirs also creates missing parent folders, so the path exists before it is handed to
        // the native logger.
        if (!file.exists()) {
            file.mkdirs();
        }

        IjkMediaPlayer.native_setSaveLogPathName(logFilePath);//设置日志存放的路径
        // 4194304 bytes is 4 * 1024 * 1024.
        ijkPlayer.setMaxBufferSize(4194304);//cache缓冲值
        // The two option sets differ in buffering and encryption keys: live turns packet-buffering
        // off and may add RTSP commands, short video turns it on.
        if (isLive) {
            setLivingOptions();
        } else {
            setShortVideoOptions();
        }
        //设置调试log 是否输出
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "debug", 1);
        // Assigned last, so setVideoPath and setVideoURI only ever receive a player with every
        // option already set.
        mediaPlayer = ijkPlayer;
    }

    /**
     * 实况视频连接参数配置
     */
    public final void setLivingOptions() {
        // Reads MyCameraApplication.videoEncryptionInfo without a null check, so it must be set
        // before a live configure.
        Log.d(TAG, "setOptionLiving");
        //硬解和软解设置
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 0);//是否所有视频都使用硬解码(包括gif)
        // Option set to 0 in both option sets.
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
        //图像颜色格式
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        //是否准备好后就播放
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        //是否从头部开始缓冲[0,1]
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "seek_from_start", 0);
        //是否使用同步连接再打开个连接
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "one_connection_seek", 1);
        //是否开启精确的seek 会导致延迟增加
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
        //是否关闭缓冲
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        // 用于提高打开流的速度
        //设置探测文件大小
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 1024 * 1024 * 5);
        //设置最大的能用来分析的时间长度，不能太长 会影响画面同步与加载速度
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1000 * 1000 * 100);
        //设置属性优化
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "auto-set-speed", 1);
        //设置连接超时时间300s
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "connect-timeout-msec", 300 * 1000);
        //是否开启自动断开重连
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
        // RTSP data is requested over TCP.
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");

        VideoEncryptionInfo videoEncryptionInfo = MyCameraApplication.videoEncryptionInfo;
        // Mode 1 sends only the rtp keys, mode 2 only the live keys, and mode 3 sends both; any
        // other mode sends no key.
        if (videoEncryptionInfo.isEncryptenabled()) {
            if (videoEncryptionInfo.getEncryptmode() == 1) {

                //rtsp视频插入加密参数(加密模式与会话密钥)
                ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtp-encrypt-mode", videoEncryptionInfo.getEncryptmode());
                // The rtp options take getSessionkey, while the live options below take
                // getDatasessionkey.
                ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtp-session-key", videoEncryptionInfo.getSessionkey());
            }

            if (videoEncryptionInfo.getEncryptmode() == 2) {
                //rtsp数据插入加密参数（加密模式与数据会话密钥）
                ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "live-encrypt-mode", videoEncryptionInfo.getEncryptmode());
                ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "live-session-key", videoEncryptionInfo.getDatasessionkey());
            }

            if (videoEncryptionInfo.getEncryptmode() == 3) {
                //rtsp视频+数据插入加密参数(加密模式与会话密钥)+rtsp数据插入加密参数（加密模式与会话密钥）
                ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtp-encrypt-mode", videoEncryptionInfo.getEncryptmode());
                ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtp-session-key", videoEncryptionInfo.getSessionkey());
                ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "live-encrypt-mode", videoEncryptionInfo.getEncryptmode());
                ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "live-session-key", videoEncryptionInfo.getDatasessionkey());
            }


        }


        // With no chosen camera, isplaycmdUpdated stays false and the three default RTSP options
        // are sent.
        Camera currentCamera = MyCameraApplication.ChosedCamera;
        boolean isplaycmdUpdated = false;
        if (currentCamera != null) {
            // Only the capability itself is null-checked; getCapAbility() and getFeatures() must
            // return objects.
            RtspCapability rtspcapability = currentCamera.getCapAbility().getFeatures().getRtspcapability();
            if (rtspcapability != null) {
                Log.d(TAG, "find rtspCapability");
                String options = rtspcapability.getOptions();
                // A playcmd of "PLAY,PAUSE" yields ["PLAY", "PAUSE"]; split always yields at least
                // one element, so the options length decides the branch.
                String[] rtspCmds = rtspcapability.getPlaycmd().split(",");
                if (options.length() > 0 && rtspCmds.length > 0) {
                    for (String rtspCmd : rtspCmds) {
                        // contains is tested with the trimmed entry, so "a, b" checks options
                        // for "b" and sets "b". Every match is sent under the same "rtsp-playcmd"
                        // key, in playcmd order.
                        if (options.contains(rtspCmd.trim())) {
                            Log.d(TAG, "set playcmd:" + rtspCmd);
                            ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-playcmd", rtspCmd.trim());
                        }
                    }
                    // Set once options is non-empty, even when no entry matched, so the defaults
                    // are then skipped. For example, options "x" with playcmd "a" sends neither a
                    // play command nor the defaults.
                    isplaycmdUpdated = true;
                }
            }
        }
        if (!isplaycmdUpdated) {
            //无rtsp能力信息时默认发送三个属性
            ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-options", 1);
            ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-setup", 1);
            ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-getparameter", 1);
        }
    }

    /**
     * 短视频连接参数配置
     */
    public final void setShortVideoOptions() {
        Log.d(TAG, "setOptionShortVideo");

        // Unlike the live set, this set clears the DNS cache and does not set
        // mediacodec-all-videos, http-detect-range-support or auto-set-speed.
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        //图像颜色格式
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        //是否准备好后就播放
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        //是否从头部开始缓冲[0,1]
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "seek_from_start", 0);
        //是否使用同步连接再打开个连接
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "one_connection_seek", 1);
        //是否开启精确的seek 会导致延迟增加
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
        //设置最大的能用来分析的时间长度，不能太长 会影响画面同步与加载速度
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1000 * 1000 * 100);
        //设置探测文件大小
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 1024 * 1024 * 5);
        //设置连接超时时间300s
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "connect-timeout-msec", 300 * 1000);
        //是否开启自动断开重连
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
        // Buffering stays on for short video, while the live set turns it off.
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1);

        VideoEncryptionInfo videoEncryptionInfo = MyCameraApplication.videoEncryptionInfo;
        // Only mode 2 adds cloud keys, and it uses getSessionkey; modes 1 and 3 add nothing here.
        if (videoEncryptionInfo.isEncryptenabled()) {
            if (videoEncryptionInfo.getEncryptmode() == 2) {
                //云视频插入加密参数(加密模式与会话密钥)
                ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "cloud-encrypt-mode", videoEncryptionInfo.getEncryptmode());
                ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "cloud-session-key", videoEncryptionInfo.getSessionkey());
            }
        }
    }

    /**
     * Single-instance mode is set before the path, and the view is given the configured
     * mediaPlayer.
     */
    public void setVideoPath(IjkVideoView videoView, String path) {
        videoView.setIsMultiInstance(false);
        videoView.setVideoPath(path, mediaPlayer);
    }

    public void setVideoURI(IjkVideoView videoView, Uri uri) {
        videoView.setIsMultiInstance(false);
        videoView.setVideoURI(uri, mediaPlayer);
    }

    public IjkMediaPlayer getIjkMediaPlayer() {
        return ijkPlayer;
    }

    /**
     * Same as configure; true selects the live options and false the short-video options.
     */
    public void init(boolean isLiving) {
        configure(isLiving);
    }

    /**
     * Passes the render type number through unchanged to the view.
     */
    public void setRender(IjkVideoView videoView, int mRenderSurfaceView) {
        videoView.setRender(mRenderSurfaceView);
    }

    /**
     * Calls the view's stopInstance, unlike onlyStop, which calls stop and reset.
     */
    public void stop(IjkVideoView videoView){
        videoView.stopInstance();
    }
}
