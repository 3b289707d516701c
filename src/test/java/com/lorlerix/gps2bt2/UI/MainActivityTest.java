/*
 * Robolectric tests that drive MainActivity and check which service intents it starts on the
 * shadowed application, read from a queue one at a time. The activity's setup start is
 * ACTION_GET_STATE, so the later tests discard it before clicking. One test feeds state and device
 * broadcasts from a real ControlService and checks the screen. The others check that the
 * start/stop button sends ACTION_START only once fine location permission is granted.
 */
package com.lorlerix.gps2bt2.UI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.lorlerix.gps2bt2.R;
import com.lorlerix.gps2bt2.Services.ControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so every test gets a freshly created activity.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String nextAction() {
        // Each call removes one queued start intent, so successive calls see successive starts.
        return shadowOf(app).getNextStartedService().getAction();
    }

    @Test
    public void followsTheServiceAndStops() {
        assertEquals(ControlService.ACTION_GET_STATE, nextAction());
        ControlService service = Robolectric.setupService(ControlService.class);
        service.broadcastState(ControlService.STATE_WAITING);
        service.broadcastDevice("Car");
        // Runs the pending main-looper work so the broadcasts reach the activity before its views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.state_waiting), text(R.id.state_text));
        assertEquals("Car", text(R.id.device_text));
        assertEquals(app.getString(R.string.stop), text(R.id.start_stop_button));

        activity.findViewById(R.id.start_stop_button).performClick();
        assertEquals(ControlService.ACTION_STOP, nextAction());
    }

    @Test
    public void startsWithTheLocationPermission() {
        // Drops the setup ACTION_GET_STATE start so nextAction sees only the click's start.
        shadowOf(app).getNextStartedService();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.start_stop_button).performClick();
        assertEquals(ControlService.ACTION_START, nextAction());
    }

    @Test
    public void asksForTheLocationPermissionBeforeStarting() {
        shadowOf(app).getNextStartedService();
        activity.findViewById(R.id.start_stop_button).performClick();
        // Null means the click started no service while the permission was missing.
        assertNull(shadowOf(app).getNextStartedService());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked);

        // Answers with the activity's own request code, as if the user granted it.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ControlService.ACTION_START, nextAction());
    }
}
