/*
 * Checks MainActivity as RunningApp opens it: the permission request on opening, no request when
 * all three permissions are already granted, and the Clear button emptying the log view.
 */
package com.dortatro.cideasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends RunningApp {
    /**
     * The order matters, because assertArrayEquals compares element by element with the array the
     * activity requested.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.INTERNET, Manifest.permission.RECEIVE_BOOT_COMPLETED};

    @Test
    public void opensAskingForThePermissions() {
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void asksNothingWhenThePermissionsAreGranted() {
        // The grant comes after RunningApp's activity was already opened. That activity is
        // destroyed, and setup() runs a new one's creation with the permissions in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void clearEmptiesTheLog() {
        ((TextView) activity.findViewById(R.id.textView)).setText("LINE EVENT RING ON PORT : A\r\n");
        activity.findViewById(R.id.btnClear).performClick();
        assertEquals("", log());
    }
}
