/*
 * Writes a list of DeviceInformation to a fixed file on shared storage and reads such a list back
 * through an object stream that accepts only two classes. It also converts primitives to and from
 * big-endian byte arrays, renders bytes as uppercase hex for logging, and XORs a byte array with a
 * repeating key. The file and XOR helpers report failure through logging, an empty list or null
 * instead of throwing.
 */
package com.cat.csmw_ble.utility;

import android.util.Log;

import com.cat.csmw_ble.data_controller.DeviceInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Utility {
    private static final String TAG = "Utility";
    public static String applicationPackagename;

    public static void saveObject(List<DeviceInformation> obj) {
        try {
            // Serialize data object to a file
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File("/sdcard/save_object.bin")))) {
                out.writeObject(obj);
                out.flush();
            }

        } catch (Exception ex) {

            // Errors are logged and swallowed, so callers cannot tell whether the save happened.
            Logger.addRecordToLog(TAG + "Serialization Error: " + ex.getMessage());
            Log.v("Serialization Error: ", ex.getMessage());
            ex.printStackTrace();
        }
    }

    public static List<DeviceInformation> loadSerializedObject(File f) {

        // Returned unchanged when the file is missing or reading fails, so callers always get a
        // non-null list.
        List<DeviceInformation> deviceList = new ArrayList<>();
        try {
            // Deserialize Devices from the file
            if (f.exists()) {
                // The file lies in shared storage: only the saved list of device information is
                // read back, and any other class in it is refused before it is created.
                try (FileInputStream file = new FileInputStream(f);
                     ObjectInputStream in = new ObjectInputStream(file) {
                         @Override
                         protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                             // Every class descriptor in the stream passes through here. Any name
                             // other than these two stops the read with InvalidClassException,
                             // which the catch below turns into the empty list.
                             if (!desc.getName().equals(ArrayList.class.getName()) && !desc.getName().equals(DeviceInformation.class.getName())) {
                                 throw new InvalidClassException(desc.getName(), "not part of the saved device list");
                             }
                             return super.resolveClass(desc);
                         }
                     }) {
                    deviceList = (List<DeviceInformation>) in.readObject();
                }
            }
        } catch (Exception ex) {
            Logger.addRecordToLog(TAG + "Serialization Error: " + ex.getMessage());
            Log.v("Serialization Error : ", ex.getMessage());
            ex.printStackTrace();
        }
        return deviceList;
    }

    public static byte[] toByteArray(byte value) {
        return ByteBuffer.allocate(1).put(value).array();
    }

    public static byte[] toByteArray(int value) {
        // ByteBuffer writes big-endian by default, so 258 as an int gives {0, 0, 1, 2}.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] toByteArray(short value) {
        return ByteBuffer.allocate(2).putShort(value).array();
    }

    public static byte[] toByteArray(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    /**
     * Uses the platform default charset.
     */
    public static byte[] toByteArray(String value) {
        return value.getBytes();
    }

    // With BIG_ENDIAN

    public static byte toByte(byte[] data) {

        // An empty array throws ArrayIndexOutOfBoundsException.
        return data[0];
    }

    public static short toShort(byte[] data) {

        return ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getShort();
    }

    public static int toInt(byte[] data) {

        // Reads only the first four bytes: {0, 0, 1, 0} gives 256. Extra bytes are ignored, and
        // fewer than four throw BufferUnderflowException.
        return ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    public static long toLong(byte[] data) {

        return ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getLong();
    }

    public static String convertByteData(byte[] data) {
        StringBuffer s_buf = new StringBuffer();
        int index = data.length;

        if (index >= 0) {
            for (int i = 0; i < data.length; i++) {
                // Each byte becomes two digits, so {0x0A, 0xFF} yields "0AFF". The string built so
                // far is logged after every byte.
                s_buf.append(String.format("%02X", data[i]));
                Logger.addRecordToLog(TAG + s_buf);
                Log.d(TAG, "Read bytes: " + s_buf);
            }
        }

        return s_buf.toString();
    }

    public static byte[] bin_Xor(byte[] bytes, byte[] secretKey) {
        try {
            byte[] result = new byte[bytes.length];
            int keyLength = secretKey.length;

            for (int i = 0; i < bytes.length; i++) {
                // The key repeats by index modulo its length: with a 3-byte key, byte 4 uses key
                // byte 1. An empty key makes the modulo throw, and the catch returns null.
                result[i] = (byte) (bytes[i] ^ secretKey[i % keyLength]);
                System.out.println("Value " + i + "  : " + result[i]);
            }

            return result;
        } catch (Exception e) {
            return null;
        }
    }

}
