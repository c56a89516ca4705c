package uk.org.galrivio.command;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import eu.chainfire.libsuperuser.Shell;
import uk.org.galrivio.messages.GravityEvent;
import uk.org.galrivio.messages.LicenceCheckEvent;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.AppResources;
import uk.org.galrivio.sicp.SicpCommands;
import uk.org.galrivio.sicp.SicpConnection;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.StatusUpdateDispatcher;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class RunnableCommand implements Runnable {

    private final String logTag = "XFA:RunnableCommand";

    private Context context;

    private Command command;

    private XmdsTaskManager listener;

    public RunnableCommand(Context context, String commandString) {
        this.context = context;
        this.command = new Command();
        this.command.commandString = commandString;
    }

    public RunnableCommand(Context context, Command command) {
        this.context = context;
        this.command = command;
    }

    public void setListener(XmdsTaskManager listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            boolean success = false;

            List<String> stdout = new ArrayList<>();

            if (command.commandString.startsWith("rs232|")) {

                // RS232 Command
                runRs232Command();
                return;
            }
            else if (command.commandString.startsWith("intent|")) {

                // Intent
                // They will have the form:
                // intent|activity/service/broadcast|action|[json array of extras]

                String[] parts = command.commandString.split("\\|");

                Intent i = new Intent();
                i.setAction(parts[2]);

                if (parts.length > 3) {
                    JSONArray jsonArray = new JSONArray(parts[3]);
                    for (int j = 0; j < jsonArray.length(); j++){

                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                        String type = jsonObject.getString("type");

                        if (type.equalsIgnoreCase("string")) {
                            i.putExtra(jsonObject.getString("name"), jsonObject.getString("value"));
                        }
                        else if (type.equalsIgnoreCase("int")) {
                            i.putExtra(jsonObject.getString("name"), jsonObject.getInt("value"));
                        }
                        else if (type.equalsIgnoreCase("bool")) {
                            i.putExtra(jsonObject.getString("name"), jsonObject.getBoolean("value"));
                        }
                        else if (type.equalsIgnoreCase("intArray")) {
                            JSONArray jsonIntArray = jsonObject.getJSONArray("value");
                            int tab[] = new int[jsonIntArray.length()];
                            for(int k=0;k<jsonIntArray.length();k++){
                                tab[k] = jsonIntArray.optInt(k);
                            }

                            i.putExtra(jsonObject.getString("name"), tab);
                        }
                    }
                }

                if (parts[1].equals("activity")) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
                else if (parts[1].equals("service")) {
                    context.startService(i);
                }
                else {
                    context.sendBroadcast(i);
                }

                // Assume we've been successful.
                success = true;
            }
            else if (command.commandString.startsWith("ping")) {
                // Ping the given command and return the value
                stdout = Shell.SH.run(command.commandString);
                success = true;

            }
            else if (command.commandString.startsWith("timezone|")) {
                // Extract the Timezone string from the incoming commandString
                String[] parts = command.commandString.split("\\|");

                // Set the timezone
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarm.setTimeZone(parts[1]);
                success = true;

            } else if (command.commandString.startsWith("tpv_led|") && AppState.isTpvDevice()) {

                // TPV led interface
                SicpConnection connection = new SicpConnection();
                String[] commands = command.commandString.split("\\|");

                // Shutdown the alarm led
                if (commands[1].equals("off")) {
                    connection.send(SicpCommands.buildCommand(SicpCommands.CommandCode.SICP_COMMAND_SET_LED_CONTROL_DISABLE));
                }
                // red command
                else if (commands[1].equals("red")) {
                    connection.send(SicpCommands.buildCommand(SicpCommands.CommandCode.SICP_COMMAND_SET_LED_CONTROL_RED));
                }
                // white command
                else if (commands[1].equals("white")) {
                    // Send the white command
                    connection.send(SicpCommands.buildCommand(SicpCommands.CommandCode.SICP_COMMAND_SET_LED_CONTROL_WHITE));
                }
                // green command
                else if (commands[1].equals("green")) {
                    // Send the green command
                    connection.send(SicpCommands.buildCommand(SicpCommands.CommandCode.SICP_COMMAND_SET_LED_CONTROL_GREEN));
                }
                // blue command
                else if (commands[1].equals("blue")) {
                    // Send the blue command
                    connection.send(SicpCommands.buildCommand(SicpCommands.CommandCode.SICP_COMMAND_SET_LED_CONTROL_BLUE));
                }
                // enable command
                else if (commands[1].equals("on")) {
                    // Send the enable command
                    connection.send(SicpCommands.buildCommand(SicpCommands.CommandCode.SICP_COMMAND_SET_LED_CONTROL_ENABLE));
                }

                // Wait for the confirmation
                Thread.sleep(2000);

                // Kill the connection
                connection.close();

                success = connection.getOk();
                if (!success) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "run: tpv: " + connection.getError()));
                }

            }
            else if (AppState.isTpvDevice() && command.commandString.equals("reboot")) {

                // TPV reboot
                Intent rebootTpvIntent = new Intent();
                rebootTpvIntent.setAction("php.intent.action.REBOOT");
                context.sendBroadcast(rebootTpvIntent);

                success = true;

            }
            else if (command.commandString.startsWith("resize|")) {
                // Screen rotation event, fire off events to adjust the gravity on the UI.
                String[] commands = command.commandString.split("\\|");

                if (commands.length > 2) {
                    EventBus.getDefault().post(new GravityEvent(Integer.parseInt(commands[1]), commands[2]));
                }
                else {
                    EventBus.getDefault().post(new GravityEvent(Integer.parseInt(commands[1])));
                }

                success = true;

            }
            else if (command.commandString.equalsIgnoreCase("licenceCheck")) {

                // Perform a licence check.
                EventBus.getDefault().post(new LicenceCheckEvent());
                success = true;

            }
            else {
                // See if this is a device admin app and call the reboot method if it is.
                boolean isDeviceAdmin = uk.org.galrivio.device.DeviceAdmin.isDeviceAdmin(context);

                // See if this is a system signed app or not that will determine if we should
                // use superuser to run the command or not.
                boolean isSystemApp = context.getResources().getBoolean(AppResources.BoolResources.is_system_uid);

                // Run the commands
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isDeviceAdmin && command.commandString.equals("reboot")) {
                    DeviceAdmin.reboot(context);
                    success = true;
                } else if (!isSystemApp && Shell.SU.available()) {
                    stdout = Shell.SU.run(command.commandString);
                    success = true;
                } else if (isSystemApp || isDeviceAdmin) {
                    stdout = Shell.SH.run(command.commandString);
                    success = true;
                } else {
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "run: Root access or system signing is required to run commands"));
                    success = false;
                }
            }

            if (success) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_INFO, logTag, "run: output was: " + stdout));
            }

            if (success && !Strings.isNullOrEmpty(command.validationString)) {

                // See if we've found the string we're looking for.
                boolean result = false;
                if (stdout != null && stdout.contains(command.validationString))
                    result = true;

                // Report back to Xibo
                XmdsTaskManager.submitXmdsMessage(new StatusUpdateDispatcher(context, "lastCommandSuccess", result + ""));
            }

        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "run: " + e.getMessage()));
        }
    }

    private void runRs232Command() {
        // First attempt, permission has not been requested yet.
        processRs232Command(false);
    }

    /** What the serial device answered */
    private final StringBuffer serialAnswer = new StringBuffer();

    /**
     * A global callback to handle anything sent back from the serial port
     * driver.
     */
    private UsbSerialInterface.UsbReadCallback serialCallback = new UsbSerialInterface.UsbReadCallback() {

        @Override
        public void onReceivedData(byte[] bytes) {
            serialAnswer.append(new String(bytes));
        }
    };

    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.org.galrivio.alarms.GRANTED_USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    RunnableCommand.this.context.unregisterReceiver(this);
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){
                        XmdsTaskManager.submitLogEvent(new LogEntry(RunnableCommand.this.context, LogEntry.LEVEL_ERROR, logTag, "processRs232Command: Permission Granted"));
                        // Now run the command and flag that it should definitely work if we've been given permission.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                processRs232Command(true);
                            }
                        }).start();
                    }
                    else {
                        XmdsTaskManager.submitLogEvent(new LogEntry(RunnableCommand.this.context, LogEntry.LEVEL_ERROR, logTag, "processRs232Command: Permission Denied in Receiver"));
                    }
                }
            }
        }
    };

    private void processRs232Command(boolean permissionGranted) {
        UsbDeviceConnection connection = null;
        UsbSerialDevice driver = null;
        try {
            // This command will have the form
            // rs232|config_string|command_string
            // config_string will have the form
            // device name, baud rate, stop bits, parity, flow control, DTR[, 1 to send as hex]

            String[] commands = command.commandString.split("\\|");

            //get the usb manager and find devices
            UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList.isEmpty()) {
                throw new Exception("No devices connected");
            }

            // Split the config array out
            String[] configOptions = commands[1].split(",");
            UsbDevice device = deviceList.get(configOptions[0]);
            if (device == null) {
                throw new Exception("Device " + configOptions[0] + " not found");
            }

            connection = usbManager.hasPermission(device) ? usbManager.openDevice(device) : null;
            if (connection == null) {
                if (permissionGranted) {
                    throw new Exception("Still no permission on second request to run command");
                }

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("uk.org.galrivio.alarms.GRANTED_USB_PERMISSION").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
                IntentFilter filter = new IntentFilter("uk.org.galrivio.alarms.GRANTED_USB_PERMISSION");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    context.registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                else
                    context.registerReceiver(usbPermissionReceiver, filter);

                //ask for permission (returns immediately)
                usbManager.requestPermission(device, pendingIntent);

                XmdsTaskManager.submitLogEvent(new LogEntry(context.getApplicationContext(), LogEntry.LEVEL_INFO, "RunnableCommand - processRs232Command", "Requesting permission to use requested USB device"));

                return;
            }

            driver = UsbSerialDevice.createUsbSerialDevice(device, connection);
            if (driver == null) {
                throw new Exception("No driver for given device, even generic CDC driver could not be loaded");
            }

            if (!driver.open()) {
                throw new Exception("Serial port could not be opened, I/O or CDC driver error");
            }

            // Configure the serial port
            // Baud
            driver.setBaudRate(Integer.parseInt(configOptions[1]));
            // Stop Bits
            driver.setStopBits(Integer.parseInt(configOptions[2]));
            // Parity
            driver.setParity(Integer.parseInt(configOptions[3]));
            // Flow Control
            driver.setFlowControl(Integer.parseInt(configOptions[4]));
            // DTR
            driver.setDataBits(Integer.parseInt(configOptions[5]));

            // Write out the command to the serial port.
            if (configOptions.length >= 7 && configOptions[6].equals("1")) {

                // Write out as binary
                driver.write(BaseEncoding.base16().decode(commands[2].replace(" ", "").toUpperCase()));
            }
            else {

                // Send as bytes
                driver.write(commands[2].getBytes());
            }

            // See if we should set a listener
            if (!Strings.isNullOrEmpty(command.validationString)) {
                driver.read(serialCallback);

                // Wait for the device's answer and report whether it holds the validation string
                Thread.sleep(2000);
                XmdsTaskManager.submitXmdsMessage(new StatusUpdateDispatcher(context, "lastCommandSuccess", serialAnswer.toString().contains(command.validationString) + ""));
            }
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, "RunnableCommand - processRs232Command", e.getMessage()));
        } finally {
            // Close the port, or the connection when no driver was made for it
            if (driver != null)
                driver.close();
            else if (connection != null)
                connection.close();
        }
    }
}
