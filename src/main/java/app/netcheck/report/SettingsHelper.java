/*
 * Worker that keeps three local configuration files in step with a server and reloads the matching
 * config objects. init builds DeviceConfig and ChangSuoConfig from their local files, and
 * SpeedServerConfig only when useServerList is set from ServerConfig.globalTag. doWork fetches a
 * JSON array of name, md5 and filename entries, sends each known name to downloadFile, and reloads
 * the matching config only when its file was replaced. It then broadcasts SettingsAction.action.
 * The same config objects are reloaded in place, so holders of them see the new data.
 */
package app.netcheck.report;

import app.netcheck.report.action.SettingsAction;
import app.network.phone.PhoneInfo;
import app.network.phone.PrefStore;
import app.speedtest.model.ServerConfig;
import app.util.AppUtil;
import app.util.FileUtil2;
import app.util.HttpUtil;
import app.util.Logger;
import app.util.WorkerThread2;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsHelper extends WorkerThread2
{

	public Context context;
	public DeviceConfig deviceConfig = null;
	public SpeedServerConfig serverListConfig = null;
	public ChangSuoConfig changsuoConfig = null;
	/**
	 * When false, serverListConfig stays null, and doWork must skip the serverlist entry.
	 */
	public boolean useServerList = true;

	public DeviceConfig getDeviceConfig()
	{
		return deviceConfig;
	}

	public SettingsHelper(Context context)
	{
		super("SettingsHelper");
		init(context);
	}

	public final void init(Context context)
	{
		this.context = context;

		deviceConfig = new DeviceConfig();
		deviceConfig.loadFromLocal(this.context);

		changsuoConfig = new ChangSuoConfig();
		changsuoConfig.loadFromLocal(this.context);

		useServerList = ServerConfig.globalTag == "globalspeed";
		if(useServerList) {
			serverListConfig = new SpeedServerConfig();
			serverListConfig.loadFromLocal(this.context);
		}
	}

	@Override
	public boolean doWork()
	{
		// The query carries the stored province and city, the device's unique id, the app name,
		// the version code and the global tag.
		HttpUtil.HttpResponse response = HttpUtil.get(ServerConfig.configMd5Url+"?province="+ PrefStore.loadLocation(context).getProvince() + "&city=" + PrefStore.loadLocation(context).getCity() +
				"&imei=" + PhoneInfo.getInstance(context).getUniqueIdOrEmpty() + "&appname=" + AppUtil.getAppName(context) +
				"&vercode=" + (int) PrefStore.getVerCode(context) + "&type=" + ServerConfig.globalTag);
		// The broadcast is sent only after a 200 response without error, even when the JSON fails
		// to parse or no file changed.
		if (response.statusCode == 200 && !response.hasError)
		{
			String jsonResponse = response.body;
			// A body without the text "setting" is not parsed at all, so nothing is downloaded,
			// though the broadcast still goes out.
			if (jsonResponse.contains("setting"))
			try
			{
				JSONArray jsonListResp = new JSONArray(jsonResponse);
				for (int i = 0; i < jsonListResp.length(); i++)
				{
					JSONObject obj = (JSONObject) jsonListResp.get(i);
					String elem_name = obj.getString("name");
					String server_md5 = obj.getString("md5");
					String server_filename = obj.getString("filename");

					if (elem_name.equals("setting"))
					{
						if( downloadFile(ServerConfig.configBaseUrl + server_filename, server_md5, context.getFilesDir() + "/settings_v3.xml"))
							deviceConfig.loadFromLocal(context);
					} else if(elem_name.equals("serverlist_encrypt")) {
						// Skipped when useServerList is false, since serverListConfig is null
						// then.
						if(useServerList)
							if( downloadFile(ServerConfig.configBaseUrl + server_filename, server_md5,context.getFilesDir() + "/serverlist.json"))
								serverListConfig.loadFromLocal(context);
					} else if (elem_name.equals("changsuo")){
						if( downloadFile(ServerConfig.configBaseUrl + server_filename, server_md5,context.getFilesDir() + "/changsuo.json"))
							changsuoConfig.loadFromLocal(context);
					}
				}
			} catch (JSONException e)
			{
				Logger.e("SettingsHelper", e);
			}
			
			final Intent intent = new Intent(SettingsAction.action);
			context.sendBroadcast(intent);
		}
		return false;

	}

	/**
	 * Returns true only when the local file was replaced. It downloads into a ".temp" sibling, for
	 * example settings_v3.xml.temp, and copies over the real file only after the MD5 matches, so a
	 * failed or corrupt download leaves the current file untouched.
	 */
	public boolean downloadFile(String srvURL, String serv_md5, String local_filename) {

		String local_md5 = FileUtil2.getFileMd5(local_filename);
		String tempfileName = local_filename + ".temp";
		Logger.d("SettingsHelper", local_filename + " serv_md5:" + serv_md5 + " local_md5:" + local_md5);
		// A matching MD5 means no download at all and a false result, so the caller does not
		// reload.
		if (serv_md5.equals(local_md5)) {
			Logger.d("SettingsHelper", local_filename + " have same md5");
			return false;
		}
		HttpUtil.HttpResponse response = HttpUtil.download(srvURL, tempfileName);
		if (response.statusCode != 200 || response.hasError) {
			Logger.d("SettingsHelper", "update " + local_filename + " failed!");
			return false;
		}

		String temp_md5 = FileUtil2.getFileMd5(tempfileName);
		if (!temp_md5.equals(serv_md5)) {
			Logger.d("SettingsHelper", "tempMd5 (" + temp_md5 + ")!= serv_md5 (" + serv_md5 + ")");
			return false;
		}
		if (!FileUtil2.copyFile(tempfileName, local_filename)) {
			Logger.d("SettingsHelper", "file copy failed tempFileName(" + tempfileName + ")-> local_filename (" + local_filename + ")");
			return false;
		}
		Logger.d("SettingsHelper", "update " + local_filename + " success");
		return true;
	}

}
