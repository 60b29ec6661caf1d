package app.player.core;

/**
 * The stages one playback test has passed, each with the time it was reached. PlayerBase stamps
 * them; TrafficMeter reads them to time playback and buffering. reset() clears all.
 */
public class PlayState {
    public boolean testStarted, inited, urlParseStarted, urlParsed, dnsStarted, dnsSucceeded;
    public boolean connectStarted, connected, getCmdSent, firstDataArrived, reproductionStarted;
    public boolean rebuffering, receiveFinished, playFinished, failed, finished, quit;
    public boolean startTestRequested, stopRequested, stopped;
    public long testStartTime, initedTime, urlParseStartTime, urlParseSuccessTime, dnsStartTime, dnsSuccessTime;
    public long connectStartTime, connectSuccessTime, getCmdSendTime, firstDataTime, reproductionStartTime;
    public long rebufferStartTime, rebufferEndTime, receiveFinishTime, playFinishTime, quitTime;
    public long startTestRequestTime, stopRequestTime, prepareStartMs;

    public void reset() {
        PlayState fresh = new PlayState();
        for (java.lang.reflect.Field f : PlayState.class.getFields()) {
            try {
                f.set(this, f.get(fresh));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
