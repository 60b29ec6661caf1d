/*
 * Collects the outcome of one speed test (server, ping result, download and upload samplers,
 * status code) and renders it as text. Latency and both samplers start as empty objects, so their
 * getters return non-null values even before the setters run, but server stays null until
 * setServer. getCodeDisplay picks one of three layouts: base-class text prefixed with the server
 * name, a one-shot download-name summary, or the full report.
 */
package app.net.tcp;

import app.ping.probe.PingResult;
import app.speedtest.model.TestServer;
import app.task.BaseResult;
import app.task.TaskTypes;

public class SpeedResult extends BaseResult {
	private PingResult latency = new PingResult();
	private SpeedSampler download = new SpeedSampler(true);
	private SpeedSampler upload = new SpeedSampler(false);
	private TestServer server = null;
	private String downloadName = "";
	private float avgSpeed = 0;

	public void setAvgSpeed(float v) {
		avgSpeed = v;
	}

	public SpeedResult() {

	}

	public void setServer(TestServer info) {
		this.server = info;
	}

	public void setLatency(PingResult result) {
		this.latency = result;
	}

	public void setDownload(SpeedSampler sampler) {
		this.download = sampler;
	}

	public void setUpload(SpeedSampler sampler) {
		this.upload = sampler;
	}

	@Override
	public int getKind() {
		return TaskTypes.TYPE_SPEED;
	}

	@Override
	public String getCodeText() {
		String r = super.getCodeText();
		if (!r.isEmpty())
			return r;


		// When the base class has no text, the download top average is shown with two decimals,
		// e.g. 93.456 becomes "93.46Mbps".
		float d = download.getTopAverage();
		return String.format("%.2f", d) + "Mbps";
	}

	@Override
	public String getCodeDisplay() {
		String r = super.getCodeDisplay();
		if (!r.isEmpty()) {
			// Reads server.name here and in the full report, so setServer must have been called
			// first.
			return " 服务器:" + server.name + "\n" + r;
		}

		// Clearing downloadName after use means only the first call gets this summary. Later calls
		// fall through to the full report.
		if (!downloadName.equals("")) {
			float d = download.getTopAverage();
			setAvgSpeed(d);
			r += " 下载名称:" + downloadName + "\n";
			r += "平均速率:" + getAvgSpeed() + "Mbps\n";
			downloadName = "";
			return r;
		}

		// 展示服务器、延迟、抖动、下行速率、上行速率
		r += "服务器:" + server.name + "\n";
		r += "PING时延:" + String.format("%.2f", latency.getAvg()) + "ms\n";
		r += "抖动时延:" + latency.getJitter() + "ms\n";
		float d = download.getTopAverage();
		r += "下行速率:" + String.format("%.2f", d) + "Mbps\n";
		d = upload.getTopAverage();
		r += "上行速率:" + String.format("%.2f", d) + "Mbps";
		return r;
	}

	@Override
	public String getErrorMessage() {
		// A non-zero code marks the server name as invalid.
		if (this.getCode() != 0)
			return this.server.name + "(无效)";
		return this.server.name;
	}

	public SpeedSampler getDownload() {
		return download;
	}

	public float getAvgSpeed() {
		return avgSpeed;
	}

	public PingResult getLatency() {
		return latency;
	}


	public TestServer getServer() {
		return server;
	}

	public SpeedSampler getUpload() {
		return upload;
	}

}
