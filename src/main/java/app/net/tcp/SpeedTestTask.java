/*
 * Runs a complete test in a fixed order: optional ping, registration with the server (enqueue),
 * download, upload, then a closing checkServer call. Cancellation is checked between phases and
 * ends the run early with a cancel code. The constructor tunes the config's sample duration and
 * thread counts before any phase runs. The final code comes from the enqueue failure, an
 * exception, or the download and upload sampler codes.
 */
package app.net.tcp;

import android.annotation.SuppressLint;

import com.caict.speed.api.Jni;

import app.ping.probe.PingTask;
import app.task.BaseTask;
import app.task.QosSample;
import app.util.HttpUtil;
import app.util.Logger;

public class SpeedTestTask extends BaseTask<TestConfig, QosSample, SpeedResult> {
	public PingTask pingTask;
	public SpeedUpDownTask downloadTask;
	public SpeedUpDownTask uploadTask;

	public SpeedTestTask(TestConfig input, PingTask ping,
	                     SpeedUpDownTask download, SpeedUpDownTask upload) {
		super(input);
		this.pingTask = ping;
		this.downloadTask = download;
		this.uploadTask = upload;
		adjustSampleDuration();
		adjustThreads();
	}

	@Override
	public SpeedResult doInBackground(TestConfig args) {
		SpeedResult r = new SpeedResult();
		r.setServer(args.getServer());
		if (pingTask != null) {
			Logger.info("SpeedTestTask", "ping");
			pingTask.call();
			r.setLatency(pingTask.getResult());
		}

		if (cancelled) {
			r.setCode(cancelCode);
			return r;
		}

		// Registration runs before the transfers because on success it stores the server's key on
		// the config through setKey.
		int code = enqueue(true);
		if (code != 0) {
			r.setCode(code);
			return r;
		}

		if (cancelled) {
			r.setCode(cancelCode);
			return r;
		}

		try {
			if (downloadTask != null) {
				Logger.info("SpeedTestTask", "download");
				downloadTask.createMeter();
				downloadTask.call();
				r.setDownload(downloadTask.getResult());
			}

			if (cancelled) {
				r.setCode(cancelCode);
				return r;
			}

			if (uploadTask != null) {
				Logger.info("SpeedTestTask", "upload");
				uploadTask.createMeter();
				uploadTask.call();
				r.setUpload(uploadTask.getResult());
			}
		} catch (Exception ex) {
			Logger.error("SpeedTestTask", ex);
			code = 999;
			r.setCode(code);
		}

		if (cancelled) {
			// Cancellation noticed after the transfers reports the fixed code 990, not cancelCode.
			r.setCode(990);
			return r;
		}

		// This replaces any earlier code, except 999 from the catch block. A download failure
		// wins over an upload failure.
		int downCode = r.getDownload().getCode();
		int upCode = r.getUpload().getCode();
		if (code != 0) {
			r.setCode(code);
		} else if (downCode == 0 && upCode == 0) {
			r.setCode(0);
		} else {
			// With download code 137 and upload code 138, the result gets 137.
			SpeedSampler sp = null;
			if (downCode != 0)
				sp = r.getDownload();
			else
				sp = r.getUpload();
			r.setCode(sp.getCode());
		}

		// The result of this call is only logged. It never changes the returned code.
		code = checkServer();
		Logger.info("SpeedTestTask", "dequeue=" + code);

		return r;
	}

	@SuppressLint("DefaultLocale")
	public final int enqueue(boolean download) {
		// Any server type other than 0 skips registration and counts as success.
		if (this.input.getServer().type != 0)
			return 0;
		String server = this.input.getServer().ip;
		if (this.input.getServer().ipValid) {
			// Wraps the address in brackets, the URL form for an IPv6 literal.
			server = "[" + server + "]";
		}

		String flag = String.valueOf(download);
		String app = "";
		String model = "Android";
		String imei = this.input.getImei();
		String time = System.currentTimeMillis() / 1000L + "";
		// The sample duration is truncated to an int, e.g. 150.0 becomes 150.
		int bandwidth = (int) this.input.getSampleDuration();
		// The token is computed by the native call over the same app, imei, model, time, bandwidth
		// and app values that the query string carries.
		String token = Jni.b(
				String.format("%s,%s,%s,%s,%d,%s", app, imei, model, time, bandwidth, this.input.getApp())
		);
		String url = String.format(
				"http://%s:%s/speed/dovalid?key=%s&flag=%s&bandwidth=%d&model=%s&imei=%s&time=%s&app=%s&token=%s",
				server, this.input.getServer().port, app, flag, bandwidth, model, imei, time, this.input.getApp(), token
		);


		HttpUtil.HttpResponse resp = null;
		// Makes up to three attempts with a 3000 timeout each. Only the last response is examined
		// after the loop.
		for (int i = 0; i < 3; ++i) {
			Logger.info("SpeedTestTask", "enqueue try " + i);
			resp = HttpUtil.request(url, null, 3000);
			if (!resp.failed) break;
		}

		if (resp.failed)
			return 130;

		// An empty body gives 131, a prefix of "0" gives 132, "2" gives 133 and "-1" gives 134.
		// Any other body is kept from its third character on as the key, so "1,abc" stores "abc".
		String v = resp.body;
		if (v.equals(""))
			return 131;
		if (v.startsWith("0"))
			return 132;
		if (v.startsWith("2"))
			return 133;
		if (v.startsWith("-1"))
			return 134;

		this.input.setKey(v.substring(2));
		return 0;
	}

	public final int checkServer() {
		if (this.input.getServer().type != 0)
			return 0;
		String server = this.input.getServer().ip;
		if (this.input.getServer().ipValid) {
			server = "[" + server + "]";
		}
		String key = this.input.getKey();

		// Sends the stored key back. A failed request gives 130 and a status other than 200 gives
		// 131.
		String url = String.format("http://%s:%s/speed/dovalid?key=%s", server, this.input.getServer().port, key);
		String model = "";
		HttpUtil.HttpResponse resp = HttpUtil.get(url, model);
		if (resp.failed)
			return 130;
		if (resp.statusCode != 200)
			return 131;

		return 0;
	}

	public void adjustSampleDuration() {


		// Net class 9 sets 200 whatever the network type. Otherwise the default is 50, types 13,
		// 18, 19 and 139 get 150, and type 20 gets 300.
		if (this.input.getNetClass() == 9)
			this.input.setSampleDuration(200);
		else {
			float sample_duration = 50;
			switch (this.input.getNetworkType()) {
				case 13:
				case 18:
				case 19:
					sample_duration = 150;
					break;
				case 20:
					sample_duration = 300;
					break;
				case 139:
					sample_duration = 150;
					break;
			}
			this.input.setSampleDuration(sample_duration);
		}

	}

	public final void adjustThreads() {

		// If either count is zero, both counts are overwritten. Net class 5 gives 16 down and 6
		// up, class 4 gives 10 and 4, and any other class gives 8 and 4.
		if (this.input.getDownThreads() != 0 && this.input.getUpThreads() != 0)
			return;
		int down_t = 0;
		int up_t = 0;
		switch (this.input.getNetClass()) {
			case 5:
				down_t = 16;
				up_t = 6;
				break;
			case 4:
				down_t = 10;
				up_t = 4;
				break;
			default:
				down_t = 8;
				up_t = 4;
		}
		this.input.setDownThreads(down_t);
		this.input.setUpThreads(up_t);
		Logger.info("SpeedTestTask", " netClass: " + this.input.getNetClass() + " down_thread:" + this.input.getDownThreads() + " up_thread:" + this.input.getUpThreads());
	}

	@Override
	public void onCancelled(int code) {
		// Passes the code to both transfer tasks before recording it for the checks in
		// doInBackground.
		this.downloadTask.cancel(code);
		this.uploadTask.cancel(code);
		this.cancelCode = code;
	}
}
