/*
 * Builds full 128-bit UUIDs from 16-bit Bluetooth SIG short forms and turns raw BLE advertisement
 * bytes into readable text. The advertisement is walked as a run of length-prefixed structures,
 * where each length byte counts the type byte plus its data. describeAdvertisement reports
 * transmit power and manufacturer data, and extractManufacturerStrings joins the manufacturer data
 * as UTF-8, with HexUtils doing the hex and ASCII rendering.
 */
package com.syvimex.oha_api.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.util.UUID;

/**
 * Utility class for parsing and presenting Bluetooth LE scan results
 *
 */
@SuppressWarnings("deprecation")

public class BluetoothScanParser {
    /* Bluetooth SIG assigned UUID: 0000XXXX-0000-1000-8000-00805F9B34FB */
    public static String uuidFormat = "0000%04X-0000-1000-8000-00805F9B34FB";

    /**
     * Only the low 16 bits are used, because the mask applies even when assertions are disabled;
     * e.g. 0x1234 gives "00001234-0000-1000-8000-00805F9B34FB".
     */
    public static UUID toUuid(long shortUuid) {
        assert (shortUuid >= 0 && shortUuid <= 0xFFFF);
        return UUID.fromString(String.format(uuidFormat, shortUuid & 0xffff));
    }

    public static ParcelUuid toParcelUuid(long shortUuid) {
        assert (shortUuid >= 0 && shortUuid <= 0xFFFF);
        return ParcelUuid.fromString(String.format(uuidFormat, shortUuid & 0xffff));
    }

    public static String describeDevice(BluetoothDevice device, int rssi, byte[] data) {
        StringBuilder sb = new StringBuilder();
        sb.append("Name: ");
        sb.append(device.getName());
        sb.append("  MAC: ");
        sb.append(device.getAddress());
        sb.append("  RSSI: ");
        sb.append(rssi);
        sb.append("  Scan Record:");
        sb.append(describeAdvertisement(data));
        return sb.toString();
    }

    /**
     * Returns the joined UTF-8 text of every 0xFF structure, not a dedicated name field; an
     * advertisement without one gives "".
     */
    public static String getLocalName(byte[] data) {
        StringBuilder sb = new StringBuilder();
        sb.append(extractManufacturerStrings(data));
        return sb.toString();
    }

    /* Very limited set of ad types */
    private static String describeAdvertisement(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        // index points at a length byte at the top of each pass; after reading it, index points at
        // the type byte, so adding length lands on the next length byte. A zero length or a length
        // byte at the very end stops the walk.
        while (index < data.length) {
            int length = data[index++] & 0xFF;
            int type;
            if (length == 0 || index >= data.length) break;
            type = data[index] & 0xFF;
            switch (type) {
                case 0x0A:
                    // Transmitter power level:
                    if (index + 1 < data.length) {
                        // The power byte is read as signed, so 0xF4 shows as -12.
                        int dBm = data[index + 1];
                        sb.append(" Tx Power: " + dBm);
                    }
                    break;
                case 0xFF:
                    // Custom ad: usually starts with manufacturer info
                    // Try to describe what's in it
                    int start = index + 3;
                    int count = Math.max(0, Math.min(length, data.length - start));
                    sb.append("  Advertisement Data: " + HexUtils.toSpacedHex(data, start, count));
                    if (count > 0) {
                        // The quoted ASCII form is added only when decodeAscii accepts every byte.
                        String s = HexUtils.decodeAscii(data, start, count);
                        if (s != null)
                            sb.append(" (\"" + s + "\")");
                    }
                    break;
                default:
                    // Not interesting so ignore it
                    break;
            }
            index += length;
        }
        return sb.toString();
    }

    private static String extractManufacturerStrings(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        while (index < data.length) {
            int length = data[index++] & 0xFF;
            int type;
            if (length == 0 || index >= data.length) break;
            type = data[index] & 0xFF;
            switch (type) {
                case 0xFF:
                    // Custom ad: usually starts with manufacturer info
                    byte [] sData = new byte[Math.max(0, length - 3)];
                    String s = null;
                    try {
                        // If index + length runs past the array, arraycopy throws. The
                        // exception is swallowed, so this structure adds nothing and parsing
                        // continues.
                        System.arraycopy(data, index + 3, sData, 0, sData.length);
                        s = new String(sData, "UTF-8");
                        if (s != null)
                            sb.append(s);
                    }catch(Exception e) {

                    }
                    break;
                default:
                    // Not interesting so ignore it
                    break;
            }
            index += length;
        }
        return sb.toString();
    }
}
