/*
 * Reads caller ID packets from one USB device and answers them. StartCidEasyThread starts a thread
 * that launches one AsyncReader at a time while runReadThread holds. The reader does a bulk read
 * of up to 64 bytes on endpoint 0, and its onPostExecute on the main thread hands the bytes to
 * analyzePackage. That method replies through AsyncWriter on endpoint 1, reports line events, or
 * parses and checksums a caller ID packet and passes port, date-time and number to the listener.
 * Connection, endpoints, buffers, parse results and listener are static, so every instance shares
 * them.
 */
package com.dortatro.cideasy;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;

public class UsbDataBinder {
    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    /**
     * Set by the latest constructor and set to null by onDestroy; AsyncReader and AsyncWriter
     * check for null before using it.
     */
    private static UsbDeviceConnection mConnection;
    private static UsbInterface mIntf;
    private static UsbEndpoint rEndpoint, wEndpoint;
    /**
     * Never assigned, so it stays 0, which bulkTransfer treats as no timeout: each read and write
     * waits until the transfer happens.
     */
    private static int TIMEOUT;
    private static boolean forceClaim = true;
    /**
     * Filled by the bulk read on a background thread and copied into receivedBytes, which
     * analyzePackage reads in onPostExecute; AsyncTask makes those background writes visible
     * there.
     */
    private static byte[] bytes = new byte[64];
    private static byte[] receivedBytes = new byte[64];
    /**
     * True while a read is outstanding. It is set by the reader thread and cleared on the main
     * thread, hence volatile.
     */
    private static volatile Boolean _standby = false;
    private static int _sleept = 1000;

    private static final String ackAnswer = "ACK\r\n";
    private static final String nakAnswer = "NAK\r\n";
    private static final String dckAnswer = "DCK\r\n";

    private static final boolean cdCorrectionEnable = false;
    private static final boolean disposeCorrupted = false;

    /**
     * Results of the latest parseMDMF or parseSDMF call, which testCliPackage passes on to the
     * listener.
     */
    private static char sPort = 0;
    private static String sDateTime = "";
    private static String sNumber = "";
    private static String sOther = "";

    private static char thePort = 0;
    private static String theDateTime = "";
    private static String theCallerId = "";

    /**
     * One listener serves all instances; StartCidEasyThread resets it and setBinderListener
     * replaces it.
     */
    private static binderListener listener;

    public UsbDataBinder(UsbManager usbManager, UsbDevice device) {
        mUsbManager = usbManager;
        mDevice = device;

        // Interface 0's endpoint 0 is used for reads and endpoint 1 for writes. openDevice returns
        // null when the device cannot be opened.
        UsbInterface intf = device.getInterface(0);
        mIntf = intf;

        rEndpoint = intf.getEndpoint(0);
        wEndpoint = intf.getEndpoint(1);
        mConnection = mUsbManager.openDevice(mDevice);
    }

    public void setBinderListener(binderListener Listener) {
        UsbDataBinder.listener = Listener;
    }

    public void onDestroy() {
        if (mConnection != null) {
            // Clearing the flag lets the reader thread leave its loop at the next check.
            runReadThread = false;
            mConnection.releaseInterface(mIntf);
            mConnection.close();
            mConnection = null;
        }
    }

    private volatile boolean runReadThread = false;
    private Thread _readingThread = null;
    private Context ctx;

    public void StartCidEasyThread(Context ctx) {
        this.ctx = ctx;
        // Drops any listener left by an earlier binder, so setBinderListener must be called after
        // this method.
        listener = null;

        // A read left outstanding by an earlier instance would keep _standby true and stop this
        // loop from ever starting a read, so the flag is reset.
        if (_standby) _standby = false;

        // Only the first call on an instance starts a thread; later calls only reset the listener
        // and the standby flag.
        if (_readingThread == null) {
            _readingThread = new Thread(readerReceiver);
            runReadThread = true;
            _readingThread.start();
        }
    }

    private Runnable readerReceiver = new Runnable() {
        @Override
        public void run() {
            while (runReadThread) {

                try {
                    // only one read is pending at a time; AsyncReader clears the flag
                    if (!_standby) {
                        _standby = true;

                        // The interface is claimed again before each read, and no read starts when
                        // the claim fails.
                        if (mConnection.claimInterface(mIntf, forceClaim)) {
                            new AsyncReader().execute("");
                        }
                    }

                } catch (Exception e) {
                    Log.d("CEBridge - readReceiver", Log.getStackTraceString(e));
                }
            }
            Sleep(_sleept);
        }
    };

    /**
     * Runs the write as an AsyncTask; callers reach this from analyzePackage on the main thread.
     */
    private static void sendData(final String message) {
        try {
            new AsyncWriter().execute(message);
        } catch (Exception e) {
            Log.d("CEBridge - sendData", Log.getStackTraceString(e));
        }
    }

    /**
     * The checks run in order, so text holding both ENQ and STA is only acknowledged. A packet
     * counts as caller ID data only when its text has none of the three markers.
     */
    private static void analyzePackage(byte[] analyzedBytes) {
        try {
            String asciiText = composeString(analyzedBytes);

            if (asciiText.contains("ENQ") == true) {
                sendData(ackAnswer);
            } else {
                if (asciiText.contains("ETB") == true) {
                    sendData(ackAnswer);
                } else {

                    if (asciiText.contains("STA") == true) {
                        echoLineEvent(asciiText);
                    } else {

                        // NAK goes back when the checksum fails, DCK when it matches.
                        if (testCliPackage(analyzedBytes) == false) {
                            sendData(nakAnswer);
                        } else {
                            sendData(dckAnswer);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.d("CEBridge - analyzePackage", Log.getStackTraceString(e));
        }
    }

    /**
     * Returns false only when the checksum is computed and fails. A port outside A to D or a
     * length of 65 or more skips parsing and reporting and returns true, and so does an exception.
     */
    private static boolean testCliPackage(byte[] testBytes) {

        boolean result = true;

        try {
            char port = (char) testBytes[0];
            // Math.abs works on the int: byte 0x80 is -128 in Java, and abs(-128) as an int is
            // 128, which equals 0x80.
            int format = Math.abs(testBytes[1]);
            int length = Math.abs(testBytes[2]);

            int repeatCount = 2;
            int errorIndex = 0;

            if ((length < 65) && (port >= 'A' && port <= 'D')) {

                // parse again once if a non-digit character was found
                do {
                    repeatCount--;

                    if (format == 0x80) {
                        errorIndex = parseMDMF(testBytes);
                    }

                    if (format == 0x04) {
                        errorIndex = parseSDMF(testBytes);
                    }
                } while ((errorIndex != 0) && (repeatCount > 0));

                // Reporting below does not depend on this result: a packet with a bad checksum
                // still reaches the listener, and result only chooses NAK or DCK.
                result = testCheckDigit(testBytes);
                // Only a packet that was parsed above is reported; other formats leave the
                // static fields of the last call.
                if ((format == 0x80) || (format == 0x04)) {
                    cliReceived(sPort, sDateTime, sNumber);
                }
            }

        } catch (Exception e) {
            Log.d("CEBridge - testCliPackage", Log.getStackTraceString(e));
            return result;
        }
        return result;
    }

    /**
     * Tries the digits '0' to '9' (bytes 48 to 57) at index until the checksum matches, and
     * setting c to 99 ends the loop. When no digit matches, '9' is left in place.
     */
    private static void tryFixPackage(int index, byte[] bytes) {

        if ((index > 0) && (index < 64)) {
            for (byte c = 48; c < 58; c++) {
                try {
                    bytes[index] = c;
                    if (testCheckDigit(bytes)) {
                        c = 99;
                    }
                } catch (Exception e) {
                    Log.d("CEBridge - tryFixPackage", Log.getStackTraceString(e));
                    return;
                }
            }
        }
    }

    // MDMF fields: 1 = date/time, 2 = number, 3 = other; returns the position of the last non-digit character
    private static int parseMDMF(byte[] bytes) {
        int errorIndex = 0;
        try {
            byte dateTimeField = 1;
            byte numberField = 2;
            byte otherField = 3;

            // The length byte plus 4, so 22 gives 26. Fields are read only up to the smaller of
            // pkgLen and the buffer size.
            int pkgLen = bytes[2] + 4;
            sPort = (char) bytes[0];

            sNumber = "";
            sDateTime = "";
            sOther = "";

            int errCount = 0;

            int end_of_byte_index = (pkgLen > bytes.length) ? bytes.length : pkgLen;

            if (end_of_byte_index > 0) {
                for (int index = 3; index < bytes.length; index++) {

                    // After a field's characters are consumed, the checks below test the very next
                    // byte, so several fields can be read within one loop pass.
                    if (bytes[index] == dateTimeField) {
                        index++;
                        if (index < end_of_byte_index - 1) {
                            int len1 = bytes[index];

                            // The date-time field is read as 8 characters, whatever its length
                            // byte says.
                            if (len1 != 8)
                                len1 = 8;

                            if (len1 == 8) {
                                for (; (len1 > 0) && (len1 < end_of_byte_index); len1--) {
                                    index++;
                                    char cr = (char) bytes[index];
                                    if ((cr > '9') || (cr < '0')) {
                                        // Packs the count of earlier errors with the position: a
                                        // second non-digit at index 12 gives 1 * 10000 + 12 =
                                        // 10012.
                                        errorIndex = errCount * 10000 + index;
                                        errCount++;
                                    }
                                    sDateTime = sDateTime + cr;
                                }
                            }
                        }
                    }

                    if (bytes[index] == numberField) {
                        index++;
                        if (index < end_of_byte_index - 1) {
                            int len1 = bytes[index];

                            // The declared length is cut to the bytes left: with end_of_byte_index
                            // 26 and the length byte at index 16, at most 26 - 16 - 1 = 9
                            // characters are read.
                            if (len1 > end_of_byte_index - index - 1)
                                len1 = end_of_byte_index - index - 1;

                            for (; (len1 > 0) && (len1 < end_of_byte_index); len1--) {
                                index++;
                                char cr = (char) bytes[index];
                                if ((cr > '9') || (cr < '0')) {
                                    errorIndex = errCount * 10000 + index;
                                    errCount++;
                                }
                                sNumber = sNumber + cr;
                            }
                        }
                    }

                    if (bytes[index] == otherField) {
                        index++;
                        if (index < end_of_byte_index - 1) {
                            for (int len1 = bytes[index]; (len1 > 0) && (len1 < end_of_byte_index); len1--) {
                                index++;
                                char cr = (char) bytes[index];
                                if ((cr > '9') || (cr < '0')) {
                                    errorIndex = errCount * 10000 + index;
                                    errCount++;
                                }
                                sOther = sOther + cr;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.d("CEBridge - parseMDMF", Log.getStackTraceString(e));
        }
        return errorIndex;
    }

    private static int parseSDMF(byte[] bytes) {
        int errorIndex = 0;
        try {
            int pkgLen = bytes[2] + 4;
            sPort = (char) bytes[0];

            sNumber = "";
            sDateTime = "";
            sOther = "";
            int errCount = 0;

            int end_of_byte_index = pkgLen;

            // For a length byte of 18, pkgLen is 22 and i runs from 3 to 20. Bytes 3 to 10 form
            // the 8-character date-time and bytes 11 to 20 the 10-character number.
            for (int i = 3; i <= end_of_byte_index - 2; i++) {
                if (i < bytes.length) {

                    char cr = (char) bytes[i];
                    if ((cr > '9') || (cr < '0')) {
                        errorIndex = i + errCount * 10000;
                        errCount++;
                    }

                    if (i < 11) {
                        sDateTime = sDateTime + (char) bytes[i];
                    } else {
                        sNumber = sNumber + cr;
                    }
                }
            }

        } catch (Exception e) {
            Log.d("CEBridge - parsesDMF", Log.getStackTraceString(e));
        }
        return errorIndex;
    }

    /**
     * Adds bytes 1 to pkgLen - 1 in a wrapping byte and compares bytes[pkgLen] with the negated
     * sum. A sum of 55 gives (byte) 201, that is -55, so the check holds when bytes 1 through
     * pkgLen add up to 0 modulo 256.
     */
    private static boolean testCheckDigit(byte[] bytes) {

        byte ckSum = 0;
        int pkgLen = 0;

        try {
            pkgLen = bytes[2] + 4;
            for (int i = 1; i < pkgLen; i++) {
                ckSum += bytes[i];
            }
            ckSum = (byte) (256 - ckSum);

        } catch (Exception e) {
            Log.d("CEBridge - testCheckDigit", Log.getStackTraceString(e));
        }
        return ckSum == bytes[pkgLen];

    }

    private static void cliReceived(char Port, String DateAndTime, String Number) {
        try {
            // Runs on the main thread from onPostExecute. A listener exception is only logged, so
            // the reply to the device is still sent.
            if (listener != null)
                listener.onBinderCliReceived(Port, DateAndTime, Number);
        } catch (Exception e) {
            Log.d("CEBridge - cliReceived", Log.getStackTraceString(e));
        }
    }

    private static void echoLineEvent(String eventName) {
        try {
            // Positions count from the start of the whole text: the port is character 4, and the
            // name runs from character 6 to two characters before the end. For 12 characters that
            // is characters 6 to 9; shorter text throws and is only logged.
            char Port = eventName.substring(4, 5).charAt(0);
            eventName = eventName.substring(6, eventName.length() - 2);
            if (listener != null) {
                listener.onBinderLineEvent(Port, eventName);
            }
        } catch (Exception e) {
            Log.d("CEBridge - echoLineEvent", Log.getStackTraceString(e));
        }
    }

    private static String composeString(byte[] buffer) {
        String readMessage = "";

        try {
            StringBuilder readMessageBuilder = new StringBuilder();
            // Only positive bytes are kept, so zero padding and every byte from 0x80 up, which
            // Java holds as negative, are dropped; the 0x80 format byte never appears in the text.
            for (byte _b : buffer)
                if (_b > 0) readMessageBuilder.append((char) _b);

            readMessage = readMessageBuilder.toString();

        } catch (Exception e) {
            Log.d("CEBridge - composeString", Log.getStackTraceString(e));
        }
        return readMessage;
    }

    /**
     * Both callbacks run on the main thread, from AsyncReader.onPostExecute.
     */
    public interface binderListener {
        void onBinderLineEvent(char Port, String EventName);

        void onBinderCliReceived(char Port, String DateAndTime, String Number);
    }

    private void Sleep(int millisec) {
        try {
            Thread.sleep(millisec, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static class AsyncWriter extends AsyncTask<String, String, String> {

        protected String doInBackground(String... str) {
            // getBytes uses the platform default charset, which leaves these ASCII replies
            // unchanged.
            byte[] bytes = str[0].getBytes();
            // The interface is claimed again before every write. After onDestroy there is no
            // connection, and the reply is dropped.
            if ((mConnection != null) && mConnection.claimInterface(mIntf, forceClaim)) {
                mConnection.bulkTransfer(wEndpoint, bytes, bytes.length, TIMEOUT);
            }
            return null;
        }

        protected void onPostExecute() {
        }
    }

    private static class AsyncReader extends AsyncTask<String, String, String> {
        @Override
        public String doInBackground(String... str) {
            // Runs on a background thread. When the read fails, or onDestroy left no connection,
            // the copy is skipped and the null result tells onPostExecute not to analyze.
            int res = (mConnection == null) ? -1 : mConnection.bulkTransfer(rEndpoint, bytes, bytes.length, TIMEOUT);
            // A zero-length read counts as success, and its buffer is still analyzed.
            if (res >= 0) {
                int i = 0;
                for (byte b : bytes) {
                    receivedBytes[i] = bytes[i];
                    i++;
                }
            }

            return (res >= 0) ? "" : null;
        }

        @Override
        public void onPostExecute(String str) {
            if (str != null) {
                analyzePackage(receivedBytes);
            }

            // Cleared only after analysis, so the next read cannot overwrite receivedBytes while
            // analyzePackage is reading it.
            _standby = false;

            _sleept = 50;

        }
    }

}
