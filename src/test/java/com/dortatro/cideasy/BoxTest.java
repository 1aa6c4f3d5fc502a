package com.dortatro.cideasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.CallerIdBox;
import stubs.PhoneUsb;

public class BoxTest extends RunningApp {

    @Test
    public void grantedBoxIsReadAndEnqAndEtbGetAck() {
        PhoneUsb.plug(BOX);
        // As with a real box, the reading thread waits a while for each packet.
        until(() -> false, 1000);
        for (String packet : new String[]{"ENQ", "ETB"}) {
            CallerIdBox.send(packet);
            assertEquals(packet, List.of("ACK"), replies(1));
        }
    }

    @Test
    public void refusedBoxGetsNoBinderAndOtherDevicesAreNotAsked() {
        UsbDevice other = CallerIdBox.device(0x1234, 2);
        PhoneUsb.answer(false);
        PhoneUsb.plug(BOX);
        PhoneUsb.plug(other);
        CallerIdBox.send("ENQ");
        assertEquals(List.of(), replies(1));
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.cideasy.USB_PERMISSION".equals(sent.getAction())) {
                assertEquals(BOX, sent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
            }
        }
    }

    @Test
    public void unplugClosesTheBinder() {
        PhoneUsb.plug(BOX);
        CallerIdBox.call('A', true, "12161705", "05551234567");
        assertEquals(List.of("DCK"), replies(1));
        int closed = CallerIdBox.closed();
        PhoneUsb.unplug(BOX);
        until(() -> CallerIdBox.closed() > closed, 1000);
        assertEquals(closed + 1, CallerIdBox.closed());
        CallerIdBox.send("ENQ");
        assertEquals(List.of(), replies(1));
        // The read that was waiting failed at the unplug: the last call is not shown again.
        assertEquals("Port:A, Dt&Tm:12161705, Num:05551234567\r\n", log());
    }

    @Test
    public void anotherDeviceAttachedClosesTheBoxsEarlierBinder() {
        PhoneUsb.plug(BOX);
        int closed = CallerIdBox.closed();
        // The attach asks again for the box, and its new grant gives it a new binder.
        PhoneUsb.plug(CallerIdBox.device(0x5678, 1));
        until(() -> CallerIdBox.closed() > closed, 1000);
        assertEquals(closed + 1, CallerIdBox.closed());
    }

    @Test
    public void lineEventsAndCallerIdsAreShownAndCallsGetDck() {
        PhoneUsb.plug(BOX);
        CallerIdBox.send("STA A RING");
        CallerIdBox.call('B', true, "12161705", "05551234567");
        CallerIdBox.call('C', false, "12161706", "05559876543");
        assertEquals(List.of("DCK", "DCK"), replies(2));
        until(() -> log().contains("Port:C"), 1000);
        assertEquals("LINE EVENT RING ON PORT : A\r\n"
                + "Port:B, Dt&Tm:12161705, Num:05551234567\r\n"
                + "Port:C, Dt&Tm:12161706, Num:05559876543\r\n", log());
    }

    @Test
    public void packetsThatAreNotCallerIdsShowNone() {
        PhoneUsb.plug(BOX);
        CallerIdBox.call('A', true, "12161705", "05551234567");
        CallerIdBox.call('E', true, "12161706", "05559876543");
        // A message-waiting indicator on port A: SDMF format 0x06, not a caller ID.
        CallerIdBox.send("A\u0006\u0003BBB");
        CallerIdBox.send("ENQ");
        assertEquals(List.of("DCK", "DCK", "NAK", "ACK"), replies(4));
        assertEquals("Port:A, Dt&Tm:12161705, Num:05551234567\r\n", log());
    }

    @Test
    public void callWithABadChecksumGetsNak() {
        PhoneUsb.plug(BOX);
        CallerIdBox.noisyCall('A', true, "12161705", "05551234567");
        assertEquals(List.of("NAK"), replies(1));
    }

    @Test
    public void resetShowsToastEmptiesLogAndANewBinderReadsTheBox() {
        PhoneUsb.plug(BOX);
        CallerIdBox.send("STA A RING");
        assertTrue(until(() -> !log().isEmpty(), 3000));
        activity.findViewById(R.id.btnReset).performClick();
        assertEquals("**** RECONNECT ****", ShadowToast.getTextOfLatestToast());
        assertEquals("", log());
        // A read started before the reset takes the first packet; the call needs the new binder.
        CallerIdBox.send("ENQ");
        CallerIdBox.call('A', true, "12161705", "05551234567");
        assertTrue(until(() -> log().contains("Num:05551234567"), 3000));
    }

    @Test
    public void closingDisconnectsTheBridge() {
        PhoneUsb.plug(BOX);
        CallerIdBox.send("ENQ");
        assertEquals(List.of("ACK"), replies(1));
        int closed = CallerIdBox.closed();
        controller.pause().stop().destroy();
        for (String action : new String[]{UsbManager.ACTION_USB_DEVICE_ATTACHED,
                UsbManager.ACTION_USB_DEVICE_DETACHED, "com.cideasy.USB_PERMISSION"}) {
            assertTrue(action, !shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));
        }
        assertEquals(closed + 1, CallerIdBox.closed());
        // The read that was waiting at the close takes the next packet; its reply has no connection.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            CallerIdBox.send("ENQ");
            until(() -> !crashes.isEmpty(), 1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
    }
}
