/*
 * Runs a multi-connection speed test with one TcpConnection per slot, all sharing the same URL,
 * key, mode and callback, and each available connection runs as a task on a fixed pool. Callers go
 * through prepare, connectAll and startChannels, sample getTransDelta or getTrafficDelta
 * periodically, and finish with stopChannels. useRxTraffic picks download, using GET reads and the
 * received-byte counter, or upload, using random writes and the sent-byte counter. Two measures
 * are kept: bytes counted by the connections themselves, and the app's per-UID TrafficStats
 * counter since startChannels.
 */
package app.net.tcp;

import app.network.phone.PrefStore;
import app.util.AppUtil;
import app.util.Logger;
import app.util.ThreadUtil2;

import android.net.TrafficStats;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TcpConnectionHelper {
    public int connectionCount = 5;
    public boolean useRxTraffic = true;
    public int type=5;
    public String key="";
    public boolean resolveFlag;
    public ConnectionListener callback;

    /**
     * Created by prepare with one thread per connection and nulled by stopChannels.
     */
    public ExecutorService executor = null;
    public List<TcpConnection> connections = new ArrayList<TcpConnection>();

    /**
     * lastTransBytes and lastTrafficBytes hold the totals seen at the previous delta call.
     * startTraffic holds the raw UID counter taken at startChannels.
     */
    public long lastTransBytes;
    public long startTraffic;
    public long lastTrafficBytes;
    public TcpConnectionHelper(int connectionCount, boolean useRxTraffic, boolean resolve,  String key, int type, ConnectionListener callback){
        this.connectionCount = connectionCount;
        this.useRxTraffic = useRxTraffic;
        this.type = type;
        this.key = key;
        this.resolveFlag = resolve;
        lastTransBytes = 0;
        startTraffic = 0;
        lastTrafficBytes = 0;
        this.callback = callback;
    }

    /**
     * Requires prepare to have filled connectionCount connections. If any connect returns false,
     * it polls finishConnect on all of them every 100 ms until they all succeed or 2 seconds pass.
     * A connect that failed before starting keeps the polling going until that limit.
     */
    public boolean connectAll(){
        boolean ret = true;
        Logger.debug("TcpConnectionHelper", "start_connect");

        for(int i =0; i < connectionCount; i++){
            TcpConnection c = connections.get(i);
            ret &= c.connect();
        }

        Logger.debug("TcpConnectionHelper", "wait finish_connect");
        long timeStart = SystemClock.elapsedRealtime();
        final long limitMilliSeconds = 2000;
        while(!ret) {
            ret = true;
            for (int i = 0; i < connectionCount; i++) {
                    TcpConnection c = connections.get(i);
                    ret &= c.finishConnect();
            }
            if (ret) {
                Logger.debug("TcpConnectionHelper", "finish connected");
                break;
            } else if (SystemClock.elapsedRealtime() - timeStart > limitMilliSeconds) {
                Logger.debug("TcpConnectionHelper", "connect timeout");
                break;
            }

            ThreadUtil2.sleep(100);
        }
        Logger.debug("TcpConnectionHelper", "now check available");
        boolean connected = false;
        int conn_available_count = 0;
        // A connection is marked available only if it now reports connected. Unavailable ones stay
        // in the list, and startChannels skips them.
        for(int i =0; i < connectionCount; i++){
            TcpConnection c = connections.get(i);
            connected = false;
            if(c.finishConnect() && c.isConnected()){
                connected = true;
            }
            c.setAvailable(connected);
            if(!connected){
                Logger.debug("TcpConnectionHelper", "connection "+i+" not available");
                continue;
            }
            conn_available_count+=1;
        }
        Logger.debug("TcpConnectionHelper", "conn_available"+conn_available_count+"/"+connectionCount);
        // Integer division: with 5 connections, 2 available ones are enough; none is never enough.
        if(conn_available_count<connectionCount/2 || conn_available_count == 0){
            Logger.debug("TcpConnectionHelper", "too less conn_available_count");
            return false;
        }
        return true;
    }
    /**
     * Stops at the first channel that fails to open and returns false. That connection is not
     * added, so the list can hold fewer than connectionCount entries.
     */
    public boolean prepare(String url){
        boolean ret = true;
        Logger.debug("TcpConnectionHelper", "prepare");
        executor = Executors.newFixedThreadPool(connectionCount);
        for(int i=0;i<connectionCount;i++) {
            // useRxTraffic doubles as GET mode and type as the connection mode, so type 5 also
            // makes every channel non-blocking.
            TcpConnection connection = new TcpConnection(i,url, this.resolveFlag, useRxTraffic,type,key,callback);
            ret = connection.openChannel();
            if(!ret){
               break;
            }
            connections.add(connection);
        }
        return ret;
    }
    /**
     * Type 5 returns the first connection marked available, or null when none is; other types
     * always return the first connection.
     */
    public TcpConnection getAvailableConnection(){
        TcpConnection c = null;
        if(this.type == 5) {
            for (int i = 0; i < connections.size(); i++) {
                TcpConnection candidate = connections.get(i);
                if (candidate.isAvailable()) {
                    c = candidate;
                    break;//find the first available connection
                }
            }
        }else{
            c = connections.get(0);
        }
        return c;
    }
    public long getTotalTransBytes(){
        long trans_bytes = 0;
        for(int i = 0; i< connections.size(); i++){
            TcpConnection c = connections.get(i);
            trans_bytes += c.getBytesRead();
        }
        return trans_bytes;
    }
    public void setKey(String key){
        this.key = key;
    }
    /**
     * Returns the bytes counted since the previous call and advances the baseline; totals of 1000
     * then 2500 give 1500. A negative difference returns 0 and leaves the baseline untouched.
     */
    public long getTransDelta(){
        long trans_delta = 0;
        long total_trans_bytes = getTotalTransBytes();
        trans_delta = total_trans_bytes - lastTransBytes;
        if(trans_delta < 0){
            Logger.error("TcpConnectionHelper","can't be here. tran_delta<0");
            return 0;
        }
        Logger.debug("TcpConnectionHelper","getTransDelta:"+trans_delta);
        lastTransBytes = total_trans_bytes;
        return trans_delta;
    }

    /**
     * Works like getTransDelta but on the UID counter measured from startChannels.
     */
    public long getTrafficDelta() {
        long trans_delta = 0;
        long traffic_trans_bytes = getTrafficBytes();
        trans_delta = traffic_trans_bytes - lastTrafficBytes;
        if(trans_delta < 0){
            Logger.error("TcpConnectionHelper","can't be here. tran_delta_traffic<0");
            return 0;
        }
        lastTrafficBytes = traffic_trans_bytes;
        return trans_delta;
    }

    public boolean startChannels(){
        Logger.debug("TcpConnectionHelper","startChannels");
        // On the first call startTraffic is still 0, so it receives the raw counter, and later
        // getTrafficBytes results count from this point.
        startTraffic = getTrafficBytes();
        for(int i = 0; i< connections.size(); i++) {
            TcpConnection c = connections.get(i);
            if(!c.isAvailable()){
                continue;
            }
            // The first failed request returns false, while connections already submitted keep
            // running.
            if(!c.sendRequest()){
                return false;
            }
            executor.execute(c);
        }
        return true;
    }
    /**
     * Sets each stop flag and gives the worker 20 ms to leave its loop, then closes the socket. A
     * read still blocked then fails, and readData turns that into 0, which ends the worker.
     * shutdownNow interrupts anything left.
     */
    public void stopChannels(){
        Logger.debug("TcpConnectionHelper","stopChannels");
        for(int i = 0; i< connections.size(); i++){
            TcpConnection t = connections.get(i);
            t.stop();
            ThreadUtil2.sleep(20);
            if(!t.isClosed())
                t.close();
        }
        if(executor != null){
            Logger.debug("TcpConnectionHelper","executorService shutdownNow");
            executor.shutdownNow();
            executor = null;
        }
    }
    /**
     * Returns 0 when no UID is found or the platform reports -1 for the chosen counter. Otherwise
     * the counter is read again after the check, and startTraffic is subtracted from it.
     */
    public final long getTrafficBytes() {
        int uid = AppUtil.getUid(PrefStore.appContext);

        if (uid <= 0)
            return 0;
        long trafficBytes;
        if(useRxTraffic) {
            if (TrafficStats.getUidRxBytes(uid) == -1)
                return 0;
            trafficBytes = TrafficStats.getUidRxBytes(uid);
        }else{
            if (TrafficStats.getUidTxBytes(uid) == -1)
                return 0;
            trafficBytes = TrafficStats.getUidTxBytes(uid);
        }
        return trafficBytes - startTraffic;
    }


}
