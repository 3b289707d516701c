/*
 * Starts the control service when this receiver fires, if the user left it enabled, using the flag
 * that ControlService writes on start and stop.
 */
package com.lorlerix.gps2bt2.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorlerix.gps2bt2.R;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        // A missing flag counts as disabled.
        boolean wasStarted = sharedPref.getBoolean("enabled", false);
        if (wasStarted) {
            ControlService.sendSimpleAction(context, ControlService.ACTION_START);
        }
    }
}
