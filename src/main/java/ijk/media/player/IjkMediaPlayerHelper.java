/*
 * Configures a native media player for one of several video sources and, separately, bridges an
 * SMB file to a local stream URL. initPlayer picks an option set by an integer videoType; every
 * set tunes probing, seeking and rendering, and some also add TLS certificates or encryption keys.
 * The three params objects are read only while init runs, so callers must fill them through the
 * getters before calling init. setVideoPath then hands the configured player to a view. playBySmb
 * opens a remote file, gives it to the Streamer singleton and returns the URL to play; stopSmb
 * tears down both the streamer and the SMB objects.
 */
package ijk.media.player;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.com.talletia.framework.base.ContextProviderKt;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerVideoDownloader;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkVideoView;
import com.talletia.homegatewaycamera.ijk.widget.media.StreamServer;
import com.talletia.homegatewaycamera.ijk.widget.media.Streamer;
import com.talletia.smarthome.mediaplayer.R;
import com.talletia.smarthome.mediaplayer.common.MyCameraApplication;

import ijk.media.player.playparams.QiNiuLivePlayParams;
import ijk.media.player.playparams.VideoESPlayParams;
import ijk.media.player.playparams.VideoEncryptParams;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Holds one configured player plus per-instance caches and connection state, so one helper serves
 * one playback session at a time.
 */
public class IjkMediaPlayerHelper {
    /**
     * Volatile and assigned only after all options are applied, so setVideoPath never hands out a
     * half-configured player; it is null until an init overload has run.
     */
    private volatile IMediaPlayer iMediaPlayer;
    private static final String TAG = "IjkMediaPlayerHelper";
    /**
     * Assigned only by the five-argument init and never cleared, so a value set once stays in
     * effect for later init calls on the same helper.
     */
    private String rtspVideoDownloadName;
    /**
     * Cache for the videoType 2 path: rebuilt only when the device id changes, and reused as is
     * for repeated inits with the same device.
     */
    private List<String> playCmdList;
    private List<String> optionsList;
    /**
     * Lowercased transport name for videoType 2, defaulting to "tcp" when the params give an empty
     * string.
     */
    private String transport;
    /**
     * Device id the cached playCmdList, optionsList and transport were built from; null forces a
     * rebuild on the next type-2 init.
     */
    private String lastDevId;
    /**
     * Final and exposed by getters so callers can mutate these params in place before init reads
     * them.
     */
    private final QiNiuLivePlayParams qiNiuLivePlayParams = new QiNiuLivePlayParams();
    private final VideoESPlayParams videoESPlayParams = new VideoESPlayParams();
    private final VideoEncryptParams videoEncryptParams = new VideoEncryptParams();


    /**
     * SMB handles shared between the playBySmb worker thread and closeSmbConnect; all three are
     * nulled together after closing.
     */
    private DiskShare diskShare;
    private File smbFile;
    private SMBClient smbClient;

    /**
     * Shorthand for initPlayer with HTTPS and async RTSP both turned off.
     */
    public void init(IjkMediaPlayer ijkMediaPlayer, int videoType) {
        initPlayer(ijkMediaPlayer, videoType, false, false);
    }

    public void init(IjkMediaPlayer ijkMediaPlayer, int videoType, boolean supportHttps, boolean supportAsyncRtsp) {
        initPlayer(ijkMediaPlayer, videoType, supportHttps, supportAsyncRtsp);
    }
    /**
     * Stores the download name before delegating, because setOptionVTCPVideo reads the field
     * during init to choose download-sized probing.
     */
    public void init(IjkMediaPlayer ijkMediaPlayer, int videoType, String rtspVideoDownloadName, boolean supportHttps, boolean supportAsyncRtsp) {
        this.rtspVideoDownloadName = rtspVideoDownloadName;
        init(ijkMediaPlayer, videoType, supportHttps, supportAsyncRtsp);
    }

    /**
     * Applies global logging and buffer settings, then one type-specific option set, then the
     * debug option, and finally publishes the player. Calling setOption after this method returns
     * affects nothing here; all options must be in place before the player is published.
     */
    private void initPlayer(IjkMediaPlayer ijkMediaPlayer, int videoType, boolean supportHttps, boolean supportAsyncRtsp) {
        IjkMediaPlayer.native_setLogLevel(8);
        String saveLogPathName = MyCameraApplication.getInstance().getFileIO().getLibraryFileDirectory() + "/ijk/log";
        //如果路径不存在,创建文件夹 不然创建不了log
        java.io.File saveLogPath = new java.io.File(saveLogPathName);
        if (!saveLogPath.exists()){
            saveLogPath.mkdirs();
        }
        //根据全路径，创建所在父目录和所有不存在的目录。这个和mkdir有区别，mkdir要求上级目录存在
        IjkMediaPlayer.native_setSaveLogPathName(saveLogPathName);

        // 4 * 1024 * 1024 = 4 MiB, applied to every videoType before the type-specific options.
        ijkMediaPlayer.setMaxBufferSize(4 * 1024 * 1024);

        // Type dispatch: 2 goes to the live RTSP path, 7 and 8 to SMB, 9 to MP4, 41 and 42 to TF
        // card, 1, 11 and 51 to 56 to the VTCP path, and every other value falls back to the local
        // short-video options.
        if (2 == videoType) {
            setOptionQiNiuLive(ijkMediaPlayer);
        }else if (7 == videoType || 8 == videoType) {
            setOptionSMBVideo(ijkMediaPlayer);
        }else if (9 == videoType) {
            setOptionMP4Video(ijkMediaPlayer);
        }else if (41 == videoType || 42 == videoType) {
            // LOCAL_TF_VIDEO / REMOTE_TF_VIDEO
            setOptionTFVideo(ijkMediaPlayer, videoType);
        }else if (1 == videoType
                || 51 == videoType
                || 52 == videoType
                || 53 == videoType
                || 54 == videoType
                || 55 == videoType
                || 56 == videoType) {
            // Types 1 and 11 share this method with 51 to 56; inside it they are the only ones
            // given the low-latency settings when no download name is set.
            setOptionVTCPVideo(ijkMediaPlayer, videoType, supportHttps, supportAsyncRtsp);
        }else if (11 == videoType) {
            // VTCP_LIVE_CALL
            setOptionVTCPVideo(ijkMediaPlayer, videoType, supportHttps, supportAsyncRtsp);
        }else {
            // Fallback for any videoType not matched above, including 0 and negative values.
            setOptionLocalShortVideo(ijkMediaPlayer);
        }

        // Set after the type-specific options, so every videoType gets it regardless of branch.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "debug", 1);


        // Published last; see the field comment for why the order matters.
        iMediaPlayer = ijkMediaPlayer;
    }
    /*
     * setOptionLocalShortVideo
     * */
    private void setOptionLocalShortVideo(IjkMediaPlayer ijkMediaPlayer) {
        // Options for local or plain file playback: hardware decoding, tiny probe (1024 bytes) and
        // analysis (100 microseconds) budgets, no packet buffering and no accurate seek. Only
        // encrypt mode 2 adds keys here, under the cloud-* option names; modes 1 and 3 add nothing
        // on this path.
        Log.d(TAG, "setOptionLocalShortVideo");

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-sync", 1);
        // 播放 mp4 视频，或者本地视频，属于文件格式
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "file-play-v-2", 1);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);

        //把每个新连接当成一个 seek 中的一部分
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "seek_from_start", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "one_connection_seek", 1);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 0);
        // 播放前的探测Size，改小一点会出画面更快
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 1024);
        // 设置最大的分析时间
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 100);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);

        // Both conditions must hold: encryption enabled and mode exactly 2; the session key used
        // is getSessionKey, not getDataSessionKey.
        if(videoEncryptParams.isEncryptEnabled()&&videoEncryptParams.getEncryptMode()==2){
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "cloud-encrypt-mode",videoEncryptParams.getEncryptMode());
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "cloud-session-key",videoEncryptParams.getSessionKey());
        }
    }

    /*
     * MP4 播放
     * */
    private void setOptionMP4Video(IjkMediaPlayer ijkMediaPlayer) {
        // Logs through a different logger than the rest of this class, then forces the mp4 demuxer
        // and limits networking to plain HTTP(S) over TCP/TLS/UDP.
        com.tencent.mars.xlog.Log.d(TAG, "setOptionMP4Video");
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-sync", 1);
        // 播放 mp4 视频，属于文件格式
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "file-play-v-2", 1);
        // Forcing the input format skips container detection, which pairs with the tiny probesize
        // set below.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "iformat", "mp4");

        // The whitelist allows http, https, tcp, tls and udp, and the blacklist additionally
        // rejects rtsp and rtp, so an RTSP URL given to this type is refused rather than played.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "protocol_whitelist", "http,https,tcp,tls,udp");
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "protocol_blacklist", "rtsp,rtp");
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_only_parse_ipv4", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "addrinfo_block", 1);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);

        //把每个新连接当成一个 seek 中的一部分
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "seek_from_start", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "one_connection_seek", 1);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 0);
        // 播放前的探测Size，改小一点会出画面更快
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 1024);
        // 设置最大的分析时间
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 100);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);

    }

    /*
     * SMB 播放
     * */
    private void setOptionSMBVideo(IjkMediaPlayer ijkMediaPlayer) {
        // SMB file playback options; unlike every other path here it enables opensles (1) and
        // probes 2048 bytes instead of 1024 or 5 * 1024, and it sets no mediacodec options.
        Log.d(TAG, "setOptionSMBVideo");
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "file-play-v-2", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "seek_from_start", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "one_connection_seek", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2048);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 100);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
    }
    /*
     * QiNiu 直播 rtsp
     * */
    private void setOptionQiNiuLive(IjkMediaPlayer ijkMediaPlayer) {
        // Live RTSP options for videoType 2. Signalling comes from one of three sources in
        // priority order: parsed playCmd values, else parsed options, else a default
        // OPTIONS/SETUP/GET_PARAMETER set. Transport is taken from the params, and encryption keys
        // follow the shared mode rules (1: rtp keys, 2: live keys, 3: both).
        Log.d(TAG, "setOptionQiNiuLive");

        // 设备变化时才重新解析参数
        if(lastDevId==null||!lastDevId.equals(qiNiuLivePlayParams.getDevId())){

            // Reached when nothing is cached yet or the device id differs; a null getDevId with a
            // null cache reparses on every call.
            lastDevId = qiNiuLivePlayParams.getDevId();

            playCmdList = null;
            optionsList = null;

            // Empty transport falls back to "tcp"; otherwise the value is lowercased, e.g. "UDP"
            // becomes "udp".
            transport = "".equals(qiNiuLivePlayParams.getTransport()) ? "tcp" : qiNiuLivePlayParams.getTransport().toLowerCase();

            // 如果 playCmd 参数不为空
            if (!"".equals(qiNiuLivePlayParams.getPlayCmd())) {
                // Items are split on ", " (comma plus space), so "PLAY, PAUSE" yields "rtsp-play"
                // and "rtsp-pause", while "PLAY,PAUSE" stays one item, "rtsp-play,pause".
                playCmdList = new ArrayList<>();
                // 支持多个，用逗号分割
                final String[] cmds = qiNiuLivePlayParams.getPlayCmd().split(", ");
                for (final String cmd : cmds) {
                    playCmdList.add("rtsp-" + cmd.toLowerCase());
                }
            }

            // 没有 playCmd 时，才使用 options
            if (playCmdList == null && !"".equals(qiNiuLivePlayParams.getOptions())) {
                // Only parsed when playCmd was empty; a non-empty playCmd leaves optionsList null,
                // so options are ignored for that device.
                optionsList = new ArrayList<>();
                // 支持多个，用逗号分割
                final String[] options1 = qiNiuLivePlayParams.getOptions().split(", ");
                for (final String option : options1) {
                    String parameter = option;

                    // Underscores are removed before lowercasing, e.g. "GET_PARAMETER" becomes
                    // "getparameter" and then "rtsp-getparameter", matching the key names of the
                    // default signalling set below.
                    if (option.contains("_")) {
                        StringBuilder key = new StringBuilder();
                        for (final String key1 : parameter.split("_")) {
                            key.append(key1);
                        }
                        parameter = key.toString();
                    }

                    optionsList.add("rtsp-" + parameter.toLowerCase());
                }
            }

        }

        // The type-2 options are applied on every init, even when the cached lists were reused.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        //http range支持
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);

        //把每个新连接当成一个 seek 中的一部分
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "seek_from_start", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "one_connection_seek", 1);
        //精准seek
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        // 把探测的大小改小，加快首开显示画面的速度
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 5 * 1024);

        // 设置最大的分析时间
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 100);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100);
        //跳帧处理
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "auto-set-speed", 1);
        //连接超时 5 分钟
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "connect-timeout-msec", 5 * 60 * 1000);
        //自动重连
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
        Log.d(TAG, "transport = " + transport);
        // Uses the cached transport, so a changed transport for the same device id is not picked
        // up until the device id changes.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", transport);

        // Mode 2 passes getDataSessionKey for the live key while modes 1 and 3 pass getSessionKey
        // for the rtp key; any other mode sets no keys.
        if(videoEncryptParams.isEncryptEnabled()){

            if(videoEncryptParams.getEncryptMode()==1){
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtp-encrypt-mode",videoEncryptParams.getEncryptMode());
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtp-session-key",videoEncryptParams.getSessionKey());
            }

            if(videoEncryptParams.getEncryptMode()==2){
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "live-encrypt-mode",videoEncryptParams.getEncryptMode());
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "live-session-key",videoEncryptParams.getDataSessionKey());

            }

            if(videoEncryptParams.getEncryptMode()==3){
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtp-encrypt-mode",videoEncryptParams.getEncryptMode());
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtp-session-key",videoEncryptParams.getSessionKey());

                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "live-encrypt-mode",videoEncryptParams.getEncryptMode());
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "live-session-key",videoEncryptParams.getDataSessionKey());
            }
        }


        // Each parsed command is sent under the same "rtsp-playcmd" key, in the order they
        // appeared in the params.
        if(playCmdList != null){
            Log.d(TAG, "playCmdList != null");
            for(String playCmd:playCmdList) {
                Log.d(TAG, "playCmd = " + playCmd);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-playcmd", playCmd);
            }
        }
        // Each parsed option becomes its own format key set to 1, e.g. "rtsp-setup" = 1.
        if(playCmdList == null && optionsList != null){
            Log.d(TAG, "optionsList != null");
            for (String option:optionsList ){
                Log.d(TAG, "option = " + option);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, option, 1);
            }
        }


        // 既没有 playCmd 也没有 options 时，使用默认的 rtsp 信令
        if(playCmdList == null && optionsList == null){
            // Reached when both strings were empty for this device; enables exactly the three
            // default signalling steps.
            Log.d(TAG, "playCmdList == null and optionsList == null");
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-options", 1);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-setup", 1);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-getparameter", 1);
        }

    }

    private String[] parseSmbUrl(String url) {
        String[] result = new String[3];

        // Remove the "smb://" part of the URL
        String uncPath = url.substring(6);

        // Extract the username and password from the URL if present
        String username = null;
        String password = null;
        // Splits at the first "@" only, and the credential part at the first ":" only; without "@"
        // both stay null and later become "N/A".
        if (uncPath.contains("@")) {
            String[] credentials = uncPath.split("@", 2);
            username = credentials[0];
            uncPath = credentials[1];
            if (username.contains(":")) {
                credentials = username.split(":", 2);
                username = credentials[0];
                password = credentials[1];
            }
        }

        // Split the remaining path into server, share, and sharePath
        String[] pathParts = uncPath.split("/", 2);

        if (pathParts.length < 2) {
            // If only server is present, report the error in the first element and leave the rest null
            result[0] = "Invalid SMB URL format";
            return result;
        }
        // Construct the uncPath
        String uncPathFinal = "smb://" + pathParts[0] + "/" + pathParts[1];

        // If username or password are null, replace them with "N/A"
        if (username == null) {
            username = "N/A";
        }
        if (password == null) {
            password = "N/A";
        }
        // Missing credentials are replaced by the literal "N/A", so element 0 is never null on
        // success; the authentication below passes these strings unchanged.
        result[0] = username;
        result[1] = password;
        result[2] = uncPathFinal;
        return result;
    }

    /**
     * Requires an earlier init call; otherwise the view receives a null player.
     */
    public void setVideoPath(IjkVideoView ijkVideoView, String videoPath) {
        ijkVideoView.setIsMultiInstance(false);

        ijkVideoView.setVideoPath(videoPath,iMediaPlayer);
    }

    /**
     * Connects, authenticates and opens the file on a worker thread, but the caller blocks in
     * join() until that finishes, so this method is synchronous and may wait up to the configured
     * timeouts. It returns a local streaming URL, or null on bad URL, connection failure,
     * interrupt or missing streamer.
     */
    public String playBySmb(String url) {

        Log.d(TAG, "playBySmb: url = " + url);

        // Parse the URL
        String[] result = parseSmbUrl(url);

        // Log the contents of the result array
        Log.d(TAG, "playBySmb result[0]:" + result[0]);
        Log.d(TAG, "playBySmb result[1]:" + result[1]);
        Log.d(TAG, "playBySmb result[2]:" + result[2]);

        // Null element 2 means parseSmbUrl rejected the URL.
        if (result[2] == null) {
            Log.e(TAG, "playBySmb: invalid smb url format, url must contain a '/' after the host");
            return null;
        }

        // Extract the host and sharePath
        String hostAndPath = result[2].substring(6);
        int firstSlashIndex = hostAndPath.indexOf('/');
        if (firstSlashIndex == -1) {
            Log.e(TAG, "playBySmb: invalid smb url format, url must contain a '/' after the host");
            return null;
        }
        String host = hostAndPath.substring(0, firstSlashIndex);
        String sharePath = hostAndPath.substring(firstSlashIndex + 1);

        // Log the host and sharePath
        Log.d(TAG, "playBySmb: host = " + host);
        Log.d(TAG, "playBySmb: sharePath = " + sharePath);

        // Create a new thread to handle the opening of the smbFile
        Thread smbFileThread = new Thread(() -> {

            // 120-second connect timeout and 180-second socket read timeout bound how long the
            // join below can block on network stalls.
            try {
                // Initialize smbClient
                SmbConfig config = SmbConfig.builder()
                        .withTimeout(120, TimeUnit.SECONDS) // timeout during connection
                        .withSoTimeout(180, TimeUnit.SECONDS) // socket timeout (read timeout)
                        .build();
                // A new client is created per call and stored in the field, so closeSmbConnect can
                // close it later.
                smbClient = new SMBClient(config);

                // Connect to the remote host and authenticate
                Connection connection = smbClient.connect(host);
                // The first segment of sharePath names the share and the remainder is the file,
                // e.g. share "share" and file "dir/a.mp4". If sharePath has no '/', indexOf gives
                // -1, +1 gives 0, and the whole segment is used as both share and file name. The
                // file is opened read-only, must already exist, and others may read it
                // concurrently.
                Session session = connection.authenticate(new AuthenticationContext(result[0], result[1].toCharArray(), null));

                // Connect to the share
                diskShare = (DiskShare) session.connectShare(sharePath.split("/")[0]);

                // Assign smbFile
                smbFile = diskShare.openFile(sharePath.substring(sharePath.indexOf('/') + 1),
                        EnumSet.of(AccessMask.GENERIC_READ), null,
                        EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                        SMB2CreateDisposition.FILE_OPEN, null);
            } catch (Exception e) {
                // Any failure in connect, authenticate or open lands here and clears all three
                // fields, so smbFile is null afterwards and the caller returns null.
                Log.e(TAG, "playBySmb: smbClient connection timed out, exception = " + e);

                // Drop the share and file references
                closeSmbConnect();
            }
        });

        // Start the smbFile thread
        smbFileThread.start();

        // Wait for the smbFile thread to finish
        try {
            // join() also makes the worker's writes to smbFile and diskShare visible to this
            // thread before they are read below.
            smbFileThread.join();

        } catch (InterruptedException e) {

            e.printStackTrace();

            // Drop the share and file references
            closeSmbConnect();

            return null;
        }

        // If smbFile is not null:
        if (smbFile != null) {

            // Log the file name
            Log.d(TAG, "playBySmb: smbFile filename = " + Streamer.extractFileName(smbFile.getUncPath()));

            // Get the instance of the streamer
            Streamer streamer = Streamer.getInstance();
            // Once a streamer exists, smbFile becomes its source and the result is Streamer.URL
            // followed by the percent-encoded path of the URL without host, e.g.
            // "/share/dir/a.mp4". Without a streamer the SMB objects are closed, so nothing stays
            // open.
            if (streamer == null) {

                Log.e(TAG, "playBySmb: streamer is null");

                // Drop the share and file references
                closeSmbConnect();

                return null;
            }

            // Set the stream source
            streamer.setStreamSrc(smbFile, null);

            // Return the stream URL
            return String.valueOf(Uri.parse(Streamer.URL + Uri.fromFile(new java.io.File(Uri.parse(result[2]).getPath())).getEncodedPath()));
        } else {
            // Only reached after a failure that closeSmbConnect already handled, so there is
            // nothing left to release.
            Log.e(TAG, "playBySmb: smbFile is null, could not stream the file");

            // If smbFile is null, return null
            return null;
        }
    }

    /**
     * Stops and clears the streamer singleton first so it stops reading the file, then closes the
     * SMB handles; safe to call when nothing is open, since every step checks for null.
     */
    public void stopSmb() {
        Log.d(TAG, "stopSmb");
        StreamServer streamServer = Streamer.getInstance();
        if (streamServer != null) {
            streamServer.stop();
            Streamer.clearInstance();
        }

        closeSmbConnect();
    }

    /**
     * Closes the file, then the share, then the client, each in its own try so one failing close
     * does not skip the rest; fields are nulled afterwards even when closes throw.
     */
    private void closeSmbConnect() {
        try {
            if (smbFile != null) {
                smbFile.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "closeSmbConnect: smbFile close exception = " + e);
        }
        try {
            if (diskShare != null) {
                diskShare.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "closeSmbConnect: diskShare close exception = " + e);
        }
        try {
            // Closing the client also closes its connections and their sessions
            if (smbClient != null) {
                smbClient.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "closeSmbConnect: smbClient close exception = " + e);
        }
        diskShare = null;
        smbFile = null;
        smbClient = null;
    }

    public void setVideoPath(IjkPlayerController ijkPlayerView, String videoPath) {
        // Marks the controller as single-instance before handing over the player from init.
        ijkPlayerView.setIsMultiInstance(false);
        ijkPlayerView.setVideoPath(videoPath,iMediaPlayer);
    }
    public void setVideoPath(IjkPlayerController ijkPlayerView, String videoPath, boolean isPorBackPlay) {
        // Same as the two-argument overload, forwarding the extra playback flag to the controller.
        ijkPlayerView.setIsMultiInstance(false);
        ijkPlayerView.setVideoPath(videoPath,iMediaPlayer,isPorBackPlay);
    }
    public void setVideoPath(IjkPlayerVideoDownloader ijkPlayerView, String videoPath) {
        // Unlike the other overloads, this one does not touch the multi-instance flag.
        ijkPlayerView.setVideoPath(videoPath,iMediaPlayer);
    }
    /*
     * TF卡点播
     *
     */
    private void setOptionTFVideo(IjkMediaPlayer ijkMediaPlayer, int videoType) {
        // TF-card playback for types 41 and 42: RTSP over TCP with 3 reconnect attempts and a 5000
        // ms read/write timeout. Type 41 turns on TLS with a CA, client certificate and private
        // key copied from raw resources, with verification on; 42 turns TLS off. Encryption keys
        // are set for modes 1 and 3 only; mode 2 adds nothing here.
        Log.d(TAG, "setOptionTFVideo: videoType = " + (41 == videoType ? "LOCAL_TF_VIDEO" : (42 == videoType ? "REMOTE_TF_VIDEO" : "")));

        //重试次数，3次
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_reconnect", 3);
        //超时时间，单位ms
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_rw_timeout", 5000);

        // The whitelist here is the widest in this class and includes rtsp, unlike the MP4 path.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "protocol_whitelist", "async,cache,crypto,file,http,https,ijkhttphook,ijkinject,ijklivehook,ijklongurl,ijksegment,ijktcphook,pipe,rtp,tcp,tls,udp,ijkurlhook,data,rtsp");

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "seek_from_start", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "one_connection_seek", 1);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 5 * 1024);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 100);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "auto-set-speed", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "connect-timeout-msec", 5 * 60 * 1000);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");

        // REMOTE_TF_VIDEO 不使用 openssl
        if (42 == videoType) {
            // The log label falls back to an empty string for other values, but only 41 and 42
            // reach this method.
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-openssl", 0);
        }else {
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-openssl", 1);
            // Each call copies a raw resource into the app files directory once and returns its
            // absolute path, or "" if copying failed; the path is passed to the player as given.
            String cafile = getCerPathFromRaw(ContextProviderKt.context().getResources().openRawResource(R.raw.ca_tf), "ca_tf.crt");
            Log.d(TAG, "capath = " + cafile);

            String certfile = getCerPathFromRaw(ContextProviderKt.context().getResources().openRawResource(R.raw.smartlife), "smartlife" +
                    ".crt");
            Log.d(TAG, "certPath = " + certfile);

            String keyfile = getCerPathFromRaw(ContextProviderKt.context().getResources().openRawResource(R.raw.smartlife_key), "smartlife.key");
            Log.d(TAG, "keyPath = " + keyfile);


            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "ca_file", cafile);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "cert_file", certfile);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "key_file", keyfile);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "tls_verify", 1);
        }

        // Same key rules as the live path for modes 1 and 3: mode 1 sets rtp keys, mode 3 sets rtp
        // and live keys.
        if(videoEncryptParams.isEncryptEnabled()){

            if(videoEncryptParams.getEncryptMode()==1){
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtp-encrypt-mode",videoEncryptParams.getEncryptMode());
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtp-session-key",videoEncryptParams.getSessionKey());
            }

            if(videoEncryptParams.getEncryptMode()==3){
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtp-encrypt-mode",videoEncryptParams.getEncryptMode());
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtp-session-key",videoEncryptParams.getSessionKey());

                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "live-encrypt-mode",videoEncryptParams.getEncryptMode());
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "live-session-key",videoEncryptParams.getDataSessionKey());
            }
        }

    }

    /**
     * RTSP options for the VTCP types 1, 11 and 51 to 56. A download name switches to large
     * probing; otherwise probing is minimal and the live types 1 and 11 also get low-latency
     * buffering. The ES types 53 to 56 use ES-video mode without handshake steps; the rest use TLS
     * with a bundled CA and a SETUP-only handshake. Encryption follows the shared mode rules.
     */
    private void setOptionVTCPVideo(IjkMediaPlayer ijkMediaPlayer, int videoType, boolean supportHttps, boolean supportAsyncRtsp) {
        {
            String videoTypeName = "";
            switch (videoType){
                case 1:videoTypeName = "VTCP_LIVE";break;
                case 11:videoTypeName = "VTCP_LIVE_CALL";break;
                case 51:videoTypeName = "VTCP_ALARM_VIDEO";break;
                case 52:videoTypeName = "VTCP_CLOUD_VIDEO";break;
                case 53:videoTypeName = "VTCP_TF_VIDEO";break;
                case 54:videoTypeName = "VTCP_TIME_AXIS_TF_VIDEO";break;
                case 55:videoTypeName = "VTCP_NAS_VIDEO";break;
                case 56:videoTypeName = "VTCP_TIME_AXIS_NAS_VIDEO";break;
                default:break;
            }
            Log.d(TAG, "setOptionVTCPVideo: videoType = " + videoTypeName + ", isSupportSSL = " + supportHttps + ", isSupportVTCPAsyncRTSP = " + supportAsyncRtsp);
        }

        // The block above only builds a label for the log line; unmatched types log an empty name.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "iformat", "rtsp");
        //重试次数，3次
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_reconnect", 3);
        //超时时间，单位ms
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_rw_timeout", 5000);

        // The whitelist omits http and file, so this path only opens RTSP-family and raw socket
        // URLs.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "protocol_whitelist", "rtp,rtsp,rtmp,sdp,tcp,ucp,tls");

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "rtsp-play-v-2", 1);


        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "no-time-adjust", 1);

        // Hardware decoding is enabled for every VTCP type, including download mode.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-sync", 1);
        // 下载功能
        if (!TextUtils.isEmpty(rtspVideoDownloadName)) {
            //播放文件名称
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "rtsp-video-download-name", rtspVideoDownloadName);

            // 设置开流前用于探测的相关数据大小
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10 * 1024 * 1024);
            // 设置最大的分析时间，单位是微秒
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 6000000);
            // Download mode probes 10 * 1024 * 1024 bytes and analyzes for 6,000,000 microseconds
            // (6 s) so stream info is complete before saving, at the cost of slower first frame.
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 6000000);
        }else {//正常播放
            //播放前的探测Size，改小一点会出画面更快
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 1024);
            // 设置最大的分析时间
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 100);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100);
            // 实时直播 (VTCP_LIVE) 和双向视频 (VTCP_LIVE_CALL) 使用低延时设置
            if (1 == videoType || 11 == videoType) {
                // 打开低延时播放
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 1024);
                // Low-latency set for live types only: frame dropping, playback after 2 buffered
                // frames, start on prepared and no demuxer delay; other types get soundtouch
                // instead.
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
                // 播放缓存区的视频帧数达到 min-frames 后再开始播放
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 2);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max_delay", 0);
            } else {
                // 非实时视频
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
            }
        }

        // These options apply to every VTCP type, after the download/normal choice above.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        //http range支持
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);

        //把每个新连接当成一个 seek 中的一部分
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "seek_from_start", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "one_connection_seek", 1);
        //精准seek
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);

        //跳帧处理
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "connect-timeout-msec", 5 * 60 * 1000);

        //Transfer Protocol TCP or UDP
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");

        // VTCP_TF_VIDEO, VTCP_TIME_AXIS_TF_VIDEO, VTCP_NAS_VIDEO, VTCP_TIME_AXIS_NAS_VIDEO
        if (53 == videoType ||
                54 == videoType ||
                55 == videoType ||
                56 == videoType) {
            // ES types enable ES-video mode; the time-axis types 54 and 56 also pass the video
            // name from videoESPlayParams.
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "rtsp-es-video", 1);
            if (54 == videoType || 56 == videoType) {
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "es-video-name", videoESPlayParams.getVideoName());
            }
            // Async RTSP turns on when the params flag is set, and always for the NAS types 55 and
            // 56; this branch reads the flag from videoESPlayParams, not the supportAsyncRtsp
            // argument.
            if (videoESPlayParams.isSupportAsyncRTSP() || 55 == videoType || 56 == videoType) {
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "async-rtsp", 1);
            }
            // All three handshake steps are off for ES types.
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-options", 0);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-setup", 0);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-getparameter", 0);

        } else {
            // Types 1, 11, 51 and 52 connect over TLS with the bundled CA and verification on; no
            // client certificate is given, unlike TF type 41.
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-openssl", 1);
            String cafile = getCerPathFromRaw(ContextProviderKt.context().getResources().openRawResource(R.raw.ca_vtcp), "ca_vtcp.crt");
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "ca_file", cafile);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "tls_verify", 1);

            // Here the caller's supportAsyncRtsp argument decides, not videoESPlayParams.
            if (supportAsyncRtsp) {
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "async-rtsp", 1);
            }
            // Only SETUP is enabled in the handshake for these types.
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-options", 0);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-setup", 1);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp-getparameter", 0);
        }

        // Mode 1 sets rtp keys from getSessionKey, mode 2 sets live keys from getDataSessionKey,
        // and mode 3 sets both; other modes or disabled encryption set none.
        if(videoEncryptParams.isEncryptEnabled()){

            if(videoEncryptParams.getEncryptMode()==1){
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtp-encrypt-mode",videoEncryptParams.getEncryptMode());
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtp-session-key",videoEncryptParams.getSessionKey());
            }

            if(videoEncryptParams.getEncryptMode()==2){
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "live-encrypt-mode",videoEncryptParams.getEncryptMode());
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "live-session-key",videoEncryptParams.getDataSessionKey());

            }

            if(videoEncryptParams.getEncryptMode()==3){
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtp-encrypt-mode",videoEncryptParams.getEncryptMode());
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtp-session-key",videoEncryptParams.getSessionKey());

                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "live-encrypt-mode",videoEncryptParams.getEncryptMode());
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "live-session-key",videoEncryptParams.getDataSessionKey());
            }
        }

    }

    /**
     * Returns the live object rather than a copy; changes must be made before init, as
     * setOptionQiNiuLive reads them then.
     */
    public QiNiuLivePlayParams getQiNiuLivePlayParams() {
        return qiNiuLivePlayParams;
    }

    /**
     * Read only by the VTCP ES branch (types 53 to 56) during init.
     */
    public VideoESPlayParams getVideoESPlayParams() {
        return videoESPlayParams;
    }

    /**
     * Read during init by the local, live, TF and VTCP option paths; the SMB and MP4 paths ignore
     * it.
     */
    public VideoEncryptParams getVideoEncryptParams() {
        return videoEncryptParams;
    }

    /**
     * Copies a raw resource into the app files directory under cerPath and returns the absolute
     * path. The stream is always closed, either directly or by the try-with-resources reader.
     */
    private String getCerPathFromRaw(InputStream in, String cerPath) {
        String filePath = "";
        java.io.File file = new java.io.File(ContextProviderKt.context().getFilesDir(), cerPath);
        // An existing file is returned as is without comparing contents, so the copy happens only
        // on the first call per file name.
        if (file.exists()) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return file.getAbsolutePath();
        }
        // Copies line by line as text, replacing each line ending with the platform separator; the
        // output is a text copy, not a byte-for-byte copy.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
            try (BufferedReader bufReader = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = bufReader.readLine()) != null) {
                    out.write(line);
                    out.newLine();
                }
                // Set only after every line is written, so a mid-copy IOException leaves filePath
                // as "" and a partial file on disk, which the exists() check above will return on
                // the next call.
                filePath = file.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns "" on failure; callers pass it straight to setOption.
        return filePath;
    }

}
