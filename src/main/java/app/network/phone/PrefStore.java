/*
 * Persists app state in the default SharedPreferences under fixed string keys: the chosen test
 * server, the last known location, operator, router and outer-IP values, and several settings this
 * class only reads. Each call obtains the preferences from the Context passed in. Paired save and
 * load methods must use the same key strings. Every writer commits synchronously before returning.
 */
package app.network.phone;

import app.speedtest.model.CunInfo;
import app.speedtest.model.LocationData;
import app.speedtest.model.TestServer;
import app.util.StringUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefStore {
	public static Context appContext = null;
	
	/**
	 * Returns null when no host IP is stored, so a missing or empty pref_server_hostip means no
	 * server is saved. Every other field falls back to a default, such as port "8080", type 0 and
	 * valid "1".
	 */
	public static TestServer loadServerInfo(Context c) {
		SharedPreferences _p = PreferenceManager.getDefaultSharedPreferences(c);
		String _hostname = _p.getString("pref_server_hostip", null);
		if (StringUtils.isEmpty(_hostname))
			return null;

		// Keys are read in the same order saveServerInfo writes them. Key names differ from the
		// field names, e.g. pref_server_hostip holds server.ip and pref_server_user holds
		// server.tagA.
		TestServer server = new TestServer(
				_p.getString("pref_server_cityid", "0"),
				_p.getString("pref_server_geoid", "0"),
				_p.getString("pref_server_hostid", "0"),
				_hostname,
				_p.getString("pref_server_hostname", ""),
				_p.getString("pref_server_location", ""),
				_p.getString("pref_server_oper", ""),
				_p.getString("pref_server_pname", ""),
				_p.getString("pref_server_port", "8080"),
				_p.getInt("pref_server_type", 0),
				_p.getString("pref_server_user", ""),
				_p.getString("pref_server_passwd", ""),
				_p.getString("pref_server_downloadfile", ""),
				_p.getString("pref_server_uploadpath", ""),
				_p.getString("pref_server_valid", "1"));
		return server;
	}
	
	/**
	 * Writes every server field under the keys loadServerInfo reads and returns the same object. A
	 * null server throws before anything is written. A null server.ip is stored as null, which
	 * SharedPreferences treats as removing the key, so the next loadServerInfo returns null.
	 */
	public static TestServer saveServerInfo(Context c, TestServer server) {
		SharedPreferences _p = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor _ed = _p.edit();
		_ed.putString("pref_server_cityid", server.serverId)
				.putString("pref_server_geoid", server.code)
				.putString("pref_server_hostid", server.networkId)
				.putString("pref_server_hostip", server.ip)
				.putString("pref_server_hostname", server.name)
				.putString("pref_server_location", server.city)
				.putString("pref_server_oper", server.carrier)
				.putString("pref_server_pname", server.province)
				.putString("pref_server_port", server.port)
				.putInt("pref_server_type", server.type)
				.putString("pref_server_user", server.tagA)
				.putString("pref_server_passwd", server.tagB)
				.putString("pref_server_downloadfile", server.tagC)
				.putString("pref_server_uploadpath", server.tagD)
				.putString("pref_server_valid", server.statusCode);

		// commit writes synchronously on the calling thread; its boolean result is ignored here.
		_ed.commit();
		return server;
	}

	public static void saveSpeedServerAuto(Context c, boolean auto) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(c);
		sharedPreferences.edit().putBoolean("pref_speed_server_auto", auto)
				.commit();
	}

	public static void saveUniqueId(Context c, String uniqueId) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(c);
		sharedPreferences.edit().putString("unique_id", uniqueId).commit();
	}
	
	public static String getUniqueId(Context c) {
		// Returns an empty string, not null, until saveUniqueId has stored a value.
		return PreferenceManager.getDefaultSharedPreferences(c).getString(
				"unique_id", "");
	}
	
	public static void saveOperDesc(Context c, String operDesc) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(c);
		sharedPreferences.edit().putString("cur_operdesc_byip", operDesc)
				.commit();
	}

	public static String getOperDesc(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString(
				"cur_operdesc_byip", "");
	}

	public static void saveOperId(Context c, int operId) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(c);
		sharedPreferences.edit().putInt("cur_operid_byip", operId).commit();
	}

	public static int getOperId(Context c) {
		// Yields 0 when no operator id has been saved yet.
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(
				"cur_operid_byip", 0);
	}

	public static String getRouteSn(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString(
				"route_sn", "");
	}

	public static void saveRouteSn(Context c, String sn) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(c);
		sharedPreferences.edit().putString("route_sn", sn).commit();
	}

	public static String getRouteMac(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString(
				"route_mac", "");
	}

	public static void saveRouteMac(Context c, String mac) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(c);
		sharedPreferences.edit().putString("route_mac", mac).commit();
	}

	public static String getOuterIp(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString(
				"outer_ip", "");
	}

	public static void saveOuterIp(Context c, String ip) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(c);
		sharedPreferences.edit().putString("outer_ip", ip).commit();
	}

	/**
	 * 获取当前版本号
	 * 
	 * @param c
	 */
	public static float getVerCode(Context c) {
		// Defaults to 1.0 when verCode has never been stored.
		return PreferenceManager.getDefaultSharedPreferences(c).getFloat(
				"verCode", 1.0f);
	}

	/**
	 * 获取当前使用流量
	 * 
	 * @param c
	 */
	public static float getUsedFlow(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getFloat(
				"used_flow", 0.0f);
	}

	/**
	 * 获取流量上限
	 * 
	 * @param c
	 */
	public static int getMaxFlow(Context c) {
		// Default is 5 * 1024 = 5120 when max_flow is unset.
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(
				"max_flow", 5 * 1024);
	}

	public static boolean isGrantPhone(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
				"grant_phone", false);
	}

	public static boolean isFlowLimit(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
				"flow_limit", false);
	}

	/**
	 * 获取签约带宽
	 * 
	 * @param c
	 */
	public static int getQianyueBand(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(
				"qianyue_band", 0);
	}

	/**
	 * location must be non-null. Its getter values are put as-is, and coordinates, address parts,
	 * source and radius all go out in a single commit of one editor.
	 */
	public static void saveLocation(Context c, LocationData location) {
		SharedPreferences _p = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor _ed = _p.edit();
		_ed.putString("pref_location_longitude", location.getLongitude())
		.putString("pref_location_latitude", location.getLatitude());
		
		_ed.putString("pref_location_province", location.getProvince())
		.putString("pref_location_city", location.getCity())
		.putString("pref_location_district", location.getDistrict())
		.putString("pref_location_address", location.getAddress())
		.putString("pref_location_town", location.getTown());
		
		_ed.putInt("pref_location_source", location.getSource());
		_ed.putString("pref_location_radius", location.getRadius());
		_ed.commit();
	}

	public static LocationData loadLocation(Context c) {
		LocationData location = new  LocationData();
		// Each field is read with its own getDefaultSharedPreferences call. Coordinates default to
		// "-1" and source to 1, so a never-saved location comes back with those values and empty
		// strings elsewhere.
		location.setLongitude(PreferenceManager.getDefaultSharedPreferences(c).getString(
				"pref_location_longitude", "-1"));
		location.setLatitude(PreferenceManager.getDefaultSharedPreferences(c).getString(
				"pref_location_latitude", "-1"));
		
		location.setProvince(PreferenceManager.getDefaultSharedPreferences(c).getString(
				"pref_location_province", ""));
		location.setCity(PreferenceManager.getDefaultSharedPreferences(c).getString(
				"pref_location_city", ""));
		location.setDistrict(PreferenceManager.getDefaultSharedPreferences(c).getString(
				"pref_location_district", ""));
		location.setAddress(PreferenceManager.getDefaultSharedPreferences(c).getString(
				"pref_location_address", ""));
		
		location.setSource(PreferenceManager.getDefaultSharedPreferences(c).getInt(
				"pref_location_source", 1));
		location.setRadius(PreferenceManager.getDefaultSharedPreferences(c).getString(
				"pref_location_radius", ""));
		location.setTown(PreferenceManager.getDefaultSharedPreferences(c).getString(
				"pref_location_town", ""));
		return location;
	}

	
	public static CunInfo getCunInfo(Context c) {
		SharedPreferences _p = PreferenceManager.getDefaultSharedPreferences(c);
		// Built from the cun_ keys, which this class only reads. Strings default to empty and both
		// coordinates to 0.
		return new CunInfo(
				_p.getString("cun_prov", ""),
				_p.getString("cun_city", ""),
				_p.getString("cun_district", ""),
				_p.getString("cun_xiangz", ""),
				_p.getString("cun_cun", ""),
				_p.getString("cun_address", ""),
				_p.getString("cun_changsuo_scene", ""),
				_p.getString("cun_changsuo_type", ""),
				_p.getString("cun_changsuo_pos", ""),
				_p.getFloat("cun_longitude", 0),
				_p.getFloat("cun_latitude", 0));
	}
	
}
