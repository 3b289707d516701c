/*
 * Tests the plug-in's edit screen and fire receiver by simulating the host's intents. edit() opens
 * the screen with an optional saved bundle, apply() taps apply and returns the result, and fire()
 * broadcasts and reports which service action, if any, was started. The cases check that the saved
 * choice is shown and the new one returned, and that only a valid bundle with the fire action
 * starts the service. They also check that an extra the app can't unparcel is cleared instead of
 * crashing the receiver.
 */
package com.lorlerix.gps2bt2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RadioButton;

import com.lorlerix.gps2bt2.Bundle.PluginBundleManager;
import com.lorlerix.gps2bt2.Services.ControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskerTest {
    /**
     * The host's action and extra names, which the plug-in has to match exactly.
     */
    private static final String EDIT = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    private static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    private final Application app = RuntimeEnvironment.getApplication();

    /** A class of another app's, which this app's class loader does not have. */
    static class Unreadable implements Parcelable {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    private TaskerActivity edit(Bundle saved) {
        Intent intent = new Intent(EDIT);
        // No saved bundle stands for a setting being created for the first time.
        if (saved != null) {
            intent.putExtra(BUNDLE, saved);
        }
        return Robolectric.buildActivity(TaskerActivity.class, intent).setup().get();
    }

    private Intent apply(TaskerActivity activity) {
        activity.findViewById(R.id.apply_button).performClick();
        return shadowOf(activity).getResultIntent();
    }

    private String fire(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getAction();
    }

    @Test
    public void editShowsTheSavedChoiceAndReturnsTheNewOne() {
        // The screen selects the option that matches the saved bundle's message.
        TaskerActivity activity = edit(PluginBundleManager.generateBundle(app, "TOGGLE"));
        assertTrue(((RadioButton) activity.findViewById(R.id.radip_toggle_option)).isChecked());

        activity.findViewById(R.id.radio_start_option).performClick();
        Intent result = apply(activity);
        Bundle bundle = result.getBundleExtra(BUNDLE);
        assertTrue(PluginBundleManager.isBundleValid(bundle));
        assertEquals("START", bundle.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE));
        assertEquals("START", result.getStringExtra(BLURB));

        // With no saved bundle, the screen's default choice comes out as STOP.
        Bundle fallback = apply(edit(null)).getBundleExtra(BUNDLE);
        assertEquals("STOP", fallback.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE));
    }

    @Test
    public void fireStartsTheServiceForAValidBundleOnly() {
        Bundle start = PluginBundleManager.generateBundle(app, "START");
        assertEquals(ControlService.ACTION_START, fire(new Intent(FIRE).setPackage(app.getPackageName()).putExtra(BUNDLE, start)));

        // An unexpected key makes the bundle invalid, so firing it starts nothing.
        start.putString("extra", "key");
        assertNull(fire(new Intent(FIRE).setPackage(app.getPackageName()).putExtra(BUNDLE, start)));
        // A valid bundle under the edit action is ignored as well, since the action isn't the fire
        // one.
        new FireReceiver().onReceive(app, new Intent(EDIT).putExtra(BUNDLE, PluginBundleManager.generateBundle(app, "START")));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void fireClearsAnExtraItCannotUnparcel() {
        Parcel parcel = Parcel.obtain();
        // Passing the Intent through a Parcel leaves its extras packed, as they are in an Intent
        // received from another app.
        new Intent(FIRE).putExtra(BUNDLE, new Unreadable()).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        received.setExtrasClassLoader(new ClassLoader(null) {}); // a loader without the sender's class

        // Called directly, so the scrubbing acts on this exact Intent; it has to clear the extras
        // and start no service.
        new FireReceiver().onReceive(app, received);
        assertNull(received.getExtras());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
