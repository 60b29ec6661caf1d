/*
 * Takes finished result batches on a background thread and, for each result, saves it with a
 * network data summary and the current Wi-Fi record. It then uploads only results with status 0,
 * together with the user profile and location. Collaborators sit in static fields that the
 * constructor overwrites, so the most recently built handler sets what every instance and the
 * static getters use.
 */
package app.netcheck.report;

import app.collect.buffer.BufferStore;
import app.network.speed.monitor.NetworkMonitor;
import app.network.phone.WifiCollector;
import app.speedtest.model.LocationData;
import app.speedtest.model.ServerConfig;
import app.speedtest.model.UserProfile;
import app.speedtest.model.WifiRecord;
import app.task.BaseResult;
import app.util.Logger;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evnelia.NetInfoBean;

public class TestResultHandler {
    /**
     * Static and assigned through the constructor; creating another handler replaces these for all
     * users.
     */
    public static NetworkMonitor config;
    public static Context appContext;
    public static BufferStore statsRecorder;
    public static DataUploader resultUploader;

    public TestResultHandler(Context appContext, NetworkMonitor monitor,
                             BufferStore recorder) {
        this.appContext = appContext;
        this.config = monitor;
        this.statsRecorder = recorder;
        this.resultUploader = new DataUploader(appContext);
    }

    public static NetworkMonitor getConfig() {
        return config;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static BufferStore getStatsRecorder() {
        return statsRecorder;
    }

    public static DataUploader getResultUploader() {
        return resultUploader;
    }

    public void onStart() {

    }

    public void onStop() {

    }


    public NetworkMonitor getSettings() {
        return this.config;
    }

    /**
     * The summary and Wi-Fi record are collected once per batch and shared by every result. Every
     * result is saved when a recorder exists, but upload is skipped when debugEnabled is true or
     * no result has status 0.
     */
    public void dispatchResults(final List<BaseResult> results) {
        new Thread() {
            public void run() {
                try {
                    List<BaseResult> filteredResults = new ArrayList<BaseResult>();
                    filteredResults.clear();
                    NetInfoBean networkSummary = TestResultHandler
                            .getConfig().getDataSummary();
                    WifiRecord wifiInfo = WifiCollector.collectCurrent(
                            TestResultHandler.getAppContext(), null);
                    Iterator<BaseResult> iterator = results
                            .iterator();
                    while (iterator.hasNext()) {
                        BaseResult result = iterator.next();
                        if (result.getResultStatus() == 0) {
                            filteredResults.add(result);
                        }
                        if (TestResultHandler.getStatsRecorder() != null) {
                            TestResultHandler.getStatsRecorder().saveResult(
                                    result, networkSummary, wifiInfo);
                        }
                    }
                    if (filteredResults.size() != 0
                            && ServerConfig.debugEnabled != true) {
                        UserProfile op = TestResultHandler.getConfig()
                                .loadNetInfo();
                        LocationData location = TestResultHandler
                                .getConfig().getLocation();
                        // A missing location is replaced by an empty LocationData so the upload
                        // still runs.
                        if (location == null) {
                            location = new LocationData();
                        }
                        TestResultHandler.getResultUploader().uploadReports(
                                TestResultHandler.getAppContext(), op,
                                location, networkSummary, filteredResults,
                                wifiInfo);
                    }
                } catch (Exception e) {
                    // Any exception is logged and the rest of the batch is dropped.
                    Logger.logException("TestResultHandler", e);
                }
            }
        }.start();
    }
}
