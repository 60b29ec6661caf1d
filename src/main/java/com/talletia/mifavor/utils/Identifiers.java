/*
 * Resolves framework view ids by name in the android package, memoizing them in one static map
 * shared by all callers; getView uses that lookup to find a view in an activity.
 */
package com.talletia.mifavor.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.HashMap;

public class Identifiers {

    public static final String ACTION_BAR = "action_bar";
    public static final String ACTION_MODE_CLOSE_BUTTON = "action_mode_close_button";
    public static final String TAG = "Identifiers";

    public static HashMap<String, Integer> idCache = new HashMap<>();

    public static int getId(Context context, String name) {
        // Cached results include 0 for names that were not found, so each missing name is looked
        // up only once.
        if (idCache.containsKey(name)) {
            return idCache.get(name);
        }

        // Returns 0 without caching, so a later call with a context can still resolve the name.
        if (context == null) {
            return 0;
        }

        int id = context.getResources().getIdentifier(name, "id", "android");
        idCache.put(name, id);
        Log.d(TAG, "add " + name + " to buffer.");
        return id;
    }

    public static View getView(Activity activity , String name) {
        int id = getId(activity , name);
        if (id > 0) {
            return activity.findViewById(id);
        } else {
            return null;
        }
    }

}
