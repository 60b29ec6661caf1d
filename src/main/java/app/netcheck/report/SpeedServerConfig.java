/*
 * Holds the speed-test servers read from serverlist.json, both as a flat list in allHosts and
 * grouped by province in servers. loadFromLocal reads the file bytes and decrypts them with
 * TextUtil.decrypt using key bytes from Jni.e(). It then hands the text to parseJson, which clears
 * both lists and rebuilds them from a JSON array.
 */
package app.netcheck.report;

import app.speedtest.model.TestServer;
import app.util.FileUtil2;
import app.util.Logger;
import app.util.TextUtil;

import android.content.Context;

import com.caict.speed.api.Jni;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedServerConfig{
	public class ServerGroup{
		public String name;
		public List<TestServer> hosts=new ArrayList<TestServer>();
	}
	public List<ServerGroup> servers;
	public List<TestServer> allHosts;
	/**
	 * Matches by containment rather than equality: the first group whose name occurs inside the
	 * argument wins, so a group named "AB" matches the argument "ABC". Returns null when none
	 * match.
	 */
	public ServerGroup findServerGroup(String name){
		Iterator<ServerGroup> iterator = servers.iterator();
		while(iterator.hasNext()){
			ServerGroup cat=iterator.next();
			if (name.contains(cat.name)){
				return cat;
			}
		}
		return null;
	}
	public SpeedServerConfig() {
		allHosts = new ArrayList<TestServer>();
		servers=new ArrayList<ServerGroup>();
	}


	public boolean loadFromLocal(Context context) {
		Logger.d("SpeedServerConfig", "SpeedServerConfig loadFromLocal");
		File file = context.getFileStreamPath("serverlist.json");		//try to read from data/data
		if (!file.exists()){
			Logger.e("SpeedServerConfig", "serverlist.json not exist");
			return false;
		}
		try {
            byte[] cipherText = FileUtil2.readBytes(file.getCanonicalPath());
			Charset charset = Charset.forName("UTF-8");
			byte[] ivCodes  = TextUtil.toKeyBytes(Jni.e());
			String temp = TextUtil.decrypt(cipherText, charset, ivCodes);
			return parseJson(temp);
		} catch (Exception e) {
			Logger.e("SpeedServerConfig", e);
			return false;
		}
	}
	public boolean parseJson(String temp){
		// Both lists are cleared first, so a parse that fails partway leaves them partly filled.
		allHosts.clear();
		servers.clear();
		try {
			JSONArray jsonListResp = new JSONArray(temp);
			for (int i = 0; i < jsonListResp.length(); i++)
			{
				JSONObject obj = (JSONObject) jsonListResp.get(i);
				TestServer data=new TestServer();
				// getString throws on any missing key, which stops the loop, keeps the hosts added
				// so far and returns false.
				data.serverId = obj.getString("cityid");
				data.code = obj.getString("geoid");
				data.networkId = obj.getString("hostid");
				data.ip = obj.getString("hostip");
				data.name = obj.getString("hostname");
				data.city = obj.getString("location");
				data.carrier = obj.getString("oper");
				data.province = obj.getString("pname");
				// Hosts with an empty pname all fall into the single group "其他".
				if(data.province.equals("")) data.province = "其他";
				data.port=obj.getString("port");
				data.type=0;
				allHosts.add(data);

				// Groups are kept in the order their province first appears in the array.
				ServerGroup cat = findServerGroup(data.province);
				if (cat != null) {
					cat.hosts.add(data);
				} else {
					cat = new ServerGroup();
					cat.name = data.province;
					cat.hosts.add(data);
					servers.add(cat);
				}
			}
		}catch (Exception e) {
			Logger.e("SpeedServerConfig", e);
			return false;
		}
		return true;

	}
}
