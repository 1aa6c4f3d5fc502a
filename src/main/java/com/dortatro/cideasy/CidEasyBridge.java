/*
 * Connects matching USB devices to the activity's log view and to a remote caller ID request.
 * Construction registers three broadcast receivers and asks permission for each matching device
 * already attached. Each grant builds and starts a UsbDataBinder, whose line events and caller
 * numbers are appended to the TextView; each number also triggers an HTTP GET carrying the saved
 * CompanyID and NCID. theDevice holds the last granted device and is the only one Disconnect and
 * Reconnect act on. The context must be a MainActivity, and Disconnect pairs with the single
 * Connect that the constructor makes.
 */
package com.dortatro.cideasy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

/**
 * Bridges USB caller ID hardware to the screen and an HTTP endpoint. It watches attach, detach and
 * permission broadcasts for devices with vendor 0x1234 and product 1. Each device that is granted
 * permission gets one UsbDataBinder in mBinders.
 */
public class CidEasyBridge {
    private Context ctx;
    private static final long DEVICE_VENDOR_ID = 0x1234;
    private static final long DEVICE_PRODUCT_ID = 1;
    /**
     * Private action for the permission reply: the PendingIntent built in Connect broadcasts it,
     * and only mUsbReceiver listens for it.
     */
    private static final String ACTION_USB_PERMISSION = "com.cideasy.USB_PERMISSION";

    private PendingIntent mPermissionIntent;
    private UsbManager mUsbManager;

    /**
     * Keyed by UsbDevice, whose equality goes by device name, so the separate copy carried by a
     * later detach intent still finds its entry.
     */
    private HashMap<UsbDevice, UsbDataBinder> mBinders = new HashMap<UsbDevice, UsbDataBinder>();
    private TextView textView;

    public CidEasyBridge(Context context) {
        ctx = context;
        mUsbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        // Connect runs before textView is looked up. The receivers are called on the main thread,
        // which is busy running this constructor, so no callback can read textView before it is
        // set.
        Connect();

        // Throws ClassCastException unless the context is a MainActivity, and finds nothing unless
        // that activity has already set its content view.
        textView = ((MainActivity) ctx).findViewById(R.id.textView);
    }

    protected void Connect() {

        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        ctx.registerReceiver(mUsbAttachReceiver, filter);
        IntentFilter filter2 = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        ctx.registerReceiver(mUsbDetachReceiver, filter2);

        // One PendingIntent serves every requestPermission call, so each reply comes back as
        // ACTION_USB_PERMISSION with the device and the grant flag as extras.
        mPermissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter3 = new IntentFilter(ACTION_USB_PERMISSION);
        ctx.registerReceiver(mUsbReceiver, filter3);

        // Devices plugged in before the receivers existed send no attach broadcast, so they are
        // found by this scan.
        traceUsbDevices();
    }

    protected void Disconnect() {

        // Only theDevice's binder is destroyed, and the map keeps its entries.
        if (theDevice != null) {
            UsbDataBinder binder = mBinders.get(theDevice);
            if (binder != null) {
                binder.onDestroy();
            }
        }

        // Each receiver was registered once in Connect, and unregistering one that is no longer
        // registered throws IllegalArgumentException, so Disconnect runs at most once per Connect.
        ctx.unregisterReceiver(mUsbDetachReceiver);
        ctx.unregisterReceiver(mUsbAttachReceiver);
        ctx.unregisterReceiver(mUsbReceiver);
    }

    protected void Reconnect() {

        // Does nothing, toast included, when no device was granted or when a detach already
        // cleared theDevice.
        if (theDevice != null) {

            final UsbDataBinder binder = mBinders.get(theDevice);

            if (binder != null) {
                binder.onDestroy();
                mBinders.remove(theDevice);
                // Blocks the calling thread for a second; from the reset button that is the main
                // thread. The fresh grant arrives in mUsbReceiver, which builds a new binder for
                // the device.
                Sleep(1000);
                mUsbManager.requestPermission(theDevice, mPermissionIntent);

                ((MainActivity) ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.append("**** RECONNECT ****");
                        Toast.makeText(ctx, "**** RECONNECT ****", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    // A device without a binder is ignored. Otherwise theDevice is cleared even
                    // when it names another device, which leaves Disconnect and Reconnect with
                    // nothing to act on.
                    UsbDataBinder binder = mBinders.get(device);
                    if (binder != null) {
                        theDevice = null;
                        binder.onDestroy();
                        mBinders.remove(device);

                        Log.d("CidEasyBridge", "DEVICE DETACHED ");
                    }
                }
            }
        }
    };

    /**
     * Rescans every attached device, so a device that already has permission is asked again. Each
     * new grant replaces the device's binder.
     */
    BroadcastReceiver mUsbAttachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                traceUsbDevices();

                Log.d("CidEasyBridge", "DEVICE ATTACHED ");
            }
        }
    };

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        if (device != null) {
                            // Overwritten on every grant, so with two devices only the latest one
                            // is tracked.
                            theDevice = device;

                            // An earlier binder of the same device is closed before the new one
                            // opens it, as the connection is shared.
                            UsbDataBinder earlier = mBinders.get(device);
                            if (earlier != null) {
                                earlier.onDestroy();
                            }
                            UsbDataBinder binder = new UsbDataBinder(mUsbManager, device);
                            mBinders.put(device, binder);
                            binder.StartCidEasyThread(ctx);

                            // Set after StartCidEasyThread, which resets the listener to null. The
                            // binder delivers results on the main thread, which is still inside
                            // this method, so none arrive before the listener is in place.
                            binder.setBinderListener(new UsbDataBinder.binderListener() {
                                @Override
                                public void onBinderLineEvent(char port, String eventName) {

                                    final String sMessage = "LINE EVENT " + eventName + " ON PORT : " + port + "\r\n";

                                    ((MainActivity) ctx).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            textView.append(sMessage);
                                        }
                                    });
                                }

                                @Override
                                public void onBinderCliReceived(char port, String DateAndTime, String Number) {

                                    // Port 'A', date-time "01011230" and number "5551234567" give
                                    // "Port:A, Dt&Tm:01011230, Num:5551234567" plus CR LF.
                                    final String sMessage = "Port:" + port + ", Dt&Tm:" + DateAndTime + ", Num:" + Number + "\r\n";

                                    SharedPreferences prefs;
                                    // Read on every number, so values saved in MainActivity apply
                                    // to the next call without a restart; unset keys are sent as
                                    // empty parameters.
                                    prefs = ctx.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                                    String CompanyID = prefs.getString("CompanyID","");
                                    String NCID = prefs.getString("NCID","");

                                    AsyncHttpClient client = new AsyncHttpClient();
                                    // Each value is URL-encoded, so an & or a space in an ID or
                                    // number cannot split the query. A successful reply is not
                                    // used.
                                    client.get("https://api.acme-register.example/api/callerid/callrequest?CompanyID="+Uri.encode(CompanyID)+"&NCID="+Uri.encode(NCID)+"&CD="+Uri.encode(Number), new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                                            // Any failure, including an error status, is reported
                                            // as a broadcast with action com.dortatro.callerid for
                                            // whatever receiver listens for it; no receiver in
                                            // this class does.
                                            Intent i = new Intent();
                                            i.setAction("com.dortatro.callerid");
                                            i.putExtra("number","The call cannot be forwarded to the Acme Register system. ");
                                            i.putExtra("route","Error");
                                            ctx.sendBroadcast(i);

                                        }
                                    });

                                    ((MainActivity) ctx).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            textView.append(sMessage);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        }
    };

    /**
     * Written only by the receivers on the main thread, and read by Disconnect and Reconnect.
     */
    UsbDevice theDevice = null;

    private void traceUsbDevices() {

        HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();
        for (UsbDevice device : devices.values()) {
            // getVendorId and getProductId return int, which is widened to long for the comparison
            // with the constants.
            if ((device.getVendorId() == DEVICE_VENDOR_ID)
                    && (device.getProductId() == DEVICE_PRODUCT_ID))
                mUsbManager.requestPermission(device, mPermissionIntent);
        }
    }

    private void Sleep(int millisec) {
        try {
            // An interrupt ends the wait early. The exception is only printed, and the thread's
            // interrupt status stays cleared.
            Thread.sleep(millisec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
