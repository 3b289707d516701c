/*
 * Shows the sharing service's state and drives it without binding to it. Button taps and
 * permission results send ControlService actions, and the state is learned only from the service's
 * local broadcasts. The receiver is registered in onResume and removed in onPause. Each onResume
 * then asks for the current state with ACTION_GET_STATE, since broadcasts sent while the screen
 * was paused were missed. The last state shown is kept in state, so a tap knows whether to start
 * or stop.
 */
package com.lorlerix.gps2bt2.UI;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorlerix.gps2bt2.R;
import com.lorlerix.gps2bt2.Services.ControlService;

/**
 * The main screen: shows the sharing state and the connected device, and starts or stops sharing.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 1;

    private TextView stateText;
    private TextView deviceText;
    private Button startStopButton;
    /**
     * Until the first state broadcast arrives, the screen treats sharing as off, so a tap tries to
     * start it.
     */
    private String state = ControlService.STATE_DISABLED;

    /**
     * Follows the service's state and device broadcasts.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast of type "state" carries the new state; any other type is taken as a
            // device broadcast whose "name" extra is shown as is.
            if ("state".equals(intent.getStringExtra("type"))) {
                showState(intent.getStringExtra("state"));
            } else {
                deviceText.setText(intent.getStringExtra("name"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        stateText = findViewById(R.id.state_text);
        deviceText = findViewById(R.id.device_text);
        startStopButton = findViewById(R.id.start_stop_button);
        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than disabled, whether waiting or connected, means the tap stops
                // sharing.
                if (!ControlService.STATE_DISABLED.equals(state)) {
                    ControlService.sendSimpleAction(MainActivity.this, ControlService.ACTION_STOP);
                } else if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    ControlService.sendSimpleAction(MainActivity.this, ControlService.ACTION_START);
                } else {
                    // the GPS feed needs the location permission: start once it is granted
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request was interrupted; sharing starts only if the
        // single requested permission was granted.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ControlService.sendSimpleAction(this, ControlService.ACTION_START);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver,
                new IntentFilter(ControlService.CONTROL_STATE_INTENT));
        ControlService.sendSimpleAction(this, ControlService.ACTION_GET_STATE);
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so the receiver is never
        // registered twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        super.onPause();
    }

    private void showState(String newState) {
        // Stored before the texts change, so the next tap acts on this state.
        state = newState;
        switch (newState) {
            case ControlService.STATE_WAITING:
                stateText.setText(R.string.state_waiting);
                break;
            case ControlService.STATE_COARSE:
                stateText.setText(R.string.state_coarse);
                break;
            case ControlService.STATE_FINE:
                stateText.setText(R.string.state_fine);
                break;
            // Disabled, and any state not listed above, shows as inactive.
            default:
                stateText.setText(R.string.state_inactive);
                break;
        }
        // Only the disabled state offers Start; every other state offers Stop, matching the tap
        // handling.
        startStopButton.setText(ControlService.STATE_DISABLED.equals(newState) ? R.string.start : R.string.stop);
    }
}
