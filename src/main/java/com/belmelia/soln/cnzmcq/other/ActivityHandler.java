/*
 * Keeps a static map from names to Activity objects so that an activity registered by
 * addActivities can later be finished by name through removeActivity, from any other code.
 */
package com.belmelia.soln.cnzmcq.other;

import android.app.Activity;

import java.util.HashMap;

public class ActivityHandler {
    private static HashMap<String, Activity> screenStack;

    public static void addActivities(String act_name, Activity act) {
        if (screenStack == null) screenStack = new HashMap<>();
        // The first registration under a name wins, so later ones with the same name are ignored,
        // and null activities are never stored.
        if (act != null) if (!screenStack.containsKey(act_name)) screenStack.put(act_name, act);
    }

    public static void removeActivity(String act_name) {
        try {
            if (screenStack != null && screenStack.size() > 0) {
                Activity act = screenStack.get(act_name);
                if (act != null && !act.isDestroyed()) {
                    act.finish();
                }
                // The entry is dropped even when the activity was missing or already destroyed.
                screenStack.remove(act_name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
