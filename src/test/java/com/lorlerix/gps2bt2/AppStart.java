package com.lorlerix.gps2bt2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, as the phone, launches the manifest's launcher activity, and this prints
 * what the main screen shows. Run with {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the manifest instead of naming it, so the printout
        // follows whatever the manifest launches.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs create, start and resume, so the views show what the screen shows after
        // onResume.
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Main screen (" + launch.getComponent().getShortClassName() + ")");
        System.out.println("  state:  " + ((TextView) main.findViewById(R.id.state_text)).getText());
        System.out.println("  device: " + ((TextView) main.findViewById(R.id.device_text)).getText());
        System.out.println("  button: " + ((TextView) main.findViewById(R.id.start_stop_button)).getText());
    }
}
