/*
 * Checks that after boot, sharing restarts only when the saved "enabled" preference is true. Each
 * case writes the preference, sends the boot broadcast and takes the next started service, which
 * is null if none was started.
 */
package com.lorlerix.gps2bt2.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorlerix.gps2bt2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent bootWithEnabled(boolean enabled) {
        // commit() writes synchronously, so the value is in place before the boot broadcast is
        // handled.
        app.getSharedPreferences(app.getString(R.string.prefs_name), 0).edit().putBoolean("enabled", enabled).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the receiver started nothing.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void restartsSharingLeftEnabled() {
        assertEquals(ControlService.ACTION_START, bootWithEnabled(true).getAction());
    }

    @Test
    public void startsNothingWhenLeftDisabled() {
        assertNull(bootWithEnabled(false));
    }
}
