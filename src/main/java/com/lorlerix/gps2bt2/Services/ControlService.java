/*
 * Runs the Bluetooth-to-location bridge as a foreground service and keeps the notification, the
 * widgets and in-app listeners in step with it. Callers send actions through sendSimpleAction.
 * onStartCommand dispatches them to handleStart, handleStop, handleToggle or handleGetState, then
 * puts the service in the foreground. handleStart creates BTService and GPSManager with the shared
 * mHandler. Their messages drive currentState and deviceName, after which the handler rebroadcasts
 * the state, rewrites the notification and redraws the widgets. The enabled flag in shared
 * preferences mirrors start and stop so BootReceiver can resume the service.
 */
package com.lorlerix.gps2bt2.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorlerix.gps2bt2.Constants;
import com.lorlerix.gps2bt2.ControlWidget;
import com.lorlerix.gps2bt2.R;
import com.lorlerix.gps2bt2.UI.MainActivity;

/**
 * This service runs in background and maintains interaction with all the managed subsystems
 */
public class ControlService extends Service {
    private static final String TAG = "ControlService";
    /**
     * Null until the first startBTService that gets past the Bluetooth checks, and reset to null
     * by handleStop, so the next start builds a new instance.
     */
    private BTService mBTService;
    /**
     * Created once alongside mBTService and kept across stops; handleStop only calls stop() on it.
     */
    private GPSManager mGPSManager;

    public static final String ACTION_START = "com.lorlerix.gps2bt2.action.START";
    public static final String ACTION_STOP = "com.lorlerix.gps2bt2.action.STOP";
    public static final String ACTION_GET_STATE = "com.lorlerix.gps2bt2.action.GET_STATE";
    public static final String ACTION_TOGGLE = "com.lorlerix.gps2bt2.action.TOGGLE";

    public static final String ACTION_ENABLE_COARSE = "com.lorlerix.gps2bt2.action.ENABLE_COARSE";
    public static final String ACTION_DISABLE_COARSE = "com.lorlerix.gps2bt2.action.DISABLE_COARSE";

    public static final String CONTROL_STATE_INTENT = "com.lorlerix.gps2bt2.controlInfo";

    public static final String STATE_DISABLED = "DISABLED";
    public static final String STATE_FINE = "FINE";
    public static final String STATE_COARSE = "COARSE";
    public static final String STATE_WAITING = "WAITING";

    /**
     * Opened lazily on the first onStartCommand; the handle methods rely on that having run first.
     */
    SharedPreferences sharedPref = null;

    /**
     * Holds one of the STATE_ values; only mHandler and the handle methods change it.
     */
    private String currentState = STATE_DISABLED;

    /**
     * Null while no device is connected; it is broadcast as is and shown as empty text in the
     * notification.
     */
    private String deviceName;

    private boolean started = false;

    /**
     * True from handleStop until the next handleStart; updateNotification does nothing while it is
     * set.
     */
    private boolean turningOff = false;

    private NotificationManager mNotificationManager;

    /**
     * Control service does not directly accept binding.
     * Control actions are sent with {@code Context#startForegroundService(Intent)}
     * with the intent action specifying the action requested
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * used in wrappers to send basic actions to the control service
     *
     * @param context context to start service in
     * @param action  action string found in ControlService
     */
    public static void sendSimpleAction(Context context, String action) {
        Intent intent = new Intent(context, ControlService.class);
        intent.setAction(action);
        // startForegroundService obliges the service to call startForeground shortly afterwards,
        // which onStartCommand does for each non-null intent.
        context.startForegroundService(intent);
    }

    /**
     * Handles the requested action and keeps the service in the foreground
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (sharedPref == null) {
            //initialize saved state
            sharedPref = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
        }

        // START_STICKY restarts can deliver a null intent; then nothing is dispatched and
        // startForeground is not called again.
        if (intent != null) {
            String command = intent.getAction();
            switch (command) {
                case ACTION_TOGGLE:
                    handleToggle();
                    break;
                case ACTION_START:
                    handleStart();
                    break;
                case ACTION_STOP:
                    handleStop();
                    break;
                case ACTION_GET_STATE:
                    handleGetState();
                    break;
            }

            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, notificationIntent, 0);

            //start long-time notification
            String channelId = createNotificationChannel();

            Notification notification =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.mipmap.ic_waiting_notification)
                            .setContentTitle(getString(R.string.state_inactive))
                            .setSubText(getString(R.string.notif_hint_press_start))
                            .setContentIntent(pendingIntent)
                            .build();
            // The notification posted here always reads inactive; updateNotification replaces it
            // under the same ID once BTService or GPSManager report through mHandler.
            startForeground(Constants.NOTIFICATION_ID, notification);
            if (!started && !command.equals(ACTION_GET_STATE)) {
                started = true;
            }
        }
        return START_STICKY;
    }

    private String createNotificationChannel() {

        String channelId = "gps2bt2_status";
        String channelName = "GPS2BT";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, importance);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        //noinspection ConstantConditions
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose ID already exists does not add a second one, so calling this on
        // every notification update keeps a single channel.
        mNotificationManager.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Call this one u want to update notification info
     */
    public void updateNotification() {
        if (turningOff) {
            return;
        }
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, 0);
        // COARSE and FINE get the connected icon; WAITING and DISABLED get the waiting icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, createNotificationChannel())
                .setSmallIcon(STATE_COARSE.equals(currentState) || STATE_FINE.equals(currentState) ? R.mipmap.ic_connected_notification : R.mipmap.ic_waiting_notification)
                .setContentIntent(pendingIntent);

        // DISABLED has no case, so that notification carries no title.
        switch (currentState) {
            case STATE_COARSE:
                builder.setContentTitle(getString(R.string.state_coarse));
                break;
            case STATE_FINE:
                builder.setContentTitle(getString(R.string.state_fine));
                break;

            case STATE_WAITING:
                builder.setContentTitle(getString(R.string.state_waiting));
                builder.setSubText(getString(R.string.notif_hint_connect_to));
                break;
        }

        if (deviceName == null) {
            builder.setContentText("");
        } else {
            builder.setContentText(deviceName);
        }
        // Posting under NOTIFICATION_ID replaces the foreground notification rather than adding a
        // new one.
        mNotificationManager.notify(Constants.NOTIFICATION_ID, builder.build());

    }

    /**
     * used to send local broadcast state updates to the app view
     *
     * @param newState new state to send;
     */
    public void broadcastState(String newState) {
        // Sent only inside this process; receivers tell state updates from device updates by the
        // "type" extra.
        Intent broadcast = new Intent(CONTROL_STATE_INTENT);
        broadcast.putExtra("type", "state");
        broadcast.putExtra("state", newState);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    public void broadcastDevice(String deviceName) {
        Intent broadcast = new Intent(CONTROL_STATE_INTENT);
        broadcast.putExtra("type", "device");
        // The name may be null, which is how a disconnect or a stop is reported.
        broadcast.putExtra("name", deviceName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }


    /**
     * The Handler that gets information back from BTService and GPSManager
     */
    private final Handler mHandler = new Handler() {
        // Runs on the thread that created the service, because the handler is built with no Looper
        // argument during field initialisation.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.MESSAGE_STATE_CHANGE:
                    // arg1 is the BTService state
                    switch (msg.arg1) {
                        // Example: a connection sets COARSE and starts feeding positions; a later
                        // MESSAGE_GOT_FIX moves to FINE, and MESSAGE_LOST_FIX moves back to
                        // COARSE.
                        case BTService.STATE_CONNECTED:
                            // device connected: start feeding it positions
                            mGPSManager.start(getContext(), mBTService);
                            currentState = STATE_COARSE;
                            break;

                        // STATE_NONE stops GPS but leaves currentState and deviceName as they
                        // were.
                        case BTService.STATE_NONE:
                            mGPSManager.stop();
                            break;
                        case BTService.STATE_LISTEN:
                            // waiting for a device to connect
                            mGPSManager.stop();
                            currentState = STATE_WAITING;
                            deviceName = null;
                            broadcastDevice(deviceName);
                            break;
                    }
                    break;
                case Constants.MESSAGE_GOT_FIX:

                    currentState = STATE_FINE;
                    break;
                case Constants.MESSAGE_LOST_FIX:
                    currentState = STATE_COARSE;
                    break;
                case Constants.MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    deviceName = msg.getData().getString(Constants.DEVICE_NAME);
                    broadcastDevice(deviceName);
                    break;
            }
            // These three run after every message, including unrecognised ones, so listeners get
            // the current state even when it did not change.
            broadcastState(currentState);
            updateNotification();
            updateWidgets(getContext());
        }
    };

    private void handleStart() {
        // Persisted so BootReceiver starts the service again later.
        sharedPref.edit().putBoolean("enabled", true).apply();
        turningOff = false;
        // WAITING is shown before startBTService runs. It stays if Bluetooth is missing or off,
        // because that path returns before any handler message can arrive.
        currentState = STATE_WAITING;
        broadcastState(currentState);
        startBTService();
    }

    private void handleToggle() {
        // Any state other than DISABLED, WAITING included, counts as running and is stopped.
        if (currentState.equals(STATE_DISABLED)) {
            handleStart();
        } else {
            handleStop();
        }
    }

    private void handleStop() {
        // Set first so handler messages raised while BTService and GPSManager shut down cannot
        // repost the notification that is cancelled below.
        turningOff = true;
        sharedPref.edit().putBoolean("enabled", false).apply();
        currentState = STATE_DISABLED;
        broadcastState(currentState);
        // GPSManager is still null if startBTService never got past the Bluetooth checks, hence
        // the check.
        if (mGPSManager != null) {
            mGPSManager.stop();
        }
        if (mBTService != null) {
            mBTService.stop();
            mBTService = null;
        }
        currentState = STATE_DISABLED;
        broadcastState(currentState);
        // A null device tells listeners the connection is gone.
        broadcastDevice(null);

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotificationManager.cancel(Constants.NOTIFICATION_ID);
        stopSelf();
    }

    private void handleGetState() {
        broadcastState(currentState);
        broadcastDevice(deviceName);
        // updateWidgets sends currentState and deviceName to ControlWidget, which redraws with
        // them.
        updateWidgets(this);
    }

    public void startBTService() {
        // Get the local Bluetooth adapter
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            return;
        }

        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {

            // The enable request is an activity, so it needs FLAG_ACTIVITY_NEW_TASK when started
            // from a service. The method returns either way, leaving the services uncreated until
            // another START.
            try {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getApplication().startActivity(enableIntent);
            } catch (Exception e) {
                Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Initialize the BTService to perform bluetooth connections
        if (mBTService == null) {
            // Both subsystems report through the same mHandler.
            mBTService = new BTService(this, mHandler);
        }

        if (mGPSManager == null) {
            mGPSManager = new GPSManager(mHandler);
        }
        // Only start the BTService if it hasn't been started already
        if (mBTService.getState() == BTService.STATE_NONE) {
            // Only an idle BTService is started, so a repeated START while waiting or connected
            // does nothing here.
            mBTService.start();
        }
    }

    /**
     * The returned widget IDs are discarded; the broadcast names ControlWidget, as Android 8+
     * delivers no implicit broadcast to a manifest receiver, and it reads state, name and the
     * update flag from it.
     */
    public void updateWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.getAppWidgetIds(new ComponentName(context, ControlWidget.class));
        Intent updateWidget = new Intent(context, ControlWidget.class);
        updateWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // deviceName may be null here; ControlWidget substitutes a space.
        updateWidget.putExtra("state", currentState);
        updateWidget.putExtra("name", deviceName);
        // update=true is what makes ControlWidget.onReceive call updateState.
        updateWidget.putExtra("update", true);
        context.sendBroadcast(updateWidget);
    }

    /**
     * Used inside the anonymous Handler, where "this" refers to the Handler rather than to the
     * service.
     */
    private Context getContext() {
        return this;
    }
}
