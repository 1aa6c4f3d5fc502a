/*
 * Follows a call from the box to the Acme Register server. Settings that are typed and saved
 * become the forwarded query. When the server is stopped, the app broadcasts an error instead.
 */
package com.dortatro.cideasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import stubs.AcmeRegister;
import stubs.CallerIdBox;
import stubs.PhoneUsb;

public class ForwardingTest extends RunningApp {

    @Test
    public void callIsForwardedWithTheSavedSettings() {
        ((EditText) activity.findViewById(R.id.text_companyid)).setText("ACME 7");
        ((EditText) activity.findViewById(R.id.text_ncid)).setText("42");
        activity.findViewById(R.id.btnSave).performClick();
        PhoneUsb.plug(BOX);
        CallerIdBox.call('A', false, "12161705", "05551234567");
        // The space in "ACME 7" arrives as %20 because the server keeps the raw query, and the
        // three fields come in this order.
        assertEquals("CompanyID=ACME%207&NCID=42&CD=05551234567", await(AcmeRegister::nextQuery, 10000));
    }

    @Test
    public void failedForwardBroadcastsError() {
        AcmeRegister.stop();
        PhoneUsb.plug(BOX);
        CallerIdBox.call('A', true, "12161705", "05551234567");
        // callerIdBroadcasts() holds only the com.dortatro.callerid action, so the first one is
        // the error. Returning null keeps await polling for up to 20 seconds.
        Intent error = await(() -> callerIdBroadcasts().findFirst().orElse(null), 20000);
        assertNotNull(error);
        assertEquals("Error", error.getStringExtra("route"));
        assertEquals("The call cannot be forwarded to the Acme Register system. ", error.getStringExtra("number"));
    }
}
