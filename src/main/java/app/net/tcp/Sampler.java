/*
 * Runs a timer that, every sampleInterval milliseconds after an initial delay of one interval,
 * asks the listener for the bytes moved since the last tick and turns them into a speed. The first
 * preheatCount ticks are only logged as warm-up. The next sampleTotal ticks are reported through
 * onSample, and onFinish follows. The counters and byte totals are changed only on the timer
 * thread once start has been called.
 */
package app.net.tcp;

import android.annotation.SuppressLint;

import app.network.phone.FormatUtils;
import app.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class Sampler {
	public SampleListener listener = null;
	public int sampleTotal = 0;
	public int sampleCount = 0;
	public int sampleInterval = 500;
	public long lastBytes = 0;
	public int preheatCount = 4;
	/**
	 * Running byte total across all ticks, warm-up ticks included.
	 */
	public long sampler = 0;

	@SuppressLint("DefaultLocale")
	public class SampleTask extends TimerTask {
		@Override
		public void run() {
			sampleCount++;
			// With total 16 and preheat 4, ticks 1 to 4 are warm-up and ticks 5 to 20 are
			// reported. Tick 20 also falls through to onFinish, and every later tick calls
			// onFinish again until stop cancels the timer.
			if (sampleCount <= sampleTotal + preheatCount) {
				long sample = listener.readBytes();
				float speed = 0;
				// average over the previous and the current interval once a previous reading exists
				if (lastBytes > 0)
					speed = FormatUtils.calcMbps(lastBytes + sample, sampleInterval * 2);
				else
					speed = FormatUtils.calcMbps(sample, sampleInterval);

				lastBytes = sample;
				sampler += sample;
				if (sampleCount <= preheatCount) {
					Logger.info("Sampler", "preheat " + sampleCount + " " + speed);
					return;
				} else {
					Logger.info("Sampler", (sampleCount - preheatCount) + " " + speed);
					SpeedSample item = new SpeedSample(speed, sampler);
					listener.onSample(item);
					if (sampleCount < sampleTotal + preheatCount)
						return;
				}
			}

			listener.onFinish();
		}
	}

	/**
	 * A cancelled java.util.Timer cannot be rescheduled, so start after stop throws
	 * IllegalStateException.
	 */
	public Timer timer_ = new Timer();

	public Sampler(int total, int interval, int preheat_count, SampleListener listener) {
		this.sampleTotal = total;
		this.sampleInterval = interval;
		this.listener = listener;
		this.preheatCount = preheat_count;
	}

	public void start() {
		timer_.schedule(new SampleTask(), sampleInterval, sampleInterval);
	}

	public void stop() {
		timer_.cancel();
	}

	public static interface SampleListener {
		public long readBytes();

		public void onSample(SpeedSample sample);

		public void onFinish();
	}
}
