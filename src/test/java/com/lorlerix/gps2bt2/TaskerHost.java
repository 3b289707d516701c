/*
 * Plays the plug-in host from the command line. It resolves the plug-in's edit activity through
 * the package manager, picks the option named by the choice system property and applies it, then
 * prints the returned blurb and bundle. It then fires the bundle back as a host would and prints
 * the action of the service that starts.
 */
package com.lorlerix.gps2bt2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * The Tasker/Locale host's part, as an example: edits a setting with the plug-in's edit screen,
 * then fires it. Run with {@code mvn -q test -Dtest=TaskerHost -Dchoice=TOGGLE}.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskerHost {
    @Test
    public void editAndFire() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Defaults to TOGGLE. Any name other than START, STOP or TOGGLE gets null from the map,
        // and unboxing that into int throws.
        String choice = System.getProperty("choice", "TOGGLE");
        int option = Map.of("START", R.id.radio_start_option, "STOP", R.id.radio_stop_option,
                "TOGGLE", R.id.radip_toggle_option).get(choice);

        // Resolved by action and package, so the editor is found without knowing its class, as a
        // host finds it.
        Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").setPackage(app.getPackageName());
        ResolveInfo editor = app.getPackageManager().resolveActivity(edit, 0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(editor.activityInfo.name).asSubclass(Activity.class), edit).setup().get();
        activity.findViewById(option).performClick();
        activity.findViewById(R.id.apply_button).performClick();
        // The result the apply button set; its bundle is what a host would save and later fire.
        Intent result = shadowOf(activity).getResultIntent();
        Bundle bundle = result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        System.out.println("blurb:  " + result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        System.out.println("bundle: " + bundle);

        // Limited to this package, so the broadcast reaches the plug-in's own receiver.
        app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setPackage(app.getPackageName())
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("fired:  " + shadowOf(app).getNextStartedService().getAction());
    }
}
