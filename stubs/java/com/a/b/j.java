// Stand-in written for this project for the USB serial library (felHR85 UsbSerial, kept under the
// obfuscated names the player uses), a library no registry here serves. Only what the player calls.
package com.a.b;

/** UsbSerialInterface. */
public interface j {

    /** UsbReadCallback: a(data) = onReceivedData. */
    interface g {
        void a(byte[] data);
    }
}
