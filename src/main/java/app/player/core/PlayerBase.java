/*
 * Runs one playback measurement as a chain of stages (init, URL parse, DNS, connect, GET sent,
 * first data, reproduction start, receive finish, play finish, quit) and reports each stage to a
 * PlayerListener. Each process* method records a timestamp and flag in the shared PlayState and
 * returns early if the flag is already set, so repeat calls post nothing more; several also
 * silently fill in earlier stages that were skipped. Events are posted to a Handler on the main
 * looper, where dispatchMessage maps each message code to a listener callback. OperateThread polls
 * TrafficMeter byte counts every 10 ms to advance stages, emits QoS samples, and ends the test on
 * timeouts or buffering limits. startTest resets state and stats before a run, and processDnsStart
 * warns when requestStartTest has not come first.
 */
package app.player.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import app.ping.PingConfig;
import app.ping.PingTarget;
import app.util.Logger;

public class PlayerBase implements MeasurementModels {
    /**
     * Per-run stage flags and timestamps, read and written by the process* methods, handleFailure
     * and OperateThread; cleared by startTest.
     */
    public PlayState state;
    /**
     * Byte and rebuffer counters built on the same PlayState instance; OperateThread reads its
     * deltas to decide when stages are reached.
     */
    public TrafficMeter stats;
    public PlayerListener listener;
    public PlaybackConfig config;
    public Context context;
    public String sessionId;
    public String host;
    public String url;
    public String location;
    /**
     * Fallback DNS delay, copied into a UrlModel by processDnsSuccess when the model's own delay
     * is zero or negative.
     */
    public long dnsBaseDelay = 0L;

    public OperateThread operateThread;
    /**
     * Highest bits-per-second rate OperateThread measured before reproduction start; copied from
     * the thread just before processReproductionStart runs.
     */
    public int peakSpeed;
    /**
     * Received-byte delta at which OperateThread declares reproduction started; the constructor
     * sets it to 400000.
     */
    public long prebufferSize;
    public int playType;
    public boolean enabled = true;

    public PlayerBase(Context context, PlayerListener listener, int playType) {
        this.context = context;
        this.state = new PlayState();
        this.config = PlaybackConfig.getInstance();

        // Logging is initialised to a file only when PingConfig.enabled is set; the info line
        // below is logged either way.
        if (PingConfig.enabled) {
            Logger.init(PingConfig.logFilePath, true);
        }

        Logger.info("PlayerBase", "----------------- Version 20170308 -----------------");

        // TrafficMeter receives this.state rather than a copy, so later resets of the state object
        // are seen by both.
        this.stats = new TrafficMeter(context, this.state);
        this.operateThread = null;
        this.listener = listener;
        this.playType = playType;
        this.prebufferSize = 400000L;
        this.host = "";
        this.url = "";
        this.location = "";
        this.dnsBaseDelay = 0L;
        this.sessionId = "";
    }

    /**
     * Returns the input unchanged when PingTarget cannot parse it, so callers always get a
     * non-null host string if the input was non-null.
     */
    public String parseHost(String target) {
        PingTarget pingTarget = PingTarget.parse(target);
        if (!pingTarget.isValid()) return target;
        return pingTarget.getHost();
    }

    /**
     * Returns -1 when the target does not parse, otherwise whatever port PingTarget reports.
     */
    public int parsePort(String target) {
        PingTarget pingTarget = PingTarget.parse(target);
        if (!pingTarget.isValid()) return -1;
        return pingTarget.getPort();
    }

    /**
     * Empty hook called once at the end of every OperateThread loop iteration, on that thread,
     * after all stage and limit checks.
     */
    public void tick() {
    }

    /**
     * Wraps type, code and text into a TextModel and posts code 101; there is no state guard, so
     * every call produces a listener onMsg.
     */
    public void processMsg(int paramInt1, int type, int code, String message) {
        Logger.info("PlayerBase", "ProcessMsg()");
        MeasurementModels.TextModel localTextModel = new MeasurementModels.TextModel();
        localTextModel.type = type;
        localTextModel.code = code;
        localTextModel.text = message;
        this.handler.obtainMessage(101, localTextModel).sendToTarget();
    }

    /**
     * All stage failures share state.failed, so only the first failure of any kind in a run
     * reaches the listener; later ones are logged and dropped.
     */
    public void processConnectFailed(int code, String message) {
        Logger.info("PlayerBase", "ProcessConnectFailed()");
        if (this.state.failed)
            return;
        this.state.failed = true;
        MeasurementModels.StatusModel localStatusModel = new MeasurementModels.StatusModel();
        localStatusModel.code = code;
        localStatusModel.message = message;
        this.handler.obtainMessage(25, localStatusModel).sendToTarget();
    }

    /**
     * Only writes two log lines built from the fields of data; nothing is posted to the listener.
     */
    public void logKpi(MeasurementModels.MeasureData data) {
        Logger
                .info(
                        "PlayerBase",
                        "Kpi report-> \n         UrlParseLatency:"
                                + data.startDelayMs + " InitBuffLatency:"
                                + data.bitrate + " InitBuffRecvBytes:"
                                + data.rxBytes
                                + " \n         PlayDuration:" + data.elapsedMs
                                + " PlayPhaseRecvBytes:" + data.rxDeltaBytes
                                + " ReBufferCount:" + data.count
                                + " ReBufferDuration:" + data.bufferingTimeMs
                                + " MaxSingleRebuffLatency:"
                                + data.peakMs
                                + " \n         rtt:" + data.pingMs
                                + " tcp_shake_delay:" + data.tcpHandshakeMs
                                + " video_server_ip:" + data.location
                                + " video_server_loc:" + data.sessionId
                                + " \n         total_bitrate:" + data.bitrate
                                + " media_quality:" + data.mode + " url:"
                                + data.url
                                + " \n         ping_loss_rate:" + data.packetLoss
                                + " video_size:" + data.totalBytes);
        Logger
                .info(
                        "PlayerBase",
                        "Kpi vmos-> \n         Mobile_vMos:"
                                + data.rxRate
                                + " Quality_Score:" + data.rxRatePeak
                                + " Stalling_Score:" + data.frameDropRate
                                + " Loading_Score:" + data.bufferRate);
    }

    /**
     * Fills the timing model from the current TrafficMeter counters and posts code 7;
     * OperateThread calls it about once per statInterval after first data, with no dedup guard.
     */
    public void processQos(MeasurementModels.TimingModel timingModel) {
        timingModel.totalBytes = stats.getRxDelta();
        timingModel.rebufferCount = stats.getCount();
        timingModel.bufferingTimeMs = stats.getBufferingTimeMs();
        timingModel.curRecvSpeed = stats.currentRxRate();
        timingModel.initBufferLatency = stats.getBitrate();

        Logger.info("PlayerBase", "Qos-> TotalBytes:" + stats.getRxDelta() +
                " CurRecvSpeed:" + timingModel.curRecvSpeed);
        handler.obtainMessage(7, timingModel).sendToTarget();
    }

    /**
     * An open rebuffer episode is closed first so its duration is accumulated into stats before
     * the receive is marked finished.
     */
    public void processReceiveFinish(MeasurementModels.RateModel rateModel) {
        if (state.rebuffering) {
            Logger.warn("PlayerBase", "***Warning*** Patch ProcessReBufferingEnd.");
            processReBufferingEnd();
        }

        Logger.info("PlayerBase", "ProcessReceiveFinish()");
        // receiveFinished is also set by processReceiveDrop, so a drop and a normal finish are
        // mutually exclusive within one run.
        if (this.state.receiveFinished) {
            return;
        }
        this.state.receiveFinishTime = System.currentTimeMillis();
        this.state.receiveFinished = true;

        rateModel.avgRxRate = -9999f;
        handler.obtainMessage(9, rateModel).sendToTarget();
    }

    /**
     * Reports the moment enough data has been received to start playback; a second call only logs.
     */
    public void processReproductionStart(MeasurementModels.RangeModel rangeModel) {
        if (this.state.reproductionStarted) {
            Logger.info("PlayerBase", "already processReproductionStart?");
            return;
        }

        this.state.reproductionStartTime = System.currentTimeMillis();
        this.state.reproductionStarted = true;

        // stats.sampleRxBaseline() runs before the received-byte delta is read into the model,
        // after the start time has been stamped.
        stats.sampleRxBaseline();

        rangeModel.recvBytes = stats.getRxDelta();
        rangeModel.initBufferLatency = stats.getBitrate();

        Logger.info("PlayerBase", "ProcessReproductionStart prebuffer_size:" + this.prebufferSize +
                " recv_bytes:" + rangeModel.recvBytes + " timestamp:" + this.state.reproductionStartTime +
                " initBufferLatency:" + rangeModel.initBufferLatency + " rtt:" + this.stats.getPingMs());
        this.handler.obtainMessage(5, rangeModel).sendToTarget();
    }

    /**
     * Stops and joins any existing operate thread first, so thread starts through this method
     * never overlap.
     */
    public void startOperateThread() {
        Logger.info("PlayerBase", "StartOperateThread()");
        stopOperateThread();
        this.operateThread = new OperateThread();
        this.operateThread.start();
    }

    /**
     * Copies the supplied settings into the shared PlaybackConfig, then clears state and stats; it
     * does not start OperateThread, which needs startOperateThread.
     */
    public void startTest(PlayerConfigModel playerConfigModel) {
        Logger.info("PlayerBase", "++++++++++++StartTest++++++++++++");
        this.config.copyFrom(playerConfigModel);
        this.config.logInfo();
        this.state.reset();
        this.stats.reset();
        this.state.testStartTime = System.currentTimeMillis();
        this.state.testStarted = true;
    }

    /**
     * Sets the volatile stop flag and waits for the thread; the loop checks the flag after each 10
     * ms sleep, so the join normally returns within one iteration.
     */
    public void stopOperateThread() {
        if (this.operateThread == null) return;
        Logger.info("PlayerBase", "StopOperateThread()");
        this.operateThread.stopped = true;
        try {
            this.operateThread.join();
        } catch (Exception localException) {
            Logger.error("PlayerBase",
                    "OperateThread stop failed. msg:" + localException.getMessage());
        }
        this.operateThread = null;
    }

    /**
     * Ends the run according to how far it got: before reproduction start it reports the pending
     * stage's failure with code 1002, during reception a receive drop with code -101, otherwise a
     * play finish; requestStopTest then posts the stop request.
     */
    public void stopTest() {
        Logger.info("PlayerBase", "StopTest()");
        // Once a stop has been requested, further stopTest calls post nothing.
        if (this.state.stopRequested) return;
        try {
            if (!this.state.reproductionStarted) {
                handleFailure(1002, "user stop");
            } else if (!this.state.receiveFinished) {
                processReceiveDrop(-101, "User Stop");
            } else {
                processPlayFinish();
            }
            requestStopTest();
        } catch (Exception e) {
        }
    }

    /**
     * notifyListener false lets other methods fill in this stage with a timestamp but no listener
     * event.
     */
    public void processDnsStart(MeasurementModels.LabelModel labelModel, boolean notifyListener) {
        Logger.info("PlayerBase", "ProcessDNSStart()");
        if (!this.state.startTestRequested) {
            Logger.warn("PlayerBase", "***Warning*** Missing RequestStartTest()");
        }
        if (this.state.dnsStarted) return;

        this.state.dnsStartTime = System.currentTimeMillis();
        this.state.dnsStarted = true;

        if (notifyListener)
            this.handler.obtainMessage(20, labelModel).sendToTarget();
    }

    public void processDnsSuccess(MeasurementModels.UrlModel urlModel, boolean notifyListener) {
        // If DNS start was never recorded it is filled in first, carrying the success model's host
        // and the same notify choice.
        if (!this.state.dnsStarted) {
            Logger.warn("PlayerBase", "***Warning*** Patch ProcessDNSStart.");
            MeasurementModels.LabelModel startLabel = new MeasurementModels.LabelModel();
            startLabel.host = urlModel.host;
            processDnsStart(startLabel, notifyListener);
        }
        Logger.info("PlayerBase", "ProcessDNSSuccess()");
        if (this.state.dnsSucceeded) {
            Logger.info("PlayerBase", "already ProcessDNSSuccess?");
            return;
        }
        this.state.dnsSuccessTime = System.currentTimeMillis();
        this.state.dnsSucceeded = true;
        // A non-positive delay is replaced by dnsBaseDelay, cast from long to int; with the
        // default base of 0 the delay stays 0.
        if (urlModel.dnsDelay <= 0) {
            urlModel.dnsDelay = (int) this.dnsBaseDelay;
        }
        Logger.info("PlayerBase", "ProcessDNSSuccess dns_delay:" + urlModel.dnsDelay);
        if (notifyListener)
            this.handler.obtainMessage(21, urlModel).sendToTarget();
    }

    /**
     * Stamps the GET-send time once and posts code 2 with the given model; OperateThread calls it
     * right after connect success.
     */
    public void processSendGetCmd(MeasurementModels.ErrorModel errorModel) {
        Logger.info("PlayerBase", "ProcessSendGetCmd()");
        if (this.state.getCmdSent) {
            return;
        }

        this.state.getCmdSendTime = System.currentTimeMillis();
        this.state.getCmdSent = true;
        this.handler.obtainMessage(2, errorModel).sendToTarget();
    }

    /**
     * Marks URL parsing started; requestStartTest calls this with notifyListener false to fill in
     * a skipped parse.
     */
    public void processUrlParseStart(boolean notifyListener) {
        Logger.info("PlayerBase", "ProcessUrlParseStart()");

        if (this.state.urlParseStarted) {
            return;
        }
        this.state.urlParseStartTime = System.currentTimeMillis();
        this.state.urlParseStarted = true;
        if (notifyListener)
            this.handler.obtainMessage(30).sendToTarget();
    }

    public boolean acceptMessage(Message message) {
        throw null;
    }

    /**
     * DNS is filled in silently only when neither DNS flag is set; if DNS started but never
     * succeeded, the connect start is recorded without completing it.
     */
    public void processConnectStart() {
        if (!state.dnsStarted && !state.dnsSucceeded) {
            Logger.info("PlayerBase", "Patch process DNS.");
            processDnsStart(new MeasurementModels.LabelModel(), false);
            processDnsSuccess(new MeasurementModels.UrlModel(), false);
        }

        Logger.info("PlayerBase", "ProcessConnectStart()");

        if (this.state.connectStarted) {
            return;
        }
        this.state.connectStartTime = System.currentTimeMillis();
        this.state.connectStarted = true;

        // Code 23 carries no payload object.
        this.handler.obtainMessage(23).sendToTarget();
    }

    /**
     * Posts a NameModel whose name is empty; the code and message arguments are only used to
     * decide nothing beyond the failed guard.
     */
    public void processDnsFailed(int code, String message) {
        Logger.info("PlayerBase", "ProcessDNSFailed()");
        if (this.state.failed)
            return;
        this.state.failed = true;
        MeasurementModels.NameModel localNameModel = new MeasurementModels.NameModel();
        localNameModel.name = "";
        this.handler.obtainMessage(22, localNameModel).sendToTarget();
    }

    /**
     * Posts the model as code 41 without any state guard; processReceiveDrop and processPlayFinish
     * each call it with a fresh MeasureData.
     */
    public void processKpiReport(MeasurementModels.MeasureData measureData) {
        Logger.info("PlayerBase", "ProcessKpiReport()");
        this.handler.obtainMessage(41, measureData).sendToTarget();
    }

    /**
     * Runs on the main looper via the handler; each message code maps to one listener method, and
     * msg.obj is cast to the model type posted for that code, so a mismatched payload throws
     * ClassCastException. Codes 1001 and 1006 from requestStartTest and requestStopTest match no
     * case and reach no callback.
     */
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case -1:
                Logger.info("PlayerBase", "HTTPVS_INIT_FAILED");
                this.listener.onInitFailed((MeasurementModels.StatusModel) msg.obj);
                return;
            case 101:
                Logger.info("PlayerBase", "HTTPVS_MSG");
                this.listener.onMsg((MeasurementModels.TextModel) msg.obj);
                break;
            case 15:
                Logger.info("PlayerBase", "HTTPVS_PLAY_FINISH");
                this.listener.onResume();
                break;
            case 16:
                Logger.info("PlayerBase", "HTTPVS_QUIT");
                this.listener.onBufferEnd();
                break;
            case 41:
                Logger.info("PlayerBase", "HTTPVS_KPIS_REPORT");
                this.listener.onKpiReport((MeasurementModels.MeasureData) msg.obj);
                break;
            case 42:
                Logger.info("PlayerBase", "HTTPVS_SEG_REPORT");
                this.listener.onSegReport((MeasurementModels.EmptyModel) msg.obj);
                break;
            case 2:
                Logger.info("PlayerBase", "HTTPVS_SENDGETCMD");
                this.listener.onSendGetCmd((MeasurementModels.ErrorModel) msg.obj);
                break;
            case 3:
                Logger.info("PlayerBase", "HTTPVS_FIRSTDATA_ARRIVED");
                this.listener.onError();
                break;
            case 4:
                Logger.info("PlayerBase", "HTTPVS_SENDGETCMD_FAILED");
                this.listener.onSendGetCmdFailed((MeasurementModels.StatusModel) msg.obj);
                break;
            case 6:
                Logger.info("PlayerBase", "HTTPVS_REPRODUCTION_START_FAILED");
                this.listener.onReproductionStartFailed((MeasurementModels.EmptyEvent) msg.obj);
                break;
            case 8:
                Logger.info("PlayerBase", "HTTPVS_PLAY_QOS_ARRIVED");
                this.listener.onPlayQos((MeasurementModels.IdModel) msg.obj);
                break;
            case 10:
                Logger.info("PlayerBase", "HTTPVS_RECV_DROP");
                this.listener.onReceiveDrop((MeasurementModels.CountModel) msg.obj);
                break;
            case 11:
                Logger.info("PlayerBase", "HTTPVS_REBUFFERING_START");
                this.listener.onBufferStart();
                break;
            case 12:
                Logger.info("PlayerBase", "HTTPVS_REBUFFERING_END");
                this.listener.onComplete();
                break;
            case 1:
                Logger.info("PlayerBase", "HTTPVS_INITED");
                this.listener.onStart();
                break;
            case 5:
                Logger.info("PlayerBase", "HTTPVS_REPRODUCTION_START");
                this.listener.onReproductionStart((MeasurementModels.RangeModel) msg.obj);
                break;
            case 7:
                Logger.info("PlayerBase", "HTTPVS_QOS_ARRIVED");
                this.listener.onQos((MeasurementModels.TimingModel) msg.obj);
                break;
            case 9:
                Logger.info("PlayerBase", "HTTPVS_RECV_FINISH");
                this.listener.onReceiveFinish((MeasurementModels.RateModel) msg.obj);
                break;
            case 20:
                Logger.info("PlayerBase", "HTTPVS_DNS_START");
                this.listener.onDnsStart((MeasurementModels.LabelModel) msg.obj);
                return;
            case 21:
                Logger.info("PlayerBase", "HTTPVS_DNS_SUCCESS");
                this.listener.onDnsSuccess((MeasurementModels.UrlModel) msg.obj);
                return;
            case 22:
                Logger.info("PlayerBase", "HTTPVS_DNS_FAILED");
                this.listener.onDnsFailed((MeasurementModels.NameModel) msg.obj);
                return;
            case 23:
                Logger.info("PlayerBase", "HTTPVS_CONNECT_START");
                this.listener.onSeek();
                return;
            case 24:
                Logger.info("PlayerBase", "HTTPVS_CONNECT_SUCCESS");
                this.listener.onPause();
                break;
            case 25:
                Logger.info("PlayerBase", "HTTPVS_CONNECT_FAILED");
                this.listener.onConnectFailed((MeasurementModels.StatusModel) msg.obj);
                return;
            case 30:
                Logger.info("PlayerBase", "HTTPVS_URL_PARSE_START");
                this.listener.onRelease();
                return;
            case 31:
                Logger.info("PlayerBase", "HTTPVS_URL_PARSE_SUCCESS");
                this.listener.onStop();
                return;
            case 32:
                Logger.info("PlayerBase", "HTTPVS_URL_PARSE_FAILED");
                this.listener.onUrlParseFailed((MeasurementModels.StatusModel) msg.obj);
                return;
        }
    }

    /**
     * Marks URL parsing done; with notifyListener false the stage is recorded but code 31 is not
     * posted.
     */
    public void processUrlParseSuccess(boolean notifyListener) {
        Logger.info("PlayerBase", "ProcessUrlParseSuccess()");

        if (this.state.urlParsed)
            return;
        this.state.urlParseSuccessTime = System.currentTimeMillis();
        this.state.urlParsed = true;
        if (notifyListener)
            this.handler.obtainMessage(31).sendToTarget();
    }

    /**
     * OperateThread calls this once more than 50 bytes have been sent after connect start.
     */
    public void processConnectSuccess() {
        Logger.info("PlayerBase", "ProcessConnectSuccess()");

        if (this.state.connected) {
            return;
        }
        this.state.connectSuccessTime = System.currentTimeMillis();
        this.state.connected = true;
        this.handler.obtainMessage(24).sendToTarget();
    }

    /**
     * Failure before the init stage; posts code -1 with the code and message, unless another
     * failure already set state.failed.
     */
    public void processInitFailed(int code, String message) {
        Logger.info("PlayerBase", "ProcessInitFailed()");
        if (this.state.failed)
            return;
        this.state.failed = true;
        MeasurementModels.StatusModel localStatusModel = new MeasurementModels.StatusModel();
        localStatusModel.code = code;
        localStatusModel.message = message;
        this.handler.obtainMessage(-1, localStatusModel).sendToTarget();
    }

    /**
     * OperateThread calls this once more than 100 bytes have been received after connecting; the
     * timestamp becomes the base for QoS reporting intervals.
     */
    public void processFirstDataArrived() {
        Logger.info("PlayerBase", "ProcessFirstDataArrived()");
        if (this.state.firstDataArrived) {
            return;
        }

        this.state.firstDataTime = System.currentTimeMillis();
        this.state.firstDataArrived = true;
        this.handler.obtainMessage(3).sendToTarget();
    }

    // Reports the failure for the stage that was started but not yet completed.
    public void handleFailure(int code, String message) {
        // Stages are checked in pipeline order and the first started-but-unfinished one wins; for
        // example with DNS started but not succeeded, processDnsFailed is chosen even if later
        // flags were never touched.
        if (state.testStarted && !state.inited) {
            processInitFailed(code, message);
        } else if (state.urlParseStarted && !state.urlParsed) {
            processUrlParseFailed(code, message);
        } else if (state.dnsStarted && !state.dnsSucceeded) {
            processDnsFailed(code, message);
        } else if (state.connectStarted && !state.connected) {
            processConnectFailed(code, message);
        } else if (state.connected && !state.getCmdSent) {
            processSendGetCmdFailed(code, message);
        } else if (((state.getCmdSent && !state.firstDataArrived)) || ((state.firstDataArrived && !state.reproductionStarted))) {
            processReproductionStartFailed(code, message);
        } else if (
                !state.testStarted ||
                        (state.inited && !state.urlParseStarted) ||
                        (state.urlParsed && !state.dnsStarted) ||
                        (state.dnsSucceeded && !state.connectStarted)) {
            // Between stages (one finished, the next not started) the failure is sent as a plain
            // message of type 2, which does not set state.failed; once reproduction has started no
            // branch matches and nothing is posted.
            processMsg(40, 2, code, message);
        }
    }

    /**
     * Marks the init stage done and posts code 1; handleFailure treats a started test without this
     * flag as an init failure.
     */
    public void processInited() {
        Logger.info("PlayerBase", "ProcessInited()");
        if (this.state.inited) {
            return;
        }
        this.state.initedTime = System.currentTimeMillis();
        this.state.inited = true;
        this.handler.obtainMessage(1).sendToTarget();
    }

    /**
     * Ends reception abnormally: it closes any open rebuffer, stamps the finish time, sets failed
     * so later stage failures are suppressed, then posts the KPI report (41) before the drop (10);
     * the handler delivers them in that order.
     */
    public void processReceiveDrop(int code, String message) {
        if (state.rebuffering) {
            Logger.warn("PlayerBase", "***Warning*** Patch ProcessReBufferingEnd.");
            processReBufferingEnd();
        }

        Logger.info("PlayerBase", "ProcessReceiveDrop()");
        if (this.state.receiveFinished) return;
        this.state.receiveFinishTime = System.currentTimeMillis();
        this.state.receiveFinished = true;
        this.state.failed = true;

        processKpiReport(new MeasurementModels.MeasureData());

        MeasurementModels.CountModel localCountModel = new MeasurementModels.CountModel();
        localCountModel.code = code;
        this.handler.obtainMessage(10, localCountModel).sendToTarget();
    }

    /**
     * A missing receive finish is filled in first, which also closes an open rebuffer, so the
     * finish sequence is always receive finish, KPI report, then code 15.
     */
    public void processPlayFinish() {
        if (!state.receiveFinished) {
            Logger.warn("PlayerBase", "***Warning*** Patch ProcessReceiveFinish.");
            processReceiveFinish(new MeasurementModels.RateModel());
        }

        Logger.info("PlayerBase", "ProcessPlayFinish()");

        if (this.state.playFinished)
            return;
        this.state.playFinishTime = System.currentTimeMillis();
        this.state.playFinished = true;

        processKpiReport(new MeasurementModels.MeasureData());

        this.handler.obtainMessage(15).sendToTarget();
    }

    /**
     * Posts an empty event on code 6; the code and message arguments are not copied into it.
     */
    public void processReproductionStartFailed(int code, String message) {
        Logger.info("PlayerBase", "ProcessReproductionStartFailed()");
        if (this.state.failed)
            return;
        this.state.failed = true;
        MeasurementModels.EmptyEvent localEmptyEvent = new MeasurementModels.EmptyEvent();
        this.handler.obtainMessage(6, localEmptyEvent).sendToTarget();
    }

    /**
     * Records quit once and posts code 16.
     */
    public void processQuit() {
        Logger.info("PlayerBase", "ProcessQuit()");

        if (this.state.quit)
            return;
        this.state.quitTime = System.currentTimeMillis();
        this.state.quit = true;
        this.handler.obtainMessage(16).sendToTarget();
    }

    /**
     * Chosen by handleFailure when connected but no GET was recorded; posts code 4 with the code
     * and message.
     */
    public void processSendGetCmdFailed(int code, String message) {
        Logger.info("PlayerBase", "ProcessSendGetCmdFailed()");

        if (this.state.failed)
            return;
        this.state.failed = true;
        MeasurementModels.StatusModel localStatusModel = new MeasurementModels.StatusModel();
        localStatusModel.code = code;
        localStatusModel.message = message;
        this.handler.obtainMessage(4, localStatusModel).sendToTarget();
    }

    /**
     * The guard ensures each rebuffer episode increments the rebuffer count exactly once, even if
     * begin is reported repeatedly.
     */
    public void processReBufferingBegin() {
        Logger.info("PlayerBase", "ProcessReBufferingBegin()");
        if (this.state.rebuffering) {
            Logger.warn("PlayerBase", "Already in rebuffering.");
            return;
        }
        this.state.rebufferStartTime = System.currentTimeMillis();
        this.state.rebuffering = true;

        stats.incrementCount();

        this.handler.obtainMessage(11).sendToTarget();
    }

    /**
     * Posts code 32 with the failure details unless a failure was already reported.
     */
    public void processUrlParseFailed(int code, String message) {
        Logger.info("PlayerBase", "ProcessUrlParseFailed()");
        if (this.state.failed)
            return;
        this.state.failed = true;
        MeasurementModels.StatusModel localStatusModel = new MeasurementModels.StatusModel();
        localStatusModel.code = code;
        localStatusModel.message = message;
        this.handler.obtainMessage(32, localStatusModel).sendToTarget();
    }

    /**
     * The end time is recorded and the flag cleared before stats.accumulateBuffering() runs; an
     * end without a matching begin only logs.
     */
    public void processReBufferingEnd() {
        Logger.info("PlayerBase", "ProcessReBufferingEnd()");
        if (!this.state.rebuffering) {
            Logger.warn("PlayerBase", "Already not in rebuffering.");
            return;
        }
        this.state.rebufferEndTime = System.currentTimeMillis();
        this.state.rebuffering = false;

        stats.accumulateBuffering();

        this.handler.obtainMessage(12).sendToTarget();
    }

    /**
     * If URL parsing was never reported it is filled in silently, so the parse stages are always
     * set before the start request is recorded and code 1001 is posted.
     */
    public void requestStartTest() {
        if (!state.urlParseStarted && !state.urlParsed) {
            Logger.info("PlayerBase", "Patch process url parse.");
            processUrlParseStart(false);
            processUrlParseSuccess(false);
        }

        Logger.info("PlayerBase", "RequestStartTest()");

        if (this.state.startTestRequested)
            return;
        this.state.startTestRequestTime = System.currentTimeMillis();
        this.state.startTestRequested = true;
        this.handler.obtainMessage(1001).sendToTarget();
    }

    /**
     * Records the stop request once and posts code 1006; stopTest checks the same flag to avoid
     * repeating the end-of-run events.
     */
    public void requestStopTest() {
        Logger.info("PlayerBase", "RequestStopTest()");
        if (this.state.stopRequested)
            return;
        this.state.stopRequestTime = System.currentTimeMillis();
        this.state.stopRequested = true;
        this.handler.obtainMessage(1006).sendToTarget();
    }

    /**
     * Bound to the main looper, so events posted from OperateThread reach the listener on the main
     * thread; messages are dropped if acceptMessage rejects them or no listener is set.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (!acceptMessage(msg)) return;
            if (listener != null) PlayerBase.this.dispatchMessage(msg);
        }
    };

    /**
     * Polling loop that turns TrafficMeter deltas into stage events and enforces the configured
     * limits; its counters start fresh for each thread instance.
     */
    public class OperateThread extends Thread {
        public volatile boolean stopped = false;
        /**
         * QoS interval in ms; reportedTime is how many ms past firstDataTime have already been
         * covered by reports.
         */
        public long statInterval = 1000L;
        public long reportedTime = 0L;
        public boolean baselineSet = false;
        public int baselineBytes = 0;
        public long baselineTime = 0L;
        /**
         * Minimum ms between two speed samples while prebuffering.
         */
        public long speedWindow = 100L;
        public int peakSpeed = 0;

        @Override
        public void run() {
            Logger.info("PlayerBase", "OperateThread running...");
            while (!stopped) {
                try {
                    // Interruption or any other sleep failure breaks the loop, ending the thread
                    // without stopping the test.
                    Thread.sleep(10L);
                } catch (Exception localException) {
                    Logger.error("PlayerBase",
                            "MeasQosThread sleep failed. msg:" + localException.getMessage());
                    break;
                }
                long now = System.currentTimeMillis();

                if (state.firstDataArrived) {
                    // With first data at time T, the first report fires once now-T reaches 1000,
                    // then reportedTime becomes 1000 and the next needs 2000; at most one report
                    // per iteration, so a stalled loop catches up one interval per 10 ms.
                    if ((int) (now - state.firstDataTime) >= reportedTime + statInterval) {
                        TimingModel timingModel = new TimingModel();
                        processQos(timingModel);
                        reportedTime += statInterval;
                    }
                }

                // Any outgoing bytes before connect start are taken as proof that DNS finished and
                // the connection began; the zero dnsDelay makes processDnsSuccess fall back to
                // dnsBaseDelay.
                if (!state.connectStarted) {
                    int txBytes = stats.getTxDelta();
                    if (txBytes > 0) {
                        UrlModel urlModel = new UrlModel();
                        urlModel.host = host;
                        urlModel.url = url;
                        urlModel.dnsDelay = 0;
                        processDnsSuccess(urlModel, true);

                        Logger.info("PlayerBase", "ProcessConnectStart. trans_bytes:" + txBytes);
                        processConnectStart();
                    }
                }

                if (!state.connected && state.connectStarted) {
                    int txBytes = stats.getTxDelta();
                    // More than 50 sent bytes marks the connection established and the GET sent in
                    // the same iteration.
                    if (txBytes > 50) {
                        Logger.info("PlayerBase", "ProcessConnectSuccess. trans_bytes:" + txBytes);
                        processConnectSuccess();

                        processSendGetCmd(new MeasurementModels.ErrorModel());
                    }
                }

                if (!state.firstDataArrived && state.connected) {
                    int recvBytes = stats.getRxDelta();
                    // More than 100 received bytes after connecting counts as first data.
                    if (recvBytes > 100) {
                        Logger.info("PlayerBase", "ProcessFirstDataArrived. recv_bytes:" + recvBytes);
                        processFirstDataArrived();
                    }
                }

                if (!state.reproductionStarted && state.firstDataArrived) {
                    // The first sample only records a byte and time baseline; speeds are computed
                    // from later samples against it.
                    if (!baselineSet) {
                        baselineSet = true;
                        baselineBytes = stats.getRxDelta();
                        baselineTime = System.currentTimeMillis();
                    }

                    if (now >= baselineTime + speedWindow) {
                        int recvBytes = stats.getRxDelta();
                        long ms = now - baselineTime;
                        int byteDiff = recvBytes - baselineBytes;

                        int speedBps = 0;
                        if (ms > 0) {
                            // Bits per second from the window; for example 50000 bytes over 100 ms
                            // gives 50000*8/0.1 = 4000000.
                            speedBps = (int) (byteDiff * 8 / (ms / 1000.0));
                        }

                        if (speedBps > peakSpeed) {
                            peakSpeed = speedBps;
                        }

                        baselineBytes = recvBytes;
                        baselineTime = now;
                    }

                    long recvBytes = stats.getRxDelta();
                    // For example with prebufferSize 400000, reproduction starts in the first
                    // iteration where the received delta reaches 400000 bytes.
                    if (recvBytes >= prebufferSize) {
                        PlayerBase.this.peakSpeed = this.peakSpeed;
                        processReproductionStart(new MeasurementModels.RangeModel());
                    }
                }
                /*** Media Tracker ***/
                /* Buffer Timeout */
                if (config.prebufferTimeoutMs > 0 && state.startTestRequested && !state.reproductionStarted &&
                        now - state.startTestRequestTime >= config.prebufferTimeoutMs) {
                    // The prebuffer limit counts from the start request, not from first data; it
                    // reports the pending stage's failure with code 4, requests stop and ends the
                    // loop.
                    Logger.info("PlayerBase", "prebuffer timeout. timeout_ms:" +
                            config.prebufferTimeoutMs);
                    handleFailure(4, "Buffer Timeout");
                    requestStopTest();
                    break;
                }
                /* PlayTime Timeout */
                else if (config.playtimeMs > 0 && state.startTestRequested &&
                        (int) (now - state.startTestRequestTime) >= config.playtimeMs) {
                    // Reached only when the prebuffer limit did not fire; for example with
                    // playtimeMs 30000 it fires 30 s after the start request whatever stage the
                    // run is in.
                    Logger.info("PlayerBase", "playtime_ms timeout.");

                    final int time = (int) (now - state.startTestRequestTime);
                    // Before reproduction start the pending stage fails with code 1000; during
                    // reception the run ends as a normal finish or a code 4 drop depending on
                    // psCall; after reception only the play finish is sent.
                    if (!state.reproductionStarted) {
                        Logger.info("PlayerBase", "mStateReproductionStart false");

                        handleFailure(1000, "unknown");
                        requestStopTest();
                        break;
                    } else if (!state.receiveFinished) {
                        Logger.info("PlayerBase", "play time finish. play_time_ms:" + time);
                        if (config.psCall) {
                            final RateModel rateModel = new RateModel();
                            processReceiveFinish(rateModel);
                            processPlayFinish();
                        } else {
                            processReceiveDrop(4, "Buffer Timeout");
                        }
                    } else {
                        processPlayFinish();
                    }
                    requestStopTest();
                    break;
                }
                /* MediaPlay Finish */
                else if (config.mediaPlayTimeMs > 0 && state.reproductionStarted) {
                    // Compares stats.getPlayTimeMs() with the media play limit once reproduction
                    // has started; it ends the run the same way as the play-time limit.
                    final long pos = stats.getPlayTimeMs();
                    if (pos >= config.mediaPlayTimeMs) {
                        Logger.info("PlayerBase", "media play time finish. cur_pos:" + pos);

                        if (config.psCall) {
                            final RateModel rateModel = new RateModel();
                            processReceiveFinish(rateModel);
                            processPlayFinish();
                        } else {
                            processReceiveDrop(4, "Buffer Timeout");
                        }

                        requestStopTest();
                        break;
                    }
                }
                /*** Buffer Tracker ***/
                /* Buffer Time */
                if (config.bufferingTimeMs > 0 && state.reproductionStarted) {
                    // Buffer Time has to reach the Buffer Time Threshold to mark an incident
                    final int bufferTime = stats.getBufferingTimeMs();
                    // Accumulated buffering time at or above the limit ends reception as a drop
                    // with code 4, or code 5 when useBufferingPercent is set.
                    if (bufferTime >= config.bufferingTimeMs) {
                        if (!config.useBufferingPercent) {
                            processReceiveDrop(4, "Buffer Timeout");
                        } else {
                            processReceiveDrop(5, "Exceed the percentage of buffering");
                        }
                        requestStopTest();
                        break;
                    }
                }
                /* Buffer Count */
                if (config.bufferingCounts > 0 && state.reproductionStarted) {
                    final int bufferCount = stats.getCount();
                    // For example with bufferingCounts 3, the third rebuffer start ends reception
                    // with code 6 on the next iteration.
                    if (bufferCount >= config.bufferingCounts) {
                        processReceiveDrop(6, "Exceed the number of buffering");
                        requestStopTest();
                        break;
                    }
                }


                // Skipped on iterations where a limit ended the loop with break.
                tick();
            }
            // When the loop ends on its own, operateThread still refers to this finished thread; a
            // later stopOperateThread joins it at once and clears the field.
            Logger.info("PlayerBase", "OperateThread finish");
        }
    }
}
