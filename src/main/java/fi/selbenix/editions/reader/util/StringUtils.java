/*
 * Converts between hex strings and byte arrays, and decrypts AES-CBC data whose key and IV arrive
 * as hex, decoded with hexStringToByteArray.
 */
package fi.selbenix.editions.reader.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {
    /** "0aff" gives {0x0a, 0xff}. */
    public static byte[] hexStringToByteArray(String hex) {
        // An odd-length string drops its last character, so "abc" gives {0xab}; a non-hex pair
        // makes parseInt throw.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking turns a byte of -1 into 255, so it prints as ff.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** AES-CBC without padding, key and IV given as hex; null if decryption fails. */
    public static byte[] decryptBytes(byte[] data, String keyHex, String ivHex) {
        try {
            // Without padding, the data must be whole 16-byte blocks, or doFinal throws.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexStringToByteArray(keyHex), "AES"),
                    new IvParameterSpec(hexStringToByteArray(ivHex)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
