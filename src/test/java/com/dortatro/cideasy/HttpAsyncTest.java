/*
 * Runs httpAsync on its own against the Acme Register server and checks that a GET to the given
 * URL arrives with its query intact.
 */
package com.dortatro.cideasy;

import static org.junit.Assert.assertEquals;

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
            assertEquals("CD=05551234567", RunningApp.await(AcmeRegister::nextQuery, 10000));
        } finally {
            // This class does not extend RunningApp, so it has no @After that stops the server,
            // and the server is stopped here.
            AcmeRegister.stop();
        }
    }
}
