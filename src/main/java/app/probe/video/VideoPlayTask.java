/*
 * Runs one playback probe of a test video on a SurfaceView and turns the player's callbacks into a
 * VideoProbeResult. doInBackground fills the result from the BitrateItem, starts a SurfacePlayer
 * wired to eventListener, then polls connectState every 100 ms until it reaches 2 or 3 or a
 * timeout hits. The listener writes into the shared result, speedSamples, minSpeed, playQos and
 * firstDataTime as events arrive, and publishes one QosData progress item per QoS event. After the
 * loop the task compares the reported IP region with the stored operator id and province, and
 * marks the result when the device has no internet.
 */
package app.probe.video;

import app.util.Logger;
import app.util.ThreadUtil2;
import app.player.core.MeasurementModels.CountModel;
import app.player.core.MeasurementModels.EmptyEvent;
import app.player.core.MeasurementModels.EmptyModel;
import app.player.core.MeasurementModels.ErrorModel;
import app.player.core.MeasurementModels.IdModel;
import app.player.core.MeasurementModels.LabelModel;
import app.player.core.MeasurementModels.MeasureData;
import app.player.core.MeasurementModels.NameModel;
import app.player.core.MeasurementModels.RangeModel;
import app.player.core.MeasurementModels.RateModel;
import app.player.core.MeasurementModels.PlayerConfigModel;
import app.player.core.MeasurementModels.PlayerListener;
import app.player.core.MeasurementModels.StatusModel;
import app.player.core.MeasurementModels.TextModel;
import app.player.core.MeasurementModels.TimingModel;
import app.player.core.MeasurementModels.UrlModel;
import app.player.core.PlayerBase;
import app.player.core.SurfacePlayer;
import app.ping.PingConfig;
import app.network.phone.NetworkUtils2;
import app.network.phone.PrefStore;
import app.task.BaseTask;

import android.annotation.SuppressLint;
import android.content.ContextWrapper;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 播放测试视频，并统计播放结果
 */
public class VideoPlayTask extends BaseTask<BitrateItem, QosData, VideoProbeResult> {
    /**
     * Used for the files directory, the application uid, the stored preferences and the network
     * check.
     */
    public ContextWrapper context;
    public PlayerBase player = null;
    public SurfaceView surfaceView = null;
    /**
     * Set in onError and used as the start point for the ping time in onReceiveFinish and
     * onReceiveDrop; it stays 0 until that callback runs.
     */
    public long firstDataTime = 0;
    public boolean reproductionStarted;
    /**
     * One entry per onQos call, in MB-style units after two divisions by 1024; its size drives the
     * progress percent and its values feed getAverageSpeed.
     */
    public List<Float> speedSamples = new ArrayList<>();
    /**
     * Last id passed to onPlayQos, copied into every QosData published after it.
     */
    public int playQos = 0;
    /**
     * Keeps the largest speed sample seen so far, starting at 0, and is the fallback of
     * getAverageSpeed.
     */
    public float minSpeed = 0;
    /**
     * 0 before the player starts, 1 after onStart, 2 after onBufferEnd; volatile so a write made
     * on a callback thread is seen by the polling loop in doInBackground.
     */
    public volatile int connectState;
    /**
     * Set when onSeek fires.
     */
    public long connectStartTime;


    public VideoPlayTask(BitrateItem item, ContextWrapper context, SurfaceView surfaceView) {
        super(item);
        this.context = context;
        this.surfaceView = surfaceView;
        playQos = 0;
    }

    // 判断运营商
    public final int classifyOperator(int mAreaCode, String ipLocation) {
        Logger.debug("VideoSDKTest", "operid:" + mAreaCode + "  ipLoc:" + ipLocation);
        // Codes outside 1 to 8 return 0 before the location is even checked, so an empty location
        // with such a code gives 0, not -1.
        if (mAreaCode <= 0 || mAreaCode > 8)
            return 0;
        // 没有测得出运营商信息
        if (ipLocation.equals("")) {
            return -1;
        }
        // The list position is the operator code: get(mAreaCode) below depends on this order, and
        // index 0 is a catch-all entry.
        List<String> segmentList = new ArrayList<>();
        segmentList.add("other-oper");
        segmentList.add("移动");
        segmentList.add("联通");
        segmentList.add("电信");
        segmentList.add("鹏博士");
        segmentList.add("铁通");
        segmentList.add("广电网");
        segmentList.add("教育网");
        segmentList.add("长城宽带");


        boolean isOK = false;
        // A match on any entry, including index 0, counts as a recognised operator; with no match
        // the method returns -1.
        for (String oper : segmentList) {
            if (ipLocation.contains(oper)) {
                isOK = true;
                break;
            }
        }
        // 没有测得出运营商信息
        if (!isOK) {
            return -1;
        }
        // 移动铁通属于同一集团
        if (mAreaCode == 1 || mAreaCode == 5) {
            // For codes 1 and 5 a match on either entry 1 or entry 5 gives 1.
            if (ipLocation.contains(segmentList.get(1)) || ipLocation.contains(segmentList.get(5))) {
                return 1;
            }
            return 0;
        }

        // For the other codes only the entry at that index counts: code 3 returns 1 when the
        // location contains entry 3 and 0 when it only names another operator.
        if (ipLocation.contains(segmentList.get(mAreaCode))) return 1;

        return 0;
    }

    // 判断ip地域和省份的一致性
    public final int matchProvince(String mProvince, String ipLocation) {
        Logger.debug("VideoSDKTest", "province:" + mProvince + "  ipLoc:" + ipLocation);
        // Returns -1 when either side is empty; a null argument throws instead.
        if (ipLocation.equals("") || mProvince.equals("")) {
            return -1;
        }
        // Compares only the first two characters of the province, so the province must have at
        // least two characters or substring throws.
        if (ipLocation.contains(mProvince.substring(0, 2))) {
            return 1;
        }
        return 0;
    }

    @Override
    public void cancel(int error) {
        // The code goes into the shared result before the player is stopped, so doInBackground
        // returns it unless a later step overwrites it.
        result.setCode(error);
        if (player!=null){
            player.stopTest();
        }
    }


    @Override
    public VideoProbeResult doInBackground(BitrateItem item) {
        // A fresh result per run; the listener writes into this object, so it has to exist before
        // startTest is called.
        result = new VideoProbeResult();
        result.setVideoUrl(item.getUrl());
        result.setVideoName(item.getName());
        result.setIndex(item.getIndex());
        result.setVideoHeight(item.getVideoHeight());
        result.setBitrate(item.getBitrate());

        PlayerConfigModel testConfig = new PlayerConfigModel();
        testConfig.psCall = true;
        testConfig.url = item.getUrl();
        // The quality flag is true only for item names ending in "IPV6".
        testConfig.mediaQualityFlag = item.getName().endsWith("IPV6");
        testConfig.mediaQuality = item.getIndex();
        testConfig.playtimeMs = 0;
        testConfig.mediaPlayTimeMs = item.getDuration();
        testConfig.mediaPlayPercent = 0;
        testConfig.useMediaPlayPercent = false;
        testConfig.bufferingTimeMs = 0;
        testConfig.bufferingPercent = 0;
        testConfig.useBufferingPercent = false;
        testConfig.bufferingCounts = 0;

        // Both static PingConfig settings are set before the player is created.
        PingConfig.tracerouteDir = context.getFilesDir().getAbsolutePath() + "/traceroute";

        PingConfig.enabled = false;
        // The player reports through eventListener, whose callbacks update this task's fields and
        // result.
        player = new SurfacePlayer(surfaceView, false,
                false, eventListener, context.getApplicationInfo().uid, context);
        player.startTest(testConfig);
        long startTime = ThreadUtil2.now();

        // Exits normally only when connectState is 2 or 3; each pass sleeps 100 ms before checking
        // the timeouts.
        for (; ; ) {
            if (connectState == 3 || connectState == 2) {
                break;
            }

            ThreadUtil2.sleep(100L);
            // If onStart never fires, the run gives up after 10 s with code 999 and stops the
            // player.
            if (connectState == 0) {
                if (ThreadUtil2.now() - startTime >= 10 * 1000) {
                    Logger.error("VideoSDKTest", "videoTask init failed!");
                    result.setCode(999);
                    player.stopTest();
                    return result;
                }
                continue;
            }
            // Once started, the limit is 30 s plus the item duration, e.g. a 60000 ms item times
            // out after 90000 ms, again with code 999.
            if (connectState == 1 && ThreadUtil2.now() - startTime >= 30 * 1000 + item.getDuration()) {
                Logger.error("VideoSDKTest", "VideoTask Run Timeout!");
                result.setCode(999);
                player.stopTest();
                return result;
            }
        }
        // A bitrate of exactly 600000 left in the result is replaced by the item's configured
        // bitrate.
        if (result.getBitrate() == 600000) {
            result.setBitrate(item.getBitrate());
        }
        // An empty IP region skips both checks, leaving segment and redirect counts as they were.
        if (!result.getIpRegion().equals("")) {
            int segmentCount = classifyOperator(PrefStore.getOperId(context), result.getIpRegion());
            result.setSegmentCount(segmentCount);

            int redirectCount = matchProvince(PrefStore.loadLocation(context).getProvince(), result.getIpRegion());
            result.setRedirectCount(redirectCount);
        }
        // Code 108 overrides any code set earlier in the run.
        if (!NetworkUtils2.isInternetAvailable(context)) result.setCode(108);        //没网

        return result;
    }


    /**
     * Callbacks share the task's fields, so they write into the result created by doInBackground.
     */
    public PlayerListener eventListener = new PlayerListener() {
        @Override
        public void onStart() {
            Logger.debug("VideoSDKTest", "onInited");
            // Moving to 1 switches the polling loop from the 10 s start limit to the longer run
            // limit.
            connectState = 1;
        }

        @Override
        public void onInitFailed(StatusModel errorLog) {
            Logger.debug("VideoSDKTest", "onInitFailed reason:" + errorLog.code
                    + " desc:" + errorLog.message);
            // Only sets the code; the polling loop keeps waiting until connectState changes or a
            // timeout fires.
            result.setCode(999);
        }

        @Override
        public void onSeek() {
            connectStartTime = ThreadUtil2.now();
            Logger.debug("VideoSDKTest", "onConnectStart");
        }

        @Override
        public void onPause() {
            Logger.debug("VideoSDKTest", "onConnectSuccess");
        }

        @Override
        public void onConnectFailed(StatusModel StatusModel) {
            Logger.debug("VideoSDKTest", "onConnectFailed, can't be here");
            result.setErrorCode(-9003);
        }

        @Override
        public void onDnsStart(LabelModel model) {
            Logger.debug("VideoSDKTest", "onDNSStart " + model.host);
        }

        @Override
        public void onDnsSuccess(UrlModel urlIpInfoModel) {
            Logger.debug("VideoSDKTest", "onDNSSuccess host:" + urlIpInfoModel.host
                    + " delay:" + urlIpInfoModel.dnsDelay + " ip:" + urlIpInfoModel.url);
            result.setDnsTime(urlIpInfoModel.dnsDelay);
        }

        @Override
        public void onDnsFailed(NameModel model) {
            Logger.debug("VideoSDKTest", "onDNSFailed " + model.name);
            result.setErrorCode(-9002);
        }

        @Override
        public void onSendGetCmd(ErrorModel model) {
            Logger.debug("VideoSDKTest", "onSendGet");
        }

        @Override
        public void onSendGetCmdFailed(StatusModel model) {
            Logger.debug("VideoSDKTest", "onSendGetFailed, can't be here");
            // A 403 and any unmatched failure both give -9004. Reason 1003 gives -9005.
            if (model.code == 403) {
                result.setErrorCode(-9004);
            } else if (model.code == 1003) {
                result.setErrorCode(-9005);
            } else {
                result.setErrorCode(-9004);
            }
        }

        @Override
        public void onError() {
            // Marks the start time used by the ping time calculations and flags the video as
            // playable.
            firstDataTime = ThreadUtil2.now();
            Logger.debug("VideoSDKTest", "onFirstDataArrived");
            result.setPlayable(true);
        }

        @Override
        public void onReceiveFinish(RateModel model) {
            // Elapsed milliseconds since onError set firstDataTime, cast to int.
            result.setPingTime((int) (ThreadUtil2.now() - firstDataTime));
            Logger.debug("VideoSDKTest", "onRecvFinish");
            result.setCached(true);
            // getStallCount holds what onKpiReport stored, so this check only sees a value if the
            // KPI report arrived first; above 60000 the result is uncached with -9008.
            if (result.getStallCount() > 60000) {
                Logger.debug("VideoSDKTest", "RC_SINGLEREBUFF_LAGER can't be here");
                result.setCached(false);
                result.setErrorCode(-9008);
            }
        }

        @Override
        public void onBufferStart() {
            Logger.debug("VideoSDKTest", "onReBufferingStart");
        }

        @Override
        public void onComplete() {
            Logger.debug("VideoSDKTest", "onReBufferingEnd");
        }

        @Override
        public void onReproductionStart(RangeModel model) {
            // Only sets the flag; nothing else in this class reads it.
            reproductionStarted = true;
        }

        @Override
        public void onReproductionStartFailed(EmptyEvent model) {
            Logger.debug("VideoSDKTest", "onReproductionStartFailed");
            result.setErrorCode(-9007);
        }

        @Override
        public void onKpiReport(MeasureData model) {
            // The KPI report of SurfacePlayer and TrafficMeter, written to the result's fields.
            result.setVideoIp(model.location);
            result.setVideoUrl(model.url);
            result.setConnectDelay(model.pingMs);
            result.setFirstBufferDelay(model.startDelayMs);
            // With 1500 ms of stalling over 30000 ms of play, the ratio is 0.05. A play time of 0
            // yields NaN or Infinity rather than an exception, because the division is done in
            // double.
            result.setStallRate((float) (model.bufferingTimeMs * 1.0 / model.elapsedMs));
            result.setStallTotal(model.bufferingTimeMs);
            result.setSampleCount(model.count);
            result.setStallCount(model.peakMs);
            result.setTotalBytes(model.elapsedMs);
            result.setDropFrames(model.tcpHandshakeMs);
            result.setHttpCode(model.packetLoss);
            result.setVideoWidth(model.width);
            // 播放器没有返回时使用配置里的值
            if (model.bitrate == 0) {
                // Falls back to the input item's values when the player reports 0.
                result.setBitrate(input.getBitrate());
            } else {
                result.setBitrate(model.bitrate);
            }
            if (model.height == 0) {
                result.setVideoHeight(input.getVideoHeight());
            } else {
                result.setVideoHeight(model.height);
            }
        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onQos(TimingModel model) {
            Logger.debug("VideoSDKTest", "onQosArrived");
            QosData qos = new QosData();
            // Divides the receive speed by 1024 twice and rounds to four decimals; Locale.US keeps
            // the decimal point a dot so Float.valueOf can parse it, e.g. 2097152 gives 2.0000.
            float subSpeed = Float.valueOf(String.format(Locale.US, "%.4f", model.curRecvSpeed / 1024.0F / 1024.0F));
            qos.setSpeed(subSpeed);
            qos.setPlayQos(playQos);
            qos.setPlayPosition(model.totalBytes);
            qos.setBufferLength(model.bufferingTimeMs);
            qos.setStallCount(model.rebufferCount);
            speedSamples.add(subSpeed);
            // Keeps the larger of the new sample and the stored value, and the result's max speed
            // is refreshed on every sample.
            minSpeed = subSpeed > minSpeed ? subSpeed : minSpeed;
            result.setMaxSpeed(minSpeed);
            // Samples so far over the duration in seconds, times 100: 5 samples of a 20000 ms item
            // give 5 / 20 * 100 = 25.
            long mPercent = (long) (1.0 * speedSamples.size() / (input.getDuration() / 1000) * 100);
            qos.setPercent(mPercent);
            // Each QoS event hands one QosData to the task's progress channel.
            publishProgress(qos);
        }

        @Override
        public void onSegReport(EmptyModel event) {

        }

        @Override
        public void onReceiveDrop(CountModel model) {
            // Records the time since first data and stores the player's drop reason as the error
            // code.
            result.setPingTime((int) (ThreadUtil2.now() - firstDataTime));
            Logger.debug("VideoSDKTest", "onRecvDrop reason:" + model.code);
            result.setErrorCode(model.code);
        }

        @Override
        public void onRelease() {
            Logger.debug("VideoSDKTest", "onUrlParseStart");
        }

        @Override
        public void onStop() {
            Logger.debug("VideoSDKTest", "onUrlParseSuccess");
        }

        @Override
        public void onUrlParseFailed(StatusModel model) {
            Logger.debug("VideoSDKTest", "onUrlParseFailed " + model.message);
            result.setErrorCode(-9001);
        }

        @Override
        public void onResume() {
            // The average is computed from the samples collected so far when this callback fires.
            result.setAvgSpeed(getAverageSpeed());
            Logger.debug("VideoSDKTest", "onPlayFinish");
        }

        @Override
        public void onPlayQos(IdModel model) {
            Logger.debug("VideoSDKTest", "onPlayQosArrived " + model.id);
            // Only QosData built after this call carries the new id.
            playQos = model.id;
        }

        @Override
        public void onMsg(TextModel textModel) {
            StringBuilder sb = new StringBuilder();
            sb.append("onMsg level:").append(textModel.level).append("\r\n");
            sb.append(" code:").append(textModel.code).append("\r\n");
            sb.append(" msg:").append(textModel.text).append("\r\n");
            Logger.debug("VideoSDKTest", sb.toString());
        }

        @Override
        public void onBufferEnd() {
            Logger.debug("VideoSDKTest", "onQuit");
            // Setting 2 ends the polling loop in doInBackground so the result is finalised.
            connectState = 2;
        }

        /**
         * 获取平均速度，只统计大于0.2的样本，没有时取最大速度
         * @return speed_avg
         *
         */
        public final float getAverageSpeed() {
            float speed_sum = 0;
            int count = 0;
            float speed_avg;

            // Samples of 0.2 or less are ignored: samples 0.1, 0.5 and 1.5 give (0.5 + 1.5) / 2 =
            // 1.0.
            for (int i = 0; i < speedSamples.size(); i++) {
                if (speedSamples.get(i) > 0.2) {
                    speed_sum += speedSamples.get(i);
                    count++;
                }
            }
            // With no sample above 0.2, including no samples at all, the value of minSpeed is
            // returned instead of dividing by zero.
            if (count > 0) {
                speed_avg = speed_sum / count;
            } else {
                speed_avg = minSpeed;
            }
            Logger.debug("VideoSDKTest", "speed_sum:" + speed_sum + " count:" + count + " speed_avg:" + speed_avg);
            return speed_avg;
        }
    };
}
