// Stand-in for the phone's USB side: a Robolectric shadow of UsbManager over Robolectric's own. The
// permission dialog answers through the app's PendingIntent, granting unless the user's answer is set
// to refuse; plugging and unplugging a device changes the device list and broadcasts it, as the phone
// does.
package stubs;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class PhoneUsb extends ShadowUsbManager {
    private static boolean refuse;

    /** The user's answer to the permission dialogs that follow. */
    public static void answer(boolean grant) {
        refuse = !grant;
    }

    public static void plug(UsbDevice device) {
        CallerIdBox.plug();
        usb().addOrUpdateUsbDevice(device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
    }

    public static void unplug(UsbDevice device) {
        CallerIdBox.unplug();
        usb().removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, !refuse);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PhoneUsb usb() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    private static void broadcast(String action, UsbDevice device) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
