/*
 * Mutable holder for one run's parameters: server, identity strings, network class and type,
 * thread counts, sample duration and session key. SpeedTestTask fills the sample duration and
 * thread counts in its constructor and sets the key during enqueue. The sample interval (500) and
 * maximum thread count (16) are fixed.
 */
package app.net.tcp;

import app.speedtest.model.TestServer;
import app.task.TaskResult;

public class TestConfig extends TaskResult {
	/**
	 * Zero means unset. adjustThreads replaces both counts when either one is zero.
	 */
	private int downThreads = 0;
	private int upThreads = 0;
	private int netClass = 0;
	private int networkType = 0;
	private TestServer server = null;
	private String app = "";
	private String imei = "";
	/**
	 * Overwritten by adjustSampleDuration whenever a SpeedTestTask is built on this config.
	 */
	private float sampleDuration = 10;
	/**
	 * Empty until enqueue stores the part of the server reply after its first two characters.
	 */
	private String key = "";

	public TestConfig() {
	}

	public void setSampleDuration(float sampleDuration) {
		this.sampleDuration = sampleDuration;
	}

	public void setDownThreads(int thread_count) {
		this.downThreads = thread_count;
	}

	public void setServer(TestServer info) {
		this.server = info;
	}

	public void setNetClass(int netClass) {
		this.netClass = netClass;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public float getSampleDuration() {
		return sampleDuration;
	}

	public void setNetworkType(int type) {
		this.networkType = type;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public int getDownThreads() {
		return this.downThreads;
	}

	public void setUpThreads(int thread_count) {
		this.upThreads = thread_count;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getImei() {
		return this.imei;
	}

	public int getSampleInterval() {
		return 500;
	}

	public int getNetClass() {
		return this.netClass;
	}

	public int getNetworkType() {
		return this.networkType;
	}

	public int getMaxThreadCount() {
		return 16;
	}

	public TestServer getServer() {
		return this.server;
	}

	public String getApp() {
		return this.app;
	}

	public int getUpThreads() {
		return this.upThreads;
	}

	public String getKey() {
		return this.key;
	}
}
