package lib.zte.homecare.entity.linkage;

import com.google.gson.JsonObject;

/**
 * An IFTTT linkage rule: when the trigger fires, the action runs.
 */
public class Linkage {
    public String id;
    public String name;
    public boolean enable = true;
    public JsonObject trigger;
    public JsonObject action;
}
