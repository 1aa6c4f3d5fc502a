/*
 * Checks the two settings' round trip through the "preferences" SharedPreferences file. Values
 * stored before the activity opens appear in its fields. Save stores the typed values and shows
 * the "Kaydedildi" toast.
 */
package com.dortatro.cideasy;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void savedValuesShowAndSaveStoresTyped() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // commit() writes synchronously, so both values are in place before the activity is
        // created and fills its fields.
        prefs.edit().putString("CompanyID", "C1").putString("NCID", "N1").commit();

        // setup() takes the activity through create, start, resume and visible, so the fields are
        // filled before they are read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        EditText companyId = activity.findViewById(R.id.text_companyid);
        EditText ncid = activity.findViewById(R.id.text_ncid);
        assertEquals("C1", companyId.getText().toString());
        assertEquals("N1", ncid.getText().toString());

        companyId.setText("C2");
        ncid.setText("N2");
        activity.findViewById(R.id.btnSave).performClick();

        assertEquals("C2", prefs.getString("CompanyID", null));
        assertEquals("N2", prefs.getString("NCID", null));
        assertEquals("Kaydedildi", ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }
}
