/*
 * Measures a playback session's network use and timing. Device-wide byte counts come from
 * TrafficStats, phase timestamps and flags from the shared PlayState, and ping and TCP handshake
 * figures from a Pinger. startSampling or reset must run first to set the baselines and sample
 * time that the rate and delta methods measure against. accumulateBuffering is called after each
 * rebuffer ends, and fillStats gathers all the figures into a MeasureData.
 */
package app.player.core;

import android.content.Context;
import android.net.TrafficStats;

import app.ping.Pinger;
import app.util.Logger;

import java.util.HashMap;

public class TrafficMeter
{
	public String tag = "DMPlayerMeasurement";
	
	/**
	 * accumulatedMs sums the finished rebuffer intervals and peakMs holds the longest single one.
	 * reset clears the total and count but leaves peakMs.
	 */
	public int accumulatedMs = 0;	
	public int count = 0;
	public int peakMs = 0;
	
	/**
	 * rxBaseline is the receive baseline at start or reset. rxPrev is the last rate sample, and
	 * rxLast is set by sampleRxBaseline().
	 */
	public long rxBaseline = 0;
	public long rxLast = 0;
	public long rxPrev = 0;
	public long sampleTime = 0;
	public long txBaseline = 0;
	/**
	 * The highest rate in bits per second that currentRxRate has returned so far; reset sets it
	 * back to 0.
	 */
	public long peakRate = 0;
	public Pinger pingMeter;
	public PlayState session;

	public TrafficMeter(Context appContext, PlayState session)
	{
		this.pingMeter = new Pinger();
		this.session = session;
	}

	// Current receive rate in bits per second since the previous sample
	public int currentRxRate()
	{
		long rate = 0;
		long now = System.currentTimeMillis();
		long curRxBytes = TrafficStats.getTotalRxBytes();
		// If the counter hasn't grown, this returns 0 without moving rxPrev or sampleTime, so the
		// next rate covers the longer span.
		if (curRxBytes <= rxPrev)
		{
			Logger.debug(tag, "CurRxBytes:0");
			return 0;
		}
		
		// Converts bytes to bits and milliseconds to seconds: 250000 new bytes in 2000 ms give
		// 250000 * 8 * 1000 / 2000 = 1000000 bps.
		rate = (curRxBytes - rxPrev) * 8 * 1000 / (now - sampleTime);
		
		rxPrev = curRxBytes;
		sampleTime = now;
		
		if (rate > peakRate)
		{
			peakRate = rate;
		}
		
		return (int) rate;
	}
	
	public void startSampling(int delay)
	{
		long curRxBytes = TrafficStats.getTotalRxBytes();
		curRxBytes = curRxBytes == TrafficStats.UNSUPPORTED ? 0 : curRxBytes;
		rxBaseline = curRxBytes;
		rxPrev = curRxBytes;
		sampleTime = System.currentTimeMillis();
		
		long curTxBytes = TrafficStats.getTotalTxBytes();
		curTxBytes = curTxBytes == TrafficStats.UNSUPPORTED ? 0 : curTxBytes;
		txBaseline = curTxBytes;
	}
	
	public void fillStats(MeasurementModels.MeasureData data)
	{
		long t = System.currentTimeMillis();
		
		data.startDelayMs = getStartDelayMs();
		data.bitrate = getBitrate();
		data.rxBytes = (int) (rxLast - rxBaseline);
		data.elapsedMs = (int) (t - session.reproductionStartTime);
		// rxPrev minus rxLast, meaning the bytes received between the last sampleRxBaseline call
		// and the last currentRxRate sample.
		data.rxDeltaBytes = (int) (rxPrev - rxLast);
		data.count = count;
		data.bufferingTimeMs = getBufferingTimeMs();
		data.peakMs = peakMs;
		data.pingMs = getPingMs();
		data.packetLoss = pingMeter.getStats().packetLoss;
		data.tcpHandshakeMs = pingMeter.getStats().tcpHandshakeDelay;
	}

	public void pingAll(String host, int port, HashMap<String, String> headers)
	{
		Logger.debug(tag, "PingAll. dest:" + host);
		pingMeter.startPingWithHeaders(512, 3, 1, host, port, false, headers);

		// Blocks the caller and polls every 100 ms until the pinger reports STOPED. An interrupt
		// or other exception ends the wait early and is logged.
		while (pingMeter.getState() != Pinger.PingState.STOPED)
		{
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				Logger.error(tag, e.getMessage());
				break;
			}
		}
	}

	public int getPeakMs()
	{
		return peakMs;
	}

	public int getPlayTimeMs()
	{
		int ms = 0;

		// The checks run in order. A finished play and receive use the finish time; otherwise a
		// stop request uses its own time; otherwise a running play counts up to now; in any other
		// state the result is 0.
		if (session.playFinished && session.receiveFinished)
		{
			ms = (int) (session.playFinishTime - session.reproductionStartTime);
		}
		else if (session.stopRequested)
		{
			ms = (int) (session.stopRequestTime - session.reproductionStartTime);
		}
		else if (session.reproductionStarted)
		{
			ms = (int) (System.currentTimeMillis() - session.reproductionStartTime);
		}

		return ms;
	}
	
	public int getStartDelayMs()
	{
		int ms = 0;
		
		// Before playback starts, the delay grows with the clock. After that it is the fixed gap
		// from the test request to reproduction start.
		if (session.startTestRequested && !session.reproductionStarted)
		{
			int t = (int) System.currentTimeMillis();
			ms = t - (int)session.startTestRequestTime;
		}
		else
		{
			ms = (int) (session.reproductionStartTime - session.startTestRequestTime);
		}
		
		return ms;
	}
	
	public int getBitrate()
	{
		int bitrate = 0;
		
		if (session.connected && session.reproductionStarted)
		{
			int pingMs = getPingMs();
		    // Example: connect at 1000 ms, reproduction at 1300 ms and a 20 ms ping give 300 + 20
		    // * 8 = 460.
		    bitrate = (int) (session.reproductionStartTime - session.connectSuccessTime + pingMs * 8);
		}
		
		return bitrate;
	}
	
	public int getPingMs()
	{
		int ms = 0;
		// Any ping still running is stopped first, so getBitrate and fillStats also end a ping in
		// progress.
		if (pingMeter.getState() != Pinger.PingState.STOPED)
			pingMeter.stopPing();

		Pinger.PingStats st = pingMeter.getStats();

		if (st.rttAvg > 0)
			ms = (int) st.rttAvg;
		else
			ms = st.tcpHandshakeDelay;
		
		return ms;
	}
	
	public int getCount()
	{
		return count;
	}
	
	public int getBufferingTimeMs()
	{
		int ms = accumulatedMs;
	
		if (session.reproductionStarted && session.rebuffering)
		{
			ms +=  (int) (System.currentTimeMillis() - session.rebufferStartTime);
		}
		
		return ms;
	}

	public int getRxDelta()
	{
		int newBytes = 0;
		long curRxBytes = TrafficStats.getTotalRxBytes();
		if (curRxBytes < rxBaseline)
			newBytes = 0;
		else
			newBytes = (int) (curRxBytes - rxBaseline);
		
		return newBytes;
	}

	public int getTxDelta()
	{
		int newBytes = 0;
		long curTxBytes = TrafficStats.getTotalTxBytes();
		if (curTxBytes < txBaseline)
			newBytes = 0;
		else
			newBytes = (int) (curTxBytes - txBaseline);
		
		return newBytes;
	}

	public void incrementCount() {
		count++;
	}

	public void accumulateBuffering() {
		// Must follow the session's rebufferEndTime update. Example: start 5000 and end 7500 add
		// 2500 ms, and raise peakMs to 2500 if it was lower.
		int bufMs = (int) (session.rebufferEndTime - session.rebufferStartTime);
		accumulatedMs += bufMs;
		if (bufMs > peakMs) {
			peakMs = bufMs;
		}
	}

	public void sampleRxBaseline() {
		long bytes = TrafficStats.getTotalRxBytes();
		rxLast = bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
	}

	public void reset() {
		long t;

		accumulatedMs = 0;
		count = 0;
		t = System.currentTimeMillis();
		long rxBytes = TrafficStats.getTotalRxBytes();
		rxBytes = rxBytes == TrafficStats.UNSUPPORTED ? 0 : rxBytes;
		rxPrev = rxBytes;
		rxLast = rxBytes;
		rxBaseline = rxBytes;
		sampleTime = t;
		txBaseline = TrafficStats.getTotalTxBytes();
		txBaseline = txBaseline == TrafficStats.UNSUPPORTED ? 0 : txBaseline;
		peakRate = 0;
	}
}
