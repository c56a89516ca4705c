/*
 * Logs each USB attach broadcast as a log event, noting whether the usbserial library supports the
 * device. Any other action delivered here is logged at error level.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class UsbDeviceAttachedReceiver extends BroadcastReceiver {

    public UsbDeviceAttachedReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            // Support is decided by UsbSerialDevice.isSupported. Both branches log the vendor and
            // device ids, and only the supported branch adds the device name.
            if(UsbSerialDevice.isSupported(device)) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context.getApplicationContext(), LogEntry.LEVEL_INFO, "UsbDeviceAttachedReceiver - onReceive", "Supported USB Device attached: vendorId = " + device.getVendorId() + ", deviceId = " + device.getDeviceId() + ", name = " + device.getDeviceName()));
            }
            else {
                XmdsTaskManager.submitLogEvent(new LogEntry(context.getApplicationContext(), LogEntry.LEVEL_INFO, "UsbDeviceAttachedReceiver - onReceive", "Unsupported USB Device attached: vendorId = " + device.getVendorId() + ", deviceId = " + device.getDeviceId()));
            }
        }
        else {
            // Reached only when this receiver gets a broadcast with a different action.
            XmdsTaskManager.submitLogEvent(new LogEntry(context.getApplicationContext(), LogEntry.LEVEL_ERROR, "UsbDeviceAttachedReceiver - onReceive", "Not a device attached event"));
        }

    }
}
