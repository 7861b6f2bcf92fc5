/*
 * Keeps one app-wide Bluetooth service reference and remembers the last used device in private
 * preferences. saveLastConnected writes the device text as a one-element JSON array, and
 * loadLastConnected reads that string back into a String array. Both use the same string resource
 * as the preferences file name and as the key.
 */
package de.bririfen.flumos;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import de.bririfen.flumos.bluetooth.BluetoothService;

import org.json.JSONArray;
import org.json.JSONException;

public class BririfenApplication extends Application {

    /**
     * Static, so it outlives any single activity; the device list activity reads its state and
     * device name to restore its title, and it may be null.
     */
    public static BluetoothService connection;


    public static void saveLastConnected(Context context, String info) {

        // get preferences for the last connected list
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.bt_last_connected_list), Context.MODE_PRIVATE);

        // save new list to preference manager
        JSONArray pairedlist = new JSONArray();
        // Only this one entry goes into the new array, so each save replaces the earlier list
        // instead of adding to it.
        pairedlist.put(info);

        // save list to settings
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(context.getString(R.string.bt_last_connected_list), pairedlist.toString());
        editor.apply();
    }


    public static String[] loadLastConnected(Context context) {

        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.bt_last_connected_list), Context.MODE_PRIVATE);

        // get list from settings
        String string = settings.getString(context.getString(R.string.bt_last_connected_list), null);
        // Nothing has been saved yet; callers must handle null.
        if (string == null) {
            return null;
        }

        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(string);
        } catch (JSONException e) {
            // A stored value that is not a JSON array is treated like no value at all.
            return null;
        }

        String[] stringArray = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                stringArray[i] = jsonArray.getString(i);
            } catch (JSONException e) {
                // Keeps the array length equal to the JSON length by storing an empty string for
                // an entry that cannot be read.
                stringArray[i] = "";
            }
        }
        return stringArray;
    }

}
