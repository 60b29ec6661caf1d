/*
 * Picks a speed-test server for the client: it builds a GET query from a ServerMatchRequest,
 * fetches a JSON array of candidate servers, pings them in the order listed and stores the chosen
 * one in PrefStore. Failures are reported only through the result code: 121 when the HTTP call
 * fails, 122 for a non-200 status, unparsable JSON or an empty list, and 0 once a server is
 * chosen. The pings run one after another inside doInBackground, so the worst-case time grows with
 * the number of listed servers.
 */
package app.net.servermatch;

import app.network.phone.PrefStore;
import app.ping.probe.PingHelper;
import app.ping.probe.PingResult;
import app.speedtest.model.ServerConfig;
import app.speedtest.model.TestServer;
import app.task.BaseTask;
import app.task.QosSample;
import app.util.HostChecker;
import app.util.HttpUtil;
import app.util.Logger;
import app.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerMatchTask extends BaseTask<ServerMatchRequest, QosSample, ServerMatchResult> {

    public ServerMatchTask(ServerMatchRequest request) {
        super(request);
    }

    @Override
    public ServerMatchResult doInBackground(ServerMatchRequest structInput) {
        ServerMatchResult result = new ServerMatchResult();
        // Every text field after ip is UTF-8 URL-encoded, so a city name containing a space is
        // sent with a '+' in its place. The network value is fixed at 4, and ipv6 is sent as 1 or
        // 0.
        String url = ServerConfig.mobileMatchListUrl+"?ip="+structInput.getIp();
        try {
            url += "&network="+ 4;
            url += "&province="+ URLEncoder.encode(structInput.getProvince(), "UTF-8");
            url += "&city="+URLEncoder.encode(structInput.getCity(),"UTF-8");
            url += "&wifioper="+ URLEncoder.encode(structInput.getWifiOperator(), "UTF-8");
            url += "&ipv6=" + (structInput.getIpv6() ? 1 : 0);
            url += "&model="+"Android";
        } catch (UnsupportedEncodingException e) {
            Logger.debug("ServerMatchTask", "can't be here");
            Logger.error("ServerMatchTask", e);
        }
        HttpUtil.HttpResponse httpResponse = HttpUtil.get(url);
        if (httpResponse.failed) {
            result.setCode(121);
            return result;
        }

        if (httpResponse.statusCode != 200) {
            result.setCode(122);
            return result;
        }

        JSONArray jsonArray;
        List<TestServer> serverList = new ArrayList<>();
        try {
            jsonArray = new JSONArray(httpResponse.body);

            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element must carry all six string keys. A single missing key throws
                // JSONException, and the whole list is then discarded with code 122.
                JSONObject item = (JSONObject) jsonArray.get(i);
                TestServer temp = new TestServer();
                temp.networkId = item.getString("hostid");
                temp.province = item.getString("pname");
                temp.city = item.getString("city");
                temp.port = item.getString("port");
                temp.name = item.getString("hostname");
                String hostIp = item.getString("hostip");
                temp.ip = hostIp;
                temp.ipValid = HostChecker.isIpv6(hostIp);
                serverList.add(temp);
            }

        } catch (JSONException e) {
            Logger.error("ServerMatchTask", e);
            result.setCode(122);
            return result;
        }

        if (serverList.isEmpty()) {
            Logger.error("ServerMatchTask", "server_list empty exception");
            result.setCode(122);
            return result;
        }
        // Take the first server that answers the ping, else fall back to the first one listed
        TestServer matchedServer = serverList.get(0);
        for (int i = 0; i < serverList.size(); i++) {
            TestServer server = serverList.get(i);
            // Each ping targets the server's listed port, parsed by StringUtils.toInt. A server
            // qualifies only when the ping code is 0 and its average is above 0.1.
            PingResult pingResult = PingHelper.ping(null, server.getIp(), 3, 140,
                    ServerConfig.uploadEnabled, true, true, StringUtils.toInt(server.port));
            if (pingResult.getCode() == 0 && pingResult.getAvg() > 0.1) {
                result.setCode(0);
                matchedServer = server;
                break;
            }
        }
        result.setCode(0);
        result.setServer(matchedServer);
        // The chosen server is saved even when no ping qualified, so callers then receive the
        // first listed server as a fallback.
        PrefStore.saveServerInfo(PrefStore.appContext, matchedServer);

        Logger.debug("ServerMatchTask", "saveSpeedServer:" + matchedServer.toString());
        return result;
    }

}
