package com.dortatro.cideasy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

import stubs.AcmeRegister;
import stubs.CallerIdBox;
import stubs.PhoneUsb;

/**
 * MainActivity opened on a phone with the box's stand-ins and the Acme Register server; each
 * test's activity is closed, and the server stopped, after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CallerIdBox.class, PhoneUsb.class})
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class RunningApp {
    static final UsbDevice BOX = CallerIdBox.device(0x1234, 1);
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void open() throws Exception {
        AcmeRegister.start();
        // A read of an earlier test's box waits forever, and AsyncTask's executor is serial.
        CallerIdBox.reset();
        PhoneUsb.answer(true);
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        // A forward still on its way would fail at the server's stop, and its error broadcast from
        // this destroyed activity would reach a later test: wait until each call is answered.
        int shown = log().split("Num:", -1).length - 1;
        until(() -> AcmeRegister.received() + callerIdBroadcasts().count() >= shown, 5000);
        AcmeRegister.stop();
    }

    /** The app's com.dortatro.callerid broadcasts so far. */
    static Stream<Intent> callerIdBroadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.dortatro.callerid".equals(i.getAction()));
    }

    String log() {
        return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
    }

    /** Runs the main looper until done holds or millis have passed; returns done's last answer. */
    static boolean until(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Runs the main looper until next gives a value, within millis; returns it, or null. */
    @SuppressWarnings("unchecked")
    static <T> T await(Supplier<T> next, long millis) {
        Object[] got = new Object[1];
        until(() -> (got[0] = next.get()) != null, millis);
        return (T) got[0];
    }

    /** The box's replies: count of them, or fewer when they don't come within three seconds. */
    static List<String> replies(int count) {
        List<String> got = new ArrayList<>();
        until(() -> {
            got.addAll(CallerIdBox.replies());
            return got.size() >= count;
        }, 3000);
        return got;
    }
}
