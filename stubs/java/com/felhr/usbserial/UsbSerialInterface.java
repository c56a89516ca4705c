// Stand-in written for this project for the USB serial library (felHR85 UsbSerial), a library no
// registry here serves. It keeps the real class and member names and holds only what the player calls.
package com.felhr.usbserial;

public interface UsbSerialInterface {

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
