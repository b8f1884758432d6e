/*
 * Hex text for byte buffers: HSBlueApi builds command frames from it, and IDCardDao stores the
 * photo and fingerprint bytes as hex and reads them back.
 */
package com.milatro.bluetooth;

public class ByteUtlis {

    public static byte[] hexStrToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHexStr(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }
}
