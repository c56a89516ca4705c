// Stand-in written for this project for the USB serial library (felHR85 UsbSerial), a library no
// registry here serves. It keeps the real class and member names and holds only what the player calls;
// it drives CDC-ACM devices only.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * setStopBits takes 1, 2 or 3 (= 1.5), setParity 0 none, 1 odd, 2 even, 3 mark, 4 space, setDataBits 5 to 8.
 * write is asynchronous, read delivers received data to the callback, close waits for pending writes,
 * stops reading, releases the interface and closes the connection.
 */
public abstract class UsbSerialDevice {

    /**
     * Only devices with a CDC data interface count here; the library also recognises chips such as
     * FTDI, CP210x, PL2303 and CH34x.
     */
    public static boolean isSupported(UsbDevice device) {
        return findInterface(device, UsbConstants.USB_CLASS_CDC_DATA) != null;
    }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // Every supported device gets the CDC-ACM driver; the library picks a driver for each chip
        // family.
        return isSupported(device) ? new CdcAcm(device, connection) : null;
    }

    public abstract boolean open();

    public abstract void setBaudRate(int baudRate);

    public abstract void setStopBits(int stopBits);

    public abstract void setFlowControl(int flowControl);

    public abstract void setParity(int parity);

    public abstract void setDataBits(int dataBits);

    public abstract void write(byte[] data);

    public abstract int read(UsbSerialInterface.UsbReadCallback callback);

    public abstract void close();

    private static UsbInterface findInterface(UsbDevice device, int interfaceClass) {
        for (int n = 0; n < device.getInterfaceCount(); n++) {
            if (device.getInterface(n).getInterfaceClass() == interfaceClass) {
                return device.getInterface(n);
            }
        }
        return null;
    }

    private static final class CdcAcm extends UsbSerialDevice {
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
        public boolean open() {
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
        public void setBaudRate(int baudRate) {
            lineCoding[0] = (byte) baudRate;
            lineCoding[1] = (byte) (baudRate >> 8);
            lineCoding[2] = (byte) (baudRate >> 16);
            lineCoding[3] = (byte) (baudRate >> 24);
            setLineCoding();
        }

        @Override
        public void setStopBits(int stopBits) {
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
        public void setFlowControl(int flowControl) {
            // CDC-ACM has no flow control request
        }

        @Override
        public void setParity(int parity) {
            if (parity < 0 || parity > 4) {
                return;
            }
            lineCoding[5] = (byte) parity;
            setLineCoding();
        }

        @Override
        public void setDataBits(int dataBits) {
            if (dataBits < 5 || dataBits > 8) {
                return;
            }
            lineCoding[6] = (byte) dataBits;
            setLineCoding();
        }

        @Override
        public void write(final byte[] data) {
            // Each write runs on its own new thread, whereas the library queues writes for a
            // single writing thread.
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
        public int read(final UsbSerialInterface.UsbReadCallback callback) {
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
                            callback.onReceivedData(Arrays.copyOf(buffer, length));
                        }
                    }
                }
            }).start();
            return 0;
        }

        @Override
        public void close() {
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
