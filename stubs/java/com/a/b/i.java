// Stand-in written for this project for the USB serial library (felHR85 UsbSerial, kept under the
// obfuscated names the player uses), a library no registry here serves. Only what the player calls;
// it drives CDC-ACM devices only.
package com.a.b;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UsbSerialDevice: a(UsbDevice) = isSupported, a(UsbDevice, UsbDeviceConnection) = createUsbSerialDevice,
 * b() = open, a(int) = setBaudRate, b(int) = setStopBits (1, 2, 3 = 1.5), d(int) = setParity
 * (0 none, 1 odd, 2 even, 3 mark, 4 space), c(int) = setFlowControl, e(int) = setDataBits (5 to 8),
 * b(byte[]) = write (asynchronous), a(j.g) = read (delivers received data to the callback),
 * c() = close (waits for pending writes, stops reading, releases the interface and closes the connection).
 */
public abstract class i {

    public static boolean a(UsbDevice device) {
        return findInterface(device, UsbConstants.USB_CLASS_CDC_DATA) != null;
    }

    public static i a(UsbDevice device, UsbDeviceConnection connection) {
        return a(device) ? new CdcAcm(device, connection) : null;
    }

    public abstract boolean b();

    public abstract void a(int baudRate);

    public abstract void b(int stopBits);

    public abstract void c(int flowControl);

    public abstract void d(int parity);

    public abstract void e(int dataBits);

    public abstract void b(byte[] data);

    public abstract int a(j.g callback);

    public abstract void c();

    private static UsbInterface findInterface(UsbDevice device, int interfaceClass) {
        for (int n = 0; n < device.getInterfaceCount(); n++) {
            if (device.getInterface(n).getInterfaceClass() == interfaceClass) {
                return device.getInterface(n);
            }
        }
        return null;
    }

    private static final class CdcAcm extends i {
        private static final int REQUEST_TYPE = 0x21;
        private static final int SET_LINE_CODING = 0x20;
        private static final int SET_CONTROL_LINE_STATE = 0x22;
        private static final int DTR_RTS = 0x0003;
        private static final int TIMEOUT = 5000;

        private final UsbDeviceConnection connection;
        private final UsbInterface dataInterface;
        private final int controlIndex;
        // 9600 baud, 1 stop bit, no parity, 8 data bits
        private final byte[] lineCoding = { (byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08 };
        private UsbEndpoint inEndpoint;
        private UsbEndpoint outEndpoint;
        private final List<Thread> writers = new ArrayList<>();
        private volatile boolean closed;

        CdcAcm(UsbDevice device, UsbDeviceConnection connection) {
            this.connection = connection;
            dataInterface = findInterface(device, UsbConstants.USB_CLASS_CDC_DATA);
            UsbInterface control = findInterface(device, UsbConstants.USB_CLASS_COMM);
            controlIndex = control == null ? 0 : control.getId();
        }

        @Override
        public boolean b() {
            if (!connection.claimInterface(dataInterface, true)) {
                return false;
            }
            for (int n = 0; n < dataInterface.getEndpointCount(); n++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(n);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = endpoint;
                    } else {
                        outEndpoint = endpoint;
                    }
                }
            }
            if (inEndpoint == null || outEndpoint == null) {
                return false;
            }
            setLineCoding();
            connection.controlTransfer(REQUEST_TYPE, SET_CONTROL_LINE_STATE, DTR_RTS, controlIndex, null, 0, TIMEOUT);
            return true;
        }

        @Override
        public void a(int baudRate) {
            lineCoding[0] = (byte) baudRate;
            lineCoding[1] = (byte) (baudRate >> 8);
            lineCoding[2] = (byte) (baudRate >> 16);
            lineCoding[3] = (byte) (baudRate >> 24);
            setLineCoding();
        }

        @Override
        public void b(int stopBits) {
            if (stopBits == 1) {
                lineCoding[4] = 0;
            } else if (stopBits == 3) {
                lineCoding[4] = 1;
            } else if (stopBits == 2) {
                lineCoding[4] = 2;
            } else {
                return;
            }
            setLineCoding();
        }

        @Override
        public void c(int flowControl) {
            // CDC-ACM has no flow control request
        }

        @Override
        public void d(int parity) {
            if (parity < 0 || parity > 4) {
                return;
            }
            lineCoding[5] = (byte) parity;
            setLineCoding();
        }

        @Override
        public void e(int dataBits) {
            if (dataBits < 5 || dataBits > 8) {
                return;
            }
            lineCoding[6] = (byte) dataBits;
            setLineCoding();
        }

        @Override
        public void b(final byte[] data) {
            Thread writer = new Thread(new Runnable() {
                @Override
                public void run() {
                    connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT);
                }
            });
            synchronized (writers) {
                writers.add(writer);
            }
            writer.start();
        }

        @Override
        public int a(final j.g callback) {
            if (inEndpoint == null) {
                return -1;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[16384];
                    while (!closed) {
                        // -1 is a timeout as well as an error: keep reading until closed
                        int length = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 200);
                        if (length > 0) {
                            callback.a(Arrays.copyOf(buffer, length));
                        }
                    }
                }
            }).start();
            return 0;
        }

        @Override
        public void c() {
            synchronized (writers) {
                for (Thread writer : writers) {
                    try {
                        writer.join(TIMEOUT);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            closed = true;
            connection.releaseInterface(dataInterface);
            connection.close();
        }

        private void setLineCoding() {
            connection.controlTransfer(REQUEST_TYPE, SET_LINE_CODING, 0, controlIndex, lineCoding, lineCoding.length, TIMEOUT);
        }
    }
}
