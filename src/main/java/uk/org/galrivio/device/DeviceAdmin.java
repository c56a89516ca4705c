/*
 * Device-admin receiver plus static helpers: it logs when admin mode is enabled, and the helpers
 * fetch the DevicePolicyManager, name this receiver as the admin component, check device-owner
 * status and reboot through the policy manager.
 */
package uk.org.galrivio.device;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class DeviceAdmin extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        XmdsTaskManager.submitLogEvent(new LogEntry(context.getApplicationContext(), LogEntry.LEVEL_INFO, "DeviceAdmin", "onEnabled: Device admin mode enabled."));
    }


    public static DevicePolicyManager getDpm(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdmin.class);
    }

    public static boolean isDeviceAdmin(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            DevicePolicyManager dpm = getDpm(context);
            // Despite the method name, this checks device-owner status, which is narrower than
            // being an active admin; below Android 4.3 the check is unavailable and the result is
            // false.
            return dpm.isDeviceOwnerApp(context.getPackageName());
        } else {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void reboot(Context context) {
        DevicePolicyManager dpm = getDpm(context);
        ComponentName me = getComponentName(context);
        // The platform accepts this call only from the device owner and otherwise throws a
        // SecurityException, so callers should check isDeviceAdmin first; it also needs Android
        // 7.0.
        dpm.reboot(me);
    }
}
