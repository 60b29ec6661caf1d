/*
 * Runs network measurement tests (file download, server match, ping, combined speed test, browser
 * page load, video playback, game server ping and DNS lookup), each on a new background thread.
 * Every run method except runServerMatchTask first resets shared state, usually clears the
 * settings state, and checks preconditions on the caller's thread. The worker then builds one task
 * per chosen item and runs them one after another through runCurrentTask. Results collect in
 * pendingResults through processResult, and reportResults hands a copy to the TestResultHandler
 * once the loop ends. The cancelled, running and currentTask fields are shared by the caller and
 * the worker, so cancelTask can stop the task in progress and end the loop.
 */
package app.netcheck.report;

import app.net.dns.DnsLookupTask;
import app.net.dns.DnsRequest;
import app.net.dns.DnsResult;
import app.net.download.CategoryEntry;
import app.net.download.DownloadResult;
import app.net.download.DownloadTask2;
import app.net.servermatch.ServerMatchRequest;
import app.net.servermatch.ServerMatchResult;
import app.net.servermatch.ServerMatchTask;
import app.net.tcp.SpeedSample;
import app.net.tcp.SpeedResult;
import app.net.tcp.SpeedSampler;
import app.net.tcp.SpeedTestTask;
import app.net.tcp.SpeedUpDownTask;
import app.net.tcp.TestConfig;
import app.netcheck.report.action.SettingsAction;
import app.network.phone.CunChecker;
import app.network.phone.NetworkUtils2;
import app.network.phone.PhoneInfo;
import app.network.phone.PrefStore;
import app.ping.probe.PingConfig;
import app.ping.probe.PingResult;
import app.ping.PingTarget;
import app.ping.probe.PingTask;
import app.ping.server.ServerPingTask;
import app.ping.server.ServerResult;
import app.ping.server.TypeEntry;
import app.probe.video.BitrateItem;
import app.probe.video.QosData;
import app.probe.video.VideoPlayTask;
import app.probe.video.VideoProbeResult;
import app.speedtest.model.DurationFormatter;
import app.speedtest.model.LocationData;
import app.speedtest.model.ServerConfig;
import app.speedtest.model.TestServer;
import app.task.BaseResult;
import app.task.QosSample;
import app.task.TaskControl;
import app.task.TaskListener;
import app.task.TaskResult;
import app.task.browser.BrowserTarget;
import app.task.browser.BrowserTask;
import app.task.browser.PageLoadWebView;
import app.task.browser.PageResult;
import app.util.AppUtil;
import app.util.Logger;
import app.util.ThreadUtil2;
import app.util.WakeLockManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class TaskExecutor {
	/**
	 * Acquired before and released after each task in runCurrentTask, but only outside auto-test
	 * mode.
	 */
	public final WakeLockManager trafficMonitor;
	public Context context = null;
	public TestResultHandler resultListener = null;
	public DeviceConfig callback = null;
	/**
	 * Read by isAutoTest, processResult and runCurrentTask; the isAutoTest arguments of the run
	 * methods don't change this field.
	 */
	public boolean autoTest = false;
	public boolean running = false;
	/**
	 * Copied into each result's description by processResult, only in auto-test mode.
	 */
	public String resultTag = "";
	/**
	 * Set by cancelTask and cleared only by reset; each worker loop checks it before starting the
	 * next item.
	 */
	public boolean cancelled = false;
	/**
	 * Stays 0 after a passing check; otherwise it holds the code of the first check that failed.
	 */
	public int errorCode = 0;
	/**
	 * Non-null only while runCurrentTask is executing it, so cancelTask reaches a live task or
	 * nothing.
	 */
	public TaskControl currentTask = null;
	/**
	 * Web view handed to every browser target when runBrowserTest runs in auto-test mode.
	 */
	public PageLoadWebView autoTestParams = null;
	/**
	 * Filled by processResult, cleared by reset and copied by reportResults, so one run's results
	 * are reported once.
	 */
	public final List<BaseResult> pendingResults = new ArrayList<BaseResult>();
	/**
	 * When non-empty and not in auto mode, collectTaskIndexes keeps only items whose name equals
	 * this exactly.
	 */
	public String filterName = "";

	public TaskExecutor(Context appContext, TestResultHandler listener,
			DeviceConfig config) {
		this.context = appContext;
		this.resultListener = listener;
		this.callback = config;
		this.trafficMonitor = new WakeLockManager(context);
	}

	public boolean isRunning() {
		return running;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	/**
	 * Checks run in a fixed order and the first failure wins; for example, with no network the
	 * result is 108 even if the cun name is also empty. A cancelled executor fails with errorCode
	 * left at 0.
	 */
	public boolean checkPreconditions() {
		this.errorCode = 0;
		if (!NetworkUtils2.isNetworkAvailable(this.context)) {
			Logger.error("TaskExecutor", "run_pre_check network unavailable");
			this.errorCode = 108;
			return false;
		} else if (this.cancelled == true) {
			return false;
		} else {
			// Only when logEnabled does a missing or changed cun setting matter; it broadcasts
			// ACTION_CUN_NEEDSET so a listener can ask for it, then fails with 118.
			if (ServerConfig.logEnabled == true) {
				if (PrefStore.getCunInfo(this.context).cunName.isEmpty()
						|| CunChecker.isCunChanged(this.context)) {
					Intent intent = new Intent(SettingsAction.ACTION_CUN_NEEDSET);
					context.sendBroadcast(intent);
					this.errorCode = 118;
					Logger.error("TaskExecutor", "run_pre_check cun_needset");
					return false;
				}
			}
			// The stored operator id is read twice: -1 fails with 111 and -2 fails with 110.
			if (PrefStore.getOperId(context) == -1) {
				this.errorCode = 111;
				Logger.error("TaskExecutor", "EXCEPTION_NOW_GETOPERBYNET");
				return false;
			}
			if (PrefStore.getOperId(context) == -2) {
				this.errorCode = 110;
				Logger.error("TaskExecutor", "EXCEPTION_NP_GETOPERERROR");
				return false;
			}
			if (NetworkUtils2.isMobileNetwork(this.context) == true) {
				float maxFlow = PrefStore.getMaxFlow(this.context);
				// The stored maximum is scaled by 1024*1024 before being compared with usedFlow;
				// for example, a maximum of 50 becomes 52,428,800, and usage at or above that
				// fails with 109 unless isFlowLimit is true.
				maxFlow *= 1024 * 1024;
				float usedFlow = PrefStore.getUsedFlow(this.context);
				if (usedFlow >= maxFlow) {

					if (PrefStore.isFlowLimit(context) == false) {
						this.errorCode = 109;
						Logger.error("TaskExecutor", "run_pre_check usedflow_over");
						return false;
					}
				}
			}
			if (NetworkUtils2.isMobileNetwork(this.context) == true) {
				// On a mobile network a network type of 0 fails with 113.
				int iv_ratio = PhoneInfo.getInstance(this.context).getNetType();
				if (iv_ratio == 0) {
					this.errorCode = 113;
					Logger.error("TaskExecutor", "EXCEPTION_NP_NETWORKTYPEUNKNOWN");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Called at the start of every run method so an earlier cancel doesn't stop the new run and
	 * old results aren't reported again.
	 */
	public void reset() {
		this.cancelled = false;
		this.pendingResults.clear();
	}

	public boolean isAutoTest() {
		return this.autoTest;
	}

	/**
	 * The flag is set even when no task is running, so a loop between items stops before starting
	 * the next one.
	 */
	public void cancelTask(int code) {
		this.cancelled = true;
		if (this.currentTask != null) {
			Logger.debug("TaskExecutor", "cancelTask code=" + code + "("
					+ DurationFormatter.format(code) + ")");
			this.currentTask.cancel(code);
		}
	}

	/**
	 * Results with exception code 33 are dropped. The rest are kept only when a result listener
	 * exists, and each is stamped with the current network type name.
	 */
	public final void processResult(BaseResult result) {
		Logger.debug("TaskExecutor", "processResult:" + result.getResultStatus());
		if (result.getExceptionCode() == 33)
			return;

		if (this.resultListener != null) {
			if (this.autoTest) {
				result.setFinished(true);
				result.setDescription(this.resultTag);
			}
			result.setDetail(NetworkUtils2.getNetTypeName(this.context));
			this.pendingResults.add(result);
		}
	}

	// Auto tests take every item; otherwise the items matching the filter name, or else the selected ones
	public final void collectTaskIndexes(boolean isAutoTest, int mode,
			List<? extends TaskResult> selectedTasks, List<Integer> ids) {
		int index;
		if (isAutoTest) {
			index = 0;
			while (index < selectedTasks.size()) {
				ids.add(index);
				index++;
			}
		} else if (!"".equals(this.filterName)) {
			for (index = 0; index < selectedTasks.size(); index++) {
				TaskResult task = selectedTasks.get(index);
				String taskName = "";
				if (task instanceof BrowserTarget) {
					taskName = ((BrowserTarget) task).getName();
				} else if (task instanceof BitrateItem) {
					taskName = ((BitrateItem) task).getName();
				} else if (task instanceof CategoryEntry) {
					taskName = ((CategoryEntry) task).getName();
				} else if (task instanceof TypeEntry) {
					taskName = ((TypeEntry) task).getName();
				}
				if (taskName.equals(this.filterName)) {
					ids.add(index);
				}
			}
		} else {
			// With no filter, only items whose isSuccess is true are chosen.
			for (index = 0; index < selectedTasks.size(); index++) {
				if (selectedTasks.get(index).isSuccess()) {
					ids.add(index);
				}
			}
		}
	}

	@SuppressLint("DefaultLocale")
	public final void runCurrentTask() {
		if (isAutoTest() == false) {
			this.trafficMonitor.acquire();
		}

		this.currentTask.call();
		BaseResult result = this.currentTask.getResult();
		result.getResultStatus();

		this.processResult(result);
		this.currentTask = null;

		if (isAutoTest() == false) {
			this.trafficMonitor.release();
		}
	}

	/**
	 * Dispatches a snapshot copy, so the next run's reset can clear pendingResults without
	 * touching the list being dispatched.
	 */
	public final void reportResults() {
		List<BaseResult> temp = new ArrayList<BaseResult>();
		temp.addAll(this.pendingResults);
		this.resultListener.dispatchResults(temp);
	}

	/**
	 * Resets the monitor's settings state when one exists; the run methods skip this in auto-test
	 * mode.
	 */
	public final void stopPreviousTask() {
		if (this.resultListener.getSettings() != null) {
			this.resultListener.getSettings().resetState();
		}
	}

	public void setFilterName(String name) {
		this.filterName = name;
	}

	/**
	 * Returns false at once when preconditions fail. True only means the worker thread was
	 * started, not that any download succeeded.
	 */
	public boolean runFileDownloadTest(
			final TaskListener<CategoryEntry, SpeedSample, DownloadResult> listener,
			boolean isAutoTest) {
		this.reset();
		if (isAutoTest == false) {
			stopPreviousTask();
		}

		if (this.checkPreconditions() == false) {
			return false;
		}

		new Thread() {
			public void run() {
				// Set inside the worker, so isRunning may still be false right after this method
				// returns true.
				TaskExecutor.this.running = true;
				try {
					Logger.debug("TaskExecutor", "do_filedowntest_task is_autotest="
							+ isAutoTest);
					List<CategoryEntry> selectedTasks = TaskExecutor.this.callback
							.getCategoryItems();
					List<Integer> ids = new ArrayList<Integer>();
					TaskExecutor.this.collectTaskIndexes(isAutoTest,
							1, selectedTasks, ids);

					for (int x = 0; x < ids.size() && !TaskExecutor.this.cancelled; x++) {
						CategoryEntry entry = selectedTasks.get(ids.get(x));
						DownloadTask2 downloadTask = new DownloadTask2(entry);
						downloadTask.setListener(listener);
						TaskExecutor.this.currentTask = downloadTask;
						TaskExecutor.this.runCurrentTask();

						// In auto mode ids holds every index, so this pauses one second after each
						// item except the last; manual runs don't pause.
						if (isAutoTest && x != selectedTasks.size() - 1) {
							ThreadUtil2.sleep(1000L);
						}
					}
				} catch (Exception e) {
					Logger.logException("TaskExecutor", e);
				}

				// Runs even after an exception or a cancel, so whatever results were gathered are
				// still dispatched.
				TaskExecutor.this.reportResults();
				TaskExecutor.this.running = false;
			}
		}.start();
		return true;
	}

	/**
	 * Skips the precondition check and the settings reset. The task is called directly rather than
	 * through runCurrentTask, so cancelTask can't reach it, and its result reaches only the
	 * listener, never pendingResults.
	 */
	public boolean runServerMatchTask(
			final TaskListener<ServerMatchRequest, QosSample, ServerMatchResult> listener) {
		this.reset();

		new Thread() {
			public void run() {
				TaskExecutor.this.running = true;
				try {
					Logger.debug("TaskExecutor", "do_server_match_task");
					ServerMatchRequest serverMatch = new ServerMatchRequest();
					LocationData location = PrefStore
							.loadLocation(TaskExecutor.this.context);
					serverMatch.setProvince(location.getProvince());
					serverMatch.setCity(location.getCity());
					// The same uploadEnabled flag also selects ping6 and AAAA lookups in the other
					// tests.
					serverMatch.setIpv6(ServerConfig.uploadEnabled);
					serverMatch.setIp(PrefStore
							.getOuterIp(TaskExecutor.this.context));
					serverMatch.setWifiOperator(PrefStore
							.getOperDesc(TaskExecutor.this.context));
					ServerMatchTask serverMatchTask = new ServerMatchTask(
							serverMatch);
					serverMatchTask.setListener(listener);
					serverMatchTask.call();
				} catch (Exception e) {
					Logger.logException("TaskExecutor", e);
				}
				TaskExecutor.this.running = false;
			}
		}.start();
		return true;
	}

	public boolean runPingTest(
			final TaskListener<PingConfig, PingResult.PingLine, PingResult> listener,
			final List<PingTarget> targetList, boolean isAutoTest) {
		reset();
		if (isAutoTest == false) {
			stopPreviousTask();
		}
		if (this.checkPreconditions() == false) {
			return false;
		}

		new Thread() {
			public void run() {
				TaskExecutor.this.running = true;
				try {
					Logger.debug("TaskExecutor", "do_ping_task is_autotest="
							+ isAutoTest);
					// Manual runs ping the caller's targetList in order; auto runs ping the
					// callback's speed items chosen by collectTaskIndexes.
					if (isAutoTest == false) {
						for (PingTarget target : targetList) {
							if (TaskExecutor.this.cancelled) break;
							PingConfig config = new PingConfig();
							config.setHost(target.host);
							config.setName(ServerConfig.uploadEnabled == true ? "ping6"
									: "ping");
							config.setPort(target.port);
							config.setCount(target.count);
							config.setTimeout(target.timeout);
							config.setSize(target.size);

							PingTask pingTask = new PingTask(
									TaskExecutor.this.context, config, false,
									false);
							pingTask.setListener(listener);
							TaskExecutor.this.currentTask = pingTask;
							TaskExecutor.this.runCurrentTask();
						}

					} else {
						List<PingConfig> configList = TaskExecutor.this.callback
								.getSpeedItems();
						List<Integer> temp = new ArrayList<Integer>();
						TaskExecutor.this.collectTaskIndexes(isAutoTest,
								1, configList, temp);

						for (int x = 0; x < temp.size() && !TaskExecutor.this.cancelled; x++) {
							PingConfig config = configList.get(temp.get(x));
							// Auto mode renames the callback's own PingConfig objects in place
							// rather than copying them.
							config.setName(ServerConfig.uploadEnabled == true ? "ping6"
									: "ping");
							PingTask task = new PingTask(
									TaskExecutor.this.context, config, false,
									false);
							task.setListener(listener);
							TaskExecutor.this.currentTask = task;
							TaskExecutor.this.runCurrentTask();
						}
					}
				} catch (Exception e) {
					Logger.logException("TaskExecutor", e);
				}
				TaskExecutor.this.reportResults();
				TaskExecutor.this.running = false;
			}
		}.start();
		return true;
	}

	/**
	 * Runs one composite task that carries the ping, download and upload subtasks, each with its
	 * own listener, plus an overall result listener.
	 */
	public boolean runSpeedTest(
			final TaskListener<PingConfig, PingResult.PingLine, PingResult> pingListener,
			final TaskListener<TestConfig, SpeedSample, SpeedSampler> downloadListener,
			final TaskListener<TestConfig, SpeedSample, SpeedSampler> uploadListener,
			final TaskListener<TestConfig, QosSample, SpeedResult> resultListener,
			final boolean isAutoTest) {
		this.reset();

		if (isAutoTest == false) {
			stopPreviousTask();
		}
		if (this.checkPreconditions() == false) {
			return false;
		}

		new Thread() {
			public void run() {
				TaskExecutor.this.running = true;
				try {
					Logger.debug("TaskExecutor", "do_speedtest_task is_autotest="
							+ isAutoTest);
					TestConfig config = new TestConfig();
					TestServer server = PrefStore
							.loadServerInfo(TaskExecutor.this.context);
					config.setServer(server);
					config.setNetworkType(NetworkUtils2.getNetTypeCode(TaskExecutor.this.context));
					config.setNetClass(NetworkUtils2.getActiveNetType(TaskExecutor.this.context).getId());
					PhoneInfo phoneInfo = PhoneInfo
							.getInstance(TaskExecutor.this.context);
					config.setImei(phoneInfo.getUniqueIdOrEmpty());
					config.setApp(AppUtil.getAppInfo(TaskExecutor.this.context));
					// Thread counts come from the callback's auto-test pair only when the active
					// network type id is 9; otherwise TestConfig keeps its own defaults.
					if (NetworkUtils2.getActiveNetType(TaskExecutor.this.context).getId() == 9) {
						config.setDownThreads(TaskExecutor.this.callback.getAutoTest().getFirst());
						config.setUpThreads(TaskExecutor.this.callback.getAutoTest().getSecond());
					}

					PingConfig pingCfg = new PingConfig();
					pingCfg.setHost(server.ip);
					pingCfg.setName(ServerConfig.uploadEnabled == true ? "ping6"
							: "ping");
					// Ping settings: 10 probes if serverChecked, otherwise 5, with timeout 3 and
					// size 64.
					if (ServerConfig.serverChecked) {
						pingCfg.setCount(10);
					} else {
						pingCfg.setCount(5);
					}
					pingCfg.setTimeout(3);
					pingCfg.setSize(64);
					// The port is parsed only for server type 0; a non-numeric port throws here,
					// the catch logs it, and an empty result list is still reported.
					if (server.type == 0) {
						pingCfg.setPort(Integer.parseInt(server.port));
					}
					PingTask pingTask = new PingTask(TaskExecutor.this.context,
							pingCfg, true, true);
					pingTask.setListener(pingListener);

					SpeedUpDownTask downSpeed = new SpeedUpDownTask(config,
							true);
					downSpeed.setListener(downloadListener);
					SpeedUpDownTask upSpeed = new SpeedUpDownTask(config, false);
					upSpeed.setListener(uploadListener);

					SpeedTestTask speedTest = new SpeedTestTask(config,
							pingTask, downSpeed, upSpeed);
					speedTest.setListener(resultListener);
					TaskExecutor.this.currentTask = speedTest;
					TaskExecutor.this.runCurrentTask();
				} catch (Exception e) {
					Logger.logException("TaskExecutor", e);
				}
				TaskExecutor.this.reportResults();
				TaskExecutor.this.running = false;
			}
		}.start();
		return true;
	}

	public boolean runBrowserTest(
			final TaskListener<BrowserTarget, QosSample, PageResult> listener,
			final PageLoadWebView autoTestParams, final String resultTag,
			boolean isAutoTest) {
		this.reset();

		if (isAutoTest == false) {
			this.stopPreviousTask();
		}
		if (this.checkPreconditions() == false) {
			return false;
		}

		new Thread() {
			public void run() {
				TaskExecutor.this.running = true;
				try {
					Logger.debug("TaskExecutor",
							"do_browsertest_task is_autotest=" + isAutoTest);
					List<Integer> ids = new ArrayList<Integer>();
					TaskExecutor.this.collectTaskIndexes(isAutoTest,
							1, TaskExecutor.this.callback.getServices(), ids);

					for (int x = 0; x < ids.size() && !TaskExecutor.this.cancelled; x++) {
						BrowserTarget target = TaskExecutor.this.callback
								.getServices().get(ids.get(x));
						BrowserTask browserTask = new BrowserTask(target,
								TaskExecutor.this.context);
						// Auto mode takes the executor's autoTestParams field; manual mode takes
						// the method argument.
						target.setWebView(isAutoTest == true ? TaskExecutor.this.autoTestParams
								: autoTestParams);
						// The resultTag argument is used as each target's user agent.
						target.setUserAgent(resultTag);
						browserTask.setListener(listener);
						TaskExecutor.this.currentTask = browserTask;
						TaskExecutor.this.runCurrentTask();

						// Unlike the download and game tests, this pauses one second between pages
						// in both modes.
						if (x != ids.size() - 1) {
							ThreadUtil2.sleep(1000L);
						}
					}
				} catch (Exception e) {
					Logger.logException("TaskExecutor", e);
				}
				TaskExecutor.this.reportResults();
				TaskExecutor.this.running = false;
			}
		}.start();
		return true;
	}

	public boolean runVideoTest(
			final TaskListener<BitrateItem, QosData, VideoProbeResult> listener,
			final ContextWrapper getContext, final SurfaceView videoDisplay,
			boolean isAutoTest) {
		this.reset();
		if (isAutoTest == false) {
			stopPreviousTask();
		}
		if (this.checkPreconditions() == false) {
			return false;
		}

		new Thread() {
			public void run() {
				// Gives this worker thread a Looper, which Android requires before Handlers can be
				// created on it.
				Looper.prepare();
				TaskExecutor.this.running = true;
				try {
					Logger.debug("TaskExecutor", "do_videotest_task is_autotest="
							+ isAutoTest);
					List<Integer> temp = new ArrayList<Integer>();
					TaskExecutor.this.collectTaskIndexes(isAutoTest,
							1, TaskExecutor.this.callback.getQualityItems(), temp);

					for (int x = 0; x < temp.size() && !TaskExecutor.this.cancelled; x++) {
						BitrateItem ts = TaskExecutor.this.callback
								.getQualityItems().get(temp.get(x));
						VideoPlayTask task = new VideoPlayTask(ts, getContext,
								videoDisplay);
						task.setListener(listener);
						TaskExecutor.this.currentTask = task;
						TaskExecutor.this.runCurrentTask();

						if (x != temp.size() - 1) {
							ThreadUtil2.sleep(1000L);
						}
					}

				} catch (Exception e) {
					Logger.logException("TaskExecutor", e);
				}

				TaskExecutor.this.reportResults();
				TaskExecutor.this.running = false;

				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
		return true;
	}

	/**
	 * Same flow as runFileDownloadTest, but each chosen type entry runs as a ServerPingTask.
	 */
	public boolean runGameTest(
			final TaskListener<TypeEntry, QosSample, ServerResult> listener,
			boolean isAutoTest) {
		reset();
		if (isAutoTest == false) {
			stopPreviousTask();
		}

		if (this.checkPreconditions() == false) {
			return false;
		}

		new Thread() {
			public void run() {
				TaskExecutor.this.running = true;
				try {
					Logger.debug("TaskExecutor", "do_game_task is_autotest="
							+ isAutoTest);
					List<TypeEntry> selectedTasks = TaskExecutor.this.callback
							.getTypeItems();
					List<Integer> ids = new ArrayList<Integer>();
					TaskExecutor.this.collectTaskIndexes(isAutoTest,
							1, selectedTasks, ids);

					for (int x = 0; x < ids.size() && !TaskExecutor.this.cancelled; x++) {
						TypeEntry entry = selectedTasks.get(ids.get(x));
						ServerPingTask pingTask = new ServerPingTask(
								TaskExecutor.this.context, entry);
						pingTask.setListener(listener);
						TaskExecutor.this.currentTask = pingTask;
						TaskExecutor.this.runCurrentTask();

						if (isAutoTest && x != selectedTasks.size() - 1) {
							ThreadUtil2.sleep(1000L);
						}
					}
				} catch (Exception e) {
					Logger.logException("TaskExecutor", e);
				}
				TaskExecutor.this.reportResults();
				TaskExecutor.this.running = false;
			}
		}.start();

		return true;
	}

	public boolean runDnsTest(
			final TaskListener<DnsRequest, QosSample, DnsResult> listener,
			final String resultTag, boolean isAutoTest) {
		reset();
		if (isAutoTest == false) {
			stopPreviousTask();
		}
		if (this.checkPreconditions() == false) {
			return false;
		}

		new Thread() {
			public void run() {
				TaskExecutor.this.running = true;
				try {
					Logger.debug("TaskExecutor", "do_dns_task is_autotest="
							+ isAutoTest);
					// Manual runs look up the single domain passed as resultTag; auto runs use the
					// callback's module items.
					if (!isAutoTest) {
						DnsRequest request = new DnsRequest();
						request.setDomain(resultTag);
						// The record type is AAAA when uploadEnabled is set, otherwise A.
						request.setName(ServerConfig.uploadEnabled == true ? "AAAA"
								: "A");

						DnsLookupTask task = new DnsLookupTask(request);
						task.setListener(listener);
						TaskExecutor.this.currentTask = task;
						TaskExecutor.this.runCurrentTask();
					} else {
						List<DnsRequest> requestList = TaskExecutor.this.callback
								.getModuleItems();
						List<Integer> ids = new ArrayList<Integer>();
						TaskExecutor.this.collectTaskIndexes(isAutoTest,
								1, requestList, ids);

						for (int x = 0; x < ids.size() && !TaskExecutor.this.cancelled; x++) {
							DnsRequest request = requestList.get(ids.get(x));
							request.setName(ServerConfig.uploadEnabled == true ? "AAAA"
									: "A");
							DnsLookupTask task = new DnsLookupTask(request);
							task.setListener(listener);
							TaskExecutor.this.currentTask = task;
							TaskExecutor.this.runCurrentTask();
						}
					}
				} catch (Exception e) {
					Logger.logException("TaskExecutor", e);
				}
				TaskExecutor.this.reportResults();
				TaskExecutor.this.running = false;

			}
		}.start();
		return true;
	}
}
