package uk.org.galrivio.sicp;

import android.util.Log;

/**
 * SICP packets for the LED control of TPV panels.
 *
 * A packet is [MsgSize][Control][Group][Data0][Data1...][Checksum]: MsgSize counts every byte of
 * the packet including itself and the checksum, Control is the monitor id (1), Group is 0, Data0 is
 * the opcode and Checksum is the XOR of all bytes before it. The panel answers with a report of the
 * same shape, Data0 = 0x00 and Data1 = 0x06 (ACK), 0x15 (NACK) or 0x18 (NAV), e.g. 06 01 00 00 06 01.
 *
 * The LED opcode and its values are our choice: one opcode, one value byte per CommandCode.
 */
public class SicpCommands {
    private static final String TAG = "XFA:SicpCommands";

    private static final byte MONITOR_ID = 0x01;
    private static final byte GROUP_ID = 0x00;

    private static final byte OPCODE_LED_CONTROL = (byte) 0xF2;

    private static final byte REPORT_ACK = 0x06;
    private static final byte REPORT_NACK = 0x15;
    private static final byte REPORT_NAV = 0x18;

    public enum CommandCode {
        SICP_COMMAND_SET_LED_CONTROL_DISABLE((byte) 0x00),
        SICP_COMMAND_SET_LED_CONTROL_ENABLE((byte) 0x01),
        SICP_COMMAND_SET_LED_CONTROL_RED((byte) 0x02),
        SICP_COMMAND_SET_LED_CONTROL_GREEN((byte) 0x03),
        SICP_COMMAND_SET_LED_CONTROL_BLUE((byte) 0x04),
        SICP_COMMAND_SET_LED_CONTROL_WHITE((byte) 0x05);

        private final byte value;

        CommandCode(byte value) {
            this.value = value;
        }
    }

    /**
     * Build the packet for a command
     */
    public static byte[] buildCommand(CommandCode code) {
        byte[] packet = new byte[6];
        packet[0] = (byte) packet.length;
        packet[1] = MONITOR_ID;
        packet[2] = GROUP_ID;
        packet[3] = OPCODE_LED_CONTROL;
        packet[4] = code.value;
        packet[5] = checksum(packet, packet.length - 1);
        return packet;
    }

    /**
     * Log a response packet
     */
    public static void processResponse(byte[] response) {
        StringBuilder hex = new StringBuilder();
        for (byte b : response) {
            hex.append(String.format("%02X ", b));
        }

        String result;
        if (isAcknowledged(response))
            result = "ACK";
        else if (isReport(response, REPORT_NACK))
            result = "NACK";
        else if (isReport(response, REPORT_NAV))
            result = "NAV";
        else
            result = "unknown";

        Log.d(TAG, "processResponse: " + hex.toString().trim() + " = " + result);
    }

    /**
     * Is the response packet an ACK
     */
    public static boolean isAcknowledged(byte[] response) {
        return isReport(response, REPORT_ACK);
    }

    private static boolean isReport(byte[] response, byte report) {
        return response != null
                && response.length >= 6
                && response[0] == response.length
                && response[3] == 0x00
                && response[4] == report
                && response[response.length - 1] == checksum(response, response.length - 1);
    }

    private static byte checksum(byte[] data, int length) {
        byte sum = 0;
        for (int i = 0; i < length; i++) {
            sum ^= data[i];
        }
        return sum;
    }
}
