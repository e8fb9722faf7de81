/*
 * Answers the SmartCAN protocol from in-memory tables. onWrite routes each write by
 * characteristic: first the MDID and verification steps that set sessionKey, then, once it is set,
 * requests XORed with that key, which answerRequest decodes and answers with a notification on the
 * matching read characteristic. onConnected clears the session, so each new link must authenticate
 * again. Roles, properties and faults are plain fields that tests seed and inspect directly. A
 * write of the default MDID enrolls a new random MDID instead, as admin only while no admin
 * exists.
 */
package com.cat.csmw_ble;

import com.cat.csmw_ble.utility.SmartCanDeviceConstants;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a SmartCAN ("A5S4") CAN dongle, which can't be had here. It offers the SmartCAN
 * service and plays the dongle's side of the protocol: authentication with its own 16-byte key
 * and table of MDIDs (a fresh random verification number each time, AES and XOR done for real),
 * enrollment of new MDIDs, and answers to CAN reads and writes, diagnostics and role changes,
 * every one computed from the request it decrypts and from its own tables.
 */
public class SmartCanDongle extends BlePeripheral {
    static final byte ADMIN = 0x01;
    static final byte RESTRICTED = 0x02;
    static final byte DELETE = (byte) 0xFE;
    static final byte[] DEFAULT_MDID = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    private static final SmartCanDeviceConstants UUIDS = new SmartCanDeviceConstants();
    private final SecureRandom random = new SecureRandom();

    final byte[] serialNo;
    final byte[] key;
    final Map<String, Byte> roles = new LinkedHashMap<>();
    /** CAN property values by "type:id:source"; type 0 SPN, 1 PID. */
    final Map<String, byte[]> properties = new HashMap<>();
    /** Faults as {source, code, fmi, oc, wci}. */
    final List<int[]> faults = new ArrayList<>();
    byte[] discoveredECMs = {0x00, 0x03};

    private byte[] verificationNo;
    private byte[] sessionKey;
    private byte[] sessionMdid;
    private boolean enrolling;

    public SmartCanDongle(String name, String address, byte[] serialNo, byte[] key) {
        super(name, address, UUIDS.getSERVICE_UUID());
        this.serialNo = serialNo;
        this.key = key;
        for (String uuid : new String[] {UUIDS.getWR_CHARACTERISTIC_UUID(), UUIDS.getRD_CHARACTERISTIC_UUID(),
                UUIDS.getVERIFICATION_NO_CHARACTERISTIC_UUID(), UUIDS.getWR_MDID_AUTH_CHARACTERISTIC_UUID(),
                UUIDS.getWR_DIAGNISTICS_SUMMARY_CHARACTERISTIC_UUID(), UUIDS.getRD_DIAGNISTICS_SUMMARY_CHARACTERISTIC_UUID(),
                UUIDS.getWR_DIAGNISTICS_DATA_CHARACTERISTIC_UUID(), UUIDS.getRD_DIAGNISTICS_DATA_CHARACTERISTIC_UUID(),
                UUIDS.getRD_PERIPHERAL_ID_CHARACTERISTIC_UUID(), UUIDS.getRD_USERID_ROLE_CHARACTERISTIC_UUID(),
                UUIDS.getRD_USER_KEY_CHARACTERISTIC_UUID(), UUIDS.getWR_WRITE_DATA_REQ_CHARACTERISTIC_UUID(),
                UUIDS.getRD_WRITE_DATA_ACK_CHARACTERISTIC_UUID()}) {
            addCharacteristic(uuid);
        }
        addCharacteristic(UUIDS.getRD_ASSET_SERIAL_NO_CHARACTERISTIC_UUID()).setValue(serialNo);
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    static byte[] xor(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    static byte[] concat(byte[] first, byte... second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private byte[] aes(byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    void onConnected() {
        verificationNo = null;
        sessionKey = null;
        sessionMdid = null;
        enrolling = false;
    }

    @Override
    void onWrite(UUID characteristic, byte[] value) {
        String uuid = characteristic.toString();
        if (uuid.equalsIgnoreCase(UUIDS.getWR_MDID_AUTH_CHARACTERISTIC_UUID())) {
            receiveMdid(xor(value, serialNo));
        } else if (uuid.equalsIgnoreCase(UUIDS.getWR_VERYFICATION_NO_AUTH_CHARACTERISTIC_UUID())) {
            receiveVerification(value);
        } else if (enrolling && uuid.equalsIgnoreCase(UUIDS.getWR_USERID_ROLE_CHARACTERISTIC_UUID())) {
            // The enrolled role was acknowledged: hand out the user key.
            notifyValue(UUIDS.getRD_USER_KEY_CHARACTERISTIC_UUID(), xor(key, serialNo));
        } else if (sessionKey != null) {
            answerRequest(uuid, xor(value, sessionKey));
        }
    }

    private void receiveMdid(byte[] mdid) {
        if (Arrays.equals(mdid, DEFAULT_MDID)) {
            enrolling = true;
            byte[] newMdid = new byte[6];
            random.nextBytes(newMdid);
            byte role = roles.containsValue(ADMIN) ? RESTRICTED : ADMIN;
            roles.put(hex(newMdid), role);
            notifyValue(UUIDS.getRD_USERID_ROLE_CHARACTERISTIC_UUID(), xor(concat(newMdid, role), serialNo));
            return;
        }
        sessionMdid = mdid;
        verificationNo = new byte[16];
        random.nextBytes(verificationNo);
        notifyValue(UUIDS.getVERIFICATION_NO_CHARACTERISTIC_UUID(), xor(verificationNo, serialNo));
    }

    private void receiveVerification(byte[] value) {
        if (verificationNo == null || sessionKey != null) {
            return;
        }
        byte[] block = Arrays.copyOf(verificationNo, 16);
        block[15] += 1;
        byte[] cipherText = aes(block);
        byte[] mdid = xor(value, cipherText);
        Byte role = roles.get(hex(mdid));
        if (role == null || !Arrays.equals(mdid, sessionMdid)) {
            dropLink(19);
            return;
        }
        sessionKey = cipherText;
        notifyValue(UUIDS.getRD_USERID_ROLE_CHARACTERISTIC_UUID(), xor(concat(mdid, role), sessionKey));
    }

    private void answerRequest(String uuid, byte[] request) {
        ByteBuffer buffer = ByteBuffer.wrap(request);
        if (uuid.equalsIgnoreCase(UUIDS.getWR_CHARACTERISTIC_UUID())) {
            // pgn(4) spn(4) startByte(1) startBit(1) spnSize(1) pid(4) pidSize(1) source(1)
            buffer.getInt();
            int spn = buffer.getInt();
            buffer.position(11);
            int pid = buffer.getInt();
            buffer.get();
            byte source = buffer.get();
            byte type = (byte) (pid != 0 ? 1 : 0);
            int id = pid != 0 ? pid : spn;
            byte[] propertyValue = properties.getOrDefault(type + ":" + id + ":" + source, new byte[0]);
            byte[] answer = ByteBuffer.allocate(7 + propertyValue.length).put(type).putInt(id).put(source)
                    .put((byte) propertyValue.length).put(propertyValue).array();
            notifyValue(UUIDS.getRD_CHARACTERISTIC_UUID(), xor(answer, sessionKey));
        } else if (uuid.equalsIgnoreCase(UUIDS.getWR_DIAGNISTICS_SUMMARY_CHARACTERISTIC_UUID())) {
            byte source = request[1];
            byte[] answer = {request[0], (byte) faultsOf(source).size(), source, discoveredECMs[0], discoveredECMs[1]};
            notifyValue(UUIDS.getRD_DIAGNISTICS_SUMMARY_CHARACTERISTIC_UUID(), xor(answer, sessionKey));
        } else if (uuid.equalsIgnoreCase(UUIDS.getWR_DIAGNISTICS_DATA_CHARACTERISTIC_UUID())) {
            int[] fault = faultsOf(request[1]).get(request[0] - 1);
            byte[] answer = ByteBuffer.allocate(9).put(request[0]).put(request[1]).putInt(fault[1])
                    .put((byte) fault[2]).put((byte) fault[3]).put((byte) fault[4]).array();
            notifyValue(UUIDS.getRD_DIAGNISTICS_DATA_CHARACTERISTIC_UUID(), xor(answer, sessionKey));
        } else if (uuid.equalsIgnoreCase(UUIDS.getWR_WRITE_DATA_REQ_CHARACTERISTIC_UUID())) {
            // type(1) id(4) source(1) size(1) data(size)
            byte type = buffer.get();
            int id = buffer.getInt();
            byte source = buffer.get();
            byte[] data = new byte[buffer.get()];
            buffer.get(data);
            properties.put(type + ":" + id + ":" + source, data);
            byte[] answer = ByteBuffer.allocate(7).put(type).putInt(id).put(source).put((byte) 1).array();
            notifyValue(UUIDS.getRD_WRITE_DATA_ACK_CHARACTERISTIC_UUID(), xor(answer, sessionKey));
        } else if (uuid.equalsIgnoreCase(UUIDS.getWR_USERID_ROLE_CHARACTERISTIC_UUID())) {
            byte[] target = Arrays.copyOf(request, 6);
            byte answer = changeRole(hex(target), request[6]);
            notifyValue(UUIDS.getRD_USERID_ROLE_CHARACTERISTIC_UUID(), xor(concat(target, answer), sessionKey));
        }
    }

    private List<int[]> faultsOf(byte source) {
        List<int[]> result = new ArrayList<>();
        for (int[] fault : faults) {
            if (fault[0] == (source & 0xFF)) {
                result.add(fault);
            }
        }
        return result;
    }

    /** Applies a role change by the session's MDID; returns the new role or the refusal code. */
    private byte changeRole(String target, byte role) {
        Byte current = roles.get(target);
        boolean lastAdmin = current != null && current == ADMIN && roles.values().stream().filter(r -> r == ADMIN).count() == 1;
        if (role != ADMIN && role != RESTRICTED && role != DELETE) {
            return 0x00;
        } else if (roles.get(hex(sessionMdid)) != ADMIN) {
            return (byte) 0xFC;
        } else if (role == DELETE && target.equals(hex(sessionMdid))) {
            return (byte) 0xFA;
        } else if (lastAdmin && role != ADMIN) {
            return (byte) 0xFB;
        } else if (current != null && current == role) {
            return (byte) 0xFD;
        }
        if (role == DELETE) {
            roles.remove(target);
        } else {
            roles.put(target, role);
        }
        return role;
    }
}
