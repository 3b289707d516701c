/*
 * Robolectric tests for the home-screen widget. A fake widget host holds one ControlWidget, and
 * the helpers send the same update broadcast the service sends, then read back the indicator
 * drawable and the device text. One test checks how states and names are drawn and that a tap
 * starts ControlService with ACTION_TOGGLE. The other checks that a new widget asks the service
 * for its state and that the reply is addressed to the widget class.
 */
package com.lorlerix.gps2bt2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import com.lorlerix.gps2bt2.Services.ControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ControlWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Creating the widget makes it ask the service for its state, and that request shows up in the
     * started-service queue the tests read.
     */
    private final int widgetId = widgets.createWidget(ControlWidget.class, R.layout.control_widget);

    /** What ControlService.updateWidgets broadcasts. */
    private void serviceUpdate(String state, String name) {
        app.sendBroadcast(new Intent(app, ControlWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra("state", state).putExtra("name", name).putExtra("update", true));
        // Idling the main looper lets the widget's onReceive run before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int colour() {
        ImageView indicator = widgets.getViewFor(widgetId).findViewById(R.id.appwidget_status_indicator);
        // The drawable resource the indicator was set from, so it can be compared with R.drawable
        // ids.
        return shadowOf(indicator.getDrawable()).getCreatedFromResId();
    }

    private String name() {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.appwidget_device_name)).getText().toString();
    }

    @Test
    public void showsStateAndDeviceAndTogglesOnTap() {
        widgets.setAlwaysRecreateViewsDuringUpdate(true); // a full update replaces the views, as a launcher does
        serviceUpdate(ControlService.STATE_FINE, "Car");
        assertEquals(R.drawable.blue_rectangle, colour());
        // A name is shown after a space; with no name the widget shows "...".
        assertEquals(" Car", name());
        serviceUpdate(ControlService.STATE_WAITING, null);
        assertEquals(R.drawable.green_rectangle, colour());
        assertEquals("...", name());

        // Taken off the queue first, so the next started service is the one the tap caused.
        shadowOf(app).getNextStartedService(); // the new widget's GET_STATE
        widgets.getViewFor(widgetId).findViewById(R.id.widget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toggle = shadowOf(app).getNextStartedService();
        assertEquals(ControlService.class.getName(), toggle.getComponent().getClassName());
        assertEquals(ControlService.ACTION_TOGGLE, toggle.getAction());
    }

    @Test
    public void newWidgetGetsTheServiceState() {
        serviceUpdate(ControlService.STATE_FINE, "Car");
        Intent getState = shadowOf(app).getNextStartedService();
        assertEquals(ControlService.ACTION_GET_STATE, getState.getAction());
        // A freshly created service answers the request, and the widget turns red.
        Robolectric.buildService(ControlService.class, getState).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.red_rectangle, colour());
        // The reply must name ControlWidget explicitly to reach it.
        List<Intent> sent = shadowOf(app).getBroadcastIntents(); // Android 8+ drops implicit ones
        assertEquals(ControlWidget.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
    }
}
