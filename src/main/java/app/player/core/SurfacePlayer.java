/*
 * Drives one playback measurement on an Android MediaPlayer that draws into a SurfaceView.
 * startTest launches a background MetaInfoThread, which probes the configured URL through
 * ProbeRunner, times DNS for the media host and fills parseResult, location and sessionId before
 * calling requestStartTest. acceptMessage handles code 1001 by building the MediaPlayer and
 * preparing it asynchronously, and code 1006 by stopping and releasing it. The MediaPlayer
 * callbacks turn buffering, error and completion events into the base class's reporting calls, and
 * the error and completion callbacks always end in requestStopTest. parseResult is written on the
 * background thread and read on the message and reporting paths.
 */
package app.player.core;

import app.ping.PingTarget;
import app.util.DnsUtil;
import app.util.HostChecker;
import app.util.HttpUtil;
import app.util.Logger;
import app.util.ThreadUtil2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.net.URL;

public class SurfacePlayer extends PlayerBase {
    private final static String TAG = "SurfacePlayer";
    private SurfaceView mSurfaceView = null;
    private MediaPlayer mMediaPlayer = null;
    private SurfaceHolder mSurfaceHolder = null;
    private boolean mShowVideo = true;
    private boolean mShowVoice = true;
    /**
     * Stays true until the first MEDIA_INFO_BUFFERING_END, so the initial load is not counted as a
     * rebuffer.
     */
    private boolean buffering;
    private String playUrl;
    /**
     * Only MetaInfoThread assigns this field; it is null until probing succeeds, and
     * acceptMessage, processSendGetCmd and fillDisplayInfo read it.
     */
    private ProbeRunner.ProbeConfig parseResult;

    private ProbeRunner urlResolver;
    private MetaInfoThread metaInfoThread;

    public SurfacePlayer(SurfaceView surfaceView, boolean showVideo, boolean showVoice,
                         MeasurementModels.PlayerListener listener, int playType, Context context) {
        super(context, listener, playType);

        mSurfaceView = surfaceView;
        // The holder is fetched only when video is shown; otherwise it stays null and setDisplay
        // later receives null.
        if (showVideo)
            mSurfaceHolder = mSurfaceView.getHolder();

        mShowVideo = showVideo;
        mShowVoice = showVoice;

        urlResolver = new ProbeRunner(context);
        parseResult = null;

        metaInfoThread = null;

        resetState();
    }

    /**
     * Clears per-run state; buffering returns to true so the next run's first buffering end is
     * treated as the initial load.
     */
    private void resetState() {
        mMediaPlayer = null;
        buffering = true;
        playUrl = "";
    }

    @Override
    public void startTest(MeasurementModels.PlayerConfigModel config) {
        super.startTest(config);
        Logger.i(TAG, "StartTest");
        // A run that is already playing is left alone; while mMediaPlayer is still null, isPlaying
        // throws and the exception is swallowed, so the test proceeds.
        try {
            if (mMediaPlayer.isPlaying()) {
                return;
            }
        } catch (Exception ignore) { }
        resetState();
        processInited();
        // URL probing and DNS work run off the caller's thread, and playback is requested only
        // after that thread succeeds.
        startMetaThread();
    }

    @Override
    public void processSendGetCmd(MeasurementModels.ErrorModel errInfo) {
        // Before probing completes, the error keeps whatever url it already had; errorCode is
        // reset to 0 in either case.
        if (parseResult!= null) {
            errInfo.url = parseResult.hosts.get(0);
        }
        errInfo.errorCode = 0;
        super.processSendGetCmd(errInfo);
    }

    @Override
    public boolean acceptMessage(Message msg) {
        switch (msg.what) {
            case 1001:
                Logger.i(TAG, "START_TEST");
                // Relies on MetaInfoThread having set parseResult with at least one host before
                // this message arrives.
                String playUrl = parseResult.hosts.get(0);
                Logger.i(TAG, playUrl);
                int totalBitRate = parseResult.timeoutMs;
                if (totalBitRate > 0) {
                    // Integer math divides by 8: timeoutMs 2000 with prebufferTimeMs 1000 gives
                    // 2000 * 1000 / 8 = 250000. With a value of 0 or less, the existing
                    // prebufferSize is kept.
                    prebufferSize = totalBitRate * config.prebufferTimeMs / 8;
                }
                Logger.i(TAG, "setBufferSize:" + prebufferSize + " TotalBitRate:" + totalBitRate + " prebuffer_time_ms:" + config.prebufferTimeMs);

                MeasurementModels.LabelModel labelModel = new MeasurementModels.LabelModel();
                labelModel.host = host;
                processDnsStart(labelModel, true);
                Logger.i(TAG, "mMeasurement.InitRecv");
                stats.startSampling(playType);
                startOperateThread();
                // Recorded just before the player is built, which marks the start of preparation.
                state.prepareStartMs = System.currentTimeMillis();
                Logger.i(TAG, "prepareAsync..." + state.prepareStartMs);
                try {
                    Uri uri = Uri.parse(playUrl);
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
                    mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
                    mMediaPlayer.setOnInfoListener(mOnInfoListener);
                    mMediaPlayer.setOnErrorListener(mOnErrorListener);
                    mMediaPlayer.setOnCompletionListener(mCompletionListener);
                    // Headers gathered during probing are sent with the media request.
                    mMediaPlayer.setDataSource(context, uri, parseResult.headers);
                    mMediaPlayer.setDisplay(mSurfaceHolder);
                    mMediaPlayer.setScreenOnWhilePlaying(true);
                    // Preparation is asynchronous; the video and voice settings are applied in
                    // mOnPreparedListener once it finishes.
                    mMediaPlayer.prepareAsync();
                    mSurfaceView.requestFocus();
                    Logger.i(TAG, "prepareAsync ok");
                } catch (Exception e) {
                    Logger.e(TAG, "media player err:" + e);
                    Logger.e(TAG, e);
                    // Any setup exception, such as a malformed URI or a bad data source, is
                    // reported as failure 1000 and the run is stopped.
                    handleFailure(1000, e.toString());
                    requestStopTest();
                }
                break;
            case 1006:
                Logger.i(TAG, "STOP_TEST");
                stopOperateThread();
                if (mMediaPlayer != null) {
                    try {
                        // stop throws IllegalStateException when the player is in a state that
                        // cannot stop, for example while still preparing; the exception is ignored
                        // so that release still runs.
                        mMediaPlayer.stop();
                    } catch (IllegalStateException ex) {
                    }
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }

                // Forces the surface to lay out and redraw again after the player lets go of it.
                mSurfaceView.requestLayout();
                mSurfaceView.invalidate();
                mMediaPlayer = null;
                processQuit();
                break;
        }
        return true;
    }

    @Override
    public void processKpiReport(MeasurementModels.MeasureData data) {
        stats.fillStats(data);
        fillDisplayInfo(data);
        // location and sessionId are the values MetaInfoThread stored for this run.
        data.location = location;
        data.sessionId = sessionId;
        logKpi(data);
        super.processKpiReport(data);
    }

    /**
     * The flag is stored even when there is no player, so onPrepared can apply it later;
     * setDisplay(null) detaches the surface and leaves only audio.
     */
    public void setVideoEnabled(boolean videoEnabled) {
        mShowVideo = videoEnabled;
        if (mMediaPlayer == null) {
            return;
        }

        if (!videoEnabled) {
            Logger.i(TAG, "Set no video.");
            mMediaPlayer.setDisplay(null);
        } else {
            Logger.i(TAG, "Set show video.");
            mMediaPlayer.setDisplay(mSurfaceHolder);
        }
    }

    public void setVoiceEnabled(boolean voiceEnabled) {
        mShowVoice = voiceEnabled;
        if (mMediaPlayer == null) {
            return;
        }

        if (voiceEnabled) {
            Logger.i(TAG, "Set show voice.");
            // Half volume on both channels when voice is on, silence when it is off.
            mMediaPlayer.setVolume(0.5f, 0.5f);
        } else {
            Logger.i(TAG, "Set no voice.");
            mMediaPlayer.setVolume(0.0f, 0.0f);
        }
    }

    // 缓冲更新回调
    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int per) {
        }
    };

    // 网络异常回调
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            String err_msg = "";
            // Maps the known error codes to names for logging; any other code leaves err_msg
            // empty.
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    err_msg = "MEDIA_ERROR_IO";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    err_msg = "MEDIA_ERROR_MALFORMED";
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    err_msg = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    err_msg = "MEDIA_ERROR_TIMED_OUT";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    err_msg = "MEDIA_ERROR_UNKNOWN";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    err_msg = "MEDIA_ERROR_UNSUPPORTED";
                    break;
            }
            Logger.i(TAG, "onError what:" + what + " extra:" + extra + " err_msg:" + err_msg);

            // An error before state.finished is set counts as a failed test; an error after it
            // counts as a dropped stream.
            if (!state.finished) {

                handleFailure(1000, err_msg);
            } else {
                processReceiveDrop(0, err_msg);
            }

            requestStopTest();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    // 准备上报
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            Logger.i(TAG, "onPrepared");
            // Reapplies the stored video and voice flags now that the player can accept them.
            mMediaPlayer = mp;
            setVideoEnabled(mShowVideo);
            setVoiceEnabled(mShowVoice);
        }
    };

    // 播放完成上报
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Logger.i(TAG, "onCompletion");

            // Completion before state.finished is set is treated as a failure with an unknown
            // cause; after it, the receive and playback finish are reported.
            if (!state.finished) {
                handleFailure(1000, "unknown");
            } else {
                processReceiveFinish(new MeasurementModels.RateModel());
                processPlayFinish();
            }

            requestStopTest();
        }
    };

    // 视频过程异常上报
    private MediaPlayer.OnInfoListener mOnInfoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Logger.i(TAG, "onInfo what:" + what + " extra:" + extra);

            // The first BUFFERING_START arrives while buffering is still true and is ignored; each
            // later start begins a rebuffer.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                Logger.i(TAG, "Buffering start");
                if (!buffering) {
                    processReBufferingBegin();
                }
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                 Logger.i(TAG, "Buffering end");
                // The first BUFFERING_END only clears the initial-load flag, and each later end
                // closes a rebuffer; the sequence START, END, START, END reports one rebuffer
                // begin and one rebuffer end.
                if (buffering) {
                    buffering = false;
                } else {
                    processReBufferingEnd();
                }
            }
            return false;
        }
    };

    @Override
    public void stopTest() {
        Logger.i(TAG, "StopTest");
        // Returns early once state.stopped is set, so repeated calls do nothing.
        if (state.stopped) {
            return;
        }

        // Joins the probing thread first, so stopping blocks until its network and DNS work ends.
        stopMetaThread();
        super.stopTest();
    }

    private final String resolveHost(String url) {
        PingTarget pingTarget = PingTarget.parse(url);
        if (!pingTarget.isValid()) {
            return url;
        }

        String host = pingTarget.getHost();
        String path = pingTarget.getPath();
        if (path.endsWith("m3u8")) {
            HttpUtil.HttpResponse result = HttpUtil.get(url, parseResult.headers, 10000);
            if (!result.success) {
                Logger.e(TAG, "Request url failed. url:" + url);
                return host;
            }
            // Splits on every line-ending style: LF, CRLF or CR.
            String[] lines = result.body.split("\n|\r\n|\r");
            URL target = null;
            for (int index = 0; index < lines.length; ++index) {
                if (lines[index].startsWith("http://") || lines[index].startsWith("https://")) {
                    try {
                        // A line that fails URL parsing is skipped and the search continues.
                        URL newUrl = new URL(lines[index]);
                        target = newUrl;
                        break;
                    } catch (Exception ignore) { }
                }
            }

            if (target != null) {
                host = target.getHost();
            }
        }

        return host;
    }

    private void fillDisplayInfo(MeasurementModels.MeasureData data) {
        data.width = mSurfaceView.getMeasuredWidth();
        data.height = mSurfaceView.getMeasuredHeight();
        if (parseResult != null) {
            // timeoutMs is scaled by 1000 for the bitrate field, so 2000 becomes 2000000.
            data.bitrate = (int)(parseResult.timeoutMs * 1000.0f);
            data.mode = String.valueOf(parseResult.mode);
            data.url = parseResult.hosts.get(0);
        }
    }

    private class MetaInfoThread extends Thread {
        @Override
        public void run() {
            // Cleared first so that other code sees null while a new probe is running.
            parseResult = null;

            Logger.i(TAG, "ParseUrlStart...");
            processUrlParseStart(true);
            urlResolver.probe(config.url, config.mediaQuality);

            parseResult = urlResolver.getConfig();

            // A null config, or one whose retryCount is 0 or less, ends the run with code 1172.
            if (parseResult == null || parseResult.retryCount <= 0) {
                Logger.i(TAG, "ParseUrlFailed");
                processUrlParseFailed(1172, "urlparse failed");
                requestStopTest();
                return;
            }

            String urlFordns = parseResult.hosts.get(0);
            host = parseHost(urlFordns);
            int port = parsePort(urlFordns);
            // For a hostname, the lookup itself is timed as dnsBaseDelay and its result becomes
            // url. For a literal IP, url is that IP, and the host of the configured URL is
            // resolved only to measure the DNS delay.
            if (!HostChecker.isIp(host)) {
                long start_ms, end_ms;
                start_ms = ThreadUtil2.nowMs();
                url = HostChecker.resolve(host, !config.mediaQualityFlag);
                end_ms = ThreadUtil2.nowMs();
                dnsBaseDelay = end_ms - start_ms;

            } else {
                url = host;
                String urlTemp = parseHost(config.url);
                long start_ms2, end_ms2;
                start_ms2 = ThreadUtil2.nowMs();
                HostChecker.resolve(urlTemp, !config.mediaQualityFlag);
                end_ms2 = ThreadUtil2.nowMs();
                dnsBaseDelay = end_ms2 - start_ms2;

                Logger.i(TAG, "resolv tempHost:" + urlTemp);
            }
            Logger.i(TAG, "url_dest:" + host + " url_dest_ip:" + url + " dns_delay:" + dnsBaseDelay);
            // For an m3u8 playlist whose entries point at another server, the serving host can
            // differ from the probed host.
            playUrl = resolveHost(urlFordns);
            location = HostChecker.resolve(playUrl, !config.mediaQualityFlag);
            Logger.i(TAG, "hls_url_sub_dest:" + playUrl + " server_ip:" + location);
            // When the serving host resolves to an empty string, the run aborts with the same code
            // 1172 as a failed probe.
            if (location.equals("")) {
                processUrlParseFailed(1172, "urlparse failed");
                requestStopTest();
                return;
            }

            DnsUtil.DnsResult dnsInfo = DnsUtil.query(location);
            sessionId = dnsInfo.sessionId;

            Logger.i(TAG, "ParseUrlSuccess");
            processUrlParseSuccess(true);

            // The serving address is pinged only when enabled is set, and this happens before
            // playback is requested.
            if (enabled) {
                stats.pingAll(location, port, parseResult.headers);
            }

            requestStartTest();
        }
    }

    private void startMetaThread() {
        // Waits for any previous probing thread, so only one runs at a time.
        stopMetaThread();
        metaInfoThread = new MetaInfoThread();
        metaInfoThread.start();
    }

    private void stopMetaThread() {
        if (metaInfoThread != null) {
            try {
                // join has no timeout and the thread is not interrupted, so this blocks until the
                // thread's probe finishes.
                metaInfoThread.join();
            } catch (Exception e) {
                Logger.e(TAG, "mRequestMetaInfoThread stop failed. msg:" + e.getMessage());
            }
            metaInfoThread = null;
        }
    }
}
