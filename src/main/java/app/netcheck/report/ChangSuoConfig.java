/*
 * Reads the JSON array in the app's private file changsuo.json and indexes it as a three-level
 * lookup: city to scenes, city_scene to types, and city_scene_type to positions. loadFromLocal
 * only finds and reads the file, then hands the text to parseConfig, which fills the three public
 * maps. Callers read the maps directly after a true result.
 */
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
        // getFileStreamPath resolves the name inside the app's private files directory, so the
        // file has to have been written there beforehand.
        File file = context.getFileStreamPath("changsuo.json");
        if (!file.exists()) {
            Logger.error("ChangSuoConfig", "changsuo.json not exist");
            return false;
        }
        try {
            String path = file.getCanonicalPath();
            return parseConfig(FileUtil2.readText(path));
        }
        catch (Exception e) {
            Logger.exception("ChangSuoConfig", e);
            return false;
        }
    }

    // 解析地点配置内容。
    public final boolean parseConfig(String json) {
        // Entries are merged into the existing maps rather than replacing them, so a second call
        // adds to the first. An element that is not an object, or that lacks any of the four keys,
        // throws; the call then returns false, and the entries already processed stay in the maps.
        try {
            JSONArray list = new JSONArray(json);
            for (int i = 0; i < list.length(); ++i) {
                JSONObject item = (JSONObject)list.get(i);
                String city = item.getString("city");
                String scene = item.getString("scene");
                String type = item.getString("type");
                String pos = item.getString("pos");
                // Keys join names with underscores: city A, scene B, type C and pos D give A→[B],
                // A_B→[C] and A_B_C→[D].
                String sceneKey = city + "_" + scene;
                String typeKey = sceneKey + "_" + type;
                if (!this.cityScenesMap.containsKey(city)) {
                    this.cityScenesMap.put(city, new ArrayList());
                }
                if (!this.sceneTypesMap.containsKey(sceneKey)) {
                    this.sceneTypesMap.put(sceneKey, new ArrayList());
                }
                if (!this.typePositionsMap.containsKey(typeKey)) {
                    this.typePositionsMap.put(typeKey, new ArrayList());
                }
                // The contains checks drop duplicates while keeping each list in first-seen order.
                if (!this.cityScenesMap.get(city).contains(scene)) {
                    this.cityScenesMap.get(city).add(scene);
                }
                if (!this.sceneTypesMap.get(sceneKey).contains(type)) {
                    this.sceneTypesMap.get(sceneKey).add(type);
                }
                if (!this.typePositionsMap.get(typeKey).contains(pos)) {
                    this.typePositionsMap.get(typeKey).add(pos);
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
