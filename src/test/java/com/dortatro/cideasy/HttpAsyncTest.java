package com.dortatro.cideasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubs.AcmeRegister;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HttpAsyncTest {

    @Test
    public void sendsAGetToTheUrl() throws Exception {
        AcmeRegister.start();
        try {
            new httpAsync().execute("https://api.acme-register.example/api/callerid/callrequest?CD=05551234567");
            String[] query = new String[1];
            assertTrue(RunningApp.until(() -> (query[0] = AcmeRegister.nextQuery()) != null, 10000));
            assertEquals("CD=05551234567", query[0]);
        } finally {
            AcmeRegister.stop();
        }
    }
}
