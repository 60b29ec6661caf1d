/*
 * Groups the plain serializable data holders that a player measurement run passes around. Each
 * PlayerListener callback that takes an argument takes one of these types, TrafficMeter.fillStats
 * writes its counters into MeasureData, and PlaybackConfig.copyFrom reads PlayerConfigModel field
 * by field. The holders have no behavior beyond their default values, and any field that a
 * constructor or initializer doesn't set keeps the Java default of 0, false or null. Because they
 * are nested in an interface, every class here is implicitly public and static, so callers create
 * them as MeasurementModels.StatusModel and so on without an enclosing instance.
 */
package app.player.core;

import java.io.Serializable;

public interface MeasurementModels {
    class StatusModel implements Serializable {
        public int status;
        public String message;
        public int code;

        public StatusModel()
        {
            status = 0;
            message = "";
            code = 0;
        }
    }

    class NameModel implements Serializable {
        public String name;

        public NameModel()
        {
            name = "";
        }
    }

    /**
     * Has no constructor, so both rates start at 0.0f.
     */
    class RateModel implements Serializable {
        public float rate;
        public float avgRxRate;
    }

    class CountModel implements Serializable {
        public int count;
        public int code;

        public CountModel()
        {
            count = 0;
        }
    }

    class RangeModel implements Serializable {
        public int min;
        public int max;
        public int recvBytes;
        public int initBufferLatency;

        public RangeModel()
        {
            min = 0;
            max = 0;
        }
    }

    class IdModel implements Serializable {
        public int id;

        public IdModel()
        {
            id = 0;
        }
    }

    class LabelModel implements Serializable {
        public String label;
        /**
         * host is set by its field initializer, so it is "" rather than null even though the
         * constructor assigns only label.
         */
        public String host = "";

        public LabelModel()
        {
            label = "";
        }
    }

    class UrlModel implements Serializable {
        public String url;
        public String host;
        public int port;
        /**
         * dnsDelay is not assigned by the constructor and starts at 0.
         */
        public int dnsDelay;

        public UrlModel()
        {
            url = "";
            host = "";
            port = 0;
        }
    }

    /**
     * Has no constructor, so code and errorCode start at 0 and message at null, while url starts
     * at "" from its initializer. Callers reading message must allow for null.
     */
    class ErrorModel implements Serializable {
        public int code;
        public String message;
        public String url = "";
        public int errorCode;
    }

    class TimingModel implements Serializable {
        public int startMs;
        public int endMs;
        public int durationMs;
        public int offsetMs;
        public int stepMs;
        public int totalBytes;
        public int rebufferCount;
        public int bufferingTimeMs;
        public int curRecvSpeed;
        public int initBufferLatency;

        /**
         * Only the five offset and span fields are assigned here; totalBytes through
         * initBufferLatency keep their default of 0.
         */
        public TimingModel()
        {
            startMs = 0;
            endMs = 0;
            durationMs = 0;
            offsetMs = 0;
            stepMs = 0;
        }
    }

    class TextModel implements Serializable {
        public int type;
        public int level;
        public int code;
        public String text;
        public TextModel()
        {
            type = 0;
            level = 0;
            text = "";
        }
    }

    /**
     * TrafficMeter.fillStats overwrites startDelayMs, bitrate, rxBytes, elapsedMs, rxDeltaBytes,
     * count, bufferingTimeMs, peakMs, pingMs, packetLoss and tcpHandshakeMs. It doesn't write the
     * other fields, which keep the values assigned in the constructor below.
     */
    class MeasureData implements Serializable {
        public float rxRate;
        public float rxRatePeak;
        public float frameDropRate;
        public float bufferRate;
        public int startDelayMs;
        public int bitrate;
        public int rxBytes;
        public int elapsedMs;
        public int rxDeltaBytes;
        public int count;
        public int bufferingTimeMs;
        public int peakMs;
        public int tcpHandshakeMs;
        public int pingMs;
        /**
         * The String fields start at "" so that a fresh instance never hands out null text.
         */
        public String host;
        public String address;
        public int port;
        public String protocol;
        public String mode;
        public int peakCount;
        public int sampleCount;
        public int errorCount;
        public int retryCount;
        public int statusCode;
        public String message;
        public int packetLoss;
        /**
         * totalBytes is a long, while rxBytes and rxDeltaBytes are ints that
         * TrafficMeter.fillStats fills through narrowing casts.
         */
        public long totalBytes;
        /** Set by SurfacePlayer: the stream URL, the server address, the measuring session, the view size. */
        public String url = "";
        public String location = "";
        public String sessionId = "";
        public int width;
        public int height;

        public MeasureData()
        {
            rxRate = 0;
            rxRatePeak = 0;
            frameDropRate = 0;
            bufferRate = 0;
            startDelayMs = 0;
            bitrate = 0;

            rxBytes = 0;
            elapsedMs = 0;
            rxDeltaBytes = 0;
            count = 0;
            bufferingTimeMs = 0;
            peakMs = 0;
            tcpHandshakeMs = 0;
            pingMs = 0;
            host = "";
            address = "";
            port = 0;
            protocol = "";
            mode = "";
            peakCount = 0;
            sampleCount = 0;
            errorCount = 0;
            retryCount = 0;
            statusCode = 0;
            message = "";
            packetLoss = 0;
            totalBytes = 0;
        }
    }

    /**
     * Carries the same playback settings as PlaybackConfig except prebufferTimeoutMs and
     * justFirstFile. Its defaults match PlaybackConfig except mediaQuality, which is 0 here and 2
     * there.
     */
    class PlayerConfigModel implements Serializable
    {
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

        public PlayerConfigModel()
        {
            psCall = false;
            url = "";
            mediaQualityFlag = false;
            mediaQuality = 0;
            playtimeMs = 0;
            mediaPlayTimeMs = 0;
            mediaPlayPercent = 0;
            useMediaPlayPercent = false;
            bufferingTimeMs = 0;
            bufferingPercent = 0;
            useBufferingPercent = false;
            bufferingCounts = 0;
            // The only non-zero defaults are a buffer ceiling of 60000 ms and prebuffer and
            // rebuffer times of 4000 ms each; every other setting starts false, empty or 0.
            bufferMaxTimeMs = 60000;
            prebufferTimeMs = 4000;
            rebufferTimeMs = 4000;
        }
    }

    /**
     * These two field-less payloads are the argument types of onReproductionStartFailed and
     * onSegReport.
     */
    class EmptyEvent implements Serializable {}

    class EmptyModel implements Serializable{}

    /**
     * The measuring stages as PlayerBase.dispatchMessage reports them. Declares no default methods,
     * so an implementer must define all of these callbacks.
     */
    interface PlayerListener {
        void onStart();
        void onInitFailed(final StatusModel status);
        void onKpiReport(final MeasureData data);
        void onMsg(final TextModel text);
        void onPlayQos(final IdModel id);
        void onQos(final TimingModel data);
        void onReceiveDrop(final CountModel count);
        void onReceiveFinish(final RateModel rate);
        void onReproductionStartFailed(final EmptyEvent event);
        void onReproductionStart(final RangeModel range);
        void onSegReport(final EmptyModel empty);
        void onDnsFailed(final NameModel name);
        void onDnsStart(final LabelModel label);
        void onDnsSuccess(final UrlModel url);
        void onSendGetCmd(final ErrorModel error);
        void onStop();
        void onSendGetCmdFailed(final StatusModel status);
        void onPause();
        void onConnectFailed(final StatusModel status);
        void onResume();
        void onUrlParseFailed(final StatusModel status);
        void onSeek();
        void onError();
        void onComplete();
        void onBufferStart();
        void onBufferEnd();
        void onRelease();
    }
}
