package app.netcheck.report;

import app.util.FileUtil2;
import app.util.Logger;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Three-level lookup of places: city to scenes, city_scene to types, and city_scene_type to
 * positions. Keys join names with "_", so city "A", scene "B" and type "C" give the keys "A",
 * "A_B" and "A_B_C".
 */
public class ChangSuoConfig
{

    public ChangSuoConfig()
    {
        cityScenesMap = new HashMap();
        sceneTypesMap = new HashMap();
        typePositionsMap = new HashMap();
    }

    public boolean loadFromLocal(Context context)
    {
        Logger.debug("ChangSuoConfig", "ChangSuoConfig loadFromLocal");
        // Reads changsuo.json from the app's private files directory. A missing file returns false
        // and leaves the maps untouched.
        File file = context.getFileStreamPath("changsuo.json");
        if (!file.exists()) {
            Logger.error("ChangSuoConfig", "changsuo.json not exist");
            return false;
        }
        try {
            String s = file.getCanonicalPath();
            return parseConfig(FileUtil2.readText(s));
        }
        catch (Exception e) {
            Logger.exception("ChangSuoConfig", e);
            return false;
        }
    }

    // 解析地点配置内容。
    public final boolean parseConfig(String str) {
        // The maps are never cleared, so each call adds to what earlier calls stored. An element
        // that is not an object, or lacks city, scene, type or pos, throws and returns false, but
        // the items parsed before it stay in the maps.
        try {
            JSONArray list = new JSONArray(str);
            for (int i = 0; i < list.length(); ++i) {
                JSONObject item = (JSONObject)list.get(i);
                String string = item.getString("city");
                String string2 = item.getString("scene");
                String string3 = item.getString("type");
                String string4 = item.getString("pos");
                String str2 = string + "_" + string2;
                String str3 = str2 + "_" + string3;
                // Each list is created the first time its key is seen. The contains checks keep
                // every list free of duplicates and in first-seen order.
                if (!this.cityScenesMap.containsKey(string)) {
                    this.cityScenesMap.put(string, new ArrayList());
                }
                if (!this.sceneTypesMap.containsKey(str2)) {
                    this.sceneTypesMap.put(str2, new ArrayList());
                }
                if (!this.typePositionsMap.containsKey(str3)) {
                    this.typePositionsMap.put(str3, new ArrayList());
                }
                if (!this.cityScenesMap.get(string).contains(string2)) {
                    this.cityScenesMap.get(string).add(string2);
                }
                if (!this.sceneTypesMap.get(str2).contains(string3)) {
                    this.sceneTypesMap.get(str2).add(string3);
                }
                if (!this.typePositionsMap.get(str3).contains(string4)) {
                    this.typePositionsMap.get(str3).add(string4);
                }
            }
            return true;
        }
        catch (Exception e) {
            Logger.exception("ChangSuoConfig", e);
            return false;
        }
    }

    public Map<String, ArrayList<String>> cityScenesMap;
    public Map<String, ArrayList<String>> sceneTypesMap;
    public Map<String, ArrayList<String>> typePositionsMap;
}
