/*
 * Draws the home-screen widget for the control service and turns taps into toggle requests. A tap
 * fires an APPWIDGET_UPDATE broadcast back to this receiver with a TOGGLE extra, which onReceive
 * forwards to ControlService as ACTION_TOGGLE. ControlService later sends its own APPWIDGET_UPDATE
 * broadcast carrying state, name and update=true, and onReceive then redraws every widget through
 * updateState. onReceive fills the state and name fields from each incoming intent before
 * updateState reads them.
 */
package com.lorlerix.gps2bt2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.lorlerix.gps2bt2.Services.ControlService;

/**
 * Implementation of App Widget functionality.
 */


public class ControlWidget extends AppWidgetProvider {
    private static final String TAG = "Widget";
    private String state = ControlService.STATE_DISABLED;
    private String name = "";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Each widget gets the same views; the state passed here is only logged by
            // updateAppWidget.
            updateAppWidget(context, appWidgetManager, appWidgetId, state, appWidgetIds);
        }
    }

    /**
     * Asking for the state makes ControlService answer through updateWidgets, so a newly placed
     * widget shows the current state rather than the layout default.
     */
    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        ControlService.sendSimpleAction(context, ControlService.ACTION_GET_STATE);
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String state, int[] appWidgetIds) {
        // Construct the RemoteViews object
        Log.d(TAG, "NEW STATE " + state);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.control_widget);
        Intent configIntent = new Intent(context, ControlWidget.class);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        configIntent.putExtra("TOGGLE", true);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Request code 0 with FLAG_UPDATE_CURRENT means all widgets share one PendingIntent, whose
        // extras are replaced with the latest ID list on each call.
        PendingIntent configPendingIntent = PendingIntent.getBroadcast(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget, configPendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the tap intent sets TOGGLE; the service's update broadcast leaves it out, so those
        // redraws do not toggle.
        if (intent.getBooleanExtra("TOGGLE", false)) {
            ControlService.sendSimpleAction(context, ControlService.ACTION_TOGGLE);
        }
        state = intent.getStringExtra("state");
        // Intents without a state, such as a tap, fall back to DISABLED, which updateState would
        // draw red.
        if (state == null) {
            state = ControlService.STATE_DISABLED;
        }
        name = intent.getStringExtra("name");
        // A missing name becomes one space; updateState adds another in front, so a device "X"
        // shows as " X".
        if (name == null) {
            name = " ";
        }
        boolean update = intent.getBooleanExtra("update", false);
        if (update) {
            updateState(context);
        }

        // The base class hands APPWIDGET_UPDATE intents that carry widget IDs, as the tap intent
        // does, on to onUpdate.
        super.onReceive(context, intent);
    }

    void updateState(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.control_widget);
        // Set first so the WAITING and default branches below can overwrite it with "..." or a
        // blank.
        views.setTextViewText(R.id.appwidget_device_name, " " + name);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ControlWidget.class));

        // A full update replaces the views, so the tap intent is set again here.
        Intent configIntent = new Intent(context, ControlWidget.class);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        configIntent.putExtra("TOGGLE", true);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getBroadcast(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Example: COARSE gives a yellow indicator with the device name, FINE blue with the name,
        // WAITING green with "...", and DISABLED or any unknown value red with the name cleared.
        switch (state) {
            case ControlService.STATE_COARSE:
                views.setImageViewResource(R.id.appwidget_status_indicator, R.drawable.yellow_rectangle);
                break;
            case ControlService.STATE_WAITING:
                views.setImageViewResource(R.id.appwidget_status_indicator, R.drawable.green_rectangle);
                views.setTextViewText(R.id.appwidget_device_name, "...");
                break;
            case ControlService.STATE_FINE:
                views.setImageViewResource(R.id.appwidget_status_indicator, R.drawable.blue_rectangle);
                break;
            default:
                views.setImageViewResource(R.id.appwidget_status_indicator, R.drawable.red_rectangle);
                views.setTextViewText(R.id.appwidget_device_name, " ");
                break;
        }

        // The same views go to every ID found for this provider, so all widgets stay identical.
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
