/*
 * Checks how the app reacts to a boot-completed broadcast under Robolectric. boot() sends the
 * broadcast, runs the main looper and expects the starting toast. Each test then checks whether
 * MainActivity was started, once with default preferences and once with "ServiceisStatus" stored
 * as false.
 */
package com.dortatro.cideasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutostartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only queued at first. Idling the main looper delivers it, so the
        // receiver has run before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Acme Register CallerID Service Starting", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootStartsMainActivity() {
        boot();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootStartsNothingWhenTheServiceIsOff() {
        // commit() writes synchronously, so the false flag is stored before the boot broadcast
        // goes out.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("ServiceisStatus", false).commit();
        boot();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
