// Stand-in for the USB caller-ID box: a Robolectric shadow of UsbDeviceConnection that plays the box
// at the other end of every connection. The box has one stream of packets, whichever connection reads
// it; a read on the IN endpoint waits for the next packet, or fails when the box is unplugged, and a
// write on the OUT endpoint is a reply that the box keeps for the caller to read.
package stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(UsbDeviceConnection.class)
public class CallerIdBox {
    private static final int PACKET_SIZE = 64;
    private static volatile BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    private static final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private static final AtomicInteger closed = new AtomicInteger();
    private static final byte[] GONE = new byte[0];

    /** A new box for each test: reads still waiting on an earlier one stay with it. */
    public static void reset() {
        packets = new LinkedBlockingQueue<>();
        replies.clear();
    }

    /** The box is unplugged: its reads fail until it is plugged in again. */
    public static void unplug() {
        packets.add(GONE);
    }

    /** The box is plugged in: after an unplug it starts a new stream of packets. */
    public static void plug() {
        if (packets.contains(GONE)) packets = new LinkedBlockingQueue<>();
    }

    /** The box as the phone lists it: one interface, endpoint 0 bulk IN and endpoint 1 bulk OUT. */
    public static UsbDevice device(int vendorId, int productId) {
        UsbInterface intf = new UsbInterface(0, 0, "CallerID", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "CallerID", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{intf});
        return new UsbDevice.Builder("/dev/bus/usb/" + vendorId + "/" + productId, vendorId, productId,
                UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, "Acme", "CallerID", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** The box sends text followed by \r\n, as "ENQ" or "STA A RING". */
    public static void send(String text) {
        byte[] bytes = (text + "\r\n").getBytes(StandardCharsets.US_ASCII);
        packets.add(Arrays.copyOf(bytes, PACKET_SIZE));
    }

    /**
     * The box sends a caller ID: byte 0 the port, byte 1 the format (0x80 MDMF, 0x04 SDMF), byte 2
     * the length of the data from byte 3 on, and the checksum at index length + 4: the two's
     * complement of the sum of bytes 1 to length + 3.
     */
    public static void call(char port, boolean mdmf, String dateTime, String number) {
        packets.add(callerId(port, mdmf, dateTime, number));
    }

    /** A caller ID that line noise changed after the box made its checksum: the last digit is one off. */
    public static void noisyCall(char port, boolean mdmf, String dateTime, String number) {
        byte[] packet = callerId(port, mdmf, dateTime, number);
        packet[packet[2] + 2]++;
        packets.add(packet);
    }

    private static byte[] callerId(char port, boolean mdmf, String dateTime, String number) {
        byte[] packet = new byte[PACKET_SIZE];
        packet[0] = (byte) port;
        packet[1] = (byte) (mdmf ? 0x80 : 0x04);
        int i = 3;
        if (mdmf) {
            packet[i++] = 1;
            packet[i++] = (byte) dateTime.length();
        }
        i = put(packet, i, dateTime);
        if (mdmf) {
            packet[i++] = 2;
            packet[i++] = (byte) number.length();
        }
        i = put(packet, i, number);
        int length = i - 3;
        packet[2] = (byte) length;
        byte sum = 0;
        for (int k = 1; k < length + 4; k++) {
            sum += packet[k];
        }
        packet[length + 4] = (byte) -sum;
        return packet;
    }

    private static int put(byte[] packet, int at, String text) {
        for (char c : text.toCharArray()) {
            packet[at++] = (byte) c;
        }
        return at;
    }

    /** The replies the box got since the last call, in order. */
    public static List<String> replies() {
        List<String> got = new ArrayList<>();
        replies.drainTo(got);
        return got;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
        closed.incrementAndGet();
    }

    /** How many connections to the box have been closed. */
    public static int closed() {
        return closed.get();
    }

    /** A read waits for the box's next packet, with no end, as a timeout of 0 asks. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            replies.add(new String(buffer, 0, length, StandardCharsets.US_ASCII).trim());
            return length;
        }
        try {
            byte[] packet = packets.take();
            if (packet == GONE) {
                packets.add(GONE);
                return -1;
            }
            int count = Math.min(length, packet.length);
            System.arraycopy(packet, 0, buffer, 0, count);
            return count;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
