/*
 * End-to-end Robolectric tests of the sharing service. A shadow adapter records the listening
 * server socket so a fake device can connect, and the service's local state broadcasts are
 * collected in order. Helpers send actions, wait for states, and read the notification and the
 * saved enabled flag. The cases cover start, stop and toggle; Bluetooth being off; a device
 * connecting, dropping and being replaced; GPS fixes reaching the device's socket as NMEA bytes;
 * and the NMEA text for a south-west fix. The link's threads run for real, so tests that connect
 * must wait for a state instead of reading it at once.
 */
package com.lorlerix.gps2bt2.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorlerix.gps2bt2.Constants;
import com.lorlerix.gps2bt2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ControlServiceTest.RecordingAdapter.class)
public class ControlServiceTest {
    /** Keeps the server socket the link listens on, so that a device can connect to it. */
    @Implements(BluetoothAdapter.class)
    public static class RecordingAdapter extends ShadowBluetoothAdapter {
        /**
         * Static so a test can reach the socket the service opened; reset before each test because
         * it outlives the test instance.
         */
        static BluetoothServerSocket listening;

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // Delegates to the normal shadow, then records the socket it returns.
            return listening = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<ControlService> controller;

    @Before
    public void setUp() {
        // Cleared so a test can tell whether listening started at all, as the Bluetooth-off case
        // checks.
        RecordingAdapter.listening = null;
        // Bluetooth is on by default; the Bluetooth-off case switches it off itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(ControlService.CONTROL_STATE_INTENT));
        // Created but not started; each test starts it through send().
        controller = Robolectric.buildService(ControlService.class).create();
    }

    private void send(String action) {
        // Runs onStartCommand with the action, then runs queued main-thread work so the handler's
        // messages become broadcasts before the test reads them.
        controller.withIntent(new Intent(action)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches from the newest broadcast of the given type. For "state" it returns the state extra
     * and for any other type the name extra, or null if none of that type was sent.
     */
    private String last(String type) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (type.equals(broadcasts.get(i).getStringExtra("type"))) {
                return broadcasts.get(i).getStringExtra(type.equals("state") ? "state" : "name");
            }
        }
        return null;
    }

    /** Waits for the link's threads to report the state. */
    private void awaitState(String state) throws InterruptedException {
        // Up to 300 tries 10 ms apart, about 3 s, idling the looper each time so messages from the
        // link's threads are turned into broadcasts; the assert after the loop fails with the last
        // state seen.
        for (int i = 0; i < 300 && !state.equals(last("state")); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(state, last("state"));
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Constants.NOTIFICATION_ID);
    }

    private boolean enabled() {
        // The "enabled" flag the service saves, read with false as the default.
        return app.getSharedPreferences(app.getString(R.string.prefs_name), 0).getBoolean("enabled", false);
    }

    private BluetoothSocket connect(String name) throws InterruptedException {
        // Any fixed address will do; only the name is checked.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        // The shadow server socket returns the device's end of the new connection; once connected
        // without a fix, the service is expected to be in the coarse state.
        BluetoothSocket socket = shadowOf(RecordingAdapter.listening).deviceConnected(device);
        awaitState(ControlService.STATE_COARSE);
        return socket;
    }

    @Test
    public void startStopAndToggle() {
        send(ControlService.ACTION_START);
        assertEquals(ControlService.STATE_WAITING, last("state"));
        assertTrue(enabled());
        assertNotNull(notification());

        // Stopping clears the enabled flag and makes the service stop itself, while the
        // notification goes away only when the service is destroyed.
        send(ControlService.ACTION_STOP);
        assertEquals(ControlService.STATE_DISABLED, last("state"));
        assertFalse(enabled());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertNull(notification());

        // A new service instance checks that a toggle from the disabled state starts sharing.
        controller = Robolectric.buildService(ControlService.class).create();
        send(ControlService.ACTION_TOGGLE);
        assertEquals(ControlService.STATE_WAITING, last("state"));
    }

    @Test
    public void startWithBluetoothOffAsksToEnableIt() {
        // With Bluetooth off, the service asks the user to enable it and opens no listener.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        send(ControlService.ACTION_START);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(RecordingAdapter.listening);
    }

    @Test
    public void deviceConnectsDropsAndAnotherConnects() throws Exception {
        send(ControlService.ACTION_START);
        BluetoothSocket socket = connect("Car");
        assertEquals("Car", last("device"));
        assertEquals("Car", notification().extras.getString(Notification.EXTRA_TEXT));

        // Closing the feeder ends the stream from the device, so the link's read loop sees end of
        // stream and the service goes back to waiting.
        shadowOf(socket).getInputStreamFeeder().close();
        awaitState(ControlService.STATE_WAITING);
        // This connects to the new listener the link opened after the drop.
        connect("Boat");
        assertEquals("Boat", last("device"));

        send(ControlService.ACTION_STOP);
        assertEquals(ControlService.STATE_DISABLED, last("state"));
        // After the stop, the last device broadcast carries no name.
        assertNull(last("device"));
        controller.destroy();
        assertNull(notification());
    }

    @Test
    public void gpsFixesReachTheDeviceAsNmea() throws Exception {
        // Without the location permission, GPSManager's update request throws and no fixes would
        // arrive.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        send(ControlService.ACTION_START);
        // Bytes the service writes to the device can be read back from this stream.
        InputStream sink = shadowOf(connect("Car")).getOutputStreamSink();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1173);
        fix.setLongitude(11.51666667);
        fix.setAltitude(545.4);
        fix.setTime(764426119000L); // 1994-03-23 12:35:19 UTC
        fix.setSpeed(11.52f);
        fix.setBearing(84.4f);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // The fix was handled on the main looper during idle(), so both sentences are already in
        // the sink and are read in one go.
        byte[] written = new byte[sink.available()];
        sink.read(written);
        // 48.1173 becomes 4807.0380,N; 11.51666667 becomes 01131.0000,E; and 11.52 m/s becomes
        // 22.4 knots. The satellites field is empty because the fix has no extras.
        assertEquals("$GPGGA,123519.00,4807.0380,N,01131.0000,E,1,,,545.4,M,,M,,*53\r\n"
                + "$GPRMC,123519.00,A,4807.0380,N,01131.0000,E,22.4,84.4,230394,,*3F\r\n",
                new String(written, StandardCharsets.US_ASCII));
        // The first fix moves the state to fine; disabling the GPS provider moves it back to
        // coarse.
        assertEquals(ControlService.STATE_FINE, last("state"));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ControlService.STATE_COARSE, last("state"));
    }

    @Test
    public void nmeaSouthWestWithSatellites() {
        // Altitude, speed and bearing are not set, so they print as 0.0; the extras supply 7
        // satellites, printed as 07.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.5);
        fix.setLongitude(-5.25);
        fix.setTime(1700000000000L); // 2023-11-14 22:13:20 UTC
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        fix.setExtras(extras);
        assertEquals("$GPGGA,221320.00,3330.0000,S,00515.0000,W,1,07,,0.0,M,,M,,*56\r\n"
                + "$GPRMC,221320.00,A,3330.0000,S,00515.0000,W,0.0,0.0,141123,,*3A\r\n", GPSManager.nmea(fix));
    }
}
