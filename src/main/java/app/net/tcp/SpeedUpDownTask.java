/*
 * Measures throughput in one direction. createMeter must run before the task so that meter exists.
 * doInBackground builds the URL, connects every channel, starts the Sampler and the channels, then
 * polls every 100 ms until the sampler finishes, the task is cancelled or 20 seconds pass. On the
 * timer thread, the Sampler calls readBytes, onSample and onFinish, which fill speedSampler and
 * set the volatile finished flag that the polling loop reads.
 */
package app.net.tcp;

import android.os.Build;
import android.os.SystemClock;

import app.task.BaseTask;
import app.util.Logger;
import app.util.ThreadUtil2;

public class SpeedUpDownTask extends BaseTask<TestConfig, SpeedSample, SpeedSampler> implements Sampler.SampleListener, ConnectionListener {
	public Sampler sampler = null;
	public SpeedSampler speedSampler = null;
	public volatile boolean finished = false;
	public boolean download = false;
	public TcpConnectionHelper meter = null;


	public SpeedUpDownTask(TestConfig input, boolean download) {
		super(input);
		this.download = download;
		this.speedSampler = new SpeedSampler(this.download);
		// Total 16 from getMaxThreadCount, interval 500 and 4 warm-up ticks give 20 ticks, about
		// 10 seconds, inside the 20-second cap.
		this.sampler = new Sampler(input.getMaxThreadCount(),
				input.getSampleInterval(), 4, this);
	}

	@Override
	public SpeedSampler doInBackground(TestConfig args) {
		String url = "";
		if (this.download) {
			String server = this.input.getServer().ip;
			if (this.input.getServer().ipValid) {
				server = "[" + server + "]";
			}

			// The current time in seconds goes into r alongside the session key.
			url = String.format(
					"http://%s:%s/speed/File(1G).dl?r=%s&key=%s",
					server,
					this.input.getServer().port,
					System.currentTimeMillis() / 1000L,
					this.input.getKey()
			);
		} else {
			String server = this.input.getServer().ip;
			if (this.input.getServer().ipValid) {
				server = "[" + server + "]";
			}
			url = String.format("http://%s:%s/speed/doAnalsLoad.do", server, this.input.getServer().port);
		}


		this.meter.setKey(this.input.getKey());
		// If prepare fails, connectAll is skipped. Channels are stopped in either case, and the
		// code is 990 when cancelled, otherwise 130.
		if (!this.meter.prepare(url) || !this.meter.connectAll()) {
			meter.stopChannels();

			this.speedSampler.setCode(cancelled ? 990 : 130);
			return this.speedSampler;
		}

		this.sampler.start();
		this.meter.startChannels();
		Logger.info("SpeedUpDownTask", "waiting sampler...");
		long start = SystemClock.elapsedRealtime();
		while (!finished && !cancelled) {
			if (SystemClock.elapsedRealtime() - start > 1000 * 20) {
				Logger.info("SpeedUpDownTask", "speed timeout");
				break;
			}
			ThreadUtil2.sleep(100L);
		}

		Logger.info("SpeedUpDownTask","waiting sampler finish.");
		// Channels stop before the timer, so a late tick may still read bytes from stopped
		// channels.
		meter.stopChannels();
		sampler.stop();

		if (cancelled)
			return this.speedSampler;

		// An average below 0.001 counts as no traffic: 137 for download, 138 for upload.
		if (this.speedSampler.getTopAverage() < 0.001D) {
			Logger.error("SpeedUpDownTask", "getAvgSpeedAI zero");
			if (download) this.speedSampler.setCode(137);
			else this.speedSampler.setCode(138);
			return this.speedSampler;
		}

		if (!cancelled) this.speedSampler.setCode(0);
		return this.speedSampler;
	}

	@Override
	public long readBytes() {
		// On API 35 and later the transfer delta is scaled by 1.04, so 1,000,000 bytes reads as
		// 1,040,000. Earlier versions use the traffic delta.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			return (long) (meter.getTransDelta() * 1.04);
		}

		return meter.getTrafficDelta();
	}

	@Override
	public void onSample(SpeedSample sample) {
		this.speedSampler.addSample(sample.getSpeed());
		publishProgress(sample);
	}

	@Override
	public void onFinish() {
		this.finished = true;
	}

	@Override
	public void onConnected() {

	}

	@Override
	public void onCancelled(int code) {
		// Only records the code. The polling loop exits through the cancelled flag.
		speedSampler.setCode(code);
	}

	public void createMeter() {
		// Each direction gets its own thread count from the config.
		int threadCount = download ? input.getDownThreads() : input.getUpThreads();
		meter = new TcpConnectionHelper(threadCount, this.download, input.getServer().ipValid,
				input.getKey(), 5, this);
	}
}
