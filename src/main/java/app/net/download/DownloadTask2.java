/*
 * Measures download throughput from a target over TCP while a Sampler reports live speed.
 * doInBackground prepares and connects the helper's connections and sorts connect failures into
 * errorCode values. It then starts the sampler and the transfers and polls until the sampler calls
 * onFinish, a cancel flag is set, or 10 seconds pass. After stopping both, it fills in timing,
 * byte and HTTP fields, and for status 200 only, the average and peak speeds. onSample publishes
 * progress and raises peakSpeed, which doInBackground reads at the end.
 */
package app.net.download;

import android.os.SystemClock;

import app.net.tcp.ConnectionListener;
import app.net.tcp.Sampler;
import app.net.tcp.SpeedSample;
import app.net.tcp.TcpConnection;
import app.net.tcp.TcpConnectionHelper;
import app.task.BaseTask;
import app.util.ThreadUtil2;
import app.util.Logger;

public class DownloadTask2 extends
		BaseTask<CategoryEntry, SpeedSample, DownloadResult> implements
		Sampler.SampleListener, ConnectionListener {

	public Sampler collector=null;
	public TcpConnectionHelper  probe=null;
	/**
	 * Highest rate seen. onSample raises it, and so does the overall average at the end if that is
	 * larger.
	 */
	public float peakSpeed = 0f;
	/**
	 * Set only by cancel(). It ends the wait loop but, unlike cancelled, does not skip the speed
	 * calculation.
	 */
	public boolean cancelled2 = false;
	/**该值为实时速率之和,并非实际下载的字节数*/
	public float totalSpeed = 0f;
	public int sampleCount = 0;
	public boolean samplingDone=false;
	public boolean ipv6;
	
	public DownloadTask2(CategoryEntry entry) {
		super(entry);
		// A target name ending in "_IPV6" makes the helper use IPv6.
		ipv6 = entry.getName().endsWith("_IPV6");
		collector = new Sampler(16, 500, 0, this);
		probe = new TcpConnectionHelper (1, true, ipv6,
				"", 7, this);
	}

	@Override
	public DownloadResult doInBackground(CategoryEntry inputs) {
		result = new DownloadResult();
		result.setFileName(input.getName());
		result.setUrl(input.getTarget());
		result.setCode(0);
		
		// 初始化
		if (!probe.prepare(input.getTarget())) {
			result.setCode(999);
			return result;
		}

		// The connection whose delays, hosts and HTTP status go into the result.
		TcpConnection task = probe.getAvailableConnection();
		// 连接服务器
		boolean ok = probe.connectAll();
		// A connect failure is sorted by the first stage with a negative delay: DNS gives -9001
		// and TCP connect gives -9002. For https, a negative handshake delay gives -9005. If no
		// stage shows a failure, code 999 is set instead.
		if (!ok) {
			probe.stopChannels();// 关闭所有连接

			result.setDnsDelay((int) task.getDnsDelay());
			result.setResolvedHost(task.getFirstHost());
			if (result.getDnsDelay() < 0) {
				result.setErrorCode(-9001);// 解析失败
			} else {
				result.setConnectDelay((int) task
						.getConnectDelay());
				if (result.getConnectDelay() < 0) {
					result.setErrorCode(-9002);// 连接失败
				} else {
					if (input.getTarget().startsWith("https://")
							&& task.getHandshakeDelay() < 0) {
						result.setErrorCode(-9005);// 握手失败
					} else {
						Logger.error("FileDownTask" ,"connect failed. unknown reason, not upload");
						result.setCode(999);
					}
				}
			}

			return result;
		}

		result.setDnsDelay((int) task.getDnsDelay());
		result.setResolvedHost(task.getFirstHost());
		// Even a successful connection counts as a DNS failure when resolution took 2500 ms or
		// more, and no download is measured.
		if (result.getDnsDelay() >= 2500) {
			probe.stopChannels();
			result.setErrorCode(-9001);
			return result;
		}
        result.setConnectDelay((int) task.getConnectDelay());

		//测速开始
     
		long begin=ThreadUtil2.now();
		collector.start();
		probe.startChannels();
		
		Logger.debug("FileDownTask", "waiting sampler...");
		// Polls every 10 ms. The wait is capped at 10000 ms, so a sampler that never finishes
		// cannot hold the task indefinitely.
		while (!samplingDone&&!cancelled&&!cancelled2) {
			long cur=SystemClock.elapsedRealtime();
			if (cur-begin>10000L) {
			   	Logger.debug("FileDownTask", "speed timeout");
			   	break;
			}
			ThreadUtil2.sleep(10L);
		}
		
		// A cancel seen here returns with code still 0 and only the connect-phase fields set;
		// onCancelled may then overwrite the code.
		if (cancelled) {
			probe.stopChannels();
			collector.stop();
			return result;
		}
		
		long down_delay = ThreadUtil2.now() - begin;
		result.setTotalBytes((int) probe.getTotalTransBytes());

		probe.stopChannels();
		collector.stop();
		result.setHandshakeDelay((int) task.getHeaderDelay());
		result.setDownloadDelay((int) down_delay);
		result.setServerIp(task.getRedirectUrl());
		result.setLastError(task.getSecondHost());
		result.setHttpStatus(task.getStatusCode());
		
		// A status of zero or below gives -9003. Any other non-200 status gives -9009 when the
		// serverIp field (filled from the redirect URL) is non-empty, and -9004 otherwise.
		if (task.getStatusCode() <= 0) {
			result.setErrorCode(-9003);
			return result;
		} else if (task.getStatusCode() != 200) {
			result
					.setErrorCode((!"".equals(result.getServerIp())) ? -9009
							: -9004);// 错误返回码
			return result;
		} else {
			result.setRetries(task.getRedirectCount());
			// Bits over 1024*1024, divided by seconds; e.g. 5,242,880 bytes in 4000 ms is 40 / 4 =
			// 10 Mbps.
			float avg_speed = (float) (result.getTotalBytes()*8.0/1024/1024 / (result
					.getDownloadDelay() / 1000.0));
			peakSpeed=peakSpeed<avg_speed? avg_speed:peakSpeed;
			result.setAvgSpeed(avg_speed);
			result.setMaxSpeed(peakSpeed);
		}

		Logger.debug("FileDownTask",
				new StringBuffer()
						.append(" dns_delay:")
						.append(result.getDnsDelay())
						.append(" conn_delay:")
						.append(result.getConnectDelay())
						.append(" conn0_down_delay:").append(task.getTransferDelay())
						.append(" down_delay:")
						.append(result.getDownloadDelay())
						.append(" total_bytes:")
						.append(result.getTotalBytes())
						.append(" avg_speed:")
						.append(result.getAvgSpeed())
						.append(" max_speed:")
						.append(result.getMaxSpeed())
						.toString());
		
		if (cancelled) {
			return result;
		}
		
		return result;
	}

	@Override
	public void onSample(SpeedSample sample) {
		float speed=sample.getSpeed();
		// Each sample updates the count, the sum of rates and the peak, and is then published as
		// progress.
		sampleCount+=1;
		totalSpeed+=speed;
		peakSpeed=peakSpeed<speed?speed:peakSpeed;
		Logger.debug("FileDownTask","publishSampling" + speed);
		publishProgress(sample);
	}

	@Override
	public void onFinish() {
		// The sampler calls this when it ends; the flag is what normally releases the wait loop in
		// doInBackground.
		samplingDone=true;
	}

	@Override
	public void cancel() {
		cancelled2 = true;
	}
	
	@Override
	public void onCancelled(int cancelCode) {
		// result is null if cancellation arrives before doInBackground creates it, and then
		// nothing is recorded.
		if (result!=null) {
		  result.setLastError(cancelReason);
		  result.setCode(cancelCode);
	   }
	}

	@Override
	public long readBytes() {
		// Reports the helper's transfer delta rather than a running total.
		return probe.getTransDelta();
	}

}
